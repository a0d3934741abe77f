/*
 * An easing whose current value comes from the inherited easeInCubic.
 */
package com.kb.Carrom3D;

class CubicEaseIn extends Easing {
	@Override
	public float CurrentValue() {
		return easeInCubic();
	}
}
