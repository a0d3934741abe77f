package com.kb.Carrom3D;

import java.util.ArrayList;

/**
 * This is a factory class that stores pre-created objects of 2D vectors.
 * The objects are always valid - they are pre-initalized before being handed
 * out.
 * 
 */
class Vector2fFactory extends com.kb.Carrom3D.ObjectFactory
{
	//use an arraylist for convenience. Limitation with arraylist is
	//that any removals would shift lots of bytes. Fortunately, neither
	//add() nor fetch() uses remove() so this is fine.
	private ArrayList<Vector2f> al = new ArrayList<Vector2f>();

	public Vector2fFactory()
	{}
	/**
	 * Get one instance of Vector2f, either an existing pooled one or
	 * generate some more if - No more left.
	 * 
	 * @return Valid object which can be used else where.
	 */
	public Vector2f Fetch()
	{
		// idx and cnt come from ObjectFactory; once every pooled vector has been handed out, the
		// pool grows by incr new vectors.
		if(idx >= cnt)
		{
			for(int i = 0; i < incr; i++)
			{
				al.add(new Vector2f());
			}
			// cnt is reset from the list size so later fetches reuse the grown pool instead of
			// growing it again.
			cnt = al.size();
		}
		return al.get(idx++);
	}
	/**
	 * Fetch the vector and initialize it.
	 * 
	 * @param x X Value
	 * @param y Y Value
	 * @return Initialized object.
	 */
	public Vector2f FetchInit(float x, float y)
	{
		// A pooled vector keeps whatever values it last held, so both fields are set here.
		final Vector2f v = Fetch();
		v.x = x;
		v.y = y;
		return v;
	}
}
