package com.kb.Carrom3D;

/**
 * Placeholder shape: a plain cone, not authored art.
 * Marker drawn over the called pocket or ball: a cone pointing down with its tip at the origin,
 * base radius 4 at y = 20. Texture coordinates are 0..1 (the caller's texTransform picks the
 * atlas cell).
 */
final class PoolPocketPointer extends Geometry
{
	public static Mesh CreateMesh()
	{
		final int segs = 12;
		final float radius = 4.0f, height = 20.0f;

		// Vertices: tip, base centre, then the base ring
		float[] v = new float[(2 + segs) * 3];
		float[] t = new float[(2 + segs) * 2];
		// v[4] is the base centre's y. The tip stays at the origin because the new array is all
		// zeros.
		v[4] = height;
		// Texture coordinates: the tip is at (0.5, 1) and the base centre at (0.5, 0.5). The ring
		// keeps v = 0 while u runs 0 to 11/12.
		t[0] = t[2] = t[3] = 0.5f;
		t[1] = 1.0f;
		for (int i = 0; i < segs; i++)
		{
			float a = Utils.PI_2 * i / segs;
			int k = 2 + i;
			v[k * 3] = radius * Utils.cosf(a);
			v[k * 3 + 1] = height;
			v[k * 3 + 2] = radius * Utils.sinf(a);
			t[k * 2] = (float) i / segs;
		}

		// Side triangles from the tip, then the cap facing up
		short[] idx = new short[segs * 6];
		for (int i = 0; i < segs; i++)
		{
			// The ring has no repeated seam vertex, so the modulo joins the last side back to ring
			// vertex 2.
			short p0 = (short) (2 + i), p1 = (short) (2 + (i + 1) % segs);
			idx[i * 6] = 0; idx[i * 6 + 1] = p0; idx[i * 6 + 2] = p1;
			// The cap triangles run p1 then p0, the reverse of the side triangles, so the cap
			// faces up while the sides face out.
			idx[i * 6 + 3] = 1; idx[i * 6 + 4] = p1; idx[i * 6 + 5] = p0;
		}

		return Mesh.Construct(v, null, t, null, idx);
	}
}
