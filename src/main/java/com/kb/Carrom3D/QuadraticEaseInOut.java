/*
 * Reports easing progress using the base class's quadratic ease-in-out curve.
 */
package com.kb.Carrom3D;

class QuadraticEaseInOut extends Easing
{	
	@Override
	public float CurrentValue()
	{
		return easeInOutQuadratic();
	}

}
