/*
 * Base class for the round game pieces: carrom coins, strikers, crokinole discs, pool and snooker
 * balls. At class load it builds static meshes and materials that every instance shares. Each
 * instance carries its own board position, velocity, friction, rotation and status. Render reads
 * the status to decide whether to draw the piece, at what height and how dark. It animates the
 * sink into a pocket or well, then draws whatever indexed mesh the subclass returns from getMesh
 * and getVBOInfo. Subclasses also supply the radius, the friction and the GetDee2 value.
 */
package com.kb.Carrom3D;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;

import com.kb.Carrom3D.Settings.Settings;

import javax.microedition.khronos.opengles.GL10;

public abstract class Coin {

	/**
	 * Reset puts a piece back to Unknown, and the constructor starts it there too.
	 */
	public enum Type
	{
		Unknown,
		Black,
		White,
		Queen,
		Striker,
		CrokBlack,
		CrokWhite,
		PoolCue,
		Pool1,
		Pool2,
		Pool3,
		Pool4,
		Pool5,
		Pool6,
		Pool7,
		Pool8,
		Pool9,
		Pool10,
		Pool11,
		Pool12,
		Pool13,
		Pool14,
		Pool15,
		SnookerBall
	}

	/**
	 * Render handles Inactive, PositionConflict and AwaitingSpotting by no case of its own, so
	 * they are drawn only when Settings.hideOffBoardGamePieces is false; Hidden is never drawn.
	 */
	public enum Status
	{
		ActiveInWell,
		Active,
		InPocket,
		Inactive,
		RePosition,
		PlaceOnBoard,
		PlaceOnBoardValidated,
		Hidden,
		PositionConflict,
		AwaitingSpotting
	}

	/**
	 * Sets the fixed capacity of coinTexIDs.
	 */
	static final int MAX_COIN_COUNT = 24;

	/**
	 * Each material takes three four-component arrays and one scalar; blackCoin and crokBlackCoin
	 * hold identical values but are separate objects.
	 */
	static MaterialProperties blackCoin = new MaterialProperties(new float[] { 0.15f, 0.13f, 0.10f, 1.0f }, new float[] { 0.30f, 0.28f, 0.25f, 1.0f }, new float[] { 0.30f, 0.28f, 0.25f, 1.0f }, 2.0f);
	static MaterialProperties whiteCoin = new MaterialProperties(new float[] { 0.50f, 0.45f, 0.30f, 1.0f }, new float[] { 0.80f, 0.60f, 0.40f, 1.0f }, new float[] { 0.80f, 0.60f, 0.40f, 1.0f }, 8.0f);
	static MaterialProperties redCoin = new MaterialProperties(new float[] { 0.20f, 0.00f, 0.10f, 1.0f }, new float[] { 0.80f, 0.20f, 0.30f, 1.0f }, new float[] { 0.80f, 0.20f, 0.30f, 1.0f }, 8.0f);
	static MaterialProperties sphericalCoin = new MaterialProperties(new float[] { 0.40f, 0.40f, 0.40f, 1.0f }, new float[] { 0.65f, 0.65f, 0.65f, 1.0f }, new float[] { 0.80f, 0.80f, 0.80f, 1.0f }, 8.0f);
	static MaterialProperties cylindricalCoin = new MaterialProperties(new float[] { 0.40f, 0.40f, 0.40f, 1.0f }, new float[] { 0.60f, 0.60f, 0.60f, 1.0f }, new float[] { 1.00f, 1.00f, 1.00f, 1.0f }, 8.0f);
	static MaterialProperties crokBlackCoin = new MaterialProperties(new float[] { 0.15f, 0.13f, 0.10f, 1.0f }, new float[] { 0.30f, 0.28f, 0.25f, 1.0f }, new float[] { 0.30f, 0.28f, 0.25f, 1.0f }, 2.0f);
	static MaterialProperties crokWhiteCoin = new MaterialProperties(new float[] { 0.40f, 0.35f, 0.15f, 1.0f }, new float[] { 0.80f, 0.70f, 0.40f, 1.0f }, new float[] { 0.80f, 0.70f, 0.40f, 1.0f }, 8.0f);

	/**
	 * Every coin instance shares these meshes, so changing one changes how all pieces of that kind
	 * look.
	 */
	static Mesh coinShadowQuadMesh = CoinShadowQuadGeometry.CreateMesh();

	static Mesh sphereMeshVeryLow = Sphere128Geometry.CreateMesh();		// 128 triangles
	static Mesh sphereMeshLow = Sphere200Geometry.CreateMesh();			// 200 triangles
	static Mesh sphereMeshMedium = Sphere320Geometry.CreateMesh();		// 320 triangles
	static Mesh sphereMeshHigh = Sphere500Geometry.CreateMesh();		// 500 triangles
	static Mesh sphereMeshVeryHigh = Sphere720Geometry.CreateMesh();	// 720 triangles
	static Mesh sphereMeshUltraHigh = Sphere1280Geometry.CreateMesh();	// 1280 triangles

	/**
	 * Builds cylinders in three kinds (coin, crokinole coin, striker) at six detail levels; the
	 * first argument grows with the level, and the striker always gets more than the coins at the
	 * same level (12 against 10 at the lowest level, 28 against 20 at the highest).
	 */
	static Mesh coinCylinderMeshVeryLow = Cylinder.CreateCylinderMesh(10, new float[] { 0.0f, 0.0f, 0.5f, 0.5f }, new float[] { 120.0f/256.0f, 120.0f/256.0f, 4.0f/256.0f, 4.0f/256.0f });
	static Mesh crokCoinCylinderMeshVeryLow = Cylinder.CreateCylinderMesh(10, new float[] { 0.5f, 0.0f, 0.5f, 0.5f }, new float[] { 248.0f/256.0f, 120.0f/256.0f, 4.0f/256.0f, 4.0f/256.0f });
	static Mesh strikerCylinderMeshVeryLow = Cylinder.CreateCylinderMesh(12, new float[] { 0.0f, 0.5f, 0.5f, 0.5f }, new float[] { 120.0f/256.0f, 248.0f/256.0f, 4.0f/256.0f, 4.0f/256.0f });
	static Mesh coinCylinderMeshLow = Cylinder.CreateCylinderMesh(12, new float[] { 0.0f, 0.0f, 0.5f, 0.5f }, new float[] { 120.0f/256.0f, 120.0f/256.0f, 4.0f/256.0f, 4.0f/256.0f });
	static Mesh crokCoinCylinderMeshLow = Cylinder.CreateCylinderMesh(12, new float[] { 0.5f, 0.0f, 0.5f, 0.5f }, new float[] { 248.0f/256.0f, 120.0f/256.0f, 4.0f/256.0f, 4.0f/256.0f });
	static Mesh strikerCylinderMeshLow = Cylinder.CreateCylinderMesh(14, new float[] { 0.0f, 0.5f, 0.5f, 0.5f }, new float[] { 120.0f/256.0f, 248.0f/256.0f, 4.0f/256.0f, 4.0f/256.0f });
	static Mesh coinCylinderMeshMed = Cylinder.CreateCylinderMesh(14, new float[] { 0.0f, 0.0f, 0.5f, 0.5f }, new float[] { 120.0f/256.0f, 120.0f/256.0f, 4.0f/256.0f, 4.0f/256.0f });
	static Mesh crokCoinCylinderMeshMed = Cylinder.CreateCylinderMesh(14, new float[] { 0.5f, 0.0f, 0.5f, 0.5f }, new float[] { 248.0f/256.0f, 120.0f/256.0f, 4.0f/256.0f, 4.0f/256.0f });
	static Mesh strikerCylinderMeshMed = Cylinder.CreateCylinderMesh(18, new float[] { 0.0f, 0.5f, 0.5f, 0.5f }, new float[] { 120.0f/256.0f, 248.0f/256.0f, 4.0f/256.0f, 4.0f/256.0f });
	static Mesh coinCylinderMeshHigh = Cylinder.CreateCylinderMesh(16, new float[] { 0.0f, 0.0f, 0.5f, 0.5f }, new float[] { 120.0f/256.0f, 120.0f/256.0f, 4.0f/256.0f, 4.0f/256.0f });
	static Mesh crokCoinCylinderMeshHigh = Cylinder.CreateCylinderMesh(16, new float[] { 0.5f, 0.0f, 0.5f, 0.5f }, new float[] { 248.0f/256.0f, 120.0f/256.0f, 4.0f/256.0f, 4.0f/256.0f });
	static Mesh strikerCylinderMeshHigh = Cylinder.CreateCylinderMesh(22, new float[] { 0.0f, 0.5f, 0.5f, 0.5f }, new float[] { 120.0f/256.0f, 248.0f/256.0f, 4.0f/256.0f, 4.0f/256.0f });
	static Mesh coinCylinderMeshVeryHigh = Cylinder.CreateCylinderMesh(18, new float[] { 0.0f, 0.0f, 0.5f, 0.5f }, new float[] { 120.0f/256.0f, 120.0f/256.0f, 4.0f/256.0f, 4.0f/256.0f });
	static Mesh crokCoinCylinderMeshVeryHigh = Cylinder.CreateCylinderMesh(18, new float[] { 0.5f, 0.0f, 0.5f, 0.5f }, new float[] { 248.0f/256.0f, 120.0f/256.0f, 4.0f/256.0f, 4.0f/256.0f });
	static Mesh strikerCylinderMeshVeryHigh = Cylinder.CreateCylinderMesh(24, new float[] { 0.0f, 0.5f, 0.5f, 0.5f }, new float[] { 120.0f/256.0f, 248.0f/256.0f, 4.0f/256.0f, 4.0f/256.0f });
	static Mesh coinCylinderMeshUltraHigh = Cylinder.CreateCylinderMesh(20, new float[] { 0.0f, 0.0f, 0.5f, 0.5f }, new float[] { 120.0f/256.0f, 120.0f/256.0f, 4.0f/256.0f, 4.0f/256.0f });
	static Mesh crokCoinCylinderMeshUltraHigh = Cylinder.CreateCylinderMesh(20, new float[] { 0.5f, 0.0f, 0.5f, 0.5f }, new float[] { 248.0f/256.0f, 120.0f/256.0f, 4.0f/256.0f, 4.0f/256.0f });
	static Mesh strikerCylinderMeshUltraHigh = Cylinder.CreateCylinderMesh(28, new float[] { 0.0f, 0.5f, 0.5f, 0.5f }, new float[] { 120.0f/256.0f, 248.0f/256.0f, 4.0f/256.0f, 4.0f/256.0f });

	/**
	 * Static initialisers run in textual order, so the cylinder fields above already exist when
	 * this block scales them; coins get 5.4 across and 3.0 high, strikers 6.4 across and 2.54
	 * high.
	 */
	static
	{
		// Scale the unit cylinders to coin and striker size
		coinCylinderMeshVeryLow.ScaleMesh(5.4f, 3.0f, 5.4f);
		crokCoinCylinderMeshVeryLow.ScaleMesh(5.4f, 3.0f, 5.4f);
		strikerCylinderMeshVeryLow.ScaleMesh(6.4f, 2.54f, 6.4f);
		coinCylinderMeshLow.ScaleMesh(5.4f, 3.0f, 5.4f);
		crokCoinCylinderMeshLow.ScaleMesh(5.4f, 3.0f, 5.4f);
		strikerCylinderMeshLow.ScaleMesh(6.4f, 2.54f, 6.4f);
		coinCylinderMeshMed.ScaleMesh(5.4f, 3.0f, 5.4f);
		crokCoinCylinderMeshMed.ScaleMesh(5.4f, 3.0f, 5.4f);
		strikerCylinderMeshMed.ScaleMesh(6.4f, 2.54f, 6.4f);
		coinCylinderMeshHigh.ScaleMesh(5.4f, 3.0f, 5.4f);
		crokCoinCylinderMeshHigh.ScaleMesh(5.4f, 3.0f, 5.4f);
		strikerCylinderMeshHigh.ScaleMesh(6.4f, 2.54f, 6.4f);
		coinCylinderMeshVeryHigh.ScaleMesh(5.4f, 3.0f, 5.4f);
		crokCoinCylinderMeshVeryHigh.ScaleMesh(5.4f, 3.0f, 5.4f);
		strikerCylinderMeshVeryHigh.ScaleMesh(6.4f, 2.54f, 6.4f);
		coinCylinderMeshUltraHigh.ScaleMesh(5.4f, 3.0f, 5.4f);
		crokCoinCylinderMeshUltraHigh.ScaleMesh(5.4f, 3.0f, 5.4f);
		strikerCylinderMeshUltraHigh.ScaleMesh(6.4f, 2.54f, 6.4f);
	}

	/**
	 * Holds space for MAX_COIN_COUNT (24) texture ids, with coinTexCount as a separate counter.
	 */
	static int[] coinTexIDs = new int[MAX_COIN_COUNT];
	static int coinTexCount = 0;

	/**
	 * A point on the board plane: pos.x is world x and pos.y is world z, as Render's translate
	 * shows.
	 */
	public Vector2f pos = new Vector2f();
	public Vector2f vel = new Vector2f();
	public Vector2f fric = new Vector2f();
	public float tframeRemain = -1f;
	public boolean isMoving = false;

	/**
	 * A 4x4 OpenGL matrix, set to identity in the constructor; Render multiplies it into the
	 * model-view only when renderRotation is true.
	 */
	public float[] curRotMatrix = new float[16];	
	public Vector3f angVel = new Vector3f();
	public Vector3f lastContactVel = new Vector3f();

	public abstract float GetRadius();
	public abstract float GetDee2();
	public abstract float GetFriction();

	public boolean isSlipping = false;
	public boolean impact = false;
	public Status eActive = Status.Inactive;
	public Type type = Type.Unknown;
	public MaterialProperties pMatProp = null;
	public float[] meshColor = null; 
	public int textureIdx = 0;
	public float centerOffset;
	public float shadowOffset;

	/**
	 * The heights a piece moves between: the board surface (4), the well (-1.5) and the pocket
	 * bottom (-8); curBaseY is the current one.
	 */
	public float boardBaseY = 4f;
	public float pocketBaseY = -8f;
	public float wellBaseY = -1.5f;
	public float curBaseY = boardBaseY;
	public float verticalOffset;
	public long lastTick = 0;
	/**
	 * Render sets this to 2 when a pocketed piece reaches pocketBaseY, and from then on draws it
	 * at the fixed dark value 0.3.
	 */
	public int fallingInPocket = 0;
	public Vector2f pocketCenter = new Vector2f();
	public Vector2f pocketVector = new Vector2f();

	protected Coin()
	{
		Matrix.setIdentityM(curRotMatrix, 0);
		curBaseY = boardBaseY;
	}

	/**
	 * pos and vel go through their own CopyOf. fric, pMatProp and meshColor are assigned as
	 * references, so both coins share those objects. angVel, verticalOffset, fallingInPocket and
	 * the other animation fields keep this coin's values.
	 */
	public void CopyOf(Coin refCoin)
	{
		pos.CopyOf(refCoin.pos);
		vel.CopyOf(refCoin.vel);
		isMoving = refCoin.isMoving;
		tframeRemain =refCoin.tframeRemain;
		fric = refCoin.fric;
		curBaseY = refCoin.curBaseY;
		for ( int i = 0; i < 16; i++ )
		{
			curRotMatrix[i] = refCoin.curRotMatrix[i];
		}
		eActive = refCoin.eActive;
		type = refCoin.type;
		pMatProp = refCoin.pMatProp;
		meshColor = refCoin.meshColor;
		textureIdx = refCoin.textureIdx;
	}

	// Special rendering method for Scene per-instance, with translation and rotation
	public void Render(GL10 gl, boolean isScene, boolean renderRotation)
	{
		// This setting decides visibility for every status the switch does not override.
		boolean doRender = !Settings.hideOffBoardGamePieces;
		switch (eActive)
		{
		case InPocket:
			doRender = true;
			if ( curBaseY > pocketBaseY )
			{
				// The step grows as the piece falls. Starting at 4 it goes 4→3→1→-3→-11, and -11
				// is clamped to -8. That takes four frames, and the hook runs on each one,
				// including the frame that is clamped.
				curBaseY -= 1f + (boardBaseY - curBaseY) * 1f;
				if ( curBaseY < pocketBaseY )
				{
					curBaseY = pocketBaseY;
					fallingInPocket = 2;
				}
				this.AnimateDropInPocket();
			}
			break;
		case Active:
		case PlaceOnBoardValidated:
			doRender = true;
			break;
		case ActiveInWell:
			if ( curBaseY > wellBaseY )
			{
				// Same accelerating fall, but it stops at the well: 4→3→1, then -3 is clamped to
				// -1.5. Unlike a pocket, this does not set fallingInPocket.
				curBaseY -= 1f + (boardBaseY - curBaseY) * 1f;
				if ( curBaseY < wellBaseY )
					curBaseY = wellBaseY;
			}
			break;
		case RePosition:
			doRender = true;
			curBaseY = boardBaseY;
			break;
		case Hidden:
			doRender = false;
			break;
		case PlaceOnBoard:
			doRender = true;
			curBaseY = boardBaseY;
			// Draws at board height, but once more than 200 ms have passed since lastTick, that
			// frame is skipped and lastTick restarts.
			long curTick = SystemClock.elapsedRealtime();
			if ( curTick - lastTick > 200)
			{
				lastTick = curTick;
				if ( doRender )
				{
					doRender = false;
				}
				else
					doRender = true;
			}
			break;
		}
		// Returning before pushModelView keeps the push and pop below balanced.
		if (!doRender)
			return;

		Shaders.pushModelView();

		// The piece is lifted by verticalOffset above the animated base height.
		MatrixF.translateM(Shaders.mvMatrix.f, // mv
				pos.x, curBaseY + verticalOffset, pos.y);

		// Applied after the translate, so the piece spins about its own centre rather than the
		// board origin.
		if (renderRotation)
			MatrixF.multiplyMM(Shaders.mvMatrix.f, Shaders.mvMatrix.f, curRotMatrix);

		if (isScene)
		{
			Shaders.SetSceneMatrixUniforms();
		}
		else
		{
			Shaders.SetGamePieceMatrixUniforms();
			
			// The darken value is set only for the game-piece shader; the scene shader never
			// receives it.
			float darken = 1.0f;
			if ( eActive == Status.Inactive )
				darken = 0.3f;
			else if ( eActive == Status.InPocket )
			{
				if ( fallingInPocket >= 2 )
					darken = 0.3f;
				else
					darken = 1 - ( ( ( curBaseY - boardBaseY ) / ( pocketBaseY - boardBaseY ) ) * .7f );
			}
			GLES20.glUniform1f(Shaders.gamePieceShader.darkenUniform, darken);
		}

		Mesh mesh = getMesh();
		VBOInfo vInfo = getVBOInfo();

		// Unlike the simple Render, this path does not bind vInfo's element buffer. The offset
		// therefore points into whatever element buffer is bound when it runs.
		if (Settings.useVBOs && vInfo != null)
		{
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, mesh.numFaces * 3, GLES20.GL_UNSIGNED_SHORT, vInfo.offF());
		}
		else
		{
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, mesh.numFaces * 3, GLES20.GL_UNSIGNED_SHORT, mesh.facesBuf);
		}

		Shaders.popModelView();
	}

	// Simple rendering method
	public void Render(GL10 gl)
	{
		// Draws the mesh with whatever matrices and uniforms are already set, and no status
		// checks.
		Mesh mesh = getMesh();
		VBOInfo vInfo = getVBOInfo();

		if (Settings.useVBOs && vInfo != null)
		{
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, vInfo.VBOs[0]);
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, mesh.numFaces * 3, GLES20.GL_UNSIGNED_SHORT, vInfo.offF());
	        // Unbinding both buffers afterwards means later glVertexAttribPointer and
	        // glDrawElements calls that pass client-side buffers, as CoinNet does, read those
	        // buffers instead of a leftover VBO.
	        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		}
		else
		{
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, mesh.numFaces * 3, GLES20.GL_UNSIGNED_SHORT, mesh.facesBuf);
		}
	}

	/**
	 * An empty hook that Render calls on every frame a pocketed piece is still sinking; subclasses
	 * may override it to add motion.
	 */
	protected void AnimateDropInPocket()
	{		
	}

	public abstract Mesh getMesh();
	public abstract VBOInfo getVBOInfo();

	/**
	 * Clears only the identity and look. Position, velocity and rotation are kept, and textureIdx
	 * becomes -1 rather than its initial 0.
	 */
	public void Reset()
	{
		type = Type.Unknown;

		eActive = Status.Inactive;
		textureIdx = -1;
		pMatProp = null;
	}

	public void SetActive(Status eStatus)
	{
		eActive = eStatus;
	}

	/**
	 * zPos is stored in pos.y, because pos lives in the board plane.
	 */
	public void SetPos(float xPos, float zPos)
	{
		this.pos.x = xPos;
		this.pos.y = zPos;
	}

	public void SetVel(float xVel, float zVel)
	{
		this.vel.x = xVel;
		this.vel.y = zVel;
	}

	public void ClearVel()
	{
		this.vel.y = this.vel.x = 0;
		isMoving = false;
	}

	/**
	 * fric takes the direction of the current velocity, scaled by the subclass's GetFriction; call
	 * it after setting vel.
	 */
	public void CalcFric()
	{
		this.fric = this.vel.UnitVector().mul(this.GetFriction());
	}
}
