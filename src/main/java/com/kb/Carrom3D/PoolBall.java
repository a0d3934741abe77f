/*
 * Defines a pool ball as a kind of Coin, with its size, friction and mass held in static fields
 * that every instance shares. InitStatics picks the sphere mesh and loads those values either from
 * Settings or from fixed defaults. InitVBOs then builds GPU buffers from that mesh, so InitStatics
 * must run first. AnimateDropInPocket moves a falling ball toward its pocket centre one frame at a
 * time.
 */
package com.kb.Carrom3D;

import com.kb.Carrom3D.Settings.Settings;

import javax.microedition.khronos.opengles.GL11;

public class PoolBall extends Coin {
	static public VBOInfo vboInfo = null;
	
	static public float		radius			= 5.0f;
	/**
	 * Degrees of roll per unit of travel, 360 over the circumference: about 11.46 at radius 5.
	 */
	static public float		_360byCir 		= 360.0f/(6.2831855f * radius);
	/**
	 * Square of the diameter, 100 at radius 5; two centres whose squared distance is below this
	 * overlap.
	 */
	static public float		dee2			= radius*radius*4.0f;
	static public float mass				= 1.0f;
	static public float cuemass				= 1.8f;
	static public float		friction		= 0.01f;

	static public Mesh	mesh;
	static public float	spinFric = 0.2f;
	static public float	slipFric = 0.2f;
	
	public PoolBall(Type eType /*in*/)
	{
		type = eType;
		verticalOffset = 5.0f;		
		shadowOffset = radius;
		centerOffset = radius;
		pMatProp = Coin.sphericalCoin;
		meshColor = new float [] {1.0f, 1.0f, 1.0f, 1.0f};
		textureIdx = 0;
		pocketBaseY = -16.0f;
	}

	@Override
	public Mesh getMesh()
	{
		return mesh;
	}	
	
	@Override
	public float GetRadius()
	{
		return radius;
	}
	
	@Override
	public float GetDee2()
	{
		return dee2;
	}
	
	@Override
	public float GetFriction()
	{
		return friction;
	}		
	
	@Override
	public void AnimateDropInPocket()
	{
		switch(fallingInPocket)
		{
			case 1://continue falling
			{
				// pocketVector shrinks by 0.75 on every call, so the offset from pocketCenter
				// falls geometrically (8, 6, 4.5) and the ball closes in on the centre.
				pocketVector.mul(-0.75f, pos);
				pocketVector.mulInPlace(0.75f);	
				pos.addInPlace(pocketCenter);
			}
			break;
			case 2://checkpoint - setup  for the pause
			{
					ClearVel();
					angVel.clear();
					pos.CopyOf(pocketCenter);
					fallingInPocket = 3;	
			}
			break;
			default:
			break;
		}
	}	
	
	/**
	 * High and any level not listed fall back to the High mesh; dee2 and _360byCir are recomputed
	 * from radius below so they stay consistent with it.
	 */
	static void InitStatics(boolean ReinitToDefaults)
	{
		switch (Settings.eMeshComplexity)
		{
			case VeryLow:	mesh = sphereMeshVeryLow;		break;
			case Low:		mesh = sphereMeshLow;			break;
			case Medium:	mesh = sphereMeshMedium;		break;
			case VeryHigh:	mesh = sphereMeshVeryHigh;	break;
			case UltraHigh:	mesh = sphereMeshUltraHigh;	break;
			case High:
			default:		mesh = sphereMeshHigh;		break;
		}
		radius = 5.0f;
		friction = ReinitToDefaults ? 0.009f : Settings.rollingFric;
		spinFric = ReinitToDefaults ? 0.2f : Settings.poolSlidingFric;
		slipFric = ReinitToDefaults ? 0.2f : Settings.poolSlidingFric;
		
		dee2 = radius * radius * 4.0f;
		cuemass = ReinitToDefaults ? 1.0f : Settings.poolCueMassRatio;		
		_360byCir = 360.0f / (6.2831855f * radius);
	}

	static void InitVBOs(GL11 gl)
	{
		vboInfo = VBOInfo.CreateVBOInfo(gl, mesh);
	}
	
	static void UninitVBOs(GL11 gl)
	{
		if (vboInfo != null)
			vboInfo.UninitVBOs(gl);
		vboInfo = null;
	}	
	
	@Override
	public VBOInfo getVBOInfo()
	{
		return vboInfo;
	}	
}
