package com.kb.Carrom3D;

/**
 * Placeholder shape: a flat cloth over the table area, not authored art.
 * Cloth of the rectangular pocketless (carom) table: a flat rectangle at y = 4 out to the outer
 * edge of PoolRegularPocketlessCushionGeometry (x +-208, z +-108 at scale 1).
 */
final class PoolRegularPocketlessTableGeometry extends Geometry
{
	public static Mesh CreateMesh(float dx, float dy)
	{
		// The cloth stops at the rails' inner edge (208, 108), so it meets them with no gap.
		PoolRegularTableHiresGeometry.SetClothArrays(new float[] { -208, -108, -208, 108, 208, 108, 208, -108 });

		Geometry.TranslateVertsForScalingRegular(Geometry.meshVertices, dx, dy);

		return PoolRegularRailHiresGeometry.CreatePlainMesh();
	}
}
