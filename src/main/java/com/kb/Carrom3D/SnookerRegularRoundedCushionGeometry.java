package com.kb.Carrom3D;

/**
 * Placeholder shape: box cushions along the walls, not authored art (no rounded jaws).
 * Cushions of the snooker table: one box per straight wall (walls 0-5 of the snooker layout),
 * from the wall line out to the rails.
 */
final class SnookerRegularRoundedCushionGeometry extends Geometry
{
	public static Mesh CreateMesh(float shiftX, float shiftY)
	{
		// Six walls as x/z endpoint pairs; the gaps between them, 35 wide at x = 0 and 19.5 by
		// 19.5 at each corner, are the pocket mouths.
		PoolRegularSharpCushionGeometry.SetCushionArrays(new float[] {
				-17.5f, 100, -180.5f, 100,
				-200, 80.5f, -200, -80.5f,
				-180.5f, -100, -17.5f, -100,
				17.5f, -100, 180.5f, -100,
				200, -80.5f, 200, 80.5f,
				180.5f, 100, 17.5f, 100,
			}, 22.0f);

		Geometry.TranslateVertsForScalingRegular(Geometry.meshVertices, shiftX, shiftY);

		return PoolRegularRailHiresGeometry.CreatePlainMesh();
	}
}
