/*
 * Hands out pooled four-float arrays in order, using the idx, cnt and incr counters it inherits.
 * When the pool runs out it grows by incr arrays.
 */
package com.kb.Carrom3D;

import java.util.ArrayList;

class Float4Factory extends ObjectFactory
{
	private ArrayList<float []> arrays = new ArrayList<float []>();

 	public Float4Factory()
 	{
 	}

 	public float[] Fetch()
 	{
 		if (idx >= cnt)
 		{
 			for(int i=0; i<incr; ++i)
 				arrays.add(new float [4]);

 			cnt = arrays.size();
 		}
 			
 		// Arrays are handed out again without being cleared, so FetchInit overwrites all four
 		// slots.
 		return arrays.get(idx++);
 	}

 	public float[] FetchInit(float x, float y, float z, float w)
	{
 		float newObj[] =  Fetch();
 		newObj[0] = x;
 		newObj[1] = y;
 		newObj[2] = z;
 		newObj[3] = w;
 		return newObj;
 	}

};
