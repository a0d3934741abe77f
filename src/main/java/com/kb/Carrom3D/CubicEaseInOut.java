/*
 * An easing whose current value comes from the inherited easeInOutCubic.
 */
package com.kb.Carrom3D;

class CubicEaseInOut extends Easing {
	@Override
	public float CurrentValue() {
		return easeInOutCubic();
	}
}
