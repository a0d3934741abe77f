package com.kb.Carrom3D;

/**
 * Placeholder shape: box rails along the table edge, not authored art.
 * Wooden rails of the hexagonal pool table: a hexagonal frame (corners on the z axis) from
 * circumradius 205 out to 233.
 */
final class PoolHexRailHiresGeometry extends Geometry
{
	public static Mesh CreateMesh(float dx, float dy)
	{
		PoolRegularRailHiresGeometry.SetRailArrays(Hexagon(205.0f), Hexagon(233.0f));

		// This must run after SetRailArrays fills meshVertices and before CreatePlainMesh reads
		// them.
		Geometry.TranslateVertsForScalingHex(Geometry.meshVertices, dx, dy);

		return PoolRegularRailHiresGeometry.CreatePlainMesh();
	}

	/**
	 * x, z corners of a hexagon with corners on the z axis, going around from -z.
	 */
	static float[] Hexagon(float r)
	{
		// For r = 205, corners sit at (0, ±205) and (±177.5, ±102.5), so the apothem is 177.5,
		// where the cushions end.
		final float cx = r * Utils.cos30, cz = r * Utils.sin30;
		return new float[] { 0, -r, -cx, -cz, -cx, cz, 0, r, cx, cz, cx, -cz };
	}
}
