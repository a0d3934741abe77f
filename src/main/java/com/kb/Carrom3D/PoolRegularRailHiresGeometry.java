package com.kb.Carrom3D;

import java.util.Arrays;

/**
 * Placeholder shape: box rails along the table edge, not authored art.
 * Wooden rails of the rectangular pool table: a frame from x +-222, z +-122 out to x +-246,
 * z +-146 at scale 1, top at y = 11, outer apron down to y = -20. SetRailArrays, the quad
 * builder (BeginQuads, AddQuad, EndQuads) and CreatePlainMesh are shared by the other placeholder
 * geometries.
 */
final class PoolRegularRailHiresGeometry extends Geometry
{
	public static Mesh CreateMesh(float dx, float dy)
	{
		SetRailArrays(new float[] { -222, -122, -222, 122, 222, 122, 222, -122 },
					  new float[] { -246, -146, -246, 146, 246, 146, 246, -146 });

		Geometry.TranslateVertsForScalingRegular(Geometry.meshVertices, dx, dy);

		return CreatePlainMesh();
	}

	/**
	 * Fills Geometry's arrays with a rail frame between two convex polygons around the origin,
	 * given as x, z corner pairs with the same count and order: per edge a top face at y = 11, an
	 * outer face down to y = -20 and an inner face down to the cloth (y = 4). Texture
	 * coordinates run 0..1 along each edge (the rail texture is drawn with texTransform 1,1,0,0).
	 */
	static void SetRailArrays(float[] inner, float[] outer)
	{
		final float yTop = 11.0f, yBottom = -20.0f, yCloth = 4.0f;
		final int n = inner.length / 2;

		// Each edge has three quads: the top, the outer face and the inner face. EndQuads keeps
		// only the quads added.
		BeginQuads(n * 3);
		for (int i = 0; i < n; i++)
		{
			// The modulo closes the frame, so the last edge joins corner n - 1 back to corner 0.
			int j = (i + 1) % n;
			float ix0 = inner[i * 2], iz0 = inner[i * 2 + 1], ix1 = inner[j * 2], iz1 = inner[j * 2 + 1];
			float ox0 = outer[i * 2], oz0 = outer[i * 2 + 1], ox1 = outer[j * 2], oz1 = outer[j * 2 + 1];
			// Outward direction of this edge, from the origin through its midpoint
			float mx = ix0 + ix1, mz = iz0 + iz1;

			// The top faces use the upper half of the texture (v 0..0.5) and the side faces the
			// lower half.
			AddQuad(ix0, yTop, iz0, ix1, yTop, iz1, ox1, yTop, oz1, ox0, yTop, oz0, 0, 1, 0, 0, 0, 1, 0.5f);
			// mx and mz need not be unit length, because AddQuad only uses the sign of its dot
			// product.
			AddQuad(ox0, yTop, oz0, ox1, yTop, oz1, ox1, yBottom, oz1, ox0, yBottom, oz0, mx, 0, mz, 0, 0.5f, 1, 1);
			// The inner face points toward the table centre, so it uses the negated edge
			// direction.
			AddQuad(ix0, yTop, iz0, ix1, yTop, iz1, ix1, yCloth, iz1, ix0, yCloth, iz0, -mx, 0, -mz, 0, 0.5f, 1, 1);
		}
		EndQuads();
	}

	/**
	 * Indices, three per triangle, of the mesh that EndQuads or
	 * PoolRegularTableHiresGeometry.SetClothArrays last put in Geometry's arrays.
	 */
	static short[] meshIndices;

	/**
	 * The mesh of Geometry's vertex and texture arrays (float bits, as Geometry's scaling helpers
	 * move them) and meshIndices.
	 */
	static Mesh CreatePlainMesh()
	{
		// The float bits that the scaling helpers moved are turned back into floats here.
		return Mesh.Construct(Mesh.BitsToFloats(meshVertices), null, Mesh.BitsToFloats(meshTexCoords), null, meshIndices);
	}

	private static float[] quadVerts;
	private static float[] quadTexCoords;
	private static short[] quadFaces;
	private static int quadCount;

	/**
	 * Starts a mesh of at most maxQuads quads; AddQuad appends to it and EndQuads moves it into
	 * Geometry's arrays.
	 */
	static void BeginQuads(int maxQuads)
	{
		quadVerts = new float[maxQuads * 4 * 3];
		quadTexCoords = new float[maxQuads * 4 * 2];
		quadFaces = new short[maxQuads * 6];
		quadCount = 0;
	}

	/**
	 * Adds the planar quad with corners a, b, c, d (in order around it) as two triangles wound to
	 * face the direction (nx, ny, nz); only the sign of that direction against the quad's own
	 * normal matters. Texture coordinates: a (u0, v0), b (u1, v0), c (u1, v1), d (u0, v1).
	 */
	static void AddQuad(float ax, float ay, float az, float bx, float by, float bz,
						float cx, float cy, float cz, float dx, float dy, float dz,
						float nx, float ny, float nz, float u0, float v0, float u1, float v1)
	{
		// base is the first of this quad's four vertices. Indices are shorts, so a mesh can hold
		// at most 8192 quads (vertex 32767).
		final int base = quadCount * 4;
		final float[] p = { ax, ay, az, bx, by, bz, cx, cy, cz, dx, dy, dz };
		final float[] t = { u0, v0, u1, v0, u1, v1, u0, v1 };
		System.arraycopy(p, 0, quadVerts, base * 3, 12);
		System.arraycopy(t, 0, quadTexCoords, base * 2, 8);

		// Normal of the quad as given: (c - a) x (d - b)
		float ex = cx - ax, ey = cy - ay, ez = cz - az;
		float fx = dx - bx, fy = dy - by, fz = dz - bz;
		float qx = ey * fz - ez * fy, qy = ez * fx - ex * fz, qz = ex * fy - ey * fx;
		// For a planar quad, the cross product of the diagonals gives its normal. If that normal
		// points away from (nx, ny, nz), both triangles are wound the other way.
		boolean flip = (qx * nx + qy * ny + qz * nz) < 0;

		int k = quadCount * 6;
		quadFaces[k] = (short) base;
		// The unflipped triangles are (0, 1, 2) and (0, 2, 3); flipped, they become (0, 2, 1) and
		// (0, 3, 2).
		quadFaces[k + 1] = (short) (base + (flip ? 2 : 1));
		quadFaces[k + 2] = (short) (base + (flip ? 1 : 2));
		quadFaces[k + 3] = (short) base;
		quadFaces[k + 4] = (short) (base + (flip ? 3 : 2));
		quadFaces[k + 5] = (short) (base + (flip ? 2 : 3));
		quadCount++;
	}

	/**
	 * Moves the quads added since BeginQuads into Geometry's arrays as float bits, and their
	 * indices into meshIndices.
	 */
	static void EndQuads()
	{
		// Geometry's arrays hold floats as int bits, the form the scaling helpers work on.
		meshVertices = new int[quadCount * 4 * 3];
		for (int i = 0; i < meshVertices.length; i++)
			meshVertices[i] = Float.floatToIntBits(quadVerts[i]);

		meshTexCoords = new int[quadCount * 4 * 2];
		for (int i = 0; i < meshTexCoords.length; i++)
			meshTexCoords[i] = Float.floatToIntBits(quadTexCoords[i]);

		// Only the quads actually added are kept, so BeginQuads may ask for more than are used.
		meshIndices = Arrays.copyOf(quadFaces, quadCount * 6);
		// The staging arrays are dropped here, so each mesh needs a new BeginQuads before AddQuad.
		quadVerts = quadTexCoords = null;
		quadFaces = null;
	}
}
