/*
 * Reports easing progress using the base class's quadratic ease-in curve.
 */
package com.kb.Carrom3D;

class QuadraticEaseIn extends Easing
{
    @Override
    public float CurrentValue()
    {
        return easeInQuadratic();
    }
}
