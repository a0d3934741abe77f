/*
 * Reports easing progress using the base class's quartic ease-in curve.
 */
package com.kb.Carrom3D;

class QuarticEaseIn extends Easing
{
    @Override
    public float CurrentValue()
    {
        return easeInQuartic();
    }

}
