package com.kb.Carrom3D.host;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Device stand-in: the OpenGL ES 2.0 driver. On top of Robolectric's own answers (texture,
 * shader and program names, compile and link status), it names itself like an ES 2.0 device
 * with buffer objects and hands out non-zero buffer names. It keeps the lines drawn (lines), each
 * as the x, y, z of its vertices from the last 3-component float array handed to
 * glVertexAttribPointer. Registered in robolectric.properties.
 */
@Implements(GLES20.class)
public class ShadowDeviceGLES20 extends ShadowGLES20 {
	private static int bufferCount = 0;
	private static FloatBuffer vertices = null;
	public static final List<float[]> lines = new ArrayList<>();

	@Implementation
	protected static String glGetString(int name) {
		switch (name) {
			case GLES20.GL_VENDOR: return "Carrom3D test device";
			case GLES20.GL_RENDERER: return "Carrom3D test renderer";
			case GLES20.GL_VERSION: return "OpenGL ES 2.0";
			case GLES20.GL_SHADING_LANGUAGE_VERSION: return "OpenGL ES GLSL ES 1.00";
			case GLES20.GL_EXTENSIONS:
				return "GL_OES_rgb8_rgba8 GL_OES_depth24 GL_OES_element_index_uint GL_OES_mapbuffer"
						+ " GL_OES_texture_npot GL_ARB_vertex_buffer_object";
			default: return null;
		}
	}

	@Implementation
	protected static void glGenBuffers(int n, int[] buffers, int offset) {
		for (int i = 0; i < n; i++)
			buffers[offset + i] = ++bufferCount;
	}

	@Implementation
	protected static void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, Buffer ptr) {
		// Index, type and stride are ignored: vertices are read as tightly packed, whatever
		// attribute they feed.
		if (size == 3 && ptr instanceof FloatBuffer)
			vertices = ((FloatBuffer) ptr).duplicate();
	}

	@Implementation
	protected static void glDrawArrays(int mode, int first, int count) {
		if ((mode == GLES20.GL_LINES || mode == GLES20.GL_LINE_STRIP) && vertices != null) {
			float[] v = new float[3 * count];
			for (int i = 0; i < v.length; i++)
				v[i] = vertices.get(3 * first + i);
			lines.add(v);
		}
	}
}
