package com.kb.Carrom3D;

/**
 * Placeholder shape: box cushions along the walls, not authored art (no rounded jaws).
 * Cushions of the hexagonal pool table with rounded pocket jaws: one box per straight wall
 * (walls 0-5 of the rounded hex layout), from the wall line out to the rails (apothem 177.5).
 */
final class PoolHexRoundedCushionGeometry extends Geometry
{
	public static Mesh CreateMesh(float dx, float dy)
	{
		// x, z pairs, two per wall, twelve points in all, going around the hexagon.
		PoolRegularSharpCushionGeometry.SetCushionArrays(new float[] {
				-16.801f, 170.3f, -139.084f, 99.7f,
				-155.885f, 70.6f, -155.885f, -70.6f,
				-139.084f, -99.7f, -16.801f, -170.3f,
				16.801f, -170.3f, 139.084f, -99.7f,
				155.885f, -70.6f, 155.885f, 70.6f,
				139.084f, 99.7f, 16.801f, 170.3f,
			}, 21.6f);

		// This shifts meshVertices after SetCushionArrays has filled them and before
		// CreatePlainMesh builds the mesh.
		Geometry.TranslateVertsForScalingHex(Geometry.meshVertices, dx, dy);

		return PoolRegularRailHiresGeometry.CreatePlainMesh();
	}
}
