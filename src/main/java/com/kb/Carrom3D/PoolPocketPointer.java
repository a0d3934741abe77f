// Placeholder shape: a plain cone, not authored art.
package com.kb.Carrom3D;

/**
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
		meshVertices = new int[(2 + segs) * 3];
		meshTexCoords = new int[(2 + segs) * 2];
		meshVertices[4] = Float.floatToIntBits(height);
		meshTexCoords[0] = meshTexCoords[2] = meshTexCoords[3] = Float.floatToIntBits(0.5f);
		meshTexCoords[1] = Float.floatToIntBits(1.0f);
		for (int i = 0; i < segs; i++)
		{
			float a = Utils.PI_2 * i / segs;
			int k = 2 + i;
			meshVertices[k * 3] = Float.floatToIntBits(radius * Utils.cosf(a));
			meshVertices[k * 3 + 1] = Float.floatToIntBits(height);
			meshVertices[k * 3 + 2] = Float.floatToIntBits(radius * Utils.sinf(a));
			meshTexCoords[k * 2] = Float.floatToIntBits((float) i / segs);
			meshTexCoords[k * 2 + 1] = 0;
		}

		// Side triangles from the tip, then the cap facing up
		short[] idx = new short[segs * 6];
		for (int i = 0; i < segs; i++)
		{
			short p0 = (short) (2 + i), p1 = (short) (2 + (i + 1) % segs);
			idx[i * 6] = 0; idx[i * 6 + 1] = p0; idx[i * 6 + 2] = p1;
			idx[i * 6 + 3] = 1; idx[i * 6 + 4] = p1; idx[i * 6 + 5] = p0;
		}

		// Two 16-bit indices per int, low half first
		meshFaces = new int[(idx.length + 1) / 2];
		for (int i = 0; i < idx.length; i++)
			meshFaces[i / 2] |= (idx[i] & 0xFFFF) << (16 * (i & 1));

		meshNormals = null;

		return Geometry.CreateMesh();
	}
}
