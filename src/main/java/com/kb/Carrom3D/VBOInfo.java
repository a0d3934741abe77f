/*
 * Holds one GL buffer name and four section sizes, and is handed to mesh.MoveMeshToVBO during
 * setup; the off methods place the sections back to back in V, N, T, F order, e.g. sizeV 120,
 * sizeN 120 and sizeT 80 put F at 320.
 */
package com.kb.Carrom3D;

import android.opengl.GLES20;

import com.kb.Carrom3D.Settings.Settings;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

final class VBOInfo {
	int[] VBOs = new int[1];	
	int sizeV;
	int sizeN;
	int sizeT;
	int sizeF;
	
	/**
	 * Returns null when Settings.useVBOs is off or buffer setup fails, so callers must check for
	 * null.
	 */
	static VBOInfo CreateVBOInfo(GL10 gl, Mesh mesh)
	{
		VBOInfo vboInfo = new VBOInfo();
		if(!vboInfo.InitVBOs(gl, mesh))
			vboInfo = null;
		return vboInfo;
	}
	
	boolean InitVBOs(GL10 gl, Mesh mesh)
	{
		boolean ret = false;
		GL11 gl11 = null;
		if(gl instanceof GL11)
			gl11 = (GL11)gl;
		
		if(Settings.useVBOs)		
		{
			try
			{
				GLES20.glGenBuffers(1, VBOs, 0);
				if(0 == VBOs[0])
					throw new Exception();
				
				mesh.MoveMeshToVBO(gl11, this);
				// Unbinds both targets so that later draws do not read from this buffer.
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
				GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
				
				ret = true;
			}
			catch (Exception e)
			{
				try {
					GLES20.glDeleteBuffers(1, VBOs, 0);
				} catch(Exception ee) {
					
				}
				VBOs[0] = 0;				
			}
		}
		
		return ret;
	}
	
	void UninitVBOs(GL10 gl)
	{
		GL11 gl11 = null;
		if(gl instanceof GL11)
			gl11 = (GL11)gl;
		
		if(0 != VBOs[0])
		{
			try {				
				GLES20.glDeleteBuffers(1, VBOs, 0);
			} catch (Exception e) {		
			}
		}
	}
	
	int offV()
	{
		return 0;
	}
	
	int offN()
	{
		return sizeV;
	}
	
	int offT()
	{
		return sizeV + sizeN;
	}
	
	int offF()
	{
		return sizeV + sizeN + sizeT;
	}	
}
