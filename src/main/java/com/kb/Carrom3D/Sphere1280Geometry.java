package com.kb.Carrom3D;

/**
 * Placeholder shape: a procedurally generated UV sphere, not authored art.
 * Ball of radius 5 centred at the origin, 1280 triangles (40 slices, 17 stacks).
 */
final class Sphere1280Geometry extends Geometry
{
	public static Mesh CreateMesh()
	{
		// 2 * 40 * (17 - 1) = 1280 triangles over 642 vertices.
		return Sphere128Geometry.CreateSphereMesh(40, 17);
	}
}
