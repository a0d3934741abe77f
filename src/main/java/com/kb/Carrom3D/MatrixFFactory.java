package com.kb.Carrom3D;

import java.util.ArrayList;

/**
 * This is a factory class that stores pre-created 4x4 matrices.
 * Fetched matrices keep whatever an earlier user left in them, so callers
 * reset them (setIdentityM, invertM) before use.
 */
class MatrixFFactory extends com.kb.Carrom3D.ObjectFactory
{
	// For information on the use of arraylist, look at Vector2fFactory
	//
	private ArrayList<MatrixF> al = new ArrayList<MatrixF>();

	public MatrixFFactory()
	{}
	/**
	 * Get one instance of MatrixF, either an existing pooled one or
	 * generate some more if - No more left.
	 * 
	 * @return Valid object which can be used else where.
	 */
	public MatrixF Fetch()
	{
		// Grows the pool by incr matrices when idx reaches cnt; earlier matrices stay in the list.
		if(idx >= cnt)
		{
			for(int i = 0; i < incr; i++)
			{
				al.add(new MatrixF());
			}
			// cnt follows the list size, so the pool only grows and never shrinks.
			cnt = al.size();
		}
		// Each Fetch hands out the next matrix in order, and idx is never lowered here.
		return al.get(idx++);
	}
}
