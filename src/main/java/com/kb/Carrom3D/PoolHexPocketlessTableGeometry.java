/*
 * Builds a mesh from fixed face, vertex and texture-coordinate arrays stored in Geometry's shared
 * static fields as raw float bits. It remaps the texture coordinates into an atlas region and
 * scales the vertices by dx and dy. Geometry.CreateMesh then reads those fields, so they must be
 * filled first.
 */
package com.kb.Carrom3D;

final class PoolHexPocketlessTableGeometry extends Geometry {
	
	public static Mesh CreateMesh(float dx, float dy) {

		meshFaces = new int[] {

			65536, 2, 65539, 262144, 3, 262149, 393216, 5, 393218
		};

		meshVertices = new int[] {

			0, 1082130432, 0, 1126468474, 1082130432, 1119748096, 1126468474, 1082130432, -1027735552,
			-1224736768, 1082130432, 1128136703, -1021015173, 1082130432, 1119748095, -1021015176, 1082130432, -1027735552,
			-1216348160, 1082130432, -1019346944
		};


		meshNormals = null;

		meshTexCoords = new int[] { 1056964608, 1056964608, 1064212365, 1048576000, 1064212365, 1061158912, 1056964608, 0,
									1032536982, 1048576000, 1032492914, 1061163048, 1056964608, 1065353216, };


		// Each tile holds the atlas rectangle's left, top, right and bottom. For x the span is
		// .9296875 - .6328125 = .296875, so a unit u of 0.5 maps to .78125.
		float texStart[] = { .6328125f, .015625f, .9296875f, .609375f };

		// adjust texture coordinates from unit texture coordinates into texture atlas
		//  the number of texture coordinate values in each atlased section must be even
		int meshTileCount[] = {
			14 // main table

		};
		int tmCnt = 0;  // cursor in the texture coords
		for (int i = 0; i < meshTileCount.length; i += 1) {
			float xoff = texStart[i * 4];
			float yoff = texStart[i * 4 + 1];
			float xscale = texStart[i * 4 + 2] - xoff;
			float yscale = texStart[i * 4 + 3] - yoff;
			for (int j = 0; j < meshTileCount[i]; j += 2) {
				// Values are held as int bits, so each is decoded, scaled and offset, then
				// re-encoded; u and v alternate, hence the step of two.
				meshTexCoords[tmCnt] = Float.floatToIntBits(Float.intBitsToFloat(meshTexCoords[tmCnt]) * xscale + xoff);
				tmCnt += 1;
				meshTexCoords[tmCnt] = Float.floatToIntBits(Float.intBitsToFloat(meshTexCoords[tmCnt]) * yscale + yoff);
				tmCnt += 1;
			}
		}

		Geometry.TranslateVertsForScalingHex(Geometry.meshVertices, dx, dy);

		return Geometry.CreateMesh();
	}
}
