package com.kb.Carrom3D;

/**
 * Placeholder shape: a procedurally generated UV sphere, not authored art.
 * Ball of radius 5 centred at the origin, 720 triangles (30 slices, 13 stacks).
 */
final class Sphere720Geometry extends Geometry
{
	/**
	 * Changing either argument changes the triangle count this class name promises.
	 */
	public static Mesh CreateMesh()
	{
		return Sphere128Geometry.CreateSphereMesh(30, 13);
	}
}
