package com.kb.Carrom3D;

/**
 * Placeholder shape: a procedurally generated UV sphere, not authored art.
 * Ball of radius 5 centred at the origin, 500 triangles (25 slices, 11 stacks).
 */
final class Sphere500Geometry extends Geometry
{
	public static Mesh CreateMesh()
	{
		// 2 * 25 * (11 - 1) = 500 triangles over 252 vertices.
		return Sphere128Geometry.CreateSphereMesh(25, 11);
	}
}
