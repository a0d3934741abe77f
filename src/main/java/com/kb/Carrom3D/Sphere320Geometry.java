package com.kb.Carrom3D;

/**
 * Placeholder shape: a procedurally generated UV sphere, not authored art.
 * Ball of radius 5 centred at the origin, 320 triangles (20 slices, 9 stacks).
 */
final class Sphere320Geometry extends Geometry
{
	public static Mesh CreateMesh()
	{
		// 2 * 20 * (9 - 1) = 320 triangles over 162 vertices.
		return Sphere128Geometry.CreateSphereMesh(20, 9);
	}
}
