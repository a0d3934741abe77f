package com.kb.Carrom3D;

/**
 * Placeholder shape: a flat cloth over the table area, not authored art (no pocket cut-outs).
 * Cloth of the rectangular pool table: a flat rectangle at y = 4 reaching under the cushions to
 * the rails (x +-222, z +-122 at scale 1). SetClothArrays is shared by the other table classes.
 */
final class PoolRegularTableHiresGeometry extends Geometry
{
	public static Mesh CreateMesh(float dx, float dy)
	{
		SetClothArrays(new float[] { -222, -122, -222, 122, 222, 122, 222, -122 });

		Geometry.TranslateVertsForScalingRegular(Geometry.meshVertices, dx, dy);

		return PoolRegularRailHiresGeometry.CreatePlainMesh();
	}

	/**
	 * Fills Geometry's arrays and PoolRegularRailHiresGeometry.meshIndices with a flat convex
	 * polygon at y = 4, given as x, z corner pairs in order around it, triangulated as a fan from
	 * the first corner (so no vertex sits at the centre, which the scaling helpers would move).
	 * Texture coordinates map the polygon's bounding box onto the cloth cell of the pool_table
	 * atlas.
	 */
	static void SetClothArrays(float[] corners)
	{
		// Cloth cell of the atlas: u start, v start, u end, v end
		final float texStart[] = { .6328125f, .015625f, .9296875f, .609375f };
		final int n = corners.length / 2;

		// The polygon needs some width and depth, because maxX - minX and maxZ - minZ are divisors
		// below.
		float minX = corners[0], maxX = corners[0], minZ = corners[1], maxZ = corners[1];
		for (int i = 1; i < n; i++)
		{
			minX = Math.min(minX, corners[i * 2]);
			maxX = Math.max(maxX, corners[i * 2]);
			minZ = Math.min(minZ, corners[i * 2 + 1]);
			maxZ = Math.max(maxZ, corners[i * 2 + 1]);
		}

		meshVertices = new int[n * 3];
		meshTexCoords = new int[n * 2];
		for (int i = 0; i < n; i++)
		{
			float x = corners[i * 2], z = corners[i * 2 + 1];
			meshVertices[i * 3] = Float.floatToIntBits(x);
			meshVertices[i * 3 + 1] = Float.floatToIntBits(4.0f);
			meshVertices[i * 3 + 2] = Float.floatToIntBits(z);
			// x = minX maps to u 0.6328125 and x = maxX to 0.9296875, the cloth cell's left and
			// right edges.
			meshTexCoords[i * 2] = Float.floatToIntBits(texStart[0] + (x - minX) / (maxX - minX) * (texStart[2] - texStart[0]));
			meshTexCoords[i * 2 + 1] = Float.floatToIntBits(texStart[1] + (z - minZ) / (maxZ - minZ) * (texStart[3] - texStart[1]));
		}

		// The signed area tells which way the corners run; the faces must point up (+y).
		float area = 0;
		// This is twice the signed area (shoelace formula). For CreateMesh's rectangle it is
		// -216672, so the triangles come out as (0, 1, 2) and (0, 2, 3).
		for (int i = 0; i < n; i++)
		{
			int j = (i + 1) % n;
			area += corners[i * 2] * corners[j * 2 + 1] - corners[j * 2] * corners[i * 2 + 1];
		}
		// A fan over n corners gives n - 2 triangles, so at least three corners are needed.
		short[] idx = PoolRegularRailHiresGeometry.meshIndices = new short[(n - 2) * 3];
		for (int i = 1; i < n - 1; i++)
		{
			idx[(i - 1) * 3] = 0;
			// A positive area swaps the last two indices, keeping the faces pointing up.
			idx[(i - 1) * 3 + 1] = (short) (area > 0 ? i + 1 : i);
			idx[(i - 1) * 3 + 2] = (short) (area > 0 ? i : i + 1);
		}
	}
}
