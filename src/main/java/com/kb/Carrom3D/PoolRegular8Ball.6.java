package com.kb.Carrom3D;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.kb.Carrom3D.GameSelection.GameSelection;
import com.kb.Carrom3D.Settings.Settings;

public class PoolRegular8Ball extends GameBoard {
	private static int[] $SWITCH_TABLE$com$kb$Carrom3D$GameBoard$GameState;
	
	// Meshes
	static Mesh tableMesh = null;
	static Mesh cushionMesh = null;
	static Mesh railMesh = null;
	static Mesh cueMesh = null;
	static Mesh pocketPointer = PoolPocketPointer.CreateMesh();	
	
	Vector2f[] pockets = new Vector2f[6];
	Wall walls[] = new Wall[24];
	Vector2f cornerCollPt = new Vector2f(); 	// temporary point location of corner collision
	
	Vector2f headSpot = new Vector2f(0, 0);
	float tableScale = 1.0f;
	float dMrkrScale = 40.0f;
	boolean showDMark = false;
	boolean showBaulk = false;
	  
	protected int calledPocket = -1;
	protected int calledBall = -1;
	protected int cueBallIdx = 0;
	
	Mesh tableMarkers = null;
	
	protected void RenderPocketPointer() {
		Shaders.pushModelView();	  
	    MatrixF.translateM(Shaders.mvMatrix.f, pockets[calledPocket].x, 0.0f, pockets[calledPocket].y);
	    Shaders.SetSceneMatrixUniforms();
	    GLES20.glDrawElements(GLES20.GL_TRIANGLES, pocketPointer.numFaces * 3, GLES20.GL_UNSIGNED_SHORT, pocketPointer.facesBuf);   
	    Shaders.popModelView();
	}
	protected void RenderPointers() {
		// Pointers draw only when a pocket or an in-range ball has been called; calledBall above
		// MAXCOINS is ignored.
		if(calledPocket >= 0 || (calledBall >= 0 && calledBall < MAXCOINS)) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIDs[0]);
		    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		    GLES20.glVertexAttribPointer(Shaders.sceneShader.vertexPositionAttribute, 3, GLES20.GL_FLOAT, false, 0, pocketPointer.verticesBuf);
		    GLES20.glVertexAttribPointer(Shaders.sceneShader.textureCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, pocketPointer.texCoordsBuf);      
		    GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 62f/1024f, 62f/512f, 961f/1024f, 1f/512f);
		    GLES20.glEnable(GLES20.GL_BLEND);
		    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		    if(calledPocket >= 0) {
		    	GLES20.glUniform4f(Shaders.sceneShader.colorUniform, 0.9f, 0.9f, 1.0f, 0.8f);
		    	RenderPocketPointer();
		    }
		    if(calledBall >= 0) {
			    GLES20.glUniform4f(Shaders.sceneShader.colorUniform, 1.0f, 1.0f, 0.0f, 0.8f);
			    Shaders.pushModelView();
			    MatrixF.translateM(Shaders.mvMatrix.f, aCoins[calledBall].pos.x, 15.0f, aCoins[calledBall].pos.y);
			    MatrixF.scaleM(Shaders.mvMatrix.f, 1.0f, 0.6f, 1.0f);
			    Shaders.SetSceneMatrixUniforms();
			    GLES20.glDrawElements(GLES20.GL_TRIANGLES, pocketPointer.numFaces * 3, GLES20.GL_UNSIGNED_SHORT, pocketPointer.facesBuf);
			    Shaders.popModelView();
		    }
		    GLES20.glDisable(GLES20.GL_BLEND);
		    GLES20.glUniform4f(Shaders.sceneShader.colorUniform, 1.0f, 1.0f, 1.0f, 1.0f);
		}       
	}
	float[] curClothColor = {0.2f, 0.9f, 0.1f, 1.0f};
	
	void RenderBoardES2() {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIDs[0]);
		GLES20.glUniform4f(Shaders.sceneShader.colorUniform, curClothColor[0], curClothColor[1], 
    			curClothColor[2], curClothColor[3]);
    	RenderComponentES2(tableMesh, 0, true, false);
    	boolean baulk = (showBaulk || (ballInHand == 1 && aCoins[cueBallIdx].eActive == Coin.Status.RePosition));
    	if(showDMark || baulk || CanShowTableMarkers()) {
    		GLES20.glUniform4f(Shaders.sceneShader.colorUniform, 1.0f, 1.0f, 1.0f, 1.0f);
        	GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
      		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
      		GLES20.glVertexAttribPointer(Shaders.sceneShader.vertexPositionAttribute, 3, GLES20.GL_FLOAT, false, 0, tableMarkers.verticesBuf);
      		GLES20.glVertexAttribPointer(Shaders.sceneShader.textureCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, tableMarkers.texCoordsBuf);   
        	GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        	GLES20.glDepthMask(false);
        	GLES20.glEnable(GLES20.GL_BLEND);
        	if(CanShowTableMarkers()) {
	        	GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	    	  	Shaders.SetSceneMatrixUniforms();
	        	RenderTableMarkers();
        	}
      		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIDs[5]);
      		// This blend inverts the cloth colour under the D and baulk marks so they stay visible
      		// on any cloth colour.
      		GLES20.glBlendFunc(GLES20.GL_ONE_MINUS_DST_COLOR, GLES20.GL_ONE);
      		Shaders.pushModelView();
      		MatrixF.translateM(Shaders.mvMatrix.f, headSpot.x, 4f, 0f);      	
      		MatrixF.scaleM(Shaders.mvMatrix.f, dMrkrScale, 1f, dMrkrScale);
      		Shaders.SetSceneMatrixUniforms();
      		if(showDMark) {      		
      			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 6); // Render D to mark the head spot
      			if(tableShape == GameSelection.PoolTableShapes.Hexagonal) {
      				// The hexagonal table stretches along z after the D is drawn, so the baulk
      				// line drawn next is scaled too.
      				MatrixF.scaleM(Shaders.mvMatrix.f, 1f, 1f, 1.25f);      	
      				Shaders.SetSceneMatrixUniforms();
      			}
      		}
      		if(baulk) {
      			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 6, 4); // Render Baulk Line
      		}
      		Shaders.popModelView();
      		GLES20.glDisable(GLES20.GL_BLEND);
        	GLES20.glDepthMask(true);
      		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
      		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIDs[0]);
    	}    	
 		if(Settings.showShadows) {
 			if(Settings.eScenery == Settings.Scenery.Office || Settings.eScenery == Settings.Scenery.Outdoor)
 				GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 32f/512f, 116f/512f, 480f/512f, 140f/512f);
 			else
 				GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 63f/512f, 126f/512f, 897f/1024f, 385f/512f);
        	RenderShadowsES2();
    	}
		Shaders.SetSceneMatrixUniforms();        
		GLES20.glUniform4f(Shaders.sceneShader.colorUniform, curClothColor[0], curClothColor[1], 
			    			curClothColor[2], curClothColor[3]);        
        GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 319f/512f, 62f/512f, 1f/1024f, 321f/512f);
        RenderComponentES2(cushionMesh, 1, true, false);
        GLES20.glUniform4f(Shaders.sceneShader.colorUniform, 1.0f, 1.0f, 1.0f, 1.0f);
        
        RenderCueStick();
	}
	
	@Override
	public void RenderBoard() {
		RenderBoardES2();
	}
	@Override
	void RenderTableShadows() {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIDs[0]);
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthMask(false);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_DST_COLOR, GLES20.GL_ZERO);    		
		// Render Shadows
		GLES20.glUniform4f(Shaders.sceneShader.colorUniform, 1.0f, 1.0f, 1.0f, 1.0f);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		GLES20.glVertexAttribPointer(Shaders.sceneShader.vertexPositionAttribute, 3, GLES20.GL_FLOAT, false, 0, Coin.coinShadowQuadMesh.verticesBuf);
		GLES20.glVertexAttribPointer(Shaders.sceneShader.textureCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, Coin.coinShadowQuadMesh.texCoordsBuf);
	    Shaders.pushModelView();
	    float baseScaleLength, baseScaleWidth;    
	    
	    if(tableShape == GameSelection.PoolTableShapes.Hexagonal) {
	    	baseScaleLength = 240f;
	    	baseScaleWidth = 240f;	// table width
	    	GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 62f/1024f, 62f/512f, 961f/1024f, 257f/512f);
	    } else {
	    	baseScaleLength = 340f;
	    	baseScaleWidth = 170f;	// table width
	    	GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 88f/1024f, 128f/512f, 804f/1024f, 384f/512f);
	    }
	    MatrixF.translateM(Shaders.mvMatrix.f, 0.0f, SkyBox.groundZ , 0.0f);
	    // Zero y scale flattens the shadow quad onto the ground plane.
	    MatrixF.scaleM(Shaders.mvMatrix.f, tableScale * baseScaleLength, 0.0f, tableScale * baseScaleWidth);
	    Shaders.SetSceneMatrixUniforms();
	  	GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	  	Shaders.popModelView();
	  	Shaders.SetSceneMatrixUniforms();
	  	GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 1.0f, 1.0f, 0.0f, 0.0f);
	  	
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glDepthMask(true);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
	}
	
	protected void RenderCueStick() {
		boolean cueVisible = false;
		// the cue is shown only in some game states
		switch($SWITCH_TABLE$com$kb$Carrom3D$GameBoard$GameState()[State.ordinal()]) {
		case 5:
			cueVisible = true;
    		break;
		case 6: case 18: case 24: case 27: case 28:
			cueVisible = bStroke;
			break;
		default:
			break;
		}
		// render the pool cue
		if(cueVisible && aCoins[cueBallIdx].eActive == Coin.Status.Active) {
			Vector2f xAxis = vector2fFactory.FetchInit(1, 0);
			Vector2f strikeDir = vector2fFactory.Fetch();
			Vector2f tmp2 = vector2fFactory.Fetch();		
			// For a remote or replayed shot the pull-back distance comes from strokePt and is
			// stored as a fraction of maxCuePower, so the cue can be drawn back by that fraction.
			if(selfPlayer == false) { 
				strokePt.sub(aCoins[cueBallIdx].pos, strikeDir);
				cueTipOffset = (float)strikeDir.Length();
				if(cueTipOffset > 0)
					strikeDir.mulInPlace(1f / cueTipOffset); 
				cueTipOffset = cueTipOffset / maxCuePower;
			} else {
				cueTarget.sub(aCoins[cueBallIdx].pos, strikeDir);
				strikeDir.Normalize();
			}
			
			tmp2.CopyOf(strikeDir);
			if(selfPlayer) {
				tmp2.Rotate2DInPlace(Utils.DegToRad(birdsEyeView ? birdsEyeViewRot : renderer.fCameraRotY));
			}
			
			// clean up the trajectory if any obstacles present
			if(selfPlayer || (!isReplay && arrPlayers[nCurPlayer].bComputer)) 
				PositionCueStickObstacleFree(tmp2);
			
			Vector3f strikeDir3D = vector3fFactory.FetchInit(tmp2.x, 0, tmp2.y);
			Vector3f	tipImpact = vector3fFactory.Fetch();
			// tip of the cue
			GetRelativeCueTipImpactPoint(tipImpact, strikeDir3D, aCoins[cueBallIdx].pos, aCoins[cueBallIdx].boardBaseY + PoolBall.radius);
			// The dot product is clamped to [-1,1] because rounding can push it slightly outside
			// acos's domain; the cross product sign then picks the side.
			float ang = Utils.RadToDeg(Utils.acosf(Math.max(-1, Math.min(1, xAxis.Dot(strikeDir)))));
			if(xAxis.Cross(strikeDir) < 0)
				ang = -ang;
			if(selfPlayer)
				ang -= (birdsEyeView ? birdsEyeViewRot : renderer.fCameraRotY); 
			if(cueTipOffset > 0 && Settings.eCurrentCollisionVector != Settings.CollisionVector.None)
				RenderCueImpactIndicator(tipImpact, ang);
	  		GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 1.0f, 1.0f, 0.0f, 0.0f);
	  		Shaders.pushModelView();    	 		
	  		MatrixF.translateM(Shaders.mvMatrix.f, tipImpact.x, tipImpact.y, tipImpact.z);
	  		Matrix.rotateM(Shaders.mvMatrix.f, 0, ang, 0, 1, 0);
	  		Matrix.rotateM(Shaders.mvMatrix.f, 0, -fCueTilt, 0, 0, 1);
	  		MatrixF.translateM(Shaders.mvMatrix.f, -cueTipOffset * cueAnimationPct, 0f, 0f);
	  		Shaders.SetSceneMatrixUniforms();
	  		RenderComponentES2(cueMesh, 3, true, false);
	    	Shaders.popModelView();	    		    		
	    	// Two vector3 were fetched above for this cue rendering.
	    	vector3fFactory.Release(2);
	    	
	    	
	  		if(selfPlayer) {
	  			if(ballRepositioned && !birdsEyeView)
	  				renderer.AnimateCameraTo(cueTarget.x, camY1, cueTarget.y, aCoins[cueBallIdx].pos.x, camY1, aCoins[cueBallIdx].pos.y, 
	  					isLandscape ? 440 : 390, -1f, GetCameraTargetRotationAngle());
	    		
	    		if(bStroke) {
	    			strikeDir.Rotate2DInPlace(Utils.DegToRad(birdsEyeView ? birdsEyeViewRot : renderer.fCameraRotY));
	    			try {
	    				// The stroke point is rebuilt from the power fraction, e.g. cueTipOffset
	    				// 0.5 with maxCuePower 200 puts it 100 units behind the ball.
	    				strokePt.x = aCoins[cueBallIdx].pos.x + maxCuePower * cueTipOffset * strikeDir.x; // update the stroke point
	    				strokePt.y = aCoins[cueBallIdx].pos.y + maxCuePower * cueTipOffset * strikeDir.y;
	    			} catch(Exception e) {
	    				nStrokeCollCoin = -1;
	    			}
					if(networkPlay && gsvrClient != null && gsvrClient.okToSendRequest()) {
						gsvrClient.PositionAndShootStriker(aCoins[nPickedCoin].pos.x, aCoins[nPickedCoin].pos.y,
							strokePt.x - aCoins[nPickedCoin].pos.x, strokePt.y - aCoins[nPickedCoin].pos.y,
							initOpeningShotAngle, bStroke ? 1f : 0f, getCueSpinAndTilt(), GetCalledObjects(), false);
					}    			
	    		}
	    	}
			ballRepositioned = false;		  		  		
			// Releases the three vector2 fetched at the start of this block.
			vector2fFactory.Release(3);    	
		}
		GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 1.0f, 1.0f, 0.0f, 0.0f);
	}

	@Override
	public void RenderBorder(boolean renderShadow) {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIDs[1]);
   		GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 1.0f, 1.0f, 0.0f, 0.0f);
			
		Shaders.SetSceneMatrixUniforms();
		RenderComponentES2(railMesh, 2, true, false);
	}
	
	@Override
	public boolean InitializePlayers() {
        int j = 0;
        for(int i = 0; i < nNumPlayers; i++) {        	
        	// Players are assigned to teams in round robin, e.g. 4 players, 2 teams gives 0,1,0,1.
        	arrPlayers[i].nTeamIdx = j;
         	j = (j + 1); 
         	if(j >= nNumTeams)
         		j = 0;
        }
        AssignNextPlayer();		
		return true;
	}
	
	@Override
	public void CheckCoinWallCollision(int coinIdx) {
		int i, startIdx, endIdx;
		int coin;
		Vector2f vTmp = vector2fFactory.Fetch();
		Vector2f vTmp2 = vector2fFactory.Fetch();
		boolean hasUnitV;
		Vector2f unitV = vector2fFactory.Fetch();
		int collPattern;
		float t1, pnorm, vnorm;
		startIdx = (coinIdx < 0 ? 0 : coinIdx);
        endIdx = (coinIdx < 0 ? MAXCOINS: coinIdx + 1);
		for(coin = startIdx; coin < endIdx; coin++) {
			if(aCoins[coin].eActive != Coin.Status.Active || !aCoins[coin].isMoving)
				continue;
			collPattern = ((aCoins[coin].vel.x >= 0) ? 1 : 0) + ((aCoins[coin].vel.y >= 0) ? 2 : 0)
					+ ((aCoins[coin].pos.x >= 0) ? 4 : 0) + ((aCoins[coin].pos.y >= 0) ? 8 : 0);		
			// The 4-bit sign pattern (0..15) is turned into a single bit so it can be ANDed with
			// each wall's precomputed collisionPattern mask; e.g. vel.x>=0, vel.y<0, pos.x>=0,
			// pos.y>=0 gives 1+4+8=13, bit 1<<13.
			collPattern = 1 << collPattern; // we need to bit OR the walls that may collide with the direction of motion
			hasUnitV = false;   	
			int numWalls = walls.length;
			for(i = 0; i < numWalls; i++) 
			{
				if((walls[i].collisionPattern & collPattern) != 0)
				{
					vnorm = aCoins[coin].vel.Dot(walls[i].uNormal);
					if(vnorm < 0) { // going towards the wall
						// subtract small pt of ball colliding on a wall
						walls[i].Pt1.sub(aCoins[coin].pos, vTmp);
						pnorm = vTmp.Dot(walls[i].uNormal) + PoolBall.radius;
						t1 = pnorm / vnorm;
						// Time of impact is truncated to thousandths so tiny float differences do
						// not reorder near-simultaneous hits; e.g. 0.12379 becomes 0.123. The cast
						// truncates toward zero.
						t1 = (int)(1000 * t1) * 0.001f;
						// Only a hit earlier than the current earliest event tc0 replaces it, so
						// tc0/o1/o2 end up holding the first collision across all coins, walls and
						// corners.
						if(t1 >= 0 && t1 < tc0) {
							// we have a point on the adjusted wall, now check whether its on the line				
							vTmp.x = aCoins[coin].pos.x + aCoins[coin].vel.x * t1 - walls[i].uNormal.x * PoolBall.radius;
							vTmp.y = aCoins[coin].pos.y + aCoins[coin].vel.y * t1 - walls[i].uNormal.y * PoolBall.radius;
							walls[i].Pt2.sub(walls[i].Pt1, vTmp2);
							vTmp.subInPlace(walls[i].Pt1);
							// A positive dot product and a shorter distance than the wall length
							// means the contact lies between Pt1 and Pt2; contacts past the ends
							// are left to the corner checks.
							if(vTmp2.Dot(vTmp) > 0 ) { // within the wall, not collided with the boundary
								if(vTmp2.Length2() > vTmp.Length2()) {
									tc0 = t1;
									o1 = coin;
									o2 = MAXCOINS + i; // o2 holds the wall index offset by the number of coins
								}
							}
						}
					}
				}
				// Only the first 6 walls carry rounded corners; each has two, giving corner
				// indices 0..11.
				if(i < 6) { // Check for collision of rounded corners
					// Corner collision check on pt1 of wall
					if((walls[i].collisionPatternPt1 & collPattern) != 0) {
						// The unit velocity is computed lazily once per coin and reused by every
						// corner test of that coin.
						if(!hasUnitV) {
							aCoins[coin].vel.UnitVector(unitV);
							hasUnitV = true;
						}
						CheckWallRoundedCornerCollision(coin, unitV, walls[i].cornerCenter1, walls[i].cornerRadius1,
							i * 2, vTmp, vTmp2);
					}
					// Corner collision check on pt2 of wall
					if((walls[i].collisionPatternPt2 & collPattern) != 0) {
						if(!hasUnitV) {
							aCoins[coin].vel.UnitVector(unitV);
							hasUnitV = true;
						}
						CheckWallRoundedCornerCollision(coin, unitV, walls[i].cornerCenter2, walls[i].cornerRadius2,
							i * 2 + 1, vTmp, vTmp2);
					}
				}	  			
			}	
		}		
		// Three vector2 were fetched at the top, so three are released.
		vector2fFactory.Release(3);		
	}
	
	protected void CheckWallRoundedCornerCollision(int ballIdx, Vector2f unitV, Vector2f cornerCenter, float cornerRadius,
		int cornerIdx, Vector2f tmp2, Vector2f tmp) {
		float od, oq, rootTerm;
		cornerCenter.sub(aCoins[ballIdx].pos, tmp2);
		oq = tmp2.Cross(unitV);
		od = cornerRadius + PoolBall.radius;
		// Distance from the corner centre to the ball's path line must be below corner radius plus
		// ball radius, otherwise the path misses the enlarged circle.
		rootTerm = od * od - oq * oq;
		if(rootTerm <= 0)
			return; // no intersection between line and circle
		// Steps back along the path by the chord half-length to reach the first contact point, not
		// the second.
		unitV.mul(tmp2.Dot(unitV) - Utils.sqrtf(rootTerm), tmp);
		// Dividing by the velocity along unitV converts the distance to time; vel is nonzero here
		// because only moving coins reach this call.
		float t1 = tmp.Dot(unitV) / aCoins[ballIdx].vel.Dot(unitV);
		t1 = (int)(1000 * t1) * 0.001f;
		if(t1 < 0 || t1 >= tc0) return;
		tc0 = t1;
		o1 = ballIdx;
		// Corner events are numbered after all coins and all walls so ResolveCoinWallCollision can
		// tell them apart.
		o2 = MAXCOINS + walls.length + cornerIdx;
		// The contact position is stored so resolution can rebuild the corner normal from it.
		aCoins[ballIdx].pos.add(tmp, cornerCollPt); // store the intersection point
	}
	
	@Override
	public void ResolveCoinWallCollision() {
		Vector2f tmp1 = vector2fFactory.Fetch();
		Vector2f tmp2 = vector2fFactory.Fetch();		
		Vector3f tmp3 = vector3fFactory.Fetch();
		Vector3f tmp4 = vector3fFactory.Fetch();
		Vector3f N = vector3fFactory.Fetch();
		float vnorm, vrebound;
		// o2 encodes the hit: below walls.length it is a straight wall, above it a rounded corner;
		// only the coin count is removed here and the rest below.
		o2 -= MAXCOINS;
		// Cushion compression damps the whole velocity before the rebound is computed, in both
		// wall and corner cases.
		aCoins[o1].vel.mulInPlace(1.0f - cushCompression);
        if(o2 < walls.length) 
        {
        	vnorm = aCoins[o1].vel.Dot(walls[o2].uNormal); // reverse the direction of motion perpendicular to the wall          	
        	// Reflection with restitution eCush: subtracting (1+eCush) times the normal component
        	// reverses it and scales it; e.g. vnorm = -10, eCush = 0.8 gives a rebound of 8
        	// outward.
        	vrebound = vnorm * (1 + eCush);
        	walls[o2].uNormal.mul(vrebound, tmp1);
        	
        	// cushion compression
        	aCoins[o1].vel.mul(-cushCompression * 0.75f, tmp2);
        	tmp1.subInPlace(tmp2);

        	// keep a copy of the velocity in tmp2
        	tmp2.CopyOf(aCoins[o1].vel);
        	aCoins[o1].vel.subInPlace(tmp1);
        	walls[o2].uNormal.mul(vnorm, tmp1); // velocity component along the normal
        	N.x = walls[o2].uNormal.x;
        	N.y = 0;
        	N.z = walls[o2].uNormal.y;
        }
        else 		
        {
        	o2 -= walls.length;
        	int wallIdx = o2 / 2;
        	if(o2 % 2 == 0) {
        		cornerCollPt.sub(walls[wallIdx].cornerCenter1, tmp1);
        	} else {
        		cornerCollPt.sub(walls[wallIdx].cornerCenter2, tmp1);
        	}
        	tmp1.Normalize();
        	// Corner index cornerIdx is wall*2 (+1 for Pt2): e.g. o2 = 7 after removing
        	// walls.length means wall 3, Pt2 (odd), so the centre is cornerCenter2.
        	N.x = tmp1.x;
        	N.y = 0;
        	N.z = tmp1.y;
        	vnorm = aCoins[o1].vel.Dot(tmp1);
        	vrebound = vnorm * (1 + eCush);
        	tmp1.mulInPlace(vrebound);
			// cushion compression
			aCoins[o1].vel.mul(-cushCompression * 0.75f, tmp2);
			tmp1.subInPlace(tmp2);
			tmp2.CopyOf(aCoins[o1].vel);
			aCoins[o1].vel.subInPlace(tmp1);
			tmp1.x = N.x * vnorm; // normal velocity from the collision
			tmp1.y = N.z * vnorm;
        }
				
        float mu = 0.8f * PoolBall.slipFric;
        tmp2.subInPlace(tmp1); //vt		
		// calculate the velocity component of the contact point in for direction of Cross(w1, N)	
		aCoins[o1].angVel.Cross(tmp3, N).mulInPlace(-PoolBall.radius);
		tmp3.x += tmp2.x * 0.28f;
		tmp3.z += tmp2.y * 0.28f;
		// direction of vC cross N to get the tangent t at the splitting plane
		float vc_len2 = tmp3.Length2();
		// With no relative motion at the contact there is no friction direction, and normalising
		// would divide by zero.
		if(vc_len2 > 0) { // only split if there is relative velocity at the contact point			
			vc_len2 = Utils.sqrtf(vc_len2);
			tmp3.mulInPlace(1.0f / vc_len2); // vContact unit vector
			vc_len2 *= 0.9f;
			float f1 = mu * vrebound;			
			// vrebound is negative for an approaching ball; the friction impulse is clamped to 90%
			// of the contact speed so friction cannot reverse the contact motion.
			if(f1 < -vc_len2)
				f1 = -vc_len2;
			aCoins[o1].vel.x += tmp3.x * f1;
			aCoins[o1].vel.y += tmp3.z * f1;
			// reduce waV
			tmp3.Cross(tmp4, N).mulInPlace(2.5f * f1 / PoolBall.radius);
			aCoins[o1].angVel.addInPlace(tmp4);			
		}  
		// After a cushion hit the ball always slides until friction brings it back to rolling.
		aCoins[o1].isSlipping = true;
        aCoins[o1].impact = true;		// indicate that a collision took place
        // Release counts must match the Fetch calls above (2 vector2, 3 vector3) or the factory
        // pools drift.
        vector2fFactory.Release(2);
        vector3fFactory.Release(3);				
	}
}
