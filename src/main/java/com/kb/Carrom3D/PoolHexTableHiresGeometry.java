package com.kb.Carrom3D;

/**
 * Placeholder shape: a flat cloth over the table area, not authored art (no pocket cut-outs).
 * Cloth of the hexagonal pool table: a flat hexagon at y = 4 with corners on the z axis and
 * circumradius 205, reaching past the pockets (191.2) to the rails.
 */
final class PoolHexTableHiresGeometry extends Geometry
{
	public static Mesh CreateMesh(float dx, float dy)
	{
		final float r = 205.0f;
		// With r = 205, cx is about 177.5 and cz is 102.5, so the side corners lie at x +-177.5, z
		// +-102.5.
		final float cx = r * Utils.cos30, cz = r * Utils.sin30;
		PoolRegularTableHiresGeometry.SetClothArrays(new float[] { 0, -r, -cx, -cz, -cx, cz, 0, r, cx, cz, cx, -cz });

		Geometry.TranslateVertsForScalingHex(Geometry.meshVertices, dx, dy);

		return PoolRegularRailHiresGeometry.CreatePlainMesh();
	}
}
