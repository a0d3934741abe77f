package com.kb.Carrom3D;

public class ObjectFactory
{
	protected int		idx;	//current idx into the array
	protected int			cnt;	//number allocated
	protected int			incr;	//number to allocate each time
	
	public ObjectFactory()
	{
		idx = 0;
		cnt = 0;
		incr = 5;
	}
	
	public void Release(int iNumberToRelease)
	{
		// Releasing more than were fetched clamps to zero instead of going negative, so the next
		// fetch starts at slot 0.
		idx -= iNumberToRelease;
		if (idx < 0)
			idx = 0;
	}
	
	public int getIdx()
	{
		return idx;
	}
}
