/*
 * Mutable 2D float vector used for positions and directions. Most operations come in three forms:
 * one returns a new vector, one writes into a caller-supplied outVec and returns it, and an
 * InPlace form changes this vector. The Fast variants replace the exact square root with the
 * private InvSqrt approximation and skip the zero-length checks that the exact versions make.
 */
package com.kb.Carrom3D;

public class Vector2f {

					public float x = 0.0f;						// x - component of vector.
					public float y = 0.0f;						// y - component of vector.
			
	void   set(float xx, float yy) { x = xx; y = yy; }
	void   set(Vector2f rhs) { x = rhs.x; y = rhs.y; }			
			
	public Vector2f() { super(); y = 0.0f; x = 0.0f;}
	public Vector2f(Vector2f rhs) {
		{ x = rhs.x; y = rhs.y; }
	}					
	public Vector2f(float xx, float yy) { x = xx; y = yy; }
	
	public void Clear() { y = 0.0f; x = 0.0f; }

	public Vector2f Clone() { return (new Vector2f(x, y)); }
	
	public void CopyOf(Vector2f rhs) { x=rhs.x; y=rhs.y; }

	public float Dot(Vector2f v) { return (x*v.x + y*v.y); }
	/**
	 * Returns y*v.x - x*v.y, the negative of the usual x*v.y - y*v.x; e.g. (1,0) with (0,1) gives
	 * -1.
	 */
	public float Cross(Vector2f v) { return (y*v.x-x*v.y); }
	
	public Vector2f sub(Vector2f rhs) { return (new Vector2f(x - rhs.x, y - rhs.y)); }
	
	/**
	 * outVec may be this or rhs, since each component is read before that same component is
	 * written.
	 */
	public Vector2f sub(Vector2f rhs, Vector2f outVec)
	{ 
		outVec.x = x-rhs.x; 
		outVec.y = y - rhs.y; 
		return outVec; 
	}
	
	public Vector2f add(Vector2f rhs) { return (new Vector2f(x + rhs.x, y + rhs.y)); }
	
	public Vector2f add(Vector2f rhs, Vector2f outVec)
	{ 
		outVec.x = x + rhs.x; 
		outVec.y = y + rhs.y; 
		return outVec; 
	}
	
	public Vector2f mul(float rhs) { return (new Vector2f(x * rhs, y * rhs)); }
	
	public Vector2f mul(float rhs, Vector2f outVec)
	{ 
		outVec.x =  x * rhs; 
		outVec.y = y * rhs; 
		return outVec; 
	}		

	public Vector2f div(float rhs) { return (new Vector2f(x / rhs, y / rhs)); }
	
	public Vector2f div(float rhs, Vector2f outVec) { 
		outVec.x = x / rhs; 
		outVec.y = y / rhs; 
		return outVec; 
	}
	
	public void subInPlace(Vector2f rhs) 
	{ 
		x -= rhs.x; 
		y -= rhs.y; 
	}
	public void addInPlace(Vector2f rhs)
	{
		x += rhs.x; 
		y += rhs.y; 		
	}
	public void mulInPlace(float rhs)
	{
		x *= rhs; 
		y *= rhs; 		
	}
	public void divInPlace(float rhs)
	{
		x /= rhs; 
		y /= rhs; 		
	}

	/**
	 * Exact float comparison with no tolerance.
	 */
	public boolean Equals(Vector2f rhs){ return((x == rhs.x && y == rhs.y)); }

	public Vector2f Normalize()
	{
		float length2 = x*x + y*y;
		// A zero vector is returned unchanged instead of dividing by zero.
		if (length2 > 0.0f)
		{
			float invLength2 = 1.0f/Utils.sqrtf(length2);
			x *= invLength2;  y *= invLength2;
		}		
		
		return this;
	}

	public void FastNormalize()
	{
		float invLength2 = InvSqrt(x*x+y*y);
		x *= invLength2;
		y *= invLength2;
	}		
	
	public float Length2() { return (x*x+y*y); }
	public float Length() { return (Utils.sqrtf(x*x+y*y)); }

	public boolean IsZeroVector() { return (Length2()==0.0f); }
	
	/**
	 * Unit vector rotated 90 degrees counter-clockwise, (-y, x)/length; e.g. (2,0) gives (0,1). A
	 * zero input gives a zero vector.
	 */
	public Vector2f UnitNormal()
	{
		float invMag = Utils.sqrtf(x*x+y*y);
		
		Vector2f outVec;
		if (invMag > 0.0f) {
			invMag = 1.0f/invMag;
			outVec = new Vector2f(-y*invMag, x*invMag);
		} else {
			outVec = new Vector2f();
		}
		return outVec;		
	}
	
	public void UnitNormal(Vector2f outVec)
	{
		float invMag = Utils.sqrtf(x*x+y*y);
		// A zero input leaves outVec untouched.
		if (invMag > 0.0f) {
			invMag = 1.0f/invMag;
			outVec.x = -y*invMag;  outVec.y = x*invMag;
		} 
	}
	
	public Vector2f FastUnitNormal()
	{
		float invMag = InvSqrt(x*x+y*y);
		return new Vector2f(-y*invMag, x*invMag);
	}			
	
	public Vector2f UnitVector()
	{
		float invMag = Utils.sqrtf(x*x+y*y);
		// invMag holds the magnitude itself here, so dividing by it normalizes; e.g. (3,4) gives
		// (0.6,0.8).
		return (invMag > 0.0f) ? new Vector2f(x/invMag, y/invMag) : new Vector2f();
	}		
	
	public Vector2f UnitVector(Vector2f outVec)
	{
		float invMag = Utils.sqrtf(x*x+y*y);
		if(invMag > 0.0f) {
			outVec.x = (x/invMag);
			outVec.y = (y/invMag);
		} else {
			outVec.SetZeroVector();
		}
		
		return outVec;		
	}
	
	public Vector2f FastUnitVector()
	{
		float invMag = InvSqrt(x*x+y*y);
		return new Vector2f(x*invMag, y*invMag);
	}			
	
	public void SetZeroVector() {y = 0.0f;  x = 0.0f; }
	
	public Vector2f Rotate2D(float crad) {  // counter clockwise.
	  float Sa = Utils.sinf(crad);
	  float Ca = Utils.cosf(crad);
	  float xrot = x*Ca-y*Sa;
	  float yrot = x*Sa+y*Ca;		
	  
	  return new Vector2f(xrot, yrot);
	}	
	
	public Vector2f Rotate2DInPlace(float crad) {  // counter clockwise.
		  float Sa = Utils.sinf(crad);
		  float Ca = Utils.cosf(crad);
		  // Both results are computed before x is assigned, so yrot still sees the original x.
		  float xrot = x*Ca-y*Sa;
		  float yrot = x*Sa+y*Ca;		

		  x = xrot;
		  y = yrot;
		  
		  return this;
		}	
	
	public Vector2f Translate2DInPlace(float xAmount, float yAmount)
	{
		  x += xAmount;
		  y += yAmount;
		  return this;
	}	
	
	/**
	 * Shortens the vector by factor units along its direction using f = factor/length; e.g. (3,4)
	 * with factor 1 gives f = 0.2 and (2.4,3.2), of length 4.
	 */
	public void Shrink(float factor)
	{
		float f = factor / Utils.sqrtf(x*x+y*y);
		x -= x*f;
		y -= y*f;
	}
	
	/**
	 * The caller supplies len, which must be the current length for the result to match
	 * Shrink(factor).
	 */
	public void Shrink(float factor, float len)
	{
		float f = factor / len;
		x -= x*f;
		y -= y*f;
	}
	
	public void FastShrink(float factor)
	{
		float f = InvSqrt(x*x+y*y);
		x -= x*factor*f;
		y -= y*factor*f;
	}
	
	// fast inverse square root approximation
	private float InvSqrt(float x)
	{
		// One Newton step refines the bit-level initial estimate of 1/sqrt(x).
		float xhalf = 0.5f*x;
		float approx = Float.intBitsToFloat(0x5f3759df - (Float.floatToIntBits(x) >> 1));
		return approx*(1.5f - xhalf*approx*approx);
	}
}
