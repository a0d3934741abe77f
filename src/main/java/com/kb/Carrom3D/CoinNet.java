/*
 * Builds a textured funnel mesh, a flat square bottom with four sides sloping up and out, for the
 * pocket nets. Render draws several copies, each one rotated further about the vertical axis. It
 * uses the scene shader, alpha blending and client-side vertex arrays. Afterwards it sets the
 * colour uniform back to white and turns blending off.
 */
package com.kb.Carrom3D;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.kb.Carrom3D.Settings.Settings;

import javax.microedition.khronos.opengles.GL10;

public class CoinNet
{
	public Mesh mesh;

	public CoinNet()
	{
		CreateMesh();
	}

	/**
	 * Turns are cumulative on one pushed matrix. With numNets 4 and rotIncrement 90 the copies sit
	 * at 0, 90, 180 and 270 degrees about Y.
	 */
	public void Render(GL10 gl, int numNets, float rotIncrement, int texID)
	{
		if (!Settings.showPocketNets || mesh == null)
			return;

		// Render the Nets:
	    GLES20.glEnable(GLES20.GL_BLEND);
	    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID);
	    GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 0.25f, 0.25f, 0.75f, 0.75f);
	    GLES20.glUniform4f(Shaders.sceneShader.colorUniform, 0.8f, 0.75f, 0.7f, 1f);
	    Shaders.pushModelView();

	    // With no buffers bound, the attribute pointers and index array below are read from the
	    // mesh's client-side buffers.
	    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

        // Use Client Arrays
	    GLES20.glVertexAttribPointer(Shaders.sceneShader.vertexPositionAttribute, 3, GLES20.GL_FLOAT, false, 0, mesh.verticesBuf);
	    GLES20.glVertexAttribPointer(Shaders.sceneShader.textureCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, mesh.texCoordsBuf);

		for (int i = 0; i < numNets; i++)
		{
			if (i != 0) // the first one is not rotated at all
				Matrix.rotateM(Shaders.mvMatrix.f, 0, rotIncrement, 0f, 1f, 0f);
			Shaders.SetSceneMatrixUniforms();

			GLES20.glDrawElements(
				GLES20.GL_TRIANGLES,
				mesh.numFaces * 3,
				GLES20.GL_UNSIGNED_SHORT,
				mesh.facesBuf
				);
		}

		Shaders.popModelView();

	    // Restores white so that later scene draws are not tinted with the net colour.
	    GLES20.glUniform4f(Shaders.sceneShader.colorUniform, 1.0f, 1.0f, 1.0f, 1f);

	    GLES20.glDisable(GLES20.GL_BLEND);
	}

	public void CreateMesh()
	{
	    // Holds 20 vertices in five quads: a 2x2 bottom at y=0 and four sides rising to a 4x4 rim
	    // at y=1. Sides repeat corner positions so each quad has its own texture coordinates.
	    float[] vertexPositionData =
        	{
        	        -1.0f, 0.0f, -1.0f,
        	        -1.0f, 0.0f, 1.0f,
        	        1.0f, 0.0f, 1.0f,
        	        1.0f, 0.0f, -1.0f,

        	        -1.0f, 0.0f, -1.0f,
        	        -2.0f, 1.0f, -2.0f,
        	        -2.0f, 1.0f, 2.0f,
        	        -1.0f, 0.0f, 1.0f,

        	        1.0f, 0.0f, 1.0f,
        	        2.0f, 1.0f, 2.0f,
        	        2.0f, 1.0f, -2.0f,
        	        1.0f, 0.0f, -1.0f,

        	        1.0f, 0.0f, -1.0f,
        	        2.0f, 1.0f, -2.0f,
        	        -2.0f, 1.0f, -2.0f,
        	        -1.0f, 0.0f, -1.0f,

        	        -1.0f, 0.0f, 1.0f,
        	        -2.0f, 1.0f, 2.0f,
        	        2.0f, 1.0f, 2.0f,
        	        1.0f, 0.0f, 1.0f
        	};

        // The bottom samples the middle of the texture, 0.3 to 0.7, and the rim reaches the
        // texture edges, so the net pattern stretches up the sides.
        float[] vertexTextureCoordData =
            {
        	    0.3f, 0.3f,
        	    0.3f, 0.7f,
        	    0.7f, 0.7f,
        	    0.7f, 0.3f,

        	    0.3f, 0.3f,
        	    0.0f, 0.0f,
        	    0.0f, 1.0f,
        	    0.3f, 0.7f,

        	    0.7f, 0.7f,
        	    1.0f, 1.0f,
        	    1.0f, 0.0f,
        	    0.7f, 0.3f,

        	    0.7f, 0.3f,
        	    1.0f, 0.0f,
        	    0.0f, 0.0f,
        	    0.3f, 0.3f,

        	    0.3f, 0.7f,
        	    0.0f, 1.0f,
        	    1.0f, 1.0f,
        	    0.7f, 0.7f
            };

        // Each quad becomes two triangles that share a diagonal, giving 10 triangles and 30
        // indices.
        short[] vertexIndicesData =
            {
	            0,1,2,		3,0,2,
	            4,5,6,		7,4,6,
	            8,9,10,		11,8,10,
	            12,13,14,	15,12,14,
	            16,17,18,	19,16,18
            };

        mesh = Mesh.Construct(vertexPositionData,
                null, // Normals
                vertexTextureCoordData,
                null, // Colors
                vertexIndicesData
                );
        // After scaling, the bottom is 8 wide, the rim 16 wide, and the rim sits 10 units above
        // the bottom.
        mesh.ScaleMesh(4f, 10f, 4f);
	}

	/**
	 * Shifts the shared mesh itself, so every net drawn afterwards is offset by this amount.
	 */
	public void Translate(float x, float y, float z)
	{
		mesh.TranslateMesh(x, y, z);
	}

}
