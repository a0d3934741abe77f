/*
 * Holds mesh data as static int arrays that store floats as raw bit patterns, and builds a Mesh
 * from them. The translate helpers stretch a mesh by moving its outer vertices outward along x and
 * z rather than scaling them. Vertices are xyz triples, and y is never changed.
 */
package com.kb.Carrom3D;

public class Geometry
{
	public static int[] meshFaces = null;
	public static int[] meshVertices = null;
	public static int[] meshNormals = null;
	public static int[] meshTexCoords = null;
	public static int[] meshColors = null;

	public static Mesh CreateMesh()
	{
		return Mesh.Construct(meshVertices,
							  meshNormals,
							  meshTexCoords,
							  meshColors, 
							  meshFaces);
	}

	protected static void TranslateVertsForScalingHex(int meshVerts[], float dx, float dy)
	{
		for(int i=0; i < meshVerts.length; i+=3)
		{
			float x = Float.intBitsToFloat(meshVerts[i]);
		
			// Vertices with x between -100 and 100 stay put, so only the two outer ends widen.
			if (x < -100)
				x -= dx;
			else if (x > 100)
				x += dx;
			
			meshVerts[i] = Float.floatToIntBits(x);
		
			float z = Float.intBitsToFloat(meshVerts[i+2]);
		
			// There are four z bands, and the farthest ones move twice as far. With dy = 5, z =
			// 150 becomes 160, z = 50 becomes 55, and z = 0 moves to 5.
			if (z < -130)
				z -= 2*dy;
			else if (z < 0)
				z -= dy;
			else if (z > 130)
				z += 2*dy;
			else
				z += dy;
			
			meshVerts[i+2] = Float.floatToIntBits(z);
		}
	}

	protected static void TranslateVertsForScalingRegular(int meshVerts[], float dx, float dy)
	{
		for(int i=0; i < meshVerts.length; i+=3)
		{
			float x = Float.intBitsToFloat(meshVerts[i]);
		
			if (x < -100)
				x -= dx;
			else if (x > 100)
				x += dx;
			
			meshVerts[i] = Float.floatToIntBits(x);
		
			float z = Float.intBitsToFloat(meshVerts[i+2]);
		
			// Every vertex moves away from z = 0 by dy, with z = 0 itself going to +dy.
			if (z < 0)
				z -= dy;
			else
				z += dy;
			
			meshVerts[i+2] = Float.floatToIntBits(z);
		}
	}
}
