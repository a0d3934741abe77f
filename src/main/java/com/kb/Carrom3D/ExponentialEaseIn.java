/*
 * Easing whose values follow the exponential ease-in curve.
 */
package com.kb.Carrom3D;

class ExponentialEaseIn extends Easing
{
	@Override
	public float CurrentValue()
	{
		return easeInExponential();
	}
}
