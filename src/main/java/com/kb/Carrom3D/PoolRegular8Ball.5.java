package com.kb.Carrom3D;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.View;

import com.kb.Carrom3D.GameSelection.GameSelection;
import com.kb.Carrom3D.Settings.Settings;
import java.nio.FloatBuffer;

public class PoolRegular8Ball extends GameBoard {
    GameBoard.Wall[] walls = new GameBoard.Wall[24];
    float tableScale = 1.0f;

    protected int cueBallIdx = 0;

    float[] curClothColor = new float[] {0.2f, 0.9f, 0.1f, 1.0f};

    /**
     * Searches for a rotation of startVector whose simulated shot reaches targetPos. On success
     * startVector is overwritten with the found vector and the angle in radians is returned;
     * otherwise it is left unchanged and 0 is returned.
     */
    protected float CheckActualTrajectory(
			final Vector2f startVector,
			final int ballIdx,
			final Vector2f targetPos
			)
    {
    	float retAng = 0;

    	final Vector2f tmpVec1 = new Vector2f();
    	final Vector2f startPos = aCoins[ballIdx].pos.Clone();

    	// Picked ball, collision vector mode and trajectory limits are swapped for the simulation
    	// and restored after the loop; any early exit must still reach the restore block.
    	int oldPickedCoin = nPickedCoin;
    	nPickedCoin = ballIdx;
    	
    	Settings.CollisionVector oldCollisionVectorSettings = Settings.eCurrentCollisionVector; 
    	Settings.eCurrentCollisionVector = Settings.CollisionVector.ObjShort;	

    	collectTrajPts = false;		
    	int oldMaxTrajFrames = maxTrajFrames;
    	maxTrajFrames = 100;	
    	checkSpecificTrajPos = true;
    	specificTrajPosReached = false;
    	specificTrajPos.CopyOf(targetPos);

    	// First try without english, then with side english either way, and finally with a lower tip offset
loop:
    	for(int useEnglish = 0; ; useEnglish++)
    	{
			switch(useEnglish)
			{
			case 1:
				try
				{
		    		setCueTipImpactOffset(68, 128, true);
					break;
				}
				catch(Exception e) {break loop;}
				
			case 2:
				try
				{
		    		setCueTipImpactOffset(188, 128, true);
					break;
				}
				catch(Exception e) {break loop;}
				
			case 3:
				try
				{
		    		setCueTipImpactOffset(128, 80, false);
					break;
				}
				catch(Exception e) {break loop;}
				
			default:
				try
				{
		    		setCueTipImpactOffset(128, 128, true);
		    		break;
				}
				catch(Exception e) {break loop;}
			}

    		try
    		{
	    		// Search for an angle at which the trajectory reaches the target position
	    		final float theta = Utils.DegToRad(20.0f);
	    		final float angIncr = Utils.DegToRad(0.2f);
	    		float ang = 0;

	    		// The spread grows by i*0.2° with alternating sign, so angles fan out 0, +0.2,
	    		// -0.2, +0.4, -0.4... degrees around the start direction until passing 20°.
	    		for(int i = 0; ; i++)
	    		{
	    			if(ang > theta)
	    			{
	    				// When the fan exceeds 20° without reaching the target, the next cue tip
	    				// offset is tried; after the fourth setting the search gives up and 0 is
	    				// returned.
	    				if(useEnglish < 3)
	    				{
	    					continue loop;
	    				}
	    				else break loop;
	    			}

	    			ang += (((i & 1) == 0) ? -1.0f : 1.0f) * i * angIncr;

	    			tmpVec1.CopyOf(startVector);
	    			tmpVec1.Rotate2DInPlace(ang);
	    			
	    			PositionCueStickObstacleFree(tmpVec1.UnitVector());    			
	    			strokePt = startPos.add(tmpVec1);

	    			// CalculateTrajectory runs only while bStroke is set, so the flag is raised
	    			// just for the simulation.
	    			bStroke = true;
	    			CalculateTrajectory();
	    			bStroke = false;

	    			if(specificTrajPosReached)
	    			{
	    				startVector.CopyOf(tmpVec1);
	    				retAng = ang;
	    				break loop;
	    			}
	    		}
    		}
    		catch(Exception e) {}

    		// Reached only when the search threw, so an exception ends the search rather than
    		// moving to the next offset.
    		break;
    	}

    	checkSpecificTrajPos = false;
    	specificTrajPosReached = false;
    	maxTrajFrames = oldMaxTrajFrames;
    	collectTrajPts = true;
    	nPickedCoin = oldPickedCoin; 
    	Settings.eCurrentCollisionVector = oldCollisionVectorSettings;

    	return(retAng);
    } 

    @Override
    void Render3DOverlays(long ticks)
    {
    	if((State == GameState.eShootStriker) && bStroke && (nStrokeCollCoin >= 0))
    	{
    		DrawCoins(true);
    	}
    }

    /**
     * Balls share one 4x4 texture atlas; idx picks the cell, e.g. idx 6 gives offset (0.5, 0.25).
     */
    void ApplyBallTextureTransformES2(int idx)
    {
    	final float sIncr = 1.0f/4.0f;
    	final float tIncr = 1.0f/4.0f;

    	GLES20.glUniform4f(
    			Shaders.gamePieceShader.texTransformUniform,
    			sIncr,
    			tIncr,
    			(float)(idx % 4) * sIncr,
    			(float)(idx / 4) * tIncr
    			);
    }

    void DrawTargetBallES2(int idx)
    {
    	// Inset size scales with the larger screen side, 80 px at 854 px; the other side is
    	// stretched so the viewport keeps the screen aspect and the ball stays round.
    	int minSize = Math.max(renderer.clientHeight, renderer.clientWidth)*80/854;
    	int h = minSize;
    	int w = minSize;

        if(renderer.clientHeight > renderer.clientWidth)
        {
        	h = (renderer.clientHeight * minSize)/renderer.clientWidth; 
        }
        else
        {
        	w = (renderer.clientWidth * minSize)/renderer.clientHeight; 
        }

        final int targetY =
        		(int)((float)renderer.clientHeight - ((ScorePanelLeft != null) && (ScorePanelLeft.getVisibility() == View.VISIBLE) ?
        				(float)ScorePanelLeft.getHeight() 
        				:
        				userHidScorePanels ? 32.0f*renderer.fContentScaleFactor : 0.0f)-5.0f*renderer.fContentScaleFactor);

        // Negative x offset centres the widened viewport on the left edge so the visible square
        // stays minSize wide.
        GLES20.glViewport(-(w-minSize)/2, targetY - (h+minSize)/2, w, h);
        
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        Shaders.pushModelView();
    	MatrixF.setIdentityM(Shaders.mvMatrix.f);

        float eY = 10.f;
    	float eZ = 20.f;

        // With a wide viewport the eye is moved back proportionally so the ball keeps the same
        // apparent size.
        if (w > h)
        {						
        	eY = (float)w*eY/(float)h;
            eZ = (float)w*eZ/(float)h;
        }

        Shaders.gluLookAt(0.0f, eY, eZ, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);

    	float[] lightPos = float4Factory.FetchInit(500.0f,500.0f,-2000.0f, 0.0f);
    	float[] adjustedLightPos = lightPos;
        Shaders.computeEyeSpaceLightDirection(lightPos, adjustedLightPos); 
        GLES20.glUniform3fv(Shaders.gamePieceShader.lightingDirectionUniform, 1, adjustedLightPos, 0);

        ApplyBallTextureTransformES2(idx);

        MatrixF.scaleM(Shaders.mvMatrix.f, -1.0f, 1.0f, 1.0f);

    	Shaders.SetGamePieceMatrixUniforms();

    	GLES20.glUniform1f(Shaders.gamePieceShader.darkenUniform, 1.0f);
    	
    	aCoins[idx].Render(gl);

        // Releases the one float4 fetched for lightPos; fetch and release counts must match.
        float4Factory.Release(1);

        Shaders.popModelView();
    
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);

        // Viewport and light direction are put back for the main scene after the inset.
        GLES20.glViewport(0, 0, renderer.clientWidth, renderer.clientHeight);

        Shaders.computeEyeSpaceLightDirection(Settings.lightPosDefault, Shaders.adjustedLightDir);
        GLES20.glUniform3fv(Shaders.gamePieceShader.lightingDirectionUniform, 1, Shaders.adjustedLightDir, 0);
    }

    void DrawCoinsES2(boolean collTargetOnly) {

    	GLES20.glDisableVertexAttribArray(Shaders.sceneShader.vertexPositionAttribute);
    	GLES20.glDisableVertexAttribArray(Shaders.sceneShader.textureCoordAttribute);

    	GLES20.glUseProgram(Shaders.gamePieceShader.program);
        GLES20.glEnableVertexAttribArray(Shaders.gamePieceShader.vertexPositionAttribute);

        if(Shaders.gamePieceShader.tableNormalUniform != -1)
        {
            GLES20.glUniform3fv(Shaders.gamePieceShader.tableNormalUniform, 1, Shaders.adjustedTableNormal, 0);
            GLES20.glUniform3fv(Shaders.gamePieceShader.clothColorUniform, 1, curClothColor, 0);
        }

        if(Shaders.gamePieceShader.samplerCubeMapUniform != -1)
        {
        	GLES20.glUniform1i(Shaders.gamePieceShader.samplerCubeMapUniform, 1); // tu 1
        }

        GLES20.glUniform1i(Shaders.gamePieceShader.samplerUniform, 0); // tu 0

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, collTargetOnly ? 0 :
        	Settings.eGamePieceRenderQuality != Settings.GamePieceRenderQuality.Low ? 
        			SkyBox.envLightsTextureID
        			:
        			0);

        final boolean useVBOs = Settings.useVBOs && (PoolBall.vboInfo != null);

        if(useVBOs)
        {
	        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, PoolBall.vboInfo.VBOs[0]);
	        GLES20.glVertexAttribPointer(Shaders.gamePieceShader.vertexPositionAttribute,
	        		3, GLES20.GL_FLOAT, false, 0, PoolBall.vboInfo.offV());
        }
        else
        {
        	GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	        GLES20.glVertexAttribPointer(Shaders.gamePieceShader.vertexPositionAttribute,
	        		3, GLES20.GL_FLOAT, false, 0, PoolBall.mesh.verticesBuf);
        }

        // Ball texture on tu 0, picked per ball through the texture transform
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0); // tu 0

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, Coin.coinTexIDs[aCoins[cueBallIdx].textureIdx]);

        if(collTargetOnly)
        {        
        	final int collIdx = nStrokeCollCoin;
        	// The cue ball is never shown as the target inset.
        	if(collIdx != cueBallIdx)
        	{
        		DrawTargetBallES2(collIdx);
        	}
        }
        else
        {   
        	Shaders.computeEyeSpaceLightBoxVectors(Settings.lightPosDefault, Settings.lightBoxXAxis, Settings.lightBoxYAxis);
       		GLES20.glUniform3fv(Shaders.gamePieceShader.lightingDirectionUniform, 1, Shaders.adjustedLightDir, 0);

       		if(Shaders.gamePieceShader.lightBoxXAxisUniform != -1)
       		{
       			GLES20.glUniform3fv(Shaders.gamePieceShader.lightBoxXAxisUniform, 1, Shaders.adjustedLightBoxXAxis, 0);
       			GLES20.glUniform3fv(Shaders.gamePieceShader.lightBoxYAxisUniform, 1, Shaders.adjustedLightBoxYAxis, 0);
       		}

    		if(useVBOs)
    		{
    			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, PoolBall.vboInfo.VBOs[0]);
    		}

        	DrawBallsES2();
        }

    	// Restore the scene shader's vertex state
    	GLES20.glDisableVertexAttribArray(Shaders.gamePieceShader.vertexPositionAttribute);

    	GLES20.glUseProgram(Shaders.sceneShader.program);
    	GLES20.glEnableVertexAttribArray(Shaders.sceneShader.vertexPositionAttribute);
    	GLES20.glEnableVertexAttribArray(Shaders.sceneShader.textureCoordAttribute);
    }

    @Override
    protected void RenderRemainingElements()
    {
	    RenderPointers();
    }

	@Override
	void DrawCoins(boolean collTargetOnly) {
		DrawCoinsES2(collTargetOnly);
	}	

	protected void DrawBallsES2()
	{
        final float sIncr = 1.0f/4.0f;
        final float tIncr = 1.0f/4.0f;

        final float tIncr0 = 0.25f/16.0f;
        
        // The plain cue ball samples one point inside the first atlas cell; the training ball maps
        // the whole first cell.
        if(Settings.trainingCueBall)
        {
            GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, sIncr, tIncr, 0, 0);
        }
        else
        {
            GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, tIncr0, tIncr0, tIncr0, tIncr0);
        }
    	
    	// Cue ball
        aCoins[cueBallIdx].Render(gl, false, true);

    	// Index 0 is skipped because the cue ball is drawn above; this assumes cueBallIdx is 0.
    	for(int i = 1; i < MAXCOINS; i++)
    	{
            GLES20.glUniform4f(
            		Shaders.gamePieceShader.texTransformUniform,
            		sIncr,
            		tIncr,
            		(float)(i % 4) * sIncr,
            		(float)(i / 4) * tIncr
            		);
            aCoins[i].Render(gl, false, true);
    	}
	}

    protected void RenderCueImpactIndicator(final Vector3f J, float ang)
    {
        FloatBuffer fbV = Mesh.meshGPQA.verticesBuf;

    	fbV.put(0, 0.f);
    	fbV.put(1, 0.f);
    	fbV.put(2, 0.f);

    	// The line runs from the impact point back along the cue by the animated tip offset.
    	fbV.put(3, -cueTipOffset*cueAnimationPct);
    	fbV.put(4, 0.f);
    	fbV.put(5, 0.f);

        GLES20.glLineWidth(1.0f);

		GLES20.glUniform4f(Shaders.sceneShader.colorUniform, 0.0f, 0.0f, 0.0f, 0.0f);
		GLES20.glUniform4f(Shaders.sceneShader.color2Uniform, 0.3f, 0.6f, 0.9f, 1.0f);

    	Shaders.pushModelView();

    	MatrixF.translateM(Shaders.mvMatrix.f, J.x, J.y, J.z);
        Matrix.rotateM(Shaders.mvMatrix.f, 0, ang, 0.0f, 1.0f, 0.0f);
        Matrix.rotateM(Shaders.mvMatrix.f, 0, -fCueTilt, 0.0f, 0.0f, 1.0f);
        
    	Shaders.SetSceneMatrixUniforms();

    	GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        GLES20.glVertexAttribPointer(Shaders.sceneShader.vertexPositionAttribute,
        		3, GLES20.GL_FLOAT, false, 0, fbV);
        GLES20.glDisableVertexAttribArray(Shaders.sceneShader.textureCoordAttribute);

        GLES20.glDrawArrays(GLES20.GL_LINES, 0, 2);

        GLES20.glEnableVertexAttribArray(Shaders.sceneShader.textureCoordAttribute);
    	Shaders.popModelView();

        GLES20.glUniform4f(Shaders.sceneShader.colorUniform, 1.0f, 1.0f, 1.0f, 1.0f);
        GLES20.glUniform4f(Shaders.sceneShader.color2Uniform, 0.0f, 0.0f, 0.0f, 0.0f);
    }
	
	/**
	 * Adjusts cue tip height and tilt so the cue clears rails and balls lying along the stroke
	 * line; strikeDir must be a unit vector.
	 */
	protected void PositionCueStickObstacleFree(final Vector2f strikeDir)
	{
		final Vector2f tmp1 = vector2fFactory.FetchInit(-strikeDir.y, strikeDir.x);
		final Vector2f tmp2 = vector2fFactory.Fetch();
		final Vector2f tmp3 = vector2fFactory.Fetch();
		final Vector2f tmp4 = vector2fFactory.Fetch();
		
		final float R_square = PoolBall.radius * PoolBall.radius;
		final float R_with_offset_square = (PoolBall.radius + 1.5f) * (PoolBall.radius + 1.5f);
		final float len = cueTipOffset + cueLength;
		final float clearance2 = (3.0f + PoolBall.radius) * (3.0f + PoolBall.radius);

		// Tip of ideal cue
		tmp1.mulInPlace(cueTipA);	
	    // R is the half-depth of the ball at sideways offset cueTipA, so the cue tip touches the
	    // ball surface.
	    float R = Utils.sqrtf(R_square - tmp1.Length2());
		tmp1.addInPlace(aCoins[cueBallIdx].pos);
		strikeDir.mul(-(R + len), tmp2).addInPlace(tmp1);						// End point of ideal cue
		float R_dash2 = 3.5f*3.5f;
		float D2;
		if(tableShape == GameSelection.PoolTableShapes.Hexagonal)
		{
			D2 = getDistance2ToRailObstructionHex(tmp1, tmp2);	
		}
		else
		{
			D2 = getDistance2ToRailObstruction(tmp1, tmp2);
		}
		// slope2 tracks the steepest obstruction as clearance squared over distance squared; 0
		// means nothing blocks the cue.
		float slope2 = (D2 == 0.0f) ? 0.0f : (R_dash2 / D2);

		for(int i = 0; i < MAXCOINS; i++)
		{
			final Coin coin = aCoins[i];

			if((cueBallIdx == i) || (coin.eActive != Coin.Status.Active))
			{
				continue;
			}

			coin.pos.sub(tmp1, tmp3);

			// OP is the distance of a ball back along the cue from its tip.
			final float OP = -tmp3.Dot(strikeDir);
			if((OP <= -PoolBall.radius) || (OP >= len + R))		// Skip balls that are not alongside the cue
			{
				continue;
			}

			strikeDir.mul(-OP, tmp4);
			tmp3.subInPlace(tmp4);
			float CP2 = tmp3.Length2();

			// Only balls within 3 units plus one radius of the cue line count as obstacles.
			if(CP2 >= clearance2)
			{
				continue;
			}

			float tmpR_dash2 = R_with_offset_square - CP2;
			float tmpD2 = OP*OP;
			float tmpSlope2 = tmpR_dash2 / tmpD2;

			if(tmpSlope2 <= slope2)
			{
				continue;
			}

			slope2 = tmpSlope2;
			R_dash2 = tmpR_dash2;
			D2 = tmpD2;
		}

		if(slope2 == 0.0f)
		{
			// Head-on, use the ideal cue tip

        	{
        		int bTip = nTargetCueTipB - 128;
        		// Offsets more than 72 units below centre force a minimum tilt, growing 400/30
        		// tilt units per unit beyond 72.
        		if(bTip < -72)
        		{
        			final int tiltMin = (-bTip-72)*400/30;
        			if(targetCueTilt < tiltMin)
        			{
        				setCueTilt(tiltMin, false);
        			}
        		}       		
        	}

			final float Bmin = -R * cueTiltCos;
			cueTipB = (fTargetCueTipB < Bmin) ? Bmin : fTargetCueTipB;
	    	// The tip point is kept inside 0.796875 of the ball radius (102 of 128 units); B is
	    	// clamped, keeping its sign, when A and B together exceed that.
	    	final float englishLimit2 = 0.796875f*(0.796875f * R_square);
       		cueTipB = (cueTipA*cueTipA + cueTipB*cueTipB > englishLimit2) ? (cueTipB < 0.0f ? -1.0f : 1.0f) * Utils.sqrtf(englishLimit2 - cueTipA*cueTipA) : cueTipB;			 
        	final float f_128_by_rad = 128.0f/PoolBall.radius;
			// Offsets are mapped to 0..256 with 128 at the ball centre.
			setCueTipImpactOffset((int)(cueTipA*f_128_by_rad)+128, (int)(cueTipB*f_128_by_rad)+128, true, false);
		}		
		else
		{
			final float R_dash = Utils.sqrtf(R_dash2);
			final float D = Utils.sqrtf(D2);
			final float slope = R_dash / D;

			float B_headon;

			// 0.1736482 is sin 10°; steeper obstructions add 10° (0.174533 rad) to the raised tip
			// angle.
			if(slope <= 0.1736482f)			// Approx 80deg
			{
				B_headon = R*slope;
			}
			else
			{
				float sin_theta2 = ((R_dash - 0.1736482f*D)/R);
				sin_theta2 = sin_theta2 > 1.0f ? 1.0f : sin_theta2;
				float theta2 = 0.174533f + Utils.asinf(sin_theta2);
				B_headon = R*Utils.sinf(theta2);
			}

			final float D1 = D*R / (R + R_dash);
			final float R_by_cos_theta_min = R*1.0154270f;
			final float Bmin = (D1 < R_by_cos_theta_min) ? (5.671282f*(R_by_cos_theta_min - R)) : -R*Utils.sqrtf(1.0f - R*R/(D1*D1));

			cueTipB = fTargetCueTipB + B_headon;
			cueTipB = (cueTipB < Bmin) ? Bmin : cueTipB;
	    	final float englishLimit2 = 0.796875f*(0.796875f * R_square);
       		cueTipB = (cueTipA*cueTipA + cueTipB*cueTipB > englishLimit2) ? (cueTipB < 0.0f ? -1.0f : 1.0f) * Utils.sqrtf(englishLimit2 - cueTipA*cueTipA) : cueTipB;			 

			// Now find corresponding cue elevation/tilt
			float D3 = D - Utils.sqrtf(R*R - cueTipB*cueTipB);
			float one_by_D4 = 1.0f/Utils.sqrtf(D3*D3 + cueTipB*cueTipB);
			

			float alpha = Utils.asinf(cueTipB*one_by_D4); 
			float sin_beta = Math.min(1.0f, R_dash*one_by_D4);
			float beta = Utils.asinf(sin_beta); 
			// Minimum tilt clears the obstruction plus a small margin, clamped to 0..80°
			// (1.3962634 rad).
			float fTiltMin = beta-alpha + 0.0048f;

			if(fTiltMin < 0)
			{
				fTiltMin = 0;
			}
			else if(fTiltMin > 1.3962634f)
			{
				fTiltMin = 1.3962634f;
			}

			// Tilt is stored as 0..65535 covering 0..90°.
			final int tiltMin = ((int)((65535.0f * fTiltMin)/1.5707964f)) & 0xffff;

			setCueTilt(targetCueTilt < tiltMin ? tiltMin : targetCueTilt, false);

        	final float f_128_by_rad = 128.0f/PoolBall.radius;
			setCueTipImpactOffset((int)(cueTipA*f_128_by_rad)+128, (int)(cueTipB*f_128_by_rad)+128, true, false);
		}		

		// Releases the four vectors fetched at the start.
		vector2fFactory.Release(4);
	}

	/**
	 * Returns the squared distance from C to where the segment to cueEndPt crosses the rectangle
	 * padded by 2 units, or 0 when cueEndPt lies inside it.
	 */
	protected float getDistance2ToRailObstruction(final Vector2f C, final Vector2f cueEndPt)
	{
		float x = 0.0f;
		float y = 0.0f;

		final float xLim = 200.0f*tableScale + 2.0f;
		final float yLim = 100.0f*tableScale + 2.0f;

		if((cueEndPt.x <= -xLim) || (cueEndPt.x >= xLim))
		{
			x = (cueEndPt.x <= 0.0f) ? -xLim : xLim;
			y = C.y + (cueEndPt.y - C.y) * (x - C.x)/(cueEndPt.x - C.x); 
		}

		// The y-limit crossing is used only when the x crossing was absent or lies outside the y
		// range.
		if(((cueEndPt.y <= -yLim) || (cueEndPt.y >= yLim)) && ((y == 0.0f) || (y < -yLim) || (y > yLim)))
		{
			y = (cueEndPt.y <= 0.0f) ? -yLim : yLim;
			x = C.x + (cueEndPt.x - C.x) * (y - C.y)/(cueEndPt.y - C.y);			
		}

		if(x != 0.0f)
		{
			x -= C.x;
			y -= C.y;

			return(x*x + y*y);
		}
       
		return(0.0f);
	}

	/**
	 * Returns the squared distance from C to the first padded hexagon edge crossed by the segment
	 * to cueEndPt, or 0 if none is crossed.
	 */
	protected float getDistance2ToRailObstructionHex(final Vector2f C, final Vector2f cueEndPt)
	{
        float D2 = 0.0f;
        
     	float dx = (191.2f*(tableScale - 1.0f))*Utils.cos30;
    	float wallRadius = (walls[4].Pt1.x + dx) / Utils.cos30 + 2.0f;

        final Vector2f P1 = vector2fFactory.FetchInit(0, wallRadius);
        final Vector2f P2 = vector2fFactory.Fetch();
        final Vector2f CP = vector2fFactory.Fetch();
        final Vector2f P1P2 = vector2fFactory.Fetch();
        final Vector2f CP1 = vector2fFactory.Fetch();

        cueEndPt.sub(C,CP);

		// Bit i enables edge i, from corner i*60° to corner (i+1)*60° counter-clockwise from the
		// top corner; edges the segment cannot reach by quadrant or direction are masked out.
		int flags = 0x3f;

		if((C.x < 0.0f) && (cueEndPt.x < 0.0f))
		{
			flags = 0x07;
		}
		else if((C.x > 0.0f) && (cueEndPt.x > 0.0f))
		{
			flags = 0x38;
		}

		if((C.y < 0.0f) && (cueEndPt.y < 0.0f))
		{
        	flags &= 0x1e;
		}
		else if((C.y > 0.0f) && (cueEndPt.y > 0.0f))
		{
			flags &= 0x33;
		}


		if(CP.y < 0.0f)
		{
			if(CP.x > 0.0f)
			{
	        	flags &= 0x3c;
			}
			else if(CP.x < 0.0f)
			{
	        	flags &= 0x0f;
			}
		}
		else if(CP.y > 0.0f)
		{
			if(CP.x > 0.0f)
			{
	        	flags &= 0x39;
			}
			else if(CP.x < 0.0f)
			{
	        	flags &= 0x27;
			}
		}

        for(int i = 0; i < 6; i++)
 		{
			P2.x = P1.x*Utils.cos60 - P1.y*Utils.sin60;
			P2.y = P1.x*Utils.sin60 + P1.y*Utils.cos60;

 			if((flags & (1 << i)) != 0)
 			{
				P2.sub(P1,P1P2);	
				P1.sub(C,CP1);
	
		        float denom = P1P2.Cross(CP);
	
		        // A parallel edge cannot be crossed.
		        if(denom == 0.0f)
		        {
		          continue;
		        }
	
		        float ta = P1P2.Cross(CP1) / denom;
				float tb = CP.Cross(CP1) / denom;

				boolean ba = (ta >= 0.0f) && (ta <= 1.0f);
				ba = ba && ((tb >= 0.0f) && (tb <= 1.0f));

				if(ba)
				{
		        	CP.mulInPlace(ta);
		        	D2 = CP.Length2(); 
			        break;
				}
 			}
		    P1.CopyOf(P2);
 		}

        // Releases the five vectors fetched above.
        vector2fFactory.Release(5);

        return(D2);
	}	
}
