/*
 * Keeps the size, friction and render data shared by every crokinole coin, plus per-coin material
 * and colour chosen by type in the constructor. All instances share the static radius, dee2,
 * friction, mesh and vboInfo. InitStatics must run before the getters return set values, and
 * InitVBOs must run after it, because InitVBOs builds GPU buffers from the mesh InitStatics
 * picked.
 */
package com.kb.Carrom3D;

import com.kb.Carrom3D.Settings.Settings;

import javax.microedition.khronos.opengles.GL11;

public class CrokCoin extends Coin {

	/**
	 * Sets fixed per-instance offsets; the type only decides the material and mesh colour.
	 */
	public CrokCoin(Type type) {
		pocketBaseY = 0f;
		this.type = type;
		verticalOffset = 0.0f;
		shadowOffset = 3.0f;
		centerOffset = 1.5f; 
		textureIdx = 0;

		// Any type other than CrokWhite, including unlisted ones, falls through to the CrokBlack
		// branch.
		switch(type) {
		case CrokWhite:
			pMatProp  = crokWhiteCoin; 
			meshColor = new float[] {0.95f, 0.95f, 0.95f, 1.0f};
			break;

		default:
		case CrokBlack:
			pMatProp = crokBlackCoin;        
			meshColor = new float[] {0.3f, 0.3f, 0.3f, 1.0f};
			break;
	}

	}
	@Override
	public float GetRadius() {
		return radius;
	}
	@Override
	public float GetDee2() {
		return dee2;
	}
	/**
	 * A coin in the well slides with 1.5 times the friction: 0.12 becomes 0.18.
	 */
	@Override
	public float GetFriction() {
		if (eActive == Status.ActiveInWell)
            return friction * 1.50f;
        else
            return friction;
	}
	
    public static float radius;
    public static float dee2;	
	public static Mesh mesh;
	public static float 
	   _360byCir = 360f / (6.2831855f * radius), friction; 

	/**
	 * Stays null until InitVBOs runs and again after UninitVBOs.
	 */
	public static VBOInfo vboInfo = null;

	static void InitStatics(boolean loaded) {
		// High and any unlisted complexity both use the high-detail cylinder.
		switch (Settings.eMeshComplexity)
		{
		case VeryLow:
			mesh = coinCylinderMeshVeryLow;
			break;
		case Low:
			mesh = coinCylinderMeshLow;
			break;
		case Medium:
			mesh = coinCylinderMeshMed;
			break;
		case VeryHigh:
			mesh = coinCylinderMeshVeryHigh;
			break;
		case UltraHigh:
			mesh = coinCylinderMeshUltraHigh;
			break;
		case High:
		default:
			mesh = coinCylinderMeshHigh;
			break;        
		}
		radius = 5.4f;
		// A loaded game uses the fixed 0.12; otherwise the user setting applies.
		friction  = loaded ? 0.12f  : Settings.crokFric;
		_360byCir = 0;
		// Square of twice the radius: 5.4 gives 116.64.
		dee2 = radius * radius * 4;
	}

	static void InitVBOs(GL11 gl) {
		vboInfo = VBOInfo.CreateVBOInfo(gl, mesh);
	}

	/**
	 * The null check lets this run twice, or before InitVBOs, without error.
	 */
	static void UninitVBOs(GL11 gl) {
		if (vboInfo != null)
			vboInfo.UninitVBOs(gl);
		vboInfo = null;
	}
	@Override
	public VBOInfo getVBOInfo() { return vboInfo; }
	@Override
	public Mesh getMesh() { return mesh; }
	public boolean bTouchedBaseLine;
}
