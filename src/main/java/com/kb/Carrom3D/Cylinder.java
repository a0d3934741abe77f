/*
 * Builds a unit cylinder mesh from y=0 to y=1 with a top cap and side wall but no bottom cap. It
 * can also map the cap and the side onto two regions of one texture.
 */
package com.kb.Carrom3D;

class Cylinder {
	private Cylinder() {} // Don't allow instantiation

	/**
	 * sides=4 gives 16 vertices and 36 indices, or 12 triangles. Texture coordinates are made only
	 * when both boxes are given; otherwise null is passed on.
	 */
	public static Mesh CreateCylinderMesh(int sides, float faceTextureBox[], float sideTextureBox[]) {
		// Layout: the cap centre, then sides+1 top-rim vertices, then sides+1 pairs of side
		// vertices, each pair being top then bottom.
		int nVertices = (sides + 1) * 3 + 1; // vertex count
		float vertices[] = new float[nVertices * 3]; // vertex array
		float normals[]  = new float[nVertices * 3]; // normal array
		float texCoords[] = null; 
		if (faceTextureBox != null && sideTextureBox != null)
			texCoords = new float[nVertices * 2];
		// Each side gets 3 indices for the cap triangle and 6 for the two wall triangles.
		short faces[] = new short[(sides * 3) * 3]; // face array

		float pi_2_bysides = 6.2831855f / sides;
		int v_idx = 0;
		int n_idx = 0;
		vertices[v_idx++] = 0; // center of the top face
		vertices[v_idx++] = 1;
		vertices[v_idx++] = 0;
		normals[n_idx++] = 0;
		normals[n_idx++] = 1;
		normals[n_idx++] = 0;
		// Side vertices come in pairs (top and bottom rim) after the top face rim
		int n_idx_side = (sides + 1) * 3 + 3;
		// The loop runs sides+1 times. The last vertex repeats the first position, so the side
		// texture can run from sx to sx+sw without wrapping.
		for (int s = 0; s <= sides; s++)
		{
			float cosang = Utils.cosf(s * pi_2_bysides);
			// With z = -sin, cap triangle (0, k+1, k+2) winds counter-clockwise seen from +y. Its
			// face normal then points up, matching the (0,1,0) normals.
			float sinang = - Utils.sinf(s * pi_2_bysides);
			vertices[n_idx_side+3] = vertices[n_idx_side] = vertices[v_idx++] = cosang;
			normals[n_idx_side+3] = normals[n_idx_side] = cosang;
			normals[n_idx++]        = 0;
			++n_idx_side;
			// Top-rim and top side vertices get y=1, and bottom side vertices get y=0. Side
			// normals are radial, with no y part.
			vertices[n_idx_side] = vertices[v_idx++] = 1;
			normals[n_idx++]     = 1;
			normals[n_idx_side+3] = normals[n_idx_side]     = 0;
			vertices[n_idx_side+3] = 0;          
			++n_idx_side;
			vertices[n_idx_side+3] = vertices[n_idx_side] = vertices[v_idx++] = sinang;
			normals[n_idx_side+3] = normals[n_idx_side] = sinang;
			normals[n_idx++]            = 0;
			// Adds 4 to the 2 already added, moving 6 floats, or two vertices.
			n_idx_side += 4;

		}

		int tx_idx = 2;
		if (faceTextureBox != null && sideTextureBox != null) {
			// Texture box: { x, y, width, height }
			float fx = faceTextureBox[0];
			float fy = faceTextureBox[1];
			float fw = faceTextureBox[2];
			float fh = faceTextureBox[3];

			float sx = sideTextureBox[0];
			float sy = sideTextureBox[1];
			float sw = sideTextureBox[2];
			float sh = sideTextureBox[3];
			
			// At the center of face
			texCoords[0] = fx + fw * 0.5f;
			texCoords[1] = fy + fh * 0.5f;

			int t_idx_side = (sides + 1) * 2 + 2;
			for (int s = 0; s <= sides; s++) {
				float cosang = Utils.cosf(s * pi_2_bysides);
				float sinang = - Utils.sinf(s * pi_2_bysides);

				texCoords[tx_idx++] = fx + (0.5f + cosang / 2) * fw;
				texCoords[tx_idx++] = fy + (0.5f + sinang / 2) * fh;
				// Both vertices of a pair share u, which grows with s. The top gets v=sy and the
				// bottom gets v=sy+sh.
				texCoords[t_idx_side+2] = texCoords[t_idx_side] = sx + sw * (float) s / sides;
				++t_idx_side;
				texCoords[t_idx_side] = sy;
				texCoords[t_idx_side+2] = sy + sh;
				t_idx_side += 3;
			}
			
		}

		int f_idx = 0; // face array index
		int s_idx = sides * 3; // side face array index
		// For quad k the base is 2k+sides+2. For sides=4 and k=0 this gives triangles (6,7,8) and
		// (9,8,7).
		int n_start = sides + 2;
		for (int k = 0; k < sides; k++)
		{
			faces[f_idx++] = 0;      faces[f_idx++] = (short)(k + 1); faces[f_idx++] = (short)(k + 2); // Top face
			faces[s_idx  ] = (short) (k * 2 + n_start);			            // Side face vert0
			faces[s_idx+1] = (short)(faces[s_idx] + 1);	faces[s_idx+2] = (short)(faces[s_idx] + 2); faces[s_idx+3] = (short)(faces[s_idx] + 3); // vert1, vert2, vert3 
			faces[s_idx+4] = (short)(faces[s_idx] + 2);  faces[s_idx+5] = (short)(faces[s_idx] + 1); // vert2, vert1
			s_idx += 6;
		}

		return Mesh.Construct(vertices, normals, texCoords, null, faces);
	}
}
