package com.kb.Carrom3D;

/**
 * Placeholder shape: a procedurally generated UV sphere, not authored art.
 * Ball of radius 5 (PoolBall.radius) centred at the origin, 128 triangles. The game-piece shader
 * derives lighting and texture coordinates from the position, so only vertices and faces are
 * filled. CreateSphereMesh is shared by the other Sphere*Geometry classes.
 */
final class Sphere128Geometry extends Geometry
{
	public static Mesh CreateMesh()
	{
		return CreateSphereMesh(16, 5);
	}

	/**
	 * Sphere of radius 5 with the given slices (around y) and stacks (pole to pole): 2 + slices *
	 * (stacks - 1) vertices and 2 * slices * (stacks - 1) triangles, wound counter-clockwise seen
	 * from outside.
	 */
	static Mesh CreateSphereMesh(int slices, int stacks)
	{
		final float radius = 5.0f;
		final int rings = stacks - 1;
		// Index of the south pole, after the north pole and the ring vertices; e.g. 16 slices and
		// 5 stacks give 4 rings and south = 65.
		final int south = 1 + slices * rings;

		// Vertices: north pole, the rings from north to south, south pole
		float[] v = new float[(south + 1) * 3];
		// The poles keep x and z at the array's default 0.
		v[1] = radius;
		for (int j = 0; j < rings; j++)
		{
			// phi stays strictly between 0 and PI, so no ring falls on a pole.
			float phi = Utils.PI * (j + 1) / stacks;
			float y = radius * Utils.cosf(phi);
			float r = radius * Utils.sinf(phi);
			for (int i = 0; i < slices; i++)
			{
				float theta = Utils.PI_2 * i / slices;
				int k = (1 + j * slices + i) * 3;
				v[k] = r * Utils.cosf(theta);
				v[k + 1] = y;
				v[k + 2] = r * Utils.sinf(theta);
			}
		}
		v[south * 3 + 1] = -radius;

		// Needs stacks >= 2, since with no rings the cap writes overrun this array; indices are
		// short, so south must stay below 32768.
		short[] idx = new short[2 * slices * rings * 3];
		int n = 0;
		for (int i = 0; i < slices; i++)
		{
			// Wraps the last slice to the first, closing each ring without a duplicate seam
			// vertex.
			int i1 = (i + 1) % slices;
			// Cap around the north pole
			idx[n++] = 0; idx[n++] = (short) (1 + i1); idx[n++] = (short) (1 + i);
			// Bands between ring j and ring j + 1
			for (int j = 0; j < rings - 1; j++)
			{
				int u0 = 1 + j * slices + i, u1 = 1 + j * slices + i1;
				int l0 = u0 + slices, l1 = u1 + slices;
				idx[n++] = (short) u0; idx[n++] = (short) u1; idx[n++] = (short) l0;
				idx[n++] = (short) u1; idx[n++] = (short) l1; idx[n++] = (short) l0;
			}
			// Cap around the south pole
			int b = 1 + (rings - 1) * slices;
			idx[n++] = (short) (b + i); idx[n++] = (short) (b + i1); idx[n++] = (short) south;
		}

		return Mesh.Construct(v, null, null, null, idx);
	}
}
