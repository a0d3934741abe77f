package com.kb.Carrom3D;

import java.nio.FloatBuffer;

import android.opengl.GLES20;
import android.opengl.Matrix;

/**
 * Flat textured square lying in the XZ plane, used as the player indicator at the board edge.
 * The caller binds the texture and sets the scene shader's texTransform to the indicator's cell
 * before RenderES2.
 */
public class Quad {

	private Mesh mesh;

	/**
	 * A +-1 square in the XZ plane (facing +y) scaled by sx, sy, sz, so (5, 5, 5) gives a 10 x 10
	 * square at y = 0.
	 */
	public Quad(float sx, float sy, float sz)
	{
		// Triangle strip order, as CoinShadowQuadGeometry
		float[] v = {
			-1, 0, -1,
			-1, 0,  1,
			 1, 0, -1,
			 1, 0,  1,
		};
		// The texture v is 1 at z = -1 and 0 at z = +1.
		float[] t = {
			0, 1,
			0, 0,
			1, 1,
			1, 0,
		};
		// There is no index array: RenderES2 draws the four vertices as a triangle strip.
		mesh = Mesh.Construct(v, null, t, null, null);
		mesh.ScaleMesh(sx, sy, sz);
	}

	/**
	 * Rotates the vertices in place about an axis through the origin.
	 */
	void RotateMesh(float degrees, Vector3f axis)
	{
		float[] m = new float[16];
		float[] p = new float[4];
		float[] r = new float[4];
		Matrix.setRotateM(m, 0, degrees, axis.x, axis.y, axis.z);

		final FloatBuffer fb = mesh.verticesBuf;
		// This steps over whole x, y, z triples. The absolute get and put calls leave the buffer
		// position where it is.
		for (int i = 0; i + 2 < fb.capacity(); i += 3)
		{
			p[0] = fb.get(i);
			p[1] = fb.get(i + 1);
			p[2] = fb.get(i + 2);
			// Setting w = 1 makes the 4x4 multiply treat p as a point. A pure rotation gives the
			// same x, y, z either way.
			p[3] = 1;
			Matrix.multiplyMV(r, 0, m, 0, p, 0);
			fb.put(i, r[0]);
			fb.put(i + 1, r[1]);
			fb.put(i + 2, r[2]);
		}
	}

	void TranslateMesh(float dx, float dy, float dz)
	{
		mesh.TranslateMesh(dx, dy, dz);
	}

	/**
	 * Draws the square from its client-side buffers with the scene shader and the bound texture;
	 * the caller has unbound the array and element buffers. textureID and blend are not used
	 * (the boards pass 0 and false). isLocalPlayer picks full brightness for the local player's
	 * turn and a dimmed tint otherwise; the colour is reset to white afterwards.
	 */
	void RenderES2(int textureID, boolean blend, boolean isLocalPlayer)
	{
		if (isLocalPlayer)
			GLES20.glUniform4f(Shaders.sceneShader.colorUniform, 1.0f, 1.0f, 1.0f, 1.0f);
		else
			GLES20.glUniform4f(Shaders.sceneShader.colorUniform, 0.5f, 0.5f, 0.5f, 1.0f);

		GLES20.glVertexAttribPointer(Shaders.sceneShader.vertexPositionAttribute, 3, GLES20.GL_FLOAT, false, 0, mesh.verticesBuf);
		GLES20.glVertexAttribPointer(Shaders.sceneShader.textureCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, mesh.texCoordsBuf);
		// Four vertices drawn as a strip give the square's two triangles.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		// The colour is reset so later scene-shader draws are not dimmed.
		GLES20.glUniform4f(Shaders.sceneShader.colorUniform, 1.0f, 1.0f, 1.0f, 1.0f);
	}
}
