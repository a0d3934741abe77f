/*
 * Reports easing progress using the base class's quartic ease-in-out curve.
 */
package com.kb.Carrom3D;

class QuarticEaseInOut extends Easing
{
    @Override
    public float CurrentValue()
    {
        return easeInOutQuartic();
    }

}
