/*
 * Describes the striker piece: a shared static mesh, GPU buffer info and physical constants that
 * every StrikerCoin instance reads through its overrides. InitStatics must run before InitVBOs,
 * because InitVBOs builds buffers from the mesh that InitStatics selected.
 */
package com.kb.Carrom3D;

import com.kb.Carrom3D.Settings.Settings;

import javax.microedition.khronos.opengles.GL11;

public class StrikerCoin extends Coin {
	public static Mesh mesh; 
	
	public static VBOInfo vboInfo = null;
	
	public static float radius = 5.0f;
	
	/**
	 * Degrees of spin per unit of distance rolled, 360/(2*pi*r); InitStatics recomputes it for
	 * radius 6.4, giving about 8.95.
	 */
	public static float _360byCir = 360f/(6.2831855f*radius);
	
	/**
	 * Squared diameter, (2r)^2; with radius 6.4 it is 163.84.
	 */
	public static float dee2 = radius*radius*4.0f;
	
	public static float mass = 1.8f;
	
	public static float friction = 0.01f;
	
	public StrikerCoin()
	{
        type = Type.Striker;
        verticalOffset = 0.0f;
        shadowOffset = 3.0f;
        centerOffset = 1.5f;
        textureIdx = 0;  		
		pMatProp = cylindricalCoin;		
		meshColor = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
	}
	
	@Override
	public float GetRadius(){return radius;}
	@Override
	public float GetDee2(){return dee2;}
	@Override
	public float GetFriction(){return friction;}
	
	public static void InitStatics(boolean useDefaults)
	{
    	// High and any level not listed fall through to the high-detail mesh.
    	switch(Settings.eMeshComplexity)
    	{
    	case VeryLow:
    	    mesh = strikerCylinderMeshVeryLow;
    	    break;
    	case Low:
    	    mesh = strikerCylinderMeshLow;
    	    break;
    	case Medium:
    	    mesh = strikerCylinderMeshMed;
    	    break;
    	case VeryHigh:
    	    mesh = strikerCylinderMeshVeryHigh;
    	    break;
    	case UltraHigh:
    	    mesh = strikerCylinderMeshUltraHigh;
    	    break;
    	case High:
    	default:
    	    mesh = strikerCylinderMeshHigh;
    	    break;    	    
    	}  		

		// Overrides the field initializer's 5.0, so the values derived from radius are recomputed
		// below it.
		radius = 6.4f; 
		
		friction = useDefaults ? 0.08f : Settings.strikerFric;
		_360byCir = 360f/(6.2831855f*radius);
		
		dee2 = radius*radius*4.0f;
		
		mass = useDefaults ? 1.8f : Settings.strikerCoinMassRatio;

	}
	
	@Override
	public Mesh getMesh(){return mesh;}	

	static void InitVBOs(GL11 gl) {		
		vboInfo = VBOInfo.CreateVBOInfo(gl, mesh);		
	}	

	static void UninitVBOs(GL11 gl) {
		if(null != vboInfo)
			vboInfo.UninitVBOs(gl);
		vboInfo = null;
	}	

	@Override
	public VBOInfo getVBOInfo()
	{
		return vboInfo;
	}	
}
