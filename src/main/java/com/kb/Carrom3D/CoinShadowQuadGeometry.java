package com.kb.Carrom3D;

/**
 * Fills the shared static meshVertices and meshTexCoords arrays with a four-vertex quad, three
 * words per vertex and two per texture coordinate, then returns the result of Geometry.CreateMesh.
 * Because those arrays are static, they keep this quad until another geometry class overwrites
 * them.
 */
final class CoinShadowQuadGeometry extends Geometry
{
	public static Mesh CreateMesh()
	{
	    meshVertices = new int[] // 4 vertices x 3 coordinates each
	    {
	        0xBF800000,
	        0x00000000,
	        0xBF800000,
	        0xBF800000,
	        0x00000000,
	        0x3f800000,
	        0x3f800000,
	        0x00000000,
	        0xBF800000,
	        0x3f800000,
	        0x00000000,
	        0x3f800000,
	    };
        meshTexCoords = new int[] //(2 per vertex)
    	{
    	    0x00000000,
    	    0x3f800000,
    	    0x00000000,
    	    0x00000000,
    	    0x3f800000,
    	    0x3f800000,
    	    0x3f800000,
    	    0x00000000,
    	};

        return Geometry.CreateMesh();
	}

}
