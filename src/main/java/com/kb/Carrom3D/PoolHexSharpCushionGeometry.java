package com.kb.Carrom3D;

/**
 * Placeholder shape: box cushions along the walls, not authored art.
 * Cushions of the hexagonal pool table with sharp pocket jaws: one box per straight wall (walls
 * 0-5 of the sharp hex layout), from the wall line out to the rails (apothem 177.5).
 */
final class PoolHexSharpCushionGeometry extends Geometry
{
	public static Mesh CreateMesh(float dx, float dy)
	{
		PoolRegularSharpCushionGeometry.SetCushionArrays(new float[] {
				-10.595f, 173.883f, -145.29f, 96.117f,
				-155.885f, 77.766f, -155.885f, -77.766f,
				-145.29f, -96.117f, -10.595f, -173.883f,
				10.595f, -173.883f, 145.29f, -96.117f,
				155.885f, -77.766f, 155.885f, 77.766f,
				145.29f, 96.117f, 10.595f, 173.883f,
			}, 21.6f);

		// Scaling must come after SetCushionArrays, because that call replaces
		// Geometry.meshVertices; scaling first would move the previous mesh instead.
		Geometry.TranslateVertsForScalingHex(Geometry.meshVertices, dx, dy);

		return PoolRegularRailHiresGeometry.CreatePlainMesh();
	}
}
