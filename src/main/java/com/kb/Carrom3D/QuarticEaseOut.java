/*
 * Reports easing progress using the base class's quartic ease-out curve.
 */
package com.kb.Carrom3D;

class QuarticEaseOut extends Easing
{
    @Override
    public float CurrentValue()
    {
        return easeOutQuartic();
    }

}
