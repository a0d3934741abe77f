/*
 * Float math helpers shared across the game: angle constants, degree-radian conversion, float
 * wrappers over java.lang.Math, and an approximate square root.
 */
package com.kb.Carrom3D;

public class Utils {
	public static final float PI = 3.1415927f;	
	public static final float PI_2 = 3.1415927f*2;
	public static final float PI_by_2 = PI/2;
	
	public static final float PIBy180 = PI/180.0f;
	public static final float _180ByPI = 180.0f/PI;
	/**
	 * Static fields initialize in textual order, so these rely on PIBy180 being set above them.
	 */
	public static final float cos30 = cosf(DegToRad(30f));
	public static final float sin30 = sinf(DegToRad(30f));
	
	public static final float cos60 = cosf(DegToRad(60f));
	public static final float sin60 = sinf(DegToRad(60f));
	
	public static boolean useFixedPointSqrt = false;
	
	public static float DegToRad(float deg) { return (deg*PIBy180);}
	public static float RadToDeg(float rad) { return (rad*_180ByPI);}		
	public static float cosf(float a){return (float)Math.cos(a);}
	public static float acosf(float a){return (float)Math.acos(a);}
	public static float sinf(float a){return (float)Math.sin(a);}
	public static float asinf(float a){return (float)Math.asin(a);}
	public static float tanf(float a){return (float)Math.tan(a);}
	public static float atanf(float a){return (float)Math.atan(a);}
	/**
	 * Approximates sqrt(z) as the reciprocal of a one-step inverse-square-root estimate; e.g. z =
	 * 4 gives roughly 2.
	 */
	public static float FastSqrt2(float z) {
	    long i;
	    float x, y;

	    x = z * 0.5f;
	    y = z;
	    i = Float.floatToIntBits(y);
	    i = 0x5f3759df - ( i >> 1 );
	    y = Float.intBitsToFloat((int)i);
	    y = y * ( 1.5f - ( x * y * y ) ); // one Newton step on the inverse square root

	    // Inverting y, the estimate of 1/sqrt(z), gives the square root itself.
	    return 1/y;

	}	
	public static float sqrtf(float a){
		return (float)Math.sqrt(a);
	}

}
