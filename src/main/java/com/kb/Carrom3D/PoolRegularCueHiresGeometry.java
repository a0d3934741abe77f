package com.kb.Carrom3D;

/**
 * Placeholder shape: a plain tapered rod, not authored art.
 * Pool cue with its tip at the origin, lying along -x for cueLength (208): a tapered 12-sided rod
 * from radius 1.1 at the tip to 2.6 at the butt, with both ends capped. Texture coordinates run
 * 0..1 along the length and around.
 */
final class PoolRegularCueHiresGeometry extends Geometry
{
	public static Mesh CreateMesh()
	{
		final int segs = 12;
		final float length = 208.0f, tipR = 1.1f, buttR = 2.6f;
		final int ring = segs + 1;				// the seam vertex is repeated for the texture

		// Vertices: tip centre, butt centre, tip ring, butt ring
		float[] v = new float[(2 + ring * 2) * 3];
		float[] tc = new float[(2 + ring * 2) * 2];
		// v[3] is the butt centre's x; every other coordinate starts at zero, which puts the tip
		// centre at the origin.
		v[3] = -length;
		// The butt centre gets u = 1, the far end of the length.
		tc[2] = 1.0f;
		for (int i = 0; i < ring; i++)
		{
			// At i = segs the angle reaches PI_2. That vertex sits where ring vertex 0 does but
			// has v = 1, so the texture does not wrap back across the last side.
			float a = Utils.PI_2 * i / segs;
			float c = Utils.cosf(a), s = Utils.sinf(a);
			int t = 2 + i, b = 2 + ring + i;
			v[t * 3 + 1] = tipR * c;
			v[t * 3 + 2] = tipR * s;
			v[b * 3] = -length;
			v[b * 3 + 1] = buttR * c;
			v[b * 3 + 2] = buttR * s;
			tc[t * 2 + 1] = tc[b * 2 + 1] = (float) i / segs;
			tc[b * 2] = 1.0f;
		}

		// Per side: two triangles along the rod, one in the tip cap, one in the butt cap
		short[] idx = new short[segs * 12];
		for (int i = 0; i < segs; i++)
		{
			// The last side's t1 and b1 are the repeated seam vertices, so no modulo is needed
			// here.
			short t0 = (short) (2 + i), t1 = (short) (3 + i);
			short b0 = (short) (2 + ring + i), b1 = (short) (3 + ring + i);
			int k = i * 12;
			idx[k] = t0; idx[k + 1] = b0; idx[k + 2] = t1;
			idx[k + 3] = t1; idx[k + 4] = b0; idx[k + 5] = b1;
			idx[k + 6] = 0; idx[k + 7] = t0; idx[k + 8] = t1;
			idx[k + 9] = 1; idx[k + 10] = b1; idx[k + 11] = b0;
		}

		return Mesh.Construct(v, null, tc, null, idx);
	}
}
