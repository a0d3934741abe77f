package com.kb.Carrom3D;

/**
 * Placeholder shape: box cushions along the walls, not authored art (no rounded jaws).
 * Cushions of the rectangular pool table with rounded pocket jaws: one box per straight wall
 * (walls 0-5 of the rounded layout), from the wall line out to the rails.
 */
final class PoolRegularRoundedCushionGeometry extends Geometry
{
	public static Mesh CreateMesh(float dx, float dy)
	{
		// A depth of 22 takes the walls from z +-100 out to +-122 and from x +-200 out to +-222,
		// the rails' inner edge.
		PoolRegularSharpCushionGeometry.SetCushionArrays(new float[] {
				-18.5f, 100, -179.5f, 100,
				-200, 79.5f, -200, -79.5f,
				-179.5f, -100, -18.5f, -100,
				18.5f, -100, 179.5f, -100,
				200, -79.5f, 200, 79.5f,
				179.5f, 100, 18.5f, 100,
			}, 22.0f);

		Geometry.TranslateVertsForScalingRegular(Geometry.meshVertices, dx, dy);

		return PoolRegularRailHiresGeometry.CreatePlainMesh();
	}
}
