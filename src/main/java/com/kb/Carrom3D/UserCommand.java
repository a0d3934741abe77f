/*
 * Pairs a command kind with one optional untyped argument, which the one-argument constructor
 * leaves null.
 */
package com.kb.Carrom3D;

class UserCommand
{
	public Object param1 = null;
	
	public UserCommandType type;	

	public UserCommand(UserCommandType t, Object p1)
	{
		type = t;
		param1 = p1;
	}	
		
	public UserCommand(UserCommandType t)
	{
		type = t;
	}
}
