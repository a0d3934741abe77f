/*
 * Steps a float from a start value to an end value over a set number of frames. Subclasses pick
 * the curve by having CurrentValue call one of the ease methods. Callers initialize, then call
 * NextValue each frame while hasMore is true. Most curves use t = currentStep / totalSteps,
 * running from 0 to 1.
 */
package com.kb.Carrom3D;

abstract class Easing
{
	abstract public float CurrentValue();

	protected float initialValue = 0.0f;
	protected float finalValue   = 0.0f;
	protected float change       = 0.0f;
	protected float totalSteps   = 0.0f;
	protected float currentStep  = 0.0f;

	public void reset()
	{
		initialValue = 0.0f;
		finalValue   = 0.0f;
		change       = 0.0f;
		totalSteps   = 0.0f;
		currentStep  = 0.0f;
	}

	public void initialize(float initVal, float finalVal, float steps)
	{
		// Clamps the frame count to 10..120, so 5 becomes 10 and 200 becomes 120.
		totalSteps  = Math.max(10, Math.min(120, steps));

		// The step counter resets only when the target changes, so retargeting to the same end
		// value carries on from the current progress.
		if (finalValue != finalVal)
			currentStep = 0.0f;

		initialValue = initVal;
		finalValue   = finalVal;
		change = finalValue - initialValue;

		// With nothing to animate, one step finishes the ease.
		if (initVal == finalVal)
		{
			totalSteps   = 1;
			currentStep  = 0f;
		}
	}
	
	public boolean hasMore()
	{
		return (currentStep >= 0 && currentStep < totalSteps);
	}

	public float CurrentSafeValue()
	{
		// Before initialize, or after reset, totalSteps is 0 and the start value is returned. At
		// or past the last step, the exact end value is returned instead of the curve's rounded
		// result.
		return (totalSteps == 0) ? initialValue : ((currentStep >= totalSteps) ? finalValue : CurrentValue());
	}

	public float NextValue()
	{
		// Stops at totalSteps, so further calls keep returning the end value.
		if (currentStep < totalSteps)
			++currentStep;

		return CurrentValue();
	}

	public float easeInCubic()
	{
		float t = currentStep / totalSteps;
		return change * t * t * t + initialValue;
	}

	public float easeOutCubic()
	{
		// Here t runs from -1 to 0, so t*t*t + 1 rises from 0 to 1.
		float t = currentStep / totalSteps - 1;
		return change * (t*t*t + 1) + initialValue;
	}

	public float easeInOutCubic()
	{
		// In-out curves map progress onto t in 0..2 and switch curves at the halfway point. For
		// example, with 20 steps, step 5 gives t = 0.5 and change * 0.0625 + initialValue.
		float t = currentStep / (totalSteps * 0.5f);
		if (t < 1)
			return (change * 0.5f) * t * t * t + initialValue;
		else
		{
			t -= 2;
			return (change * 0.5f) * (t*t*t + 2) + initialValue;
		}
	}

	public float easeInQuartic()
	{
		float t = currentStep / totalSteps;
		return change * t * t * t * t + initialValue;
	}

	public float easeOutQuartic()
	{
		float t = currentStep / totalSteps - 1;
		return -change * (t*t*t*t - 1) + initialValue;
	}

	public float easeInOutQuartic()
	{
		float t = currentStep / (totalSteps * 0.5f);
		if (t < 1)
			return (change * 0.5f) * t * t * t * t + initialValue;
		else
		{
			t -= 2;
			return (-change * 0.5f) * (t*t*t*t - 2) + initialValue;
		}
	}

	public float easeInQuadratic()
	{
		float t = currentStep / totalSteps;
		return change * t * t + initialValue;
	}
 
	public float easeOutQuadratic()
	{
		float t = currentStep / totalSteps;
		return -change * t * (t-2) + initialValue;
	}

	public float easeInOutQuadratic()
	{
		float t = currentStep / (totalSteps * 0.5f);
		if (t < 1)
			return (change * 0.5f) * t * t + initialValue;
		else
		{
			--t;
			return (-change * 0.5f) * ((t * (t - 2)) - 1 ) + initialValue;
		}
	}
	
	public float easeInExponential()
	{
		// Step 0 is a special case because 2^-10 is not exactly zero, so the curve would not start
		// exactly at initialValue.
		return (currentStep == 0) ? initialValue : (change * (float)Math.pow(2, 10.0 * (currentStep / totalSteps - 1))) + initialValue;
	}

	public float easeOutExponential()
	{
		// The last step is a special case for the same reason, so the curve lands exactly on the
		// end value.
		return (currentStep == totalSteps) ? initialValue + change : (change * ( -(float)Math.pow(2, -10.0 * (currentStep / totalSteps) ) + 1 ) + initialValue);
	}
	
	public float easeInOutExponential()
	{
	    if (currentStep == 0)
	        return initialValue;
	    else if (currentStep == totalSteps)
	        return initialValue + change;
	        
	    float t = currentStep / (totalSteps * 0.5f);
	    
	    if (t < 1)
	        return change * 0.5f * (float)Math.pow(2, 10.0 * (t - 1)) + initialValue;
	    else
	    {
	    	--t;
	        return change * 0.5f * ( -(float)Math.pow(2, -10.0 * t) + 2 ) + initialValue;
	    }
	}
	
	public float easeLinear()
	{
		return change * currentStep / totalSteps + initialValue;
	}

	public float easeSmoothStep()
	{
		float t = currentStep / totalSteps;
		// Smoothstep uses 3t² − 2t³, which gives 0.5 at t = 0.5 and has zero slope at both ends.
		return change * t*t * (3 - 2 * t) + initialValue;
	}	
}
