package com.kb.Carrom3D;

/**
 * Placeholder shape: box rails along the table edge, not authored art.
 * Wooden rails of the snooker table: the same frame as the rectangular pool table, from x +-222,
 * z +-122 out to x +-246, z +-146 at scale 1.
 */
final class SnookerRegularRailHiresGeometry extends Geometry
{
	public static Mesh CreateMesh(float shiftX, float shiftY)
	{
		// Inner corners first, then outer corners in the same order, so each inner corner pairs
		// with the one 24 units further out.
		PoolRegularRailHiresGeometry.SetRailArrays(new float[] { -222, -122, -222, 122, 222, 122, 222, -122 },
												   new float[] { -246, -146, -246, 146, 246, 146, 246, -146 });

		Geometry.TranslateVertsForScalingRegular(Geometry.meshVertices, shiftX, shiftY);

		return PoolRegularRailHiresGeometry.CreatePlainMesh();
	}
}
