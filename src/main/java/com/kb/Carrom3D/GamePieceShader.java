/*
 * Holds a linked shader program's id together with the attribute and uniform locations looked up
 * in it. In OpenGL, program 0 means no program, and -1 is the location for a name that was not
 * found.
 */
package com.kb.Carrom3D;

class GamePieceShader
{
	public int program = 0;

	public int vertexPositionAttribute = -1;
	public int vertexNormalAttribute   = -1;
	public int textureCoordAttribute   = -1;

	public int mvpMatrixUniform     = -1;
    public int mvMatrixUniform      = -1;
    public int nMatrixUniform       = -1;
    public int invCameraMatrixUniform = -1;
    public int ambientColorUniform  = -1;
    public int lightingDirectionUniform = -1;
    public int lightBoxXAxisUniform = -1;
    public int lightBoxYAxisUniform = -1;
    public int tableNormalUniform   = -1;
    public int radiusUniform        = -1;
    public int clothColorUniform    = -1;
    public int texTransformUniform  = -1;

	public int samplerUniform        = -1;
	public int samplerCubeMapUniform = -1;
    public int alphaUniform          = -1;
    public int darkenUniform         = -1;	
};
