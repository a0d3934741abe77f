/*
 * Easing whose values follow the exponential ease-out curve.
 */
package com.kb.Carrom3D;

class ExponentialEaseOut extends Easing
{
	@Override
	public float CurrentValue()
	{
		return easeOutExponential();
	}
}
