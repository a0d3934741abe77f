package com.kb.Carrom3D;

/**
 * Mutable 3D vector. Unlike Vector2f, the two-argument forms take the output vector first and
 * the operand second (a.sub(out, b) gives out = a - b), and return the output.
 */
public class Vector3f {

					public float x = 0.0f;						// x - component of vector.
					public float y = 0.0f;						// y - component of vector.
					public float z = 0.0f;						// z - component of vector.

	public Vector3f() { super(); }
	public Vector3f(float xx, float yy, float zz) { x = xx; y = yy; z = zz; }

	void set(float xx, float yy, float zz) { x = xx; y = yy; z = zz; }

	public void clear() { x = 0.0f; y = 0.0f; z = 0.0f; }

	public void CopyOf(Vector3f rhs) { x = rhs.x; y = rhs.y; z = rhs.z; }

	public float Dot(Vector3f v) { return (x*v.x + y*v.y + z*v.z); }

	/**
	 * Allocates a new vector on every call; in a loop, pass an output vector to the other form
	 * instead.
	 */
	public Vector3f Cross(Vector3f rhs) { return Cross(new Vector3f(), rhs); }

	/**
	 * outVec = this x rhs. The result goes through locals, so outVec may be this or rhs.
	 */
	public Vector3f Cross(Vector3f outVec, Vector3f rhs)
	{
		final float cx = y*rhs.z - z*rhs.y;
		final float cy = z*rhs.x - x*rhs.z;
		final float cz = x*rhs.y - y*rhs.x;
		outVec.x = cx;
		outVec.y = cy;
		outVec.z = cz;
		return outVec;
	}

	public Vector3f sub(Vector3f rhs) { return (new Vector3f(x - rhs.x, y - rhs.y, z - rhs.z)); }

	/**
	 * Each component reads only its own pair before it is written, so outVec may be this or rhs.
	 */
	public Vector3f sub(Vector3f outVec, Vector3f rhs)
	{
		outVec.x = x - rhs.x;
		outVec.y = y - rhs.y;
		outVec.z = z - rhs.z;
		return outVec;
	}

	/**
	 * As with sub, outVec may be this.
	 */
	public Vector3f mul(Vector3f outVec, float rhs)
	{
		outVec.x = x * rhs;
		outVec.y = y * rhs;
		outVec.z = z * rhs;
		return outVec;
	}

	public Vector3f mulInPlace(float rhs)
	{
		x *= rhs;
		y *= rhs;
		z *= rhs;
		return this;
	}

	public Vector3f addInPlace(Vector3f rhs)
	{
		x += rhs.x;
		y += rhs.y;
		z += rhs.z;
		return this;
	}

	public Vector3f subInPlace(Vector3f rhs)
	{
		x -= rhs.x;
		y -= rhs.y;
		z -= rhs.z;
		return this;
	}

	public float Length() { return Utils.sqrtf(x*x + y*y + z*z); }

	/**
	 * Skips the square root, so use it to compare lengths when the length itself is not needed.
	 */
	public float Length2() { return (x*x + y*y + z*z); }

	public static float Length(float xx, float yy, float zz) { return Utils.sqrtf(xx*xx + yy*yy + zz*zz); }

	/**
	 * Normalizes in place and returns this; a zero vector is left unchanged.
	 */
	public Vector3f Normalize()
	{
		final float len = Length();
		// The guard keeps a zero vector from being scaled by an infinite reciprocal, which would
		// fill it with NaN.
		if (len > 0.0f)
			mulInPlace(1.0f / len);
		return this;
	}

	/**
	 * Same as Normalize, but the returned reference is dropped.
	 */
	public void NormalizeInPlace()
	{
		Normalize();
	}
}
