package com.kb.Carrom3D;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import android.opengl.GLES20;

import javax.microedition.khronos.opengles.GL11;

/**
 * Geometry held in direct, native-order buffers: xyz positions, optional normals and uv texture
 * coordinates, and triangles as unsigned short indices (numFaces triangles, so numFaces * 3
 * indices are drawn).
 */
public class Mesh {

	public int numFaces = 0;

	public FloatBuffer verticesBuf = null;
	public FloatBuffer normalsBuf = null;
	public FloatBuffer texCoordsBuf = null;
	public ShortBuffer facesBuf = null;

	/**
	 * Scratch mesh of 4 vertices whose verticesBuf callers overwrite with put(i, v) and draw as
	 * client arrays (the cue impact line).
	 */
	static Mesh meshGPQA = Construct(new float[4 * 3], null, new float[4 * 2], null, null);

	/**
	 * Builds a mesh from arrays of raw float bits (Float.floatToIntBits), as the Geometry classes
	 * store them. faces packs two 16-bit indices per int, low half first, so 65536, 2, 65539 is
	 * the index list 0,1,2, 0,3,1. Every array except v may be null; none is checked against the
	 * vertex count. Colours are not kept.
	 */
	static Mesh Construct(int[] v, int[] n, int[] t, int[] c, int[] faces)
	{
		short[] idx = null;
		if (faces != null)
		{
			// An odd triangle count leaves one padding index in the last int.
			idx = new short[faces.length * 2];
			for (int i = 0; i < faces.length; i++)
			{
				// The low half is index 2i and the high half 2i+1: 65539 is 0x10003, giving 3 then
				// 1. The short cast turns indices above 32767 negative, and GL reads them back as
				// unsigned.
				idx[i * 2] = (short) (faces[i] & 0xFFFF);
				idx[i * 2 + 1] = (short) (faces[i] >>> 16);
			}
		}
		// c is never converted, since colours are dropped anyway.
		return Construct(BitsToFloats(v), BitsToFloats(n), BitsToFloats(t), null, idx);
	}

	/**
	 * Builds a mesh from plain arrays. n and faces may be null; c (colours) is not kept. A mesh
	 * without faces is drawn with glDrawArrays.
	 */
	static Mesh Construct(float[] v, float[] n, float[] t, float[] c, short[] faces)
	{
		Mesh mesh = new Mesh();

		mesh.verticesBuf = ToBuffer(v);
		mesh.normalsBuf = ToBuffer(n);
		mesh.texCoordsBuf = ToBuffer(t);

		if (faces != null)
		{
			mesh.facesBuf = ToBuffer(faces);
			// Integer division: one triangle packs into 2 ints, i.e. 4 shorts, and 4 / 3 = 1 face,
			// so the padding index is never drawn.
			mesh.numFaces = faces.length / 3;
		}
		return mesh;
	}

	/**
	 * Scales the vertex positions in place. Call it before the mesh is moved to a VBO, since the
	 * VBO keeps its own copy.
	 */
	void ScaleMesh(float sx, float sy, float sz)
	{
		final FloatBuffer fb = verticesBuf;
		// i + 2 < capacity skips a trailing partial vertex. Absolute put and get leave the
		// buffer's position unchanged.
		for (int i = 0; i + 2 < fb.capacity(); i += 3)
		{
			fb.put(i, fb.get(i) * sx);
			fb.put(i + 1, fb.get(i + 1) * sy);
			fb.put(i + 2, fb.get(i + 2) * sz);
		}
	}

	/**
	 * Moves the vertex positions in place; like ScaleMesh it does not touch a VBO copy.
	 */
	void TranslateMesh(float dx, float dy, float dz)
	{
		final FloatBuffer fb = verticesBuf;
		for (int i = 0; i + 2 < fb.capacity(); i += 3)
		{
			fb.put(i, fb.get(i) + dx);
			fb.put(i + 1, fb.get(i + 1) + dy);
			fb.put(i + 2, fb.get(i + 2) + dz);
		}
	}

	/**
	 * Copies vertices, normals, texture coordinates and faces, in that order, into the single
	 * buffer vbo.VBOs[0], and records each section's size in bytes in vbo so that its off
	 * methods give byte offsets. Faces share the buffer, so callers bind it as the element array
	 * buffer too. gl11 is not used (it may be null). Throws when GL reports an error, which makes
	 * VBOInfo delete the buffer.
	 */
	void MoveMeshToVBO(GL11 gl11, VBOInfo vbo)
	{
		// Sizes are in bytes, 4 per float and 2 per short: 100 xyz vertices give sizeV = 1200.
		vbo.sizeV = verticesBuf.capacity() * 4;
		vbo.sizeN = normalsBuf != null ? normalsBuf.capacity() * 4 : 0;
		vbo.sizeT = texCoordsBuf != null ? texCoordsBuf.capacity() * 4 : 0;
		vbo.sizeF = facesBuf != null ? facesBuf.capacity() * 2 : 0;

		ByteBuffer bb = ByteBuffer.allocateDirect(vbo.sizeV + vbo.sizeN + vbo.sizeT + vbo.sizeF);
		bb.order(ByteOrder.nativeOrder());
		// An asFloatBuffer view starts at bb's current position, so each later section sets
		// bb.position to its byte offset first.
		bb.asFloatBuffer().put(Rewound(verticesBuf));
		if (normalsBuf != null)
		{
			bb.position(vbo.offN());
			bb.asFloatBuffer().put(Rewound(normalsBuf));
		}
		if (texCoordsBuf != null)
		{
			bb.position(vbo.offT());
			bb.asFloatBuffer().put(Rewound(texCoordsBuf));
		}
		if (facesBuf != null)
		{
			bb.position(vbo.offF());
			bb.asShortBuffer().put(Rewound(facesBuf));
		}
		// glBufferData reads from the buffer's position, so the position must be back at 0 to
		// upload everything.
		bb.position(0);

		// Errors left over from earlier calls must not be taken for a failure here.
		for (int i = 0; i < 16 && GLES20.glGetError() != GLES20.GL_NO_ERROR; i++)
		{}

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo.VBOs[0]);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, bb.capacity(), bb, GLES20.GL_STATIC_DRAW);

		int err = GLES20.glGetError();
		if (err != GLES20.GL_NO_ERROR)
			throw new RuntimeException("MoveMeshToVBO: GL error " + err);
	}

	private static FloatBuffer Rewound(FloatBuffer fb)
	{
		// The duplicate shares the contents but has its own position, so rewinding it leaves the
		// caller's buffer position as it was.
		FloatBuffer d = fb.duplicate();
		d.position(0);
		return d;
	}

	private static ShortBuffer Rewound(ShortBuffer sb)
	{
		ShortBuffer d = sb.duplicate();
		d.position(0);
		return d;
	}

	static float[] BitsToFloats(int[] bits)
	{
		if (bits == null)
			return null;
		float[] a = new float[bits.length];
		for (int i = 0; i < bits.length; i++)
			a[i] = Float.intBitsToFloat(bits[i]);
		return a;
	}

	private static FloatBuffer ToBuffer(float[] a)
	{
		if (a == null)
			return null;
		// GL client arrays need direct, native-order buffers, at 4 bytes per float.
		ByteBuffer bb = ByteBuffer.allocateDirect(a.length * 4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer fb = bb.asFloatBuffer();
		fb.put(a);
		// Rewound so GL reads, and Rewound copies, start at the first element.
		fb.position(0);
		return fb;
	}

	private static ShortBuffer ToBuffer(short[] a)
	{
		// a must not be null; Construct calls this only when faces is non-null.
		ByteBuffer bb = ByteBuffer.allocateDirect(a.length * 2);
		bb.order(ByteOrder.nativeOrder());
		ShortBuffer sb = bb.asShortBuffer();
		sb.put(a);
		sb.position(0);
		return sb;
	}
}
