package com.kb.Carrom3D;

import java.util.ArrayList;

/**
 * This is a factory class that stores pre-created objects of 3D vectors.
 * The objects are always valid - they are pre-initalized before being handed
 * out. 
 */
class Vector3fFactory extends com.kb.Carrom3D.ObjectFactory
{
	// For information on the use of arraylist, look at Vector2fFactory
	//
	private ArrayList<Vector3f> al = new ArrayList<Vector3f>();

	public Vector3fFactory()
	{}
	/**
	 * Get one instance of Vector3f, either an existing pooled one or
	 * generate some more if - No more left.
	 * 
	 * @return Valid object which can be used else where.
	 */
	public Vector3f Fetch()
	{
		// Grows the pool by incr vectors when idx reaches cnt; earlier vectors stay in the list
		// and are not replaced.
		if(idx >= cnt)
		{
			for(int i = 0; i < incr; i++)
			{
				al.add(new Vector3f());
			}
			cnt = al.size();
		}
		return al.get(idx++);
	}
	/**
	 * Fetch the vector and initialize it.
	 * 
	 * @param x X Value
	 * @param y Y Value
	 * @param z Z Value
	 * @return Initialized object.
	 */
	public Vector3f FetchInit(float x, float y, float z)
	{
		// All three components are written because a reused vector still carries its previous
		// values.
		final Vector3f v = Fetch();
		v.x = x;
		v.y = y;
		v.z = z;
		return v;
	}
}
