package com.kb.Carrom3D;

import static org.junit.Assert.*;

import android.opengl.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MathTest {
	static final float EPS = 1e-4f;

	// Projects the eye-space point p (w = 1) with the column-major matrix m, to normalized device coordinates.
	static float[] project(float[] m, float x, float y, float z) {
		float[] c = new float[4];
		for (int r = 0; r < 4; r++)
			c[r] = m[r] * x + m[4 + r] * y + m[8 + r] * z + m[12 + r];
		return new float[] { c[0] / c[3], c[1] / c[3], c[2] / c[3] };
	}

	/**
	 * Carrom3DRenderer picks with a ray through the eye-space point (size * nx, size * ny / aspect,
	 * -zNear), where size = zNear * tan(fov) and nx, ny run from -1 to 1 across the window
	 * (GeneratePickingRay). Every point of that ray must land on the same screen point under the
	 * projection the renderer draws with.
	 */
	@Test
	public void perspectiveDrawsWhereTheRendererPicks() {
		final float fov = 17, zNear = 5, zFar = 4000;
		final int w = 800, h = 480;
		final float aspect = (float) w / h, size = zNear * Utils.tanf(fov * 3.141592653589793f / 180.0f);
		MatrixF p = new MatrixF();
		MatrixF.perspective(fov, aspect, zNear, zFar, p);

		float[][] touches = { { 0, 0 }, { w, h }, { w, 0 }, { w / 2, h / 2 }, { 200, 120 } };
		for (float[] t : touches) {
			float nx = (t[0] - w / 2) / (w / 2);
			float ny = (h - t[1] - h / 2) / (h / 2);
			for (float k : new float[] { 1, 100 }) {
				float[] ndc = project(p.f, k * size * nx, k * size * ny / aspect, -k * zNear);
				assertEquals(nx, ndc[0], EPS);
				assertEquals(ny, ndc[1], EPS);
			}
		}
		assertEquals(-1, project(p.f, 0, 0, -zNear)[2], EPS);
		assertEquals(1, project(p.f, 0, 0, -zFar)[2], 1e-3f);
	}

	// Callers multiply in place (multiplyMM(mv.f, mv.f, rot)).
	@Test
	public void multiplyMMMayWriteIntoItsLeftOperand() {
		float[] a = new float[16], b = new float[16], expected = new float[16];
		Matrix.setRotateM(a, 0, 30, 0, 1, 0);
		Matrix.translateM(a, 0, 1, 2, 3);
		Matrix.setRotateM(b, 0, 45, 1, 0, 0);
		Matrix.multiplyMM(expected, 0, a, 0, b, 0);
		MatrixF.multiplyMM(a, a, b);
		assertArrayEquals(expected, a, EPS);
	}

	// Geometry classes store floats as their bits and pack two 16-bit indices per int, low half first.
	@Test
	public void constructUnpacksFloatBitsAndFaceIndices() {
		int[] v = new int[12];
		v[4] = Float.floatToIntBits(-2.5f);
		Mesh mesh = Mesh.Construct(v, null, null, null, new int[] { 65536, 2, 65539 });
		assertEquals(-2.5f, mesh.verticesBuf.get(4), 0);
		assertEquals(2, mesh.numFaces);
		int[] expected = { 0, 1, 2, 0, 3, 1 };
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], mesh.facesBuf.get(i));

		// Indices are unsigned: 40000 in the high half makes the packed int negative.
		mesh = Mesh.Construct(v, null, null, null, new int[] { 65536, 2, (40000 << 16) | 3 });
		assertEquals(3, mesh.facesBuf.get(4) & 0xFFFF);
		assertEquals(40000, mesh.facesBuf.get(5) & 0xFFFF);
	}

	// Two-argument forms take the output first, unlike Vector2f, and may write into an operand.
	@Test
	public void vectorOutputComesFirstAndMayBeAnOperand() {
		Vector3f at = new Vector3f(1, 2, 3), eye = new Vector3f(0, 5, 10), lookAt = new Vector3f();
		assertSame(lookAt, at.sub(lookAt, eye));
		assertEquals(1, lookAt.x, 0);
		assertEquals(-3, lookAt.y, 0);
		assertEquals(-7, lookAt.z, 0);
		assertEquals(0, eye.x, 0);

		Vector3f x = new Vector3f(1, 0, 0), y = new Vector3f(0, 1, 0);
		x.Cross(x, y);
		assertEquals(1, x.z, 0);
		assertEquals(0, x.x, 0);
		x.set(1, 0, 0);
		x.Cross(y, y);
		assertEquals(1, y.z, 0);
		assertEquals(0, y.y, 0);
	}
}
