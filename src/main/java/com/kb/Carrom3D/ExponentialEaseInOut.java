/*
 * Easing whose values follow the exponential ease-in-out curve.
 */
package com.kb.Carrom3D;

class ExponentialEaseInOut extends Easing
{
	@Override
	public float CurrentValue()
	{
		return easeInOutExponential();
	}
}
