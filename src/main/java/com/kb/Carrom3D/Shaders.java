/*
 * Builds and manages the OpenGL ES 2.0 shader programs for the board scene and the game pieces,
 * and holds the shared model-view, projection and derived matrices that drawing code feeds into
 * them. loadShaders compiles and links the scene program and then the game-piece program, picking
 * the piece shader pair from Settings.eGamePieceRenderQuality, and records attribute and uniform
 * locations in sceneShader and gamePieceShader. Drawing code changes mvMatrix and pMatrix
 * directly, through gluLookAt, or through the push/pop stacks. It then calls
 * SetSceneMatrixUniforms or SetGamePieceMatrixUniforms while the matching program is current.
 * cleanUp, unloadShaders and reloadGamePieceShaders delete programs and zero their handles so a
 * later load starts fresh.
 */
package com.kb.Carrom3D;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.kb.Carrom3D.Settings.Settings;

public class Shaders {

	/**
	 * Hold the program handles and the attribute and uniform locations looked up after a
	 * successful link; a location is whatever glGet*Location returned, which is -1 when the chosen
	 * shader pair does not declare that name.
	 */
	public static SceneShader sceneShader = new SceneShader();
	public static GamePieceShader gamePieceShader = new GamePieceShader();

	/**
	 * Save/restore stacks for mvMatrix and pMatrix; pop writes the saved value back into the live
	 * matrix passed to it, so a push is matched by a pop to get the outer transform back.
	 */
	public static MatrixFStack mvMatrixStack = new MatrixFStack();
	public static MatrixFStack pMatrixStack = new MatrixFStack();

	/**
	 * Live transforms shared by all drawing code: mvMatrix takes model space to eye space and
	 * pMatrix takes eye space to clip space. mvpMatrix is scratch output rebuilt from both on
	 * every Set*MatrixUniforms call, kept separate because android.opengl.Matrix.multiplyMM does
	 * not allow its result array to overlap its inputs.
	 */
	public static MatrixF mvMatrix = new MatrixF();
	public static MatrixF pMatrix = new MatrixF();
	public static MatrixF mvpMatrix = new MatrixF();

	public static MatrixF invCameraMatrix = new MatrixF();
	
	/**
	 * Scratch 3x3 matrix for the uNMatrix upload, overwritten on each SetGamePieceMatrixUniforms
	 * call.
	 */
	public static Matrix3F normalMatrix = new Matrix3F();

	/**
	 * Eye-space outputs of computeEyeSpaceLightBoxVectors; they reflect mvMatrix as it was at that
	 * call and do not follow later changes.
	 */
	public static float[] adjustedLightDir = new float[3];
	public static float[] adjustedLightBoxXAxis = new float[3];
	public static float[] adjustedLightBoxYAxis = new float[3];
	public static float[] adjustedTableNormal = new float[3];
	/**
	 * Table normal along +Y in world space, turned into adjustedTableNormal each time
	 * computeEyeSpaceLightBoxVectors runs.
	 */
	final static float[] tableN = { 0, 10000f, 0 };

	public static void pushModelView() {
		mvMatrixStack.push(mvMatrix);
	}

	public static void popModelView() {
		mvMatrixStack.pop(mvMatrix);
	}

	public static void pushProjection() {
		pMatrixStack.push(pMatrix);
	}

	public static void popProjection() {
		pMatrixStack.pop(pMatrix);
	}

	/**
	 * The result depends on mvMatrix at the moment of the call; later changes to mvMatrix are not
	 * reflected until this runs again.
	 */
	public static void computeEyeSpaceLightDirection(float[] lightDir, float[] outLightDir) {
		MatrixF.multiplyVec3Normalize(outLightDir, mvMatrix.f, lightDir);
	}

	public static void computeEyeSpaceLightBoxVectors(float[] lightDir, float[] xAxis, float[] yAxis) {
		// All four vectors go through the same mvMatrix so they share one eye space, which the
		// fragment shaders need when they take dot products among them and with the eye-space
		// reflection vector.
		MatrixF.multiplyVec3Normalize(adjustedLightDir, mvMatrix.f, lightDir);
		MatrixF.multiplyVec3Normalize(adjustedLightBoxXAxis, mvMatrix.f, xAxis);
		MatrixF.multiplyVec3Normalize(adjustedLightBoxYAxis, mvMatrix.f, yAxis);
		MatrixF.multiplyVec3Normalize(adjustedTableNormal, mvMatrix.f, tableN);
	}

	public static void SetSceneMatrixUniforms() {
		// Result is pMatrix times mvMatrix, so a vertex goes to eye space first and is then
		// projected. glUniform* writes to the program currently in use, so sceneShader.program
		// must be bound when this runs.
		Matrix.multiplyMM(mvpMatrix.f, 0, pMatrix.f, 0, mvMatrix.f, 0);
		GLES20.glUniformMatrix4fv(sceneShader.mvpMatrixUniform, 1, false, mvpMatrix.f, 0);
	}

	public static void SetGamePieceMatrixUniforms() {
		Matrix.multiplyMM(mvpMatrix.f, 0, pMatrix.f, 0, mvMatrix.f, 0);
		GLES20.glUniformMatrix4fv(gamePieceShader.mvpMatrixUniform, 1, false, mvpMatrix.f, 0);
		// Only the Medium, High and VeryHigh vertex shaders declare uMVMatrix; for Basic and the
		// default pair the location is -1 and this upload is skipped.
		if (gamePieceShader.mvMatrixUniform != -1) {
			GLES20.glUniformMatrix4fv(gamePieceShader.mvMatrixUniform, 1, false, mvMatrix.f, 0);
		}
		// The normal matrix comes from mvMatrix's inverse and is then transposed in place; the
		// vertex shaders multiply it by aVertexPosition, using the position itself as the normal
		// direction.
		MatrixF.toInverseMat3(mvMatrix, normalMatrix);
		Matrix3F.transposeM(normalMatrix.f);
		GLES20.glUniformMatrix3fv(gamePieceShader.nMatrixUniform, 1, false, normalMatrix.f, 0);
	}

	/**
	 * Positions go straight through uMVPMatrix; texture coordinates are scaled by uTexTransform.xy
	 * and shifted by uTexTransform.zw, so a transform of (0.5, 0.5, 0.5, 0) maps coordinate (1, 1)
	 * to (1.0, 0.5).
	 */
	static final String scene_vsh = "//precision mediump float;  //default is highp\n\n" + "attribute vec3 aVertexPosition;\n"
			+ "//attribute vec3 aVertexNormal;\n"
			+ "attribute vec2 aTextureCoord;\n" + "\n" + "uniform mat4 uMVPMatrix;\n" + "uniform vec4 uTexTransform;\n" + "\n"
			+ "varying vec2 vTextureCoord;     //output in the form of a varying variable\n" + "\n" + "void main(void) {\n"
			+ "    gl_Position = uMVPMatrix * vec4(aVertexPosition, 1.0);\n"
			+ "    vTextureCoord = (aTextureCoord * uTexTransform.xy) + uTexTransform.zw;\n"
			+ "    //vTextureCoord = aTextureCoord;\n" + "}\n";

	/**
	 * The texel is tinted by uColor and then offset by uColor2, so a zero uColor2 gives a plain
	 * tint, while a nonzero one adds colour even where the texture is black.
	 */
	static final String scene_fsh = "precision mediump float;\n\n" + "varying vec2 vTextureCoord;\n" + "\n"
			+ "uniform sampler2D uSampler;\n" + "//uniform float uAlpha;\n" + "uniform vec4 uColor;\n" + "uniform vec4 uColor2;\n"
			+ "\n" + "void main(void) {\n"
			+ "    vec4 textureColor = texture2D(uSampler, vec2(vTextureCoord.s, vTextureCoord.t));\n"
			+ "    gl_FragColor = uColor * textureColor + uColor2;\n\n"
			+ "    //gl_FragColor = uColor * vec4(textureColor.rgb, textureColor.a * uAlpha) + uColor2;\n\n"
			+ "    //vec4 tmpColor = uColor * vec4(textureColor.rgb, textureColor.a * uAlpha);\n"
			+ "    //float gray = dot(tmpColor.rgb, vec3(0.299, 0.587, 0.114));\n"
			+ "    //// convert grayscale to sepia\n" + "    //gl_FragColor = vec4(gray * vec3(1.2, 1.0, 0.8), 1.0);\n" + "}\n";

	/**
	 * Basic vertex stage: normal from uNMatrix times the raw position, with the raw position
	 * passed on for the fragment stage to normalize.
	 */
	static final String gamepiece_vsh0 = "uniform mat4 uMVPMatrix;\n" + "uniform mat3 uNMatrix;\n" + "attribute vec3 aVertexPosition;\n"
			+ "varying vec3 vVertex2;\n" + "varying vec3 vNormal;\n" + "void main()\n" + "{\n" + "\tvec4 vert4 = vec4(aVertexPosition, 1.0);\n"
			+ "\tgl_Position = uMVPMatrix * vert4;\n" + "\tvNormal = normalize(uNMatrix * aVertexPosition);\n" + "\tvVertex2 = aVertexPosition;\n" + "}";

	/**
	 * Diffuse is linear in d = dot(normal, light): 0.56 + 0.52*d runs from 0.04 at d = -1 to 1.08
	 * at d = 1. For a normalized x in [-1, 1], 0.41667*(1.2 - x) lies in roughly [0.083, 0.917],
	 * and sign(z) mirrors y on the back half so both halves sample the same region before
	 * uTexTransform scales and offsets it.
	 */
	static final String gamepiece_fsh0 = "precision mediump float;\n" + "uniform sampler2D uTexture;\n" + "uniform vec3 uLightingDirection;\n"
			+ "uniform vec4 uTexTransform;\n" + "uniform float uDarken;\n" + "varying vec3 vVertex2;\n" + "varying vec3 vNormal;\n" + "void main()\n" + "{\n"
			+ "    vec3 vVertex = normalize(vVertex2);\n"
			+ "    vec2 texCoords = 0.41667 * vec2(1.2 - vVertex.x, 1.2 + vVertex.y*sign(vVertex.z)) * uTexTransform.xy + uTexTransform.zw;\n"
			+ "    float diffuse = 0.56 + 0.52*dot(vNormal, uLightingDirection);\n"
			+ "    gl_FragColor = vec4(uDarken*diffuse*(texture2D(uTexture, texCoords).xyz), 1.0);\n" + "}";

	/**
	 * Default vertex stage: like Basic but the position is normalized per vertex instead of per
	 * fragment.
	 */
	static final String gamepiece_vsh1 = "uniform mat4 uMVPMatrix;\n" + "uniform mat3 uNMatrix;\n" + "attribute vec3 aVertexPosition;\n"
			+ "varying vec3 vVertex;\n" + "varying vec3 vNormal;\n"
			+ "//varying vec3 vEyeVertex;\n"
			+ "void main()\n" + "{\n" + "\tvec4 vert4 = vec4(aVertexPosition, 1.0);\n"
			+ "\tgl_Position = uMVPMatrix * vert4;\n" + "\tvNormal = normalize(uNMatrix * aVertexPosition);\n"
			+ "\tvVertex = normalize(aVertexPosition);\n" + "}";

	/**
	 * Quadratic diffuse in dotnd = 1 + d: d = -1 gives 0.125, d = 0 gives 0.21875*1*2 + 0.125 =
	 * 0.5625, and d = 1 gives 0.21875*2*3 + 0.125 = 1.4375, so lit sides brighten faster than with
	 * the Basic shader.
	 */
	static final String gamepiece_fsh1 = "precision mediump float;\n" + "uniform sampler2D uTexture;\n" + "uniform vec3 uLightingDirection;\n"
			+ "uniform vec4 uTexTransform;\n" + "uniform float uDarken;\n" + "varying vec3 vVertex;\n" + "varying vec3 vNormal;\n" + "void main()\n" + "{\n"
			+ "    vec2 texCoords = 0.41667 * vec2(1.2 - vVertex.x, 1.2 + vVertex.y*sign(vVertex.z)) * uTexTransform.xy + uTexTransform.zw;\n"
			+ "\t float dotnd = 1.0+dot(vNormal, uLightingDirection);\n" + "\t float diffuse = 0.21875*dotnd*(1.0+dotnd)+0.125;\n"
			+ "    gl_FragColor = vec4(uDarken*diffuse*(texture2D(uTexture, texCoords).xyz), 1.0);\n" + "}";

	/**
	 * Adds uMVMatrix so the fragment stage also gets the normalized eye-space position used as the
	 * view vector for reflections; shared by the Medium and High fragment shaders.
	 */
	static final String gamepiece_vsh2 = "uniform mat4 uMVMatrix;\n" + "uniform mat4 uMVPMatrix;\n" + "uniform mat3 uNMatrix;\n"
			+ "attribute vec3 aVertexPosition;\n" + "varying vec3 vVertex;\n" + "varying vec3 vNormal;\n" + "varying vec3 vEyeVertex;\n" + "void main()\n"
			+ "{\n" + "\tvec4 vert4 = vec4(aVertexPosition, 1.0);\n" + "\tgl_Position = uMVPMatrix * vert4;\n"
			+ "\tvNormal = normalize(uNMatrix * aVertexPosition);\n" + "\tvVertex = normalize(aVertexPosition);\n" + "\tvert4 = uMVMatrix * vert4;\n"
			+ "\tvEyeVertex = normalize(vert4.xyz/vert4.w);\n" + "}";

	/**
	 * Reflects the eye vector about the normal (v - 2(v·n)n), removes its part along the light
	 * direction, and projects the rest onto the light-box axes; 0.5*(1 + dot) maps each projection
	 * from [-1, 1] to [0, 1] as a uCubeMap coordinate. reflT is 0 when dotRL <= 0 and 0.7*dotRL
	 * otherwise, e.g. 0.35 at dotRL = 0.5, so the light-box image appears only on reflections
	 * facing the light.
	 */
	static final String gamepiece_fsh2 = "precision mediump float;\n" + "uniform sampler2D uTexture;\n" + "uniform sampler2D uCubeMap;\n"
			+ "uniform vec3 uLightingDirection;\n" + "uniform vec4 uTexTransform;\n" + "uniform vec3 uLightBoxXAxis;\n"
			+ "uniform vec3 uLightBoxYAxis;\n" + "uniform float uDarken;\n" + "varying vec3 vVertex;\n" + "varying vec3 vNormal;\n" + "varying vec3 vEyeVertex;\n"
			+ "void main()\n" + "{\n" + "    float dotvn = dot(vEyeVertex, vNormal);\n" + "    vec3 refl = vEyeVertex - vNormal*(2.0*dotvn);\n"
			+ "    float dotRL = dot(refl, uLightingDirection);\n" + "    vec3 reflTex = refl - uLightingDirection * dotRL;\n"
			+ "    vec2 u = 0.5 * vec2(1.0 + dot(reflTex, uLightBoxXAxis), 1.0 + dot(reflTex, uLightBoxYAxis));\n"
			+ "    vec2 texCoords = 0.41667 * vec2(1.2 - vVertex.x, 1.2 + vVertex.y*sign(vVertex.z)) * uTexTransform.xy + uTexTransform.zw;\n"
			+ "\t float dotnd = 1.0+dot(vNormal, uLightingDirection);\n" + "\t float diffuse = 0.21875*dotnd*(1.0+dotnd)+0.125;\n"
			+ "    float reflT = (1.0 + sign(dotRL))*0.35*dotRL;\n"
			+ "    gl_FragColor = vec4(uDarken * (diffuse * (texture2D(uTexture, texCoords).xyz)\n"
			+ "    \t\t\t\t    \t\t\t+ reflT * texture2D(uCubeMap, u).xyz)\n" + "    \t\t\t\t    , 1.0\n"
			+ "\t\t\t    );\n" + "}";

	/**
	 * VeryHigh vertex stage: passes normal, position and eye position unnormalized so the fragment
	 * stage can normalize them per pixel after interpolation.
	 */
	static final String gamepiece_vshMax = "uniform mat4 uMVMatrix;\n" + "uniform mat4 uMVPMatrix;\n" + "uniform mat3 uNMatrix;\n"
			+ "attribute vec3 aVertexPosition;\n" + "varying vec3 vVertex;\n" + "varying vec3 vNormal;\n" + "varying vec3 vEyeVertex;\n" + "void main()\n"
			+ "{\n" + "\tvec4 vert4 = vec4(aVertexPosition, 1.0);\n" + "\tgl_Position = uMVPMatrix * vert4;\n"
			+ "\tvNormal = uNMatrix * aVertexPosition;\n" + "\tvVertex = aVertexPosition;\n" + "\tvert4 = uMVMatrix * vert4;\n"
			+ "\tvEyeVertex = vert4.xyz/vert4.w;\n" + "}";

	/**
	 * Same terms as the High shader but with every varying renormalized per fragment. reflB adds
	 * cloth colour for reflections pointing away from the table normal: for unit vectors it runs
	 * from 0 when refl matches uTableNormal to 0.1 when opposite, and uDarken is applied to this
	 * term twice, inside and outside the sum.
	 */
	static final String gamepiece_fshMax = "precision mediump float;\n" + "uniform sampler2D uTexture;\n" + "uniform sampler2D uCubeMap;\n"
			+ "uniform vec3 uClothColor;\n" + "uniform vec3 uLightingDirection;\n" + "uniform vec3 uTableNormal;\n" + "uniform vec4 uTexTransform;\n"
			+ "uniform vec3 uLightBoxXAxis;\n" + "uniform vec3 uLightBoxYAxis;\n" + "uniform float uDarken;\n" + "varying vec3 vVertex;\n"
			+ "varying vec3 vNormal;\n" + "varying vec3 vEyeVertex;\n" + "void main()\n" + "{\n" + "    vec3 vertex = normalize(vVertex);\n"
			+ "    vec3 normal = normalize(vNormal);\n" + "    vec3 eyeVertex = normalize(vEyeVertex);\n"
			+ "    float dotvn = dot(eyeVertex, normal);\n" + "    vec3 refl = eyeVertex - normal*(2.0*dotvn);\n"
			+ "    float dotRL = dot(refl, uLightingDirection);\n" + "    vec3 reflTex = refl - uLightingDirection * dotRL;\n"
			+ "    vec2 u = 0.5 * vec2(1.0 + dot(reflTex, uLightBoxXAxis), 1.0 + dot(reflTex, uLightBoxYAxis));\n"
			+ "    vec2 texCoords = 0.41667 * vec2(1.2 - vertex.x, 1.2 + vertex.y*sign(vertex.z)) * uTexTransform.xy + uTexTransform.zw;\n"
			+ "\t float dotnd = 1.0+dot(normal, uLightingDirection);\n" + "\t float diffuse = 0.21875*dotnd*(1.0+dotnd)+0.125;\n"
			+ "    float reflB = 0.05 - 0.05*dot(refl, uTableNormal);\n" + "    float reflT = (1.0 + sign(dotRL))*0.35*dotRL;\n"
			+ "    gl_FragColor = vec4(uDarken * (diffuse * (texture2D(uTexture, texCoords).xyz)\n"
			+ "\t\t\t\t\t    \t\t\t+ reflB * uDarken * uClothColor\n"
			+ "    \t\t\t\t    \t\t\t+ reflT * texture2D(uCubeMap, u).xyz)\n" + "    \t\t\t\t    , 1.0\n"
			+ "\t\t\t    );\n" + "}";

	/**
	 * High fragment shader: the Medium reflection terms plus the reflB cloth term, using the
	 * already-normalized varyings from the vertex stage without renormalizing them.
	 */
	static final String gamepiece_fsh3 = "precision mediump float;\n" + "uniform sampler2D uTexture;\n" + "uniform sampler2D uCubeMap;\n"
			+ "uniform vec3 uClothColor;\n" + "uniform vec3 uLightingDirection;\n" + "uniform vec3 uTableNormal;\n" + "uniform vec4 uTexTransform;\n"
			+ "uniform vec3 uLightBoxXAxis;\n" + "uniform vec3 uLightBoxYAxis;\n" + "uniform float uDarken;\n" + "varying vec3 vVertex;\n"
			+ "varying vec3 vNormal;\n" + "varying vec3 vEyeVertex;\n" + "void main()\n" + "{\n" + "    float dotvn = dot(vEyeVertex, vNormal);\n"
			+ "    vec3 refl = vEyeVertex - vNormal*(2.0*dotvn);\n" + "    float dotRL = dot(refl, uLightingDirection);\n"
			+ "    vec3 reflTex = refl - uLightingDirection * dotRL;\n"
			+ "    vec2 u = 0.5 * vec2(1.0 + dot(reflTex, uLightBoxXAxis), 1.0 + dot(reflTex, uLightBoxYAxis));\n"
			+ "    vec2 texCoords = 0.41667 * vec2(1.2 - vVertex.x, 1.2 + vVertex.y*sign(vVertex.z)) * uTexTransform.xy + uTexTransform.zw;\n"
			+ "\t float dotnd = 1.0+dot(vNormal, uLightingDirection);\n" + "\t float diffuse = 0.21875*dotnd*(1.0+dotnd)+0.125;\n"
			+ "    float reflB = 0.05 - 0.05*dot(refl, uTableNormal);\n" + "    float reflT = (1.0 + sign(dotRL))*0.35*dotRL;\n"
			+ "    gl_FragColor = vec4(uDarken * (diffuse * (texture2D(uTexture, texCoords).xyz)\n"
			+ "\t\t\t\t\t    \t\t\t+ reflB * uDarken * uClothColor\n"
			+ "    \t\t\t\t    \t\t\t+ reflT * texture2D(uCubeMap, u).xyz)\n" + "    \t\t\t\t    , 1.0\n"
			+ "\t\t\t    );\n" + "}";

	/**
	 * Returns a compiled shader handle, or 0 on any failure: file loading requested, null source,
	 * glCreateShader returning 0, or a failed compile, where the shader is deleted first. Callers
	 * treat 0 as the only failure signal.
	 */
	static int compileShader(int type, String source, boolean fromFile) {

		int shader = 0;
		int[] params = new int[1];
		// loading shader source from a file is not supported
		if (fromFile) {
			return 0;
		} else {
			if (source == null)
				return 0;
			shader = GLES20.glCreateShader(type);
			// Logs at most one pending GL error and does not stop compilation.
			checkGLError();
			if (shader == 0)
				return 0;

			GLES20.glShaderSource(shader, source);
		}

		GLES20.glCompileShader(shader);
		GLES20.glGetShaderiv(shader, GLES20.GL_INFO_LOG_LENGTH, params, 0);

		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, params, 0);
		if (params[0] == 0) {
			GLES20.glDeleteShader(shader);
			shader = 0;
		}

		return shader;
	}

	/**
	 * Links prog and returns its GL_LINK_STATUS; on failure the handle is left for the caller to
	 * delete.
	 */
	static boolean linkProgram(int prog) {
		int[] params = new int[1];

		GLES20.glLinkProgram(prog);
		GLES20.glGetProgramiv(prog, GLES20.GL_INFO_LOG_LENGTH, params, 0);

		GLES20.glGetProgramiv(prog, GLES20.GL_LINK_STATUS, params, 0);

		return (params[0] != 0);
	}

	/**
	 * glValidateProgram checks prog against the current GL state; the GL_VALIDATE_STATUS flag
	 * comes back as a boolean.
	 */
	public static boolean validateProgram(int prog) {
		int[] params = new int[1];

		GLES20.glValidateProgram(prog);
		GLES20.glGetProgramiv(prog, GLES20.GL_INFO_LOG_LENGTH, params, 0);

		GLES20.glGetProgramiv(prog, GLES20.GL_VALIDATE_STATUS, params, 0);

		return (params[0] != 0);
	}

	/**
	 * glGetError returns and clears one error flag per call, so this reports at most one of
	 * several pending errors and leaves the rest for later calls; errors are only logged at
	 * verbose level, never thrown.
	 */
	public static void checkGLError() {
		int err;
		if ((err = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			switch (err) {
			case GLES20.GL_INVALID_ENUM:
				Log.v("Shaders", "GL_INVALID_ENUM");
				break;
			case GLES20.GL_INVALID_VALUE:
				Log.v("Shaders", "GL_INVALID_VALUE");
				break;
			case GLES20.GL_INVALID_OPERATION:
				Log.v("Shaders", "GL_INVALID_OPERATION");
				break;
			case GLES20.GL_OUT_OF_MEMORY:
				Log.v("Shaders", "GL_OUT_OF_MEMORY");
				break;
			default:
				Log.v("Shaders", "GL_ERROR: " + err);
				break;
			}
		}
	}

	private static float[] mLookAt = new float[16];

	/**
	 * Builds an orthonormal camera basis: f is the unit view direction, s = f x up, u = s x f. Eye
	 * must differ from center and up must not be parallel to f, or a reciprocal length is infinite
	 * and the matrix fills with non-finite values. Example: eye (0, 0, 5), center at the origin
	 * and up (0, 1, 0) give f = (0, 0, -1), s = (1, 0, 0), u = (0, 1, 0): an identity rotation,
	 * then a translation by (0, 0, -5).
	 */
	public static void gluLookAt(float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ, float upX, float upY, float upZ) {
		// Same algorithm as the classic gluLookAt, applied to the model-view matrix.

		float fx = centerX - eyeX;
		float fy = centerY - eyeY;
		float fz = centerZ - eyeZ;

		// Normalize f
		float rlf = 1.0f / Vector3f.Length(fx, fy, fz);
		fx *= rlf;
		fy *= rlf;
		fz *= rlf;

		// compute s = f x up (x means "cross product")

		float sx = fy * upZ - fz * upY;
		float sy = fz * upX - fx * upZ;
		float sz = fx * upY - fy * upX;

		// and normalize s
		float rls = 1.0f / Vector3f.Length(sx, sy, sz);
		sx *= rls;
		sy *= rls;
		sz *= rls;

		// compute u = s x f
		float ux = sy * fz - sz * fy;
		float uy = sz * fx - sx * fz;
		float uz = sx * fy - sy * fx;

		// Column-major layout, so s, u and -f form the rows of the rotation and a point along the
		// view direction lands on the negative eye-space z axis.
		mLookAt[0] = sx;
		mLookAt[1] = ux;
		mLookAt[2] = -fx;
		mLookAt[3] = 0.0f;
		mLookAt[4] = sy;
		mLookAt[5] = uy;
		mLookAt[6] = -fy;
		mLookAt[7] = 0.0f;
		mLookAt[8] = sz;
		mLookAt[9] = uz;
		mLookAt[10] = -fz;
		mLookAt[11] = 0.0f;
		mLookAt[12] = 0.0f;
		mLookAt[13] = 0.0f;
		mLookAt[14] = 0.0f;
		mLookAt[15] = 1.0f;
		// The rotation is combined into the existing mvMatrix and the eye translation applied
		// after it, so the camera transform composes with whatever mvMatrix already held rather
		// than replacing it.
		MatrixF.multiplyMM(mvMatrix.f, mvMatrix.f, mLookAt);
		MatrixF.translateM(mvMatrix.f, -eyeX, -eyeY, -eyeZ);
	}

	public static boolean loadSceneShaders() {
		boolean success = false;
		int vshScene = 0;
		int fshScene = 0;

		vshScene = compileShader(GLES20.GL_VERTEX_SHADER, scene_vsh, false);
		if (vshScene != 0) {
			fshScene = compileShader(GLES20.GL_FRAGMENT_SHADER, scene_fsh, false);
			if (fshScene != 0) {
				sceneShader.program = GLES20.glCreateProgram();
				if (sceneShader.program != 0) {
					GLES20.glAttachShader(sceneShader.program, vshScene);

					GLES20.glAttachShader(sceneShader.program, fshScene);

					if (linkProgram(sceneShader.program)) {

						// Leaves the scene program current, so uniform uploads made right after
						// loading go to it.
						GLES20.glUseProgram(sceneShader.program);

						sceneShader.vertexPositionAttribute = GLES20.glGetAttribLocation(sceneShader.program, "aVertexPosition");
						sceneShader.textureCoordAttribute = GLES20.glGetAttribLocation(sceneShader.program, "aTextureCoord");

						sceneShader.mvpMatrixUniform = GLES20.glGetUniformLocation(sceneShader.program, "uMVPMatrix");
						sceneShader.texTransformUniform = GLES20.glGetUniformLocation(sceneShader.program, "uTexTransform");
						sceneShader.samplerUniform = GLES20.glGetUniformLocation(sceneShader.program, "uSampler");
						sceneShader.colorUniform = GLES20.glGetUniformLocation(sceneShader.program, "uColor");
						sceneShader.color2Uniform = GLES20.glGetUniformLocation(sceneShader.program, "uColor2");

						success = true;
					}
				}
			}
		}

		// Shaders are deleted whether or not linking worked; while attached to a program, GL keeps
		// them until that program is deleted, so only the program handle is tracked.
		if (vshScene > 0)
			GLES20.glDeleteShader(vshScene);
		if (fshScene > 0)
			GLES20.glDeleteShader(fshScene);

		return success;
	}

	public static boolean loadGamePieceShaders() {
		boolean success = false;

		String vsh, fsh;

		// Medium and High share the eye-space vertex stage and differ only in the cloth reflection
		// term; any quality not listed falls to the default pair.
		switch (Settings.eGamePieceRenderQuality) {
		case Medium:
			vsh = gamepiece_vsh2;
			fsh = gamepiece_fsh2;
			break;
		case High:
			vsh = gamepiece_vsh2;
			fsh = gamepiece_fsh3;
			break;
		case VeryHigh:
			vsh = gamepiece_vshMax;
			fsh = gamepiece_fshMax;
			break;
		case Basic:
			vsh = gamepiece_vsh0;
			fsh = gamepiece_fsh0;
			break;
		default:
			vsh = gamepiece_vsh1;
			fsh = gamepiece_fsh1;
			break;
		}

		int vshGamePiece = 0;
		int fshGamePiece = 0;

		vshGamePiece = compileShader(GLES20.GL_VERTEX_SHADER, vsh, false);
		if (vshGamePiece != 0) {
			fshGamePiece = compileShader(GLES20.GL_FRAGMENT_SHADER, fsh, false);
			if (fshGamePiece != 0) {
				gamePieceShader.program = GLES20.glCreateProgram();
				if (gamePieceShader.program != 0) {
					GLES20.glAttachShader(gamePieceShader.program, vshGamePiece);
					GLES20.glAttachShader(gamePieceShader.program, fshGamePiece);
					if (linkProgram(gamePieceShader.program)) {
						GLES20.glUseProgram(gamePieceShader.program);

						// Every name is looked up whatever the quality; names the chosen pair
						// lacks get -1, including aVertexNormal and aTextureCoord, which no piece
						// shader declares, and GL ignores glUniform calls at location -1.
						gamePieceShader.vertexPositionAttribute = GLES20.glGetAttribLocation(gamePieceShader.program, "aVertexPosition");
						gamePieceShader.vertexNormalAttribute = GLES20.glGetAttribLocation(gamePieceShader.program, "aVertexNormal");
						gamePieceShader.textureCoordAttribute = GLES20.glGetAttribLocation(gamePieceShader.program, "aTextureCoord");

						gamePieceShader.mvpMatrixUniform = GLES20.glGetUniformLocation(gamePieceShader.program, "uMVPMatrix");
						gamePieceShader.mvMatrixUniform = GLES20.glGetUniformLocation(gamePieceShader.program, "uMVMatrix");
						gamePieceShader.nMatrixUniform = GLES20.glGetUniformLocation(gamePieceShader.program, "uNMatrix");
						gamePieceShader.lightingDirectionUniform = GLES20.glGetUniformLocation(gamePieceShader.program, "uLightingDirection");
						gamePieceShader.lightBoxXAxisUniform = GLES20.glGetUniformLocation(gamePieceShader.program, "uLightBoxXAxis");
						gamePieceShader.lightBoxYAxisUniform = GLES20.glGetUniformLocation(gamePieceShader.program, "uLightBoxYAxis");
						gamePieceShader.tableNormalUniform = GLES20.glGetUniformLocation(gamePieceShader.program, "uTableNormal");
						gamePieceShader.clothColorUniform = GLES20.glGetUniformLocation(gamePieceShader.program, "uClothColor");
						gamePieceShader.texTransformUniform = GLES20.glGetUniformLocation(gamePieceShader.program, "uTexTransform");
						gamePieceShader.samplerUniform = GLES20.glGetUniformLocation(gamePieceShader.program, "uTexture");
						gamePieceShader.samplerCubeMapUniform = GLES20.glGetUniformLocation(gamePieceShader.program, "uCubeMap");
						gamePieceShader.darkenUniform = GLES20.glGetUniformLocation(gamePieceShader.program, "uDarken");

						success = true;
					}
				}
			}
		}
		if (vshGamePiece > 0)
			GLES20.glDeleteShader(vshGamePiece);
		if (fshGamePiece > 0)
			GLES20.glDeleteShader(fshGamePiece);

		return success;

	}

	public static boolean reloadGamePieceShaders() {
		// Replaces only the game-piece program, picking its pair from the current quality setting;
		// the scene program is untouched.
		cleanUpGamePieceShaders();

		return loadGamePieceShaders();
	}

	public static boolean loadShaders() {

		// Deletes any existing programs first so repeated loads do not leak them; the game-piece
		// program is tried only after the scene program succeeds.
		cleanUp();

		boolean ret = loadSceneShaders();
		if (ret)
			ret = loadGamePieceShaders();
		return ret;
	}

	public static void unloadShaders() {
		cleanUp();
	}

	public static void cleanUp() {
		// Checking for a positive handle and zeroing it afterwards makes repeated cleanUp calls
		// harmless.
		if (sceneShader.program > 0) {
			GLES20.glDeleteProgram(sceneShader.program);
			sceneShader.program = 0;
		}

		cleanUpGamePieceShaders();
	}

	public static void cleanUpGamePieceShaders() {
		if (gamePieceShader.program > 0) {
			GLES20.glDeleteProgram(gamePieceShader.program);
			gamePieceShader.program = 0;
		}
	}
}
