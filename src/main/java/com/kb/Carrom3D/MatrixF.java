package com.kb.Carrom3D;

import android.opengl.Matrix;

/**
 * 4x4 float matrix, column-major like android.opengl.Matrix, so callers may pass f to either.
 * The static helpers work in place on the arrays and run on the GL thread only (they share one
 * scratch array).
 */
public class MatrixF {

	public float[] f = new float[16];

	// Projections filled by Carrom3DRenderer.onSurfaceChanged and copied into Shaders.pMatrix
	public static MatrixF orthoMatrix = new MatrixF();
	public static MatrixF perspectiveMatrix = new MatrixF();
	public static MatrixF perspectiveMatrixScene = new MatrixF();

	/**
	 * android.opengl.Matrix.multiplyMM leaves the result undefined when it overlaps an input, so
	 * the product is built here first.
	 */
	private static float[] tmp = new float[16];

	public MatrixF()
	{
		Matrix.setIdentityM(f, 0);
	}

	public static void setIdentityM(float[] m)
	{
		Matrix.setIdentityM(m, 0);
	}

	/**
	 * r = a * b. r may be the same array as a or b, since the product goes through a scratch
	 * array first.
	 */
	public static void multiplyMM(float[] r, float[] a, float[] b)
	{
		Matrix.multiplyMM(tmp, 0, a, 0, b, 0);
		System.arraycopy(tmp, 0, r, 0, 16);
	}

	/**
	 * m = m * T(x, y, z), in place.
	 */
	public static void translateM(float[] m, float x, float y, float z)
	{
		Matrix.translateM(m, 0, x, y, z);
	}

	/**
	 * m = m * S(x, y, z), in place. A zero scale is allowed (shadows use y = 0).
	 */
	public static void scaleM(float[] m, float x, float y, float z)
	{
		Matrix.scaleM(m, 0, x, y, z);
	}

	/**
	 * out = normalize(upper-left 3x3 of m * v): v is transformed as a direction (w = 0). out may
	 * be the same array as v. A zero result is left unnormalized.
	 */
	public static void multiplyVec3Normalize(float[] out, float[] m, float[] v)
	{
		final float x = v[0], y = v[1], z = v[2];
		// Column-major: row i of the 3x3 is m[i], m[i+4], m[i+8]. m[12..14] is never read, which
		// is why v acts as a direction.
		final float rx = m[0]*x + m[4]*y + m[8]*z;
		final float ry = m[1]*x + m[5]*y + m[9]*z;
		final float rz = m[2]*x + m[6]*y + m[10]*z;
		float len = Utils.sqrtf(rx*rx + ry*ry + rz*rz);
		// A zero vector would divide by zero, so it is scaled by 1 and comes out as (0, 0, 0).
		if (len > 0.0f)
			len = 1.0f / len;
		else
			len = 1.0f;
		out[0] = rx * len;
		out[1] = ry * len;
		out[2] = rz * len;
	}

	/**
	 * dest = inverse of the upper-left 3x3 of m (column-major 3x3). dest is left unchanged when
	 * that 3x3 is singular.
	 */
	public static void toInverseMat3(MatrixF m, Matrix3F dest)
	{
		final float[] a = m.f;
		// aCR is column C, row R of the column-major array; dest.f uses the same layout.
		final float a00 = a[0], a01 = a[1], a02 = a[2];
		final float a10 = a[4], a11 = a[5], a12 = a[6];
		final float a20 = a[8], a21 = a[9], a22 = a[10];

		// Cofactors used for the determinant below; scaled by 1/d they also become r[0], r[3] and
		// r[6].
		final float b01 = a22*a11 - a12*a21;
		final float b11 = -a22*a10 + a12*a20;
		final float b21 = a21*a10 - a11*a20;

		float d = a00*b01 + a01*b11 + a02*b21;
		// Only an exact zero counts as singular. A nearly singular 3x3 still gets inverted, with
		// very large entries.
		if (d == 0.0f)
			return;
		d = 1.0f / d;

		final float[] r = dest.f;
		r[0] = b01 * d;
		r[1] = (-a22*a01 + a02*a21) * d;
		r[2] = (a12*a01 - a02*a11) * d;
		r[3] = b11 * d;
		r[4] = (a22*a00 - a02*a20) * d;
		r[5] = (-a12*a00 + a02*a10) * d;
		r[6] = b21 * d;
		r[7] = (-a21*a00 + a01*a20) * d;
		r[8] = (a11*a00 - a01*a10) * d;
	}

	/**
	 * Same as Matrix.orthoM(dest.f, 0, l, r, b, t, n, f).
	 */
	public static void ortho(float l, float r, float b, float t, float n, float far, MatrixF dest)
	{
		Matrix.orthoM(dest.f, 0, l, r, b, t, n, far);
	}

	/**
	 * fovDeg sets the near-plane half-width, n * tan(fovDeg), and the half-height is that over
	 * aspect. This is what Carrom3DRenderer's picking code (size = zNear * tan(fov)) assumes, so
	 * it is not the usual fovy/2 convention.
	 */
	public static void perspective(float fovDeg, float aspect, float n, float far, MatrixF dest)
	{
		// Example: fovDeg 45 and n 1 give r = tan(45°) = 1, so x spans -1..1 at the near plane. At
		// aspect 1.5, y spans about -0.667..0.667.
		final float r = n * Utils.tanf(fovDeg * 3.141592653589793f / 180.0f);
		Matrix.frustumM(dest.f, 0, -r, r, -r / aspect, r / aspect, n, far);
	}
}
