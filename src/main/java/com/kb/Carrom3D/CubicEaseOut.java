/*
 * An easing whose current value comes from the inherited easeOutCubic.
 */
package com.kb.Carrom3D;

class CubicEaseOut extends Easing {

	@Override
	public float CurrentValue() {
		return easeOutCubic();
	}

}
