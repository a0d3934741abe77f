package com.kb.Carrom3D;

import android.content.Context;
import android.opengl.GLES20;

import com.kb.Carrom3D.Settings.Settings;

import javax.microedition.khronos.opengles.GL10;

/**
 * The stand under the carrom and crokinole boards: a column from the floor (SkyBox.groundZ) up
 * under the board, textured with the pedestal drawable. Pool tables draw their own base, so the
 * board only calls Render when it uses the default pedestal.
 */
public class Pedestal {

	private static final float radius = 45.0f;
	private static final float topY = 0.0f;		// just under the board surface (y = 4)

	private static int[] textureIDs = new int[1];

	// Unit cylinder, y from 0 to 1; Render stretches it from the floor to topY
	private static Mesh mesh = Cylinder.CreateCylinderMesh(24, new float[] { 0.0f, 0.0f, 1.0f, 1.0f }, new float[] { 0.0f, 0.0f, 1.0f, 1.0f });

	private Pedestal() {} // Don't allow instantiation

	static void Cleanup(GL10 gl)
	{
		if (textureIDs[0] != 0)
		{
			// Zeroing the id makes a second Cleanup do nothing. It also keeps Render from drawing
			// until CreateTexture runs again.
			GLES20.glDeleteTextures(1, textureIDs, 0);
			textureIDs[0] = 0;
		}
	}

	static void CreateTexture(GL10 gl, Context context)
	{
		Texture2D.CreateTexture(gl, context, R.drawable.pedestal, textureIDs, 0);
	}

	/**
	 * Draws the column with the scene shader (current, attributes enabled) unless the pedestal is
	 * switched off in the settings. Leaves the colour white and texTransform at (1, 1, 0, 0).
	 */
	static void Render(GL10 gl)
	{
		// A floor at or above topY would give a zero or negative height, so nothing is drawn.
		// Nothing is drawn before CreateTexture either.
		if (!Settings.showPedestal || textureIDs[0] == 0 || SkyBox.groundZ >= topY)
			return;

		// With both buffers unbound, the pointers below are read as the mesh's client arrays, not
		// as offsets into a VBO left bound by an earlier draw.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIDs[0]);
		GLES20.glUniform4f(Shaders.sceneShader.colorUniform, 1.0f, 1.0f, 1.0f, 1.0f);
		GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 1.0f, 1.0f, 0.0f, 0.0f);

		Shaders.pushModelView();
		// Applied to each vertex, the scale comes first, then the move. The unit cylinder's y of
		// 0..1 becomes groundZ..topY: with groundZ -100 the column is 100 high and 45 in radius.
		MatrixF.translateM(Shaders.mvMatrix.f, 0.0f, SkyBox.groundZ, 0.0f);
		MatrixF.scaleM(Shaders.mvMatrix.f, radius, topY - SkyBox.groundZ, radius);
		Shaders.SetSceneMatrixUniforms();

		GLES20.glVertexAttribPointer(Shaders.sceneShader.vertexPositionAttribute, 3, GLES20.GL_FLOAT, false, 0, mesh.verticesBuf);
		GLES20.glVertexAttribPointer(Shaders.sceneShader.textureCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, mesh.texCoordsBuf);
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, mesh.numFaces * 3, GLES20.GL_UNSIGNED_SHORT, mesh.facesBuf);

		Shaders.popModelView();
		// Resent after the pop so later draws do not use the pedestal's matrix.
		Shaders.SetSceneMatrixUniforms();
	}
}
