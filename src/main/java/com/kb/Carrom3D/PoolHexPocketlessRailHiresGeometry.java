package com.kb.Carrom3D;

/**
 * Placeholder shape: box rails along the table edge, not authored art.
 * Wooden rails of the hexagonal pocketless (carom) table: a hexagonal frame from circumradius
 * 190, the edge of PoolHexPocketlessTableGeometry, out to 218.
 */
final class PoolHexPocketlessRailHiresGeometry extends Geometry
{
	public static Mesh CreateMesh(float dx, float dy)
	{
		PoolRegularRailHiresGeometry.SetRailArrays(PoolHexRailHiresGeometry.Hexagon(190.0f), PoolHexRailHiresGeometry.Hexagon(218.0f));

		// This shifts the shared meshVertices that SetRailArrays just filled, so it must run
		// between that call and CreatePlainMesh.
		Geometry.TranslateVertsForScalingHex(Geometry.meshVertices, dx, dy);

		return PoolRegularRailHiresGeometry.CreatePlainMesh();
	}
}
