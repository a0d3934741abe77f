package com.kb.Carrom3D;

/**
 * Placeholder shape: box rails along the table edge, not authored art.
 * Wooden rails of the rectangular pocketless (carom) table: a frame from the cushions' outer edge
 * (x +-208, z +-108 at scale 1) out to x +-232, z +-132.
 */
final class PoolRegularPocketlessRailHiresGeometry extends Geometry
{
	public static Mesh CreateMesh(float dx, float dy)
	{
		PoolRegularRailHiresGeometry.SetRailArrays(new float[] { -208, -108, -208, 108, 208, 108, 208, -108 },
												   new float[] { -232, -132, -232, 132, 232, 132, 232, -132 });

		// Scaling must follow SetRailArrays, which replaces Geometry.meshVertices.
		Geometry.TranslateVertsForScalingRegular(Geometry.meshVertices, dx, dy);

		return PoolRegularRailHiresGeometry.CreatePlainMesh();
	}
}
