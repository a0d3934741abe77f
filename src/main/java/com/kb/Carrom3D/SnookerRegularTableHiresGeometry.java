package com.kb.Carrom3D;

/**
 * Placeholder shape: a flat cloth over the table area, not authored art (no pocket cut-outs).
 * Cloth of the snooker table: the same flat rectangle at y = 4 as the pool table (x +-222,
 * z +-122 at scale 1), since the snooker walls and pockets sit on the same 400 x 200 layout.
 */
final class SnookerRegularTableHiresGeometry extends Geometry
{
	public static Mesh CreateMesh(float shiftX, float shiftY)
	{
		// Only the inner rectangle is passed: the cloth is one flat face, so it has no outer edge.
		PoolRegularTableHiresGeometry.SetClothArrays(new float[] { -222, -122, -222, 122, 222, 122, 222, -122 });

		Geometry.TranslateVertsForScalingRegular(Geometry.meshVertices, shiftX, shiftY);

		return PoolRegularRailHiresGeometry.CreatePlainMesh();
	}
}
