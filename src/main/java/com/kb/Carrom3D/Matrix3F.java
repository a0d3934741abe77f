package com.kb.Carrom3D;

/**
 * 3x3 float matrix, column-major; Shaders uses it for the normal matrix.
 */
public class Matrix3F {

	public float[] f = new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 };

	public Matrix3F()
	{}

	/**
	 * Transposes a 3x3 matrix in place.
	 */
	public static void transposeM(float[] m)
	{
		float t;
		// Swapping the three pairs across the diagonal (1-3, 2-6, 5-7) is the whole transpose; 0,
		// 4 and 8 stay put.
		t = m[1]; m[1] = m[3]; m[3] = t;
		t = m[2]; m[2] = m[6]; m[6] = t;
		t = m[5]; m[5] = m[7]; m[7] = t;
	}
}
