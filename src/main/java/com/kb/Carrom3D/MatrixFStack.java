package com.kb.Carrom3D;

import java.util.ArrayList;

import android.util.Log;

/**
 * Stack of 4x4 matrices held by value. Entries are kept after a pop and reused by the next push,
 * so pushing does not allocate once the stack has reached its deepest level.
 */
public class MatrixFStack {

	private ArrayList<float[]> al = new ArrayList<float[]>();
	private int top = 0;	// number of matrices on the stack

	public MatrixFStack()
	{}

	/**
	 * Copies m.f onto the stack.
	 */
	public void push(MatrixF m)
	{
		// The list grows only on a push past the deepest level reached so far. Otherwise the array
		// left by an earlier pop is overwritten.
		if (top >= al.size())
			al.add(new float[16]);
		System.arraycopy(m.f, 0, al.get(top), 0, 16);
		top++;
	}

	/**
	 * Copies the top matrix back into m.f and removes it. Popping an empty stack leaves m
	 * unchanged and is logged, since every push must be matched by a pop.
	 */
	public void pop(MatrixF m)
	{
		if (top <= 0)
		{
			Log.w("MatrixFStack", "pop on an empty stack");
			return;
		}
		top--;
		// The popped array stays in al for the next push to reuse.
		System.arraycopy(al.get(top), 0, m.f, 0, 16);
	}
}
