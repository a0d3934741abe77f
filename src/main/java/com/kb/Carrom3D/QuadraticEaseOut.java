/*
 * Reports easing progress using the base class's quadratic ease-out curve.
 */
package com.kb.Carrom3D;

class QuadraticEaseOut extends Easing
{
    @Override
    public float CurrentValue()
    {
        return easeOutQuadratic();
    }
}
