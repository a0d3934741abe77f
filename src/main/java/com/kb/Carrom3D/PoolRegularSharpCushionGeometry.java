package com.kb.Carrom3D;

/**
 * Placeholder shape: box cushions along the walls, not authored art.
 * Cushions of the rectangular pool table with sharp pocket jaws: one box per straight wall
 * (walls 0-5 of the sharp layout), from the wall line out to the rails. SetCushionArrays is
 * shared by the other cushion classes.
 */
final class PoolRegularSharpCushionGeometry extends Geometry
{
	public static Mesh CreateMesh(float dx, float dy)
	{
		// The walls are given as Pt1 and Pt2 pairs, with the cut jaw corners at the pockets. Depth
		// 22 reaches the rails at +-222 and +-122.
		SetCushionArrays(new float[] {
				-12.3f, 100, -184.934f, 100,
				-200, 84.934f, -200, -84.934f,
				-184.934f, -100, -12.3f, -100,
				12.3f, -100, 184.934f, -100,
				200, -84.934f, 200, 84.934f,
				184.934f, 100, 12.3f, 100,
			}, 22.0f);

		Geometry.TranslateVertsForScalingRegular(Geometry.meshVertices, dx, dy);

		return PoolRegularRailHiresGeometry.CreatePlainMesh();
	}

	/**
	 * Fills Geometry's arrays with one box per wall, walls given as x1, z1, x2, z2 (the wall's
	 * Pt1 and Pt2). Each box runs from the wall line outward (away from the table centre) by
	 * depth, from the cloth (y = 4) to y = 10.4, with a top, the nose facing the table and two
	 * end caps. Texture coordinates are 0..1 for the cushion texTransform.
	 */
	static void SetCushionArrays(float[] walls, float depth)
	{
		final float yTop = 10.4f, yCloth = 4.0f;
		final int n = walls.length / 4;

		PoolRegularRailHiresGeometry.BeginQuads(n * 4);
		for (int i = 0; i < n; i++)
		{
			float x1 = walls[i * 4], z1 = walls[i * 4 + 1], x2 = walls[i * 4 + 2], z2 = walls[i * 4 + 3];
			// Each wall needs two distinct points, because len is a divisor below.
			float len = Utils.sqrtf((x2 - x1) * (x2 - x1) + (z2 - z1) * (z2 - z1));
			// Unit normal of the wall, turned to point away from the table centre
			float nx = (z2 - z1) / len, nz = -(x2 - x1) / len;
			// (x1 + x2, z1 + z2) is twice the wall's midpoint. A negative dot product means the
			// normal points at the centre, so walls may be listed in either direction.
			if (nx * (x1 + x2) + nz * (z1 + z2) < 0)
			{
				nx = -nx;
				nz = -nz;
			}
			// The outer corners are the wall ends pushed out by depth along that normal.
			float ox1 = x1 + nx * depth, oz1 = z1 + nz * depth, ox2 = x2 + nx * depth, oz2 = z2 + nz * depth;

			PoolRegularRailHiresGeometry.AddQuad(x1, yTop, z1, x2, yTop, z2, ox2, yTop, oz2, ox1, yTop, oz1, 0, 1, 0, 0, 0, 1, 0.5f);
			PoolRegularRailHiresGeometry.AddQuad(x1, yTop, z1, x2, yTop, z2, x2, yCloth, z2, x1, yCloth, z1, -nx, 0, -nz, 0, 0.5f, 1, 1);
			// Each end cap faces along the wall, away from its other end, and takes a thin strip
			// of the texture (u 0..0.1 or 0.9..1).
			PoolRegularRailHiresGeometry.AddQuad(x1, yTop, z1, ox1, yTop, oz1, ox1, yCloth, oz1, x1, yCloth, z1, x1 - x2, 0, z1 - z2, 0, 0.5f, 0.1f, 1);
			PoolRegularRailHiresGeometry.AddQuad(x2, yTop, z2, ox2, yTop, oz2, ox2, yCloth, oz2, x2, yCloth, z2, x2 - x1, 0, z2 - z1, 0.9f, 0.5f, 1, 1);
		}
		PoolRegularRailHiresGeometry.EndQuads();
	}
}
