package com.kb.Carrom3D;

/**
 * Material colours of a game piece or board part. The ES2 shaders do not read them; the boards
 * and coins only keep the reference.
 */
public class MaterialProperties {

	public final float[] ambient;
	public final float[] diffuse;
	public final float[] specular;
	public final float shininess;

	/**
	 * The arrays are stored as given, not copied, so a caller changing one later changes this
	 * material too.
	 */
	public MaterialProperties(float[] ambient, float[] diffuse, float[] specular, float shininess)
	{
		this.ambient = ambient;
		this.diffuse = diffuse;
		this.specular = specular;
		this.shininess = shininess;
	}
}
