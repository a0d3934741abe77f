/*
 * Easing variant whose current value is whatever easeSmoothStep returns.
 */
package com.kb.Carrom3D;

class SmoothStepEasing extends Easing {
	@Override
	public float CurrentValue() {
        return easeSmoothStep();
	}
}
