package com.kb.Carrom3D;

import android.content.Context;
import android.opengl.GLES20;

import com.kb.Carrom3D.GameSelection.GameSelection;
import com.kb.Carrom3D.Settings.Settings;

import javax.microedition.khronos.opengles.GL10;

/**
 * The room around the board: a box of four walls, a ceiling and a floor, textured for
 * Settings.eScenery. The floor lies at groundZ (a height on the y axis), where the boards also
 * draw their table shadows. Also owns the light-box texture the game-piece shaders sample for
 * reflections.
 */
public class SkyBox {

	/**
	 * Floor height under carrom and crokinole boards. Pool boards set their own, lower value in
	 * their constructor, so it is put back whenever a carrom or crokinole board is current.
	 */
	static final float defaultGroundZ = -150.0f;

	/**
	 * Pool boards move this value and ResetGroundZ restores it. Render offsets the whole box by
	 * it.
	 */
	static float groundZ = defaultGroundZ;

	/**
	 * This is 0 until CreateTexture loads the light box and again after Cleanup.
	 */
	static int envLightsTextureID = 0;

	/**
	 * The renderer then draws the box with the far-reaching scene projection and clears depth
	 * afterwards.
	 */
	static boolean useScenePerspective = true;

	private static final float halfSize = 1500.0f;	// walls at x, z = +-halfSize
	private static final float height = 1200.0f;	// ceiling above the floor

	// Texture names: 0 walls, 1 ceiling (0 when the scenery has none), 2 light box
	private static int[] textureIDs = new int[3];

	/**
	 * The meshes are built once, when the class loads, and reused; only the textures depend on the
	 * scenery.
	 */
	private static Mesh wallsMesh = CreateWallsMesh();
	private static Mesh ceilingMesh = CreateHorizontalMesh(height);
	private static Mesh floorMesh = CreateHorizontalMesh(0);

	private SkyBox() {} // Don't allow instantiation

	/**
	 * Deletes the textures. Called before they are created again, also after the GL context was
	 * lost, when the names are already invalid (deleting them then does nothing).
	 */
	static void Cleanup(GL10 gl)
	{
		for (int i = 0; i < textureIDs.length; i++)
		{
			if (textureIDs[i] != 0)
			{
				// Names are deleted one at a time from offset i. A zero slot is skipped, so a
				// scenery without a ceiling leaves slot 1 at 0.
				GLES20.glDeleteTextures(1, textureIDs, i);
				textureIDs[i] = 0;
			}
		}
		envLightsTextureID = 0;
	}

	/**
	 * Loads the textures of the current Settings.eScenery and the light box. The box is drawn
	 * from client-side arrays, so supportsCubeMap and supportsVBOs are not needed.
	 */
	static void CreateTexture(GL10 gl, Context context, boolean supportsCubeMap, boolean supportsVBOs)
	{
		// groundZ is reset both here and in Render, so a carrom or crokinole board never keeps a
		// pool board's floor height.
		ResetGroundZ();

		int wallsRes, ceilingRes;
		switch (Settings.eScenery)
		{
		case Study:
			wallsRes = R.drawable.scene_study;
			ceilingRes = R.drawable.studyceiling;
			break;
		case LogCabin:
			wallsRes = R.drawable.logcabin;
			ceilingRes = R.drawable.winterceiling;
			break;
		case Outdoor:
			wallsRes = R.drawable.outdoor4;
			ceilingRes = R.drawable.clouds;
			break;
		case Fancy:
			wallsRes = R.drawable.scenery_fancy2;
			ceilingRes = R.drawable.chandelier;
			break;
		case Office:
			wallsRes = R.drawable.scene_office;
			ceilingRes = R.drawable.officewindows;
			break;
		case Standard:
		default:
			wallsRes = R.drawable.scene1_512;
			ceilingRes = 0;
			break;
		}

		Texture2D.CreateTexture(gl, context, wallsRes, textureIDs, 0);
		// Without a ceiling texture, slot 1 stays 0 and Render falls back to the wall texture.
		if (ceilingRes != 0)
			Texture2D.CreateTexture(gl, context, ceilingRes, textureIDs, 1);
		Texture2D.CreateTexture(gl, context, R.drawable.envlight1, textureIDs, 2);
		// This is set only after the light-box texture exists, so the game-piece shaders never see
		// a name that has not been created.
		envLightsTextureID = textureIDs[2];
	}

	/**
	 * Draws the box with the scene shader, which the renderer has made current with its
	 * attributes enabled and the matrices uploaded. Binds its own client arrays and textures and
	 * leaves the colour white and texTransform at (1, 1, 0, 0).
	 */
	static void Render(GL10 gl)
	{
		ResetGroundZ();

		// There is nothing to draw before CreateTexture runs or after Cleanup.
		if (textureIDs[0] == 0)
			return;

		// The faces are seen from inside the box
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		// With no buffers bound, the attribute pointers and indices below read the meshes'
		// client-side buffers.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		GLES20.glUniform4f(Shaders.sceneShader.colorUniform, 1.0f, 1.0f, 1.0f, 1.0f);

		Shaders.pushModelView();
		// The box spans y 0..1200. With groundZ at -150, the floor lands at -150 and the ceiling
		// at 1050.
		MatrixF.translateM(Shaders.mvMatrix.f, 0.0f, groundZ, 0.0f);
		Shaders.SetSceneMatrixUniforms();

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIDs[0]);
		GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 1.0f, 1.0f, 0.0f, 0.0f);
		DrawMesh(wallsMesh);

		// Without a ceiling texture the ceiling takes the top edge of the wall texture, and the
		// floor always takes its bottom edge.
		if (textureIDs[1] != 0)
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIDs[1]);
		else
			GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 1.0f, 0.02f, 0.0f, 0.0f);
		// The ceiling's texTransform (1, 0.02, 0, 0) samples only v 0..0.02 of the wall texture.
		DrawMesh(ceilingMesh);

		// The wall texture is bound again because the ceiling may have bound its own.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIDs[0]);
		// With v scaled by 0.02 and offset by 0.98, the floor samples v 0.98..1.0, the bottom
		// strip of the wall texture.
		GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 1.0f, 0.02f, 0.0f, 0.98f);
		DrawMesh(floorMesh);

		Shaders.popModelView();
		// The matrices are uploaded again after the pop, so later draws do not keep the floor
		// offset.
		Shaders.SetSceneMatrixUniforms();

		GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 1.0f, 1.0f, 0.0f, 0.0f);
		GLES20.glEnable(GLES20.GL_CULL_FACE);
	}

	/**
	 * Puts groundZ back to the carrom/crokinole value while such a board is selected, so a pool
	 * board's floor height does not carry over.
	 */
	private static void ResetGroundZ()
	{
		// Before any board is chosen, groundZ is left as it is.
		if (GameSelection.boardType == null)
			return;
		switch (GameSelection.boardType)
		{
		case SquareCarrom:
		case HexCarrom:
		case RoundCarrom:
		case Crokinole:
			groundZ = defaultGroundZ;
			break;
		default:
			break;
		}
	}

	private static void DrawMesh(Mesh mesh)
	{
		GLES20.glVertexAttribPointer(Shaders.sceneShader.vertexPositionAttribute, 3, GLES20.GL_FLOAT, false, 0, mesh.verticesBuf);
		GLES20.glVertexAttribPointer(Shaders.sceneShader.textureCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, mesh.texCoordsBuf);
		// numFaces triangles are drawn, three unsigned-short indices each.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, mesh.numFaces * 3, GLES20.GL_UNSIGNED_SHORT, mesh.facesBuf);
	}

	/**
	 * Four walls from the floor (y = 0) to the ceiling, each showing the whole wall texture (image
	 * top at the ceiling).
	 */
	private static Mesh CreateWallsMesh()
	{
		final float s = halfSize;
		// Corners around the box, x, z
		final float[] c = { -s, -s, s, -s, s, s, -s, s };
		float[] v = new float[4 * 4 * 3];
		float[] t = new float[4 * 4 * 2];
		short[] f = new short[4 * 6];
		for (int i = 0; i < 4; i++)
		{
			int j = (i + 1) % 4;
			// The two ceiling corners come first, then the two floor corners, so texture v = 0 is
			// at the ceiling.
			float[] q = { c[i * 2], height, c[i * 2 + 1], c[j * 2], height, c[j * 2 + 1],
						  c[j * 2], 0, c[j * 2 + 1], c[i * 2], 0, c[i * 2 + 1] };
			float[] uv = { 0, 0, 1, 0, 1, 1, 0, 1 };
			System.arraycopy(q, 0, v, i * 12, 12);
			System.arraycopy(uv, 0, t, i * 8, 8);
			short b = (short) (i * 4);
			// Culling is off while the box is drawn, so this winding does not hide any wall from
			// inside.
			short[] tri = { b, (short) (b + 1), (short) (b + 2), b, (short) (b + 2), (short) (b + 3) };
			System.arraycopy(tri, 0, f, i * 6, 6);
		}
		return Mesh.Construct(v, null, t, null, f);
	}

	/**
	 * A square covering the box at height y, texture coordinates 0..1.
	 */
	private static Mesh CreateHorizontalMesh(float y)
	{
		final float s = halfSize;
		// Render turns culling off, so the square shows from both above and below.
		float[] v = { -s, y, -s, s, y, -s, s, y, s, -s, y, s };
		float[] t = { 0, 0, 1, 0, 1, 1, 0, 1 };
		short[] f = { 0, 1, 2, 0, 2, 3 };
		return Mesh.Construct(v, null, t, null, f);
	}
}
