package com.kb.Carrom3D;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.kb.Carrom3D.GameSelection.GameSelection;
import com.kb.Carrom3D.Settings.Settings;

public class PoolRegular7Ball extends PoolRegular9Ball
{
	/**
	 * Each array holds three pocket indices; the two sets together cover pockets 0 to 5 once each.
	 */
	protected int[] pocketsLeft = new int[] {0, 1, 5}, pocketsRight = new int[] {2, 3, 4};
	
	PoolRegular7Ball()
	{
		// Balls 0 to 7: index 0 is the cue ball and index 7 is the money ball.
		MAXCOINS = 8;
		boardOverType = 2;
		moneyBallIdx = 7;
	}

	@Override
	String GetGameSvrBoardType()
	{
		return GetGameSvrBoardType("Pool7BallV18");
	}
	
	@Override
	boolean CreateCoinTextures()
	{
		CleanupCoinTextures();
		int texResId;
		switch(Settings.ePoolBallTexture)
		{
			case Fancy3:
				texResId = R.drawable.poolballs3;
				break;
			case Fancy4:
				texResId = R.drawable.poolballs4;
				break;
			case Fancy5:
				texResId = R.drawable.poolballs5;
				break;
			case Fancy6:
				texResId = R.drawable.poolballs6;
				break;
			case Fancy7:
				texResId = R.drawable.poolballs7;
				break;
			case Fancy8:
				texResId = R.drawable.poolballs8;
				break;
			case Fancy9:
				texResId = R.drawable.poolballs9;
				break;
			case Fancy10:
				texResId = R.drawable.poolballs10;
				break;
			case Fancy11:
				texResId = R.drawable.poolballs11;
				break;
			case Fancy12:
				texResId = R.drawable.poolballs12;
				break;
			case Fancy13:
				texResId = R.drawable.poolballs13;
				break;
			default:
				texResId = R.drawable.poolballs0_7ball;
				break;
		}
		Texture2D.CreateTexture(gl, context, texResId, Coin.coinTexIDs, 0, 0);
		Coin.coinTexCount = 1;
		return true;
	}
	
	@Override	// The 7-ball rack has a single fixed configuration.
	void SyncRackConfig(String rack)
	{
		// We do nothing here
	}

	@Override
	public void ArrangeForOpeningShot()
	{
		bOpeningShot = true;
		breakingShot = true;
		// xincr is one ball diameter plus the gap, so rows of the rack are spaced one step apart
		// along x.
		float xc = footSpot.x, xincr = 2.0f * (PoolBall.radius + coinGap);
		aCoins[0].pos.x = headSpot.x; aCoins[0].pos.y = 0;
		// The -0.01 offset keeps the apex ball just short of the foot spot.
		aCoins[1].pos.x = xc - 0.01f; aCoins[1].pos.y = 0;
		aCoins[7].pos.x = xc + xincr; aCoins[7].pos.y = 0;
		// radius times sqrt(3) is the y offset between ball centers in adjacent rack rows, given
		// the 0.5 x-step between those rows.
		float y1 = PoolBall.radius * Utils.sqrtf(3);
		aCoins[2].pos.x = aCoins[6].pos.x = xc + 0.5f * xincr; aCoins[3].pos.x = aCoins[5].pos.x = xc + 1.5f * xincr;
		aCoins[2].pos.y = aCoins[3].pos.y = -y1; aCoins[5].pos.y = aCoins[6].pos.y = y1;
		aCoins[4].pos.x = xc + 2.0f * xincr; aCoins[4].pos.y = 0;
		rackConfig = "";	// Reset the rack config string

		MatrixF tmpM1 = matrixFFactory.Fetch();
		Matrix.setIdentityM(tmpM1.f, 0);
		// Both rotations are applied to one shared matrix that is copied into every ball, so all
		// balls start with the same orientation.
		Matrix.rotateM(tmpM1.f, 0, 135.0f, 0.0f, 0.0f, 1.0f);
		Matrix.rotateM(tmpM1.f, 0, 90.0f, 0.0f, 1.0f, 0.0f);
		for(int i=0; i<MAXCOINS; i++)
		{
			aCoins[i].ClearVel();
			aCoins[i].angVel.clear();
			aCoins[i].SetActive(Coin.Status.Active);	// Mark as active
			aCoins[i].curBaseY = aCoins[i].boardBaseY;
			System.arraycopy(tmpM1.f, 0, aCoins[i].curRotMatrix, 0, 16);
		}
		// Returns the one matrix fetched above; Fetch and Release calls must stay balanced.
		matrixFFactory.Release(1);

		return;
	}

	protected boolean IsBallInCalledPockets(int ballIdx)
	{	// Find out whether the ball in position ballIdx is in one of the pockets called by the current player
		int[] playersPockets;
		// Player 0 with calledPocket 0, or player 1 with calledPocket 1, gets the left set; every
		// other pairing gets the right set. RenderPocketPointer and ComputeAutoplayerStroke use
		// the same rule and must stay in step with it.
		if((calledPocket == 0 && nCurPlayer == 0) || (calledPocket == 1 && nCurPlayer == 1))
			playersPockets = pocketsLeft;
		else
			playersPockets = pocketsRight;
		for(int i=0; i<3; i++)
		{
			// A pocketed ball is matched by its stored position equalling the pocket position, so
			// this only works while pocketed balls keep the pocket coordinates until
			// ClearPocketedCoins runs.
			if(aCoins[ballIdx].pos.Equals(pockets[playersPockets[i]]))
				return true;
		}
		return false;
	}
	
	@Override
	protected float MoneyBallXPos()
	{
		return footSpot.x + 2.0f * (PoolBall.radius + coinGap);
	}
	
	@Override
	void AnalyzeStrokeOutcome()
	{
		boolean pushoutCalled = false, opponentForcedToShoot = false;

		// -2 and -3 are one-shot markers set by the push-out handlers; both are reset here to -1
		// so the next stroke is analyzed normally.
		if(calledBall == -2)
		{	// Push out was called by the player (and successfully executed)
			pushoutCalled = true;
			calledBall = -1;	// Reset it to default
		}
		if(calledBall == -3)
		{	// We successfully forced our opponent to shoot (during a push out)
			opponentForcedToShoot = true;
			calledBall = -1;	// Reset it to default
		}
		if(shotTimedOut == true)
		{	// Shot was timed out - just play it off
			StringBuilder msg = new StringBuilder(_S(R.string.failed_execute_shot));
			String name = GetPlayerName(nCurPlayer);
			if(name == "You")
				msg.append(_S(R.string.forfeit_turn));			
			else
				msg.append(name).append(" ").append(_S(R.string.forfeits_turn));
			SetStatusMsg(msg.toString(), 1);
			aCoins[0].SetActive(Coin.Status.RePosition);
			// Ball in hand is 1 on the break and 2 otherwise.
			ballInHand = (breakingShot ? 1 : 2);
			AssignNextPlayer(false);
			return;
		}
		
		GameBoard.GameState nextState = GameBoard.GameState.eContinueBoard;
		if(bOpeningShot && nNumBreakShots > 0)
			nNumBreakShots--;
		// Let us determine if we have scratched and made any pockets
		boolean bCueBallSunk = (aCoins[0].eActive == Coin.Status.InPocket ? true : false);
		boolean ball7Pocketed = (aCoins[7].eActive == Coin.Status.InPocket ? true : false);
		boolean bPlayAgain = false;
		StringBuilder msg = new StringBuilder();
		int winner = -1, points = 0, lowestActiveBall = -1, lowestPottedBall = -1;
		if(bCueBallSunk)
			msg.append(_S(R.string.foul_scratch));

		for(int i=1; i<MAXCOINS; i++)
		{
			if(lowestActiveBall == -1 && aCoins[i].eActive == Coin.Status.Active)
			{
				lowestActiveBall = i;
			}
			if(aCoins[i].eActive == Coin.Status.InPocket)
			{
				if(lowestPottedBall == -1)
					lowestPottedBall = i;
				// The money ball scores 2 points and every other object ball scores 1. Example:
				// potting balls 3 and 7 gives 3 points.
				points += i == 7 ? 2 : 1;
			}
		}
		
		if(pushoutCalled)
		{
			if(bCueBallSunk)
			{
				SetStatusMsg(_S(R.string.foul_scratch), 1);
				aCoins[0].SetActive(Coin.Status.RePosition);
				ballInHand = 2;
			}
			
			if(ball7Pocketed)
			{
				SpotMoneyBall();
				// Ball 7 is the only ball left once it is re-spotted, so it becomes the target.
				if(lowestActiveBall == -1)
					lowestActiveBall = nextBall = 7;
			}

			canCallPushOut = false;
			canForceOpponentToShoot = true;
			bOpeningShot = false;
			breakingShot = false;
			// The push-out skips the foul checks below; only a scratch costs cash.
			nextBall = lowestActiveBall;

			ClearPocketedCoins();
			UpdateCashValue(bCueBallSunk ? -1 : 0);
			AssignNextPlayer(false);
			return;
		}
		if(opponentForcedToShoot)
		{
			canForceOpponentToShoot = false;
			AssignNextPlayer(false);
			return;
		}
		
		/* Fouls on first hit, on cushion, scratching...
		 * Adjust scoring accordingly.
		 */
		if(firstCollIdx == -1)
			msg.append(_S(R.string.foul_fail_strike));
		else if(firstCollIdx != nextBall)
			msg.append(_S(R.string.foul_lowest));
		
		if(breakingShot == true)
		{
			if((wallCollBits & 0x80000000) != 0)
				msg.append(_S(R.string.foul_cue_rail_rack));
			else if (lowestPottedBall == -1)
			{	// Count the rail contacts, ignoring the lowest and the highest bits.
				int cnt = 0;
				// Bit 31 flags a cue ball rail contact before the rack and bit 0 is not counted as
				// a rail, so both are cleared before counting.
				wallCollBits &= 0x7ffffffe;
				// Loop ends once the fourth set bit is counted or the mask is exhausted; cnt
				// counts rail bits from the low end, stopping at 4. Example: mask 0b1011010 gives
				// cnt 4 and no foul, while 0b1010 gives cnt 2 and a four-rail foul.
				while(wallCollBits != 0 && (((wallCollBits & 0x1) == 0) || ++cnt < 4))
					wallCollBits >>= 1;
				if(cnt < 4)
					msg.append(_S(R.string.foul_four_rail));
			}
			// Called pockets are decided by looking at the coins
			Vector2f pos = aCoins[lowestActiveBall < 1 ? 1 : lowestActiveBall].pos;
			// The called side comes from the parity of the integer part of the lowest active
			// ball's y position, e.g. y 3.7 gives 1 and y -2.2 gives 0 (the cast truncates toward
			// zero and & 1 works on two's complement). Index 1 is used when no object ball is
			// active.
			int randValue = (int)pos.y & 1;
			calledPocket = randValue;
		}
		else
		{	// For non-break shots check that at least one object ball hit at least one rail.
			if((lowestPottedBall == -1) && (wallCollBits & 0x7fffffff) == 0)
				msg.append(_S(R.string.foul_one_rail2));
		}
		
		// Any appended foul text marks the shot as a foul, so the foul checks above must append to
		// msg and nothing else may append before this line.
		boolean foul = (msg.length() > 0 ? true: false);
		// Compared against the target from before this shot, which is updated just below.
		if(foul && nextBall == 7)
		{	// For 7-ball shots that result in a foul the game is over
			winner = 1-nCurPlayer;	// Opponent wins
			msg.append(_S(R.string.foul_on7ball));
		}
		// Must run after the 7-ball foul check, which needs the old target.
		nextBall = lowestActiveBall;	// Always set the destination object ball. Its needed even in case of a foul.

		// Analyze the state of the coins and adjust the state of the game accordingly
		if(foul)
		{	// We have a foul. Turn will be passed on to the next player
			if(ball7Pocketed)
			{	// Re-spot coin 7
				SpotMoneyBall();
				if(lowestActiveBall == -1)
				{
					lowestActiveBall = 7;
					nextBall = 7;
				}
			}
			aCoins[0].SetActive(Coin.Status.RePosition);
			ballInHand = 2;
		}
		else
		{	// We have a non-foul shot
			if(ball7Pocketed)
			{	// The 7 ball wins on the break or in a called pocket, else it is re-spotted
				// On the break, ball 7 wins in any pocket; later it wins only in one of the
				// shooter's called pockets.
				if(breakingShot || IsBallInCalledPockets(7))
				{	// Game over - we have a winner
					winner = nCurPlayer;
				}
				else
				{
					SpotMoneyBall();
					if(lowestActiveBall == -1)
					{
						lowestActiveBall = 7;
						nextBall = 7;
					}
					msg.append(_S(R.string.respot7));
				}
			}
			else if(lowestPottedBall != -1)
			{	// At least one coin was potted - player can continue playing
				bPlayAgain = true;
			}
		}
		
		// Update the score card
		int teamIdx = arrPlayers[nCurPlayer].nTeamIdx;
		if(foul)
		{	// Three consecutive fouls lose the match.
			// The counter is per team; any legal shot resets it to 0.
			int foulCount = ++arrTeams[teamIdx].foulCount;
			if(foulCount >= 3)
			{
				msg.append(_S(R.string.foul_3_consec));
				winner = 1-nCurPlayer;
			}
		}
		else
		{
			arrTeams[teamIdx].foulCount = 0;
			arrTeams[teamIdx].nTotalPoints += points;
		}
		
		// Process match over if there is a winner
		if(winner >= 0)
		{
			nextBall = -1;
			nextState = GameBoard.GameState.eBoardOver;
			// Example: three fouls by player 0 set winner to 1, and that team's framesWon goes up
			// by one.
			++arrTeams[arrPlayers[winner].nTeamIdx].framesWon;
			
			String name = GetPlayerName(winner);
			if(name == "You")
			{
				msg.append(_S(R.string.you_win));
				if(GameSelection.opponent != GameSelection.Opponent.Self)
					GameSelection.UpdateStats(1, 0, 0);
			}
			else
			{
				msg.append(name).append(" ").append(_S(R.string.wins));
				if(GameSelection.opponent != GameSelection.Opponent.Self)
					GameSelection.UpdateStats(0, 1, 0);
			}
		}

		// Update score board with data from this shot
		int msgLen = msg.length();
		if(msgLen > 0)
		{
			// Drops only one trailing newline, left by the last message appended.
			if(msg.charAt(msgLen - 1) == '\n')
				msg.deleteCharAt(msgLen - 1);
			SetStatusMsg(msg.toString(), 1);
		}
		
		// A push-out is offered only on the shot right after the break.
		if(breakingShot)
			canCallPushOut = true;
		bOpeningShot = false;
		breakingShot = false;
		if(!foul && (nCoinsPocketed > 0) && (GetPlayerName(nCurPlayer) == "You"))
		{
			if(GameSelection.maxBallsPottedInSingleStroke < nCoinsPocketed)
				GameSelection.maxBallsPottedInSingleStroke = nCoinsPocketed;
			GameSelection.totalBallsPotted += nCoinsPocketed;
		}
		
		// Release all pocketed coins
		ClearPocketedCoins();
		UpdateCashValue(foul ? -1 : points);
		if(nextState == GameBoard.GameState.eContinueBoard)
			AssignNextPlayer(bPlayAgain);
		else
			SetState(nextState);
	}

    @Override
    protected String GetPlayerScore(int i)
    {
    	StringBuilder sb = new StringBuilder();
    	
    	String name = GetPlayerName(i);
    	int l = name.length();
    	// Names over 12 characters are cut to their first 12.
    	if(l > 12)
    		sb.append(name.substring(0, 12));	// restrict length of the name shown
    	else
    		sb.append(name);
    	
    	if(Settings.eScorePanelMode == Settings.ScorePanelMode.Classic)
    	{
	    	sb.append("\n");
	    	// The right panel, index 1, puts values before labels so the text mirrors the left
	    	// panel.
	    	if(i == 1)
	    		sb.append(arrTeams[i].nTotalPoints).append("  ").append(_S(R.string.points));
	    	else
	    		sb.append(_S(R.string.points)).append("  ").append(arrTeams[i].nTotalPoints);
	    	sb.append("\n");
	    	if(i == 1)
	    		sb.append(arrTeams[i].framesWon).append("  ").append(GetGameName());
	    	else
	    		sb.append(GetGameName()).append("  ").append(arrTeams[i].framesWon);
	    	sb.append("\n");
	    	if(i == 1)
	    		sb.append(arrTeams[i].foulCount).append("  ").append(_S(R.string.fouls));
	    	else
	    		sb.append(_S(R.string.fouls)).append("  ").append(arrTeams[i].foulCount);
	    }
    	else
    	{
    		// The leading marker starts the compact layout.
    		sb.append("~");
    		sb.append("Pts").append(" ").append(arrTeams[i].nTotalPoints);
    		sb.append("  ").append(GetGameName()).append(" ").append(arrTeams[i].framesWon);
    		sb.append("  ").append("F").append(" ").append(arrTeams[i].foulCount);
    	}
    	return sb.toString();
    }
    
	@Override
	protected void RenderPocketPointer()
	{	// Render the pointers near the pockets called for the current player.
		int[] playersPockets;
		if((calledPocket == 0 && nCurPlayer == 0) || (calledPocket == 1 && nCurPlayer == 1))
			playersPockets = pocketsLeft;
		else
			playersPockets = pocketsRight;
		for(int i=0; i<3; i++)
		{
			Shaders.pushModelView();
			MatrixF.translateM(Shaders.mvMatrix.f, pockets[playersPockets[i]].x, 0.0f, pockets[playersPockets[i]].y);
			Shaders.SetSceneMatrixUniforms();
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, PoolRegular8Ball.pocketPointer.numFaces * 3, GLES20.GL_UNSIGNED_SHORT, PoolRegular8Ball.pocketPointer.facesBuf);
			Shaders.popModelView();
		}
	}

    @Override
    protected void UpdateScorePanel()
    {
    	int ballImage = -1;
    	// Any nextBall outside 1 to 7, such as -1 once the game is over, leaves ballImage at -1.
    	switch(nextBall)
    	{
	    	case 1:
	    		ballImage = R.drawable.ball1;
	    		break;
	    	case 2:
	    		ballImage = R.drawable.ball2;
	    		break;
	    	case 3:
	    		ballImage = R.drawable.ball3;
	    		break;
	    	case 4:
	    		ballImage = R.drawable.ball4;
	    		break;
	    	case 5:
	    		ballImage = R.drawable.ball5;
	    		break;
	    	case 6:
	    		ballImage = R.drawable.ball6;
	    		break;
	    	case 7:
	    		ballImage = R.drawable.ball7special;
	    		break;
    	}
    	int leftImage = (nCurPlayer == 0 ? ballImage : -1), rightImage = (nCurPlayer == 1 ? ballImage : -1);
    	SetScorePanelText(GetPlayerScore(0), GetPlayerScore(1), leftImage, rightImage);
    }

	// Auto-players - used in tutorial mode or to offer hints	
	@Override
	boolean ComputeAutoplayerStroke(Vector2f[] positionAndStroke)
	{
		final Vector2f S1 = aCoins[0].pos.Clone();	// Current position of the cue ball
		float friction = (PoolBall.friction + PoolBall.slipFric)/2;
		autoPlayPointCount = 0;
		autoPlayerBlindStroke = false;
		final Vector2f[] reboundPoints = new Vector2f[6], reboundNormals = new Vector2f[6], strikerReboundPoints = new Vector2f[6], strikerReboundNormals = new Vector2f[6];
		Vector2f baselinePos, strokeVector;
		// The 2 element array positionAndStroke will contain the baseline position and then the stroke vector to be returned to the caller
		int i, j, k, n;
		
		Vector2f[] tmpPockets = GetOffsetPocketPositions();
		search:
		while(true)
		{
			if(bOpeningShot == true || breakingShot == true || autoPlayerBlindStroke == true)
			{	// Random baseline position - should be a position in the head foul zone
				float x = 0, y = 0;
				Vector2f tmp1 = headSpot.Clone();
				if(bOpeningShot == true || breakingShot == true)
				{
					// The break position is jittered by up to ±40 in x and ±60 in y around the
					// head spot, before being clamped to the baseline.
					x = 40.0f - (float)(Math.random() * 80.0);
					y = 60.0f - (float)(Math.random() * 120.0);
					tmp1.Translate2DInPlace(x, y);		// break shot might not be so close to the head spot
				}
				baselinePos = GetBaseLinePosition(tmp1);	// We adjust the position if needed and get it on the baseline
				// Random stroke vector - can be optimized to reduce risks of a foul
				tmp1 = footSpot.Clone();
				// frac lies in [1.2, 2.2), so the stroke always overshoots the foot spot.
				float frac = 1.2f + (float)Math.random();
				strokeVector = tmp1.sub(baselinePos).mul(frac);
				autoPlayPoints[autoPlayPointCount++] = tmp1;
				autoPlayPoints[autoPlayPointCount++] = baselinePos;
				break;
			}

			// With startPt 7 the search tries the money ball first, then wraps to balls 1 to 6.
			int reps = 7, startPt = 7;
			float Rcc2 = PoolBall.radius + PoolBall.radius;
			Rcc2 *= Rcc2;	// Square of interball center distance the cue ball for object ball collision
			float angOfIncidence = 45.0f, maxAngOfIncidence, minAngOfIncidence;
			angOfIncidence = minAngOfIncidence = 45.0f;
			maxAngOfIncidence = 60.0f;
			boolean useWallRebound = false, useOutmostCoinAsBaseLinePos = false, excludePocketTargets = false;
			do
			{
				// A pair of directions passes the cut test when the cosine of the angle between
				// them is at least this value, so a larger angOfIncidence allows sharper cuts.
				float minCosineAng = Utils.cosf(Utils.DegToRad(angOfIncidence));
				j = startPt;
				for(i=0; i<reps; i++, j++)
				{
					if(j >= MAXCOINS)	// Wrap around to the first object ball
						j = 1;
					boolean useIntermediateBall = (j != nextBall ? true : false);
					if(aCoins[j].eActive != Coin.Status.Active)	// skip inactive balls
						continue;
					
					if(autoPlayerBlindStroke == true)
					{	// Random stroke vector - can be optimized to reduce risks of a foul
						if(nextBall >= 1)	// If there is a valid next ball, we pick that as a test case, else any
							j = nextBall;
						autoPlayPointCount = 0;
						baselinePos = S1.Clone();
						float frac = 0.25f + 0.25f * (float)Math.random();
						strokeVector = aCoins[j].pos.sub(baselinePos).UnitVector().mul(maxCuePower * maxCueTipOffset * frac);
						autoPlayPoints[autoPlayPointCount++] = aCoins[j].pos.Clone();
						autoPlayPoints[autoPlayPointCount++] = baselinePos;
						if(canCallPushOut)
						{
							CallPushout(true);
							break search;
						}
						if(canForceOpponentToShoot)
							ForceOpponentToShoot(true);
						break search;
					}
					
					short pocketBits = 0;
					// The money ball must go into a called pocket, so the opponent's three pockets
					// are masked out and never targeted.
					if(j == 7)
					{	// Ball to pocket is the money ball
						// For the money ball the opponent's pockets are excluded
						int[] opponentPockets;
						if((calledPocket == 0 && nCurPlayer == 0) || (calledPocket == 1 && nCurPlayer == 1))
							opponentPockets = pocketsRight;
						else
							opponentPockets = pocketsLeft;
						for(n=0; n<3; n++)
							pocketBits |= (1 << opponentPockets[n]);
					}
					// Each pass targets the nearest pocket not yet tried and marks it in
					// pocketBits. The loop ends when every pocket is either masked or tried.
					do
					{
						autoPlayPointCount = 0;
						int pocketNearest = -1;
						float distNearest2 = 1e20f;
						for(k=0; k<NumPockets(); k++)
						{
							if(((1 << k) & pocketBits) != 0)
								continue;
							float d2 = tmpPockets[k].sub(aCoins[j].pos).Length2();
							if((d2 < distNearest2) && (excludePocketTargets == true  || useOutmostCoinAsBaseLinePos == true
									|| IsCoinPathObstacleFree(aCoins[j].pos, tmpPockets[k], j) == true))
							{
								distNearest2 = d2;
								pocketNearest = k;
							}
						}
						if(pocketNearest == -1)
							break;	// Done with all pockets
						pocketBits |= (1 << pocketNearest);	// This pocket is getting targeted.
						Vector2f P = tmpPockets[pocketNearest].Clone();		// Target point for the auto-player to sink the ball
						// u is the ball's speed at the pocket, picked at random in [4, 7).
						float u = 4.0f + 3.0f * (float)Math.random();
						n = -1;
						int numPoints, obstProxCoinIdx = j;
						float x, ux;
						Vector2f P_R = P;
						float u_R = u;
						autoPlayPoints[autoPlayPointCount] = P;
						numPoints = GetReboundPoints(P_R, aCoins[obstProxCoinIdx].pos, reboundPoints, reboundNormals, obstProxCoinIdx);
						do
						{
							if(useWallRebound == false && useOutmostCoinAsBaseLinePos == true && useIntermediateBall == false)
							{
								autoPlayPointCount = 1;		// Implies that only one point on the trajectory after baseline has been set
								while(++n < numPoints)
								{
									// A rebound point is used only when it is at least 8 radii (64
									// r²) from the ball and both path legs are clear.
									if(aCoins[obstProxCoinIdx].pos.sub(reboundPoints[n]).Length2() >= 64.0f * PoolBall.radius * PoolBall.radius
										&& IsCoinPathObstacleFree(aCoins[obstProxCoinIdx].pos, reboundPoints[n], obstProxCoinIdx) == true
										&& IsCoinPathObstacleFree(reboundPoints[n], P_R, obstProxCoinIdx) == true)
									{
										// Now we have to determine the post collision velocity of our object ball given its pocket exit velocity
										x = MinRequiredInitVel(P_R, reboundPoints[n], u_R, friction);
										Vector2f vpostVec = P_R.sub(reboundPoints[n]).UnitVector().mul(x);
										Vector2f vpostVecCollAxis = reboundNormals[n].mul(vpostVec.Dot(reboundNormals[n]));
										// Undoing the cushion bounce divides the normal part of
										// the velocity by -eCush, which rebuilds the velocity the
										// ball had before it hit the cushion.
										Vector2f vpreVec = vpostVec.sub(vpostVecCollAxis).add(vpostVecCollAxis.div(-eCush));
										P = reboundPoints[n];
										autoPlayPoints[autoPlayPointCount] = P;
										u = vpreVec.Length();
										break;
									}
								}
								if(n >= numPoints)
									break;
							}
							Vector2f TC = null, P_I = null;
							int intermediateDestBallIdx = -1;
							// For a combination shot, the object ball here becomes the
							// intermediate ball; the cue ball must first hit nextBall so that
							// nextBall then strikes the intermediate ball.
							if(useIntermediateBall == true && nextBall >= 1)
							{
								// Determine the target circle and the post collision velocity of the target ball
								TC = StrikingCoinPreCollContactPos(PoolBall.radius, PoolBall.radius, P, aCoins[obstProxCoinIdx].pos);
								P_I = P;	// Save point P in P_I for the intermediate ball
								intermediateDestBallIdx = obstProxCoinIdx;
							}
							if(useIntermediateBall == true && nextBall >= 1)
							{
								autoPlayPointCount = 1;
								Vector2f CP = P_I.sub(TC).UnitVector();
								float OCdotCP, angParam;
								int mostAcuteTangentBall = -1;
								OCdotCP = TC.sub(aCoins[nextBall].pos).UnitVector().Dot(CP);
								angParam = OCdotCP;	// Value used to locate the most acute angled tangent
								if(angParam >= minCosineAng)
									mostAcuteTangentBall = nextBall;
								if(mostAcuteTangentBall != -1 && IsCoinPathObstacleFree(aCoins[mostAcuteTangentBall].pos, TC, mostAcuteTangentBall) == true)
								{	// Now we have to determine the striking initial velocity
									x = MinRequiredInitVel(P_I, aCoins[intermediateDestBallIdx].pos, u, friction);	// Pre-collision velocity of the intermediate ball
									ux = PreCollStrikingVel(x, mostAcuteTangentBall, intermediateDestBallIdx);	// Expected pre-collision striking velocity
									x = CalcIncidentVelFromProjection(ux, CP, TC.sub(aCoins[mostAcuteTangentBall].pos).UnitVector());
									  // Derive incident velocity from the cue-ball to dest-ball pre-collision velocity
									u = MinRequiredInitVel(TC, aCoins[mostAcuteTangentBall].pos, x, friction);	// Cue ball initial velocity required
									P = TC;
									obstProxCoinIdx = mostAcuteTangentBall;
									autoPlayPoints[autoPlayPointCount] = P;
								}
								else
									break;
							}
							TC = StrikingCoinPreCollContactPos(PoolBall.radius, PoolBall.radius, P, aCoins[obstProxCoinIdx].pos);
							autoPlayPointCount++;	// Contact point P or a little behind depending on whether cue ball rebounds off a wall/cushion/rail
							autoPlayPoints[autoPlayPointCount] = TC;
							if(useWallRebound == true && useIntermediateBall == false)
							{	// Below, we have used B as S1, to make the cue ball land at B.
								Vector2f B = S1;	// B is the position from where we expect to strike the coin initially 
								autoPlayPointCount++;
								n = -1;
								numPoints = GetReboundPoints(TC, B, strikerReboundPoints, strikerReboundNormals, 0);
								while(++n < numPoints)
								{
									Vector2f RC = TC.sub(strikerReboundPoints[n]).UnitVector();
									Vector2f CP = P.sub(TC).UnitVector();
									if((excludePocketTargets == false && RC.Dot(CP) < minCosineAng)
										|| IsCoinPathObstacleFree(B, strikerReboundPoints[n], 0) == false
										|| IsCoinPathObstacleFree(strikerReboundPoints[n], TC, 0) == false)
									{
										continue;
									}
									// Now we have to determine the striking initial velocity
									x = MinRequiredInitVel(P, aCoins[obstProxCoinIdx].pos, u, friction);
									ux = PreCollStrikingVel(x, cueBallIdx, obstProxCoinIdx);		// Expected pre-collision striking velocity
									x = CalcIncidentVelFromProjection(ux, CP, RC);		// Derive incident velocity from the cue-ball to dest-ball pre-collision velocity
									// The pre-collision velocity of the cue-ball is now known, but it rebounded off a wall. We need to work backwards from the rebound point to the start point.
									x = MinRequiredInitVel(TC, strikerReboundPoints[n], x, friction);	// This is the post-rebound velocity of the cue-ball
									
									// Now, project the rebound velocity into the wall's normal direction, and use that as the pre-collision velocity of the wall
									Vector2f vpostRVec = RC.UnitVector().mul(x);
									Vector2f vpostRVecCollAxis = strikerReboundNormals[n].mul(vpostRVec.Dot(strikerReboundNormals[n]));
									Vector2f vpreRVec = vpostRVec.sub(vpostRVecCollAxis).add(vpostRVecCollAxis.div(-eCush));

									// OK, now we can set the baseline position and the strike vector
									autoPlayPoints[autoPlayPointCount++] = strikerReboundPoints[n];
									MinRequiredInitVel(strikerReboundPoints[n], B, vpreRVec.Length(), friction);	// Striking velocity
									baselinePos = B;	// Set baseline position
									strokeVector = strikerReboundPoints[n].sub(B).UnitVector().mul(maxCuePower * maxCueTipOffset * 0.8f);
									autoPlayPoints[autoPlayPointCount++] = B;
									CheckActualTrajectory(strokeVector, cueBallIdx, TC);
									break search;
								}
							}
							else
							{
								baselinePos = S1.Clone();
								Vector2f CP = P.sub(TC).UnitVector();
								Vector2f CPNormal = CP.UnitNormal();
								// With the ball in hand we try a few cue ball positions behind the contact point
								k = 1;
								if(aCoins[0].eActive == Coin.Status.RePosition)
									k = ballInHandOffsets.length/2;
								for(int pair=0; pair<k; pair++)
								{
									if(aCoins[0].eActive == Coin.Status.RePosition)
									{
										baselinePos = TC.sub(CP.mul(ballInHandOffsets[pair*2]));
										baselinePos.addInPlace(CPNormal.mul(pair*2+1));
										baselinePos = GetBaseLinePosition(baselinePos);
									}
									Vector2f BC = TC.sub(baselinePos).UnitVector();
									float BCdotCP = BC.Dot(CP);
									// Base line of the striker should have a better angle than the current tolerance value
									if(excludePocketTargets == true  || BCdotCP >= minCosineAng)
									{
										int p;	
										// No coin should be close to STRIKERBALL in the placed position
										for(p=1; p<MAXCOINS; p++)
										{
											if(aCoins[p].eActive == Coin.Status.Active)
											{
												if(baselinePos.sub(aCoins[p].pos).Length2() < Rcc2)
													break;
											}
										}
										// if STRIKERBALL in the baseline position does not touch any other object balls...
										if(p == MAXCOINS && IsCoinPathObstacleFree(baselinePos, TC, cueBallIdx) == true)
										{
											// Now we have to determine the initial velocity
											x = MinRequiredInitVel(P, aCoins[obstProxCoinIdx].pos, u, friction);
											ux = PreCollStrikingVel(x, cueBallIdx, obstProxCoinIdx);		// Expected pre-collision striking velocity
											x = CalcIncidentVelFromProjection(ux, CP, BC);		// Derive incident velocity from the cue-ball to dest-ball pre-collision velocity
											float Uo = MinRequiredInitVel(TC, baselinePos, x, friction);	// Initial Striking velocity required to hit the target
											autoPlayPointCount++;
											autoPlayPoints[autoPlayPointCount++] = baselinePos;
											// A count of 2 means only the pocket and the baseline
											// were recorded.
											if(autoPlayPointCount == 2)
												strokeVector = BC.mul(maxCuePower * maxCueTipOffset * 0.75f);	// Frac of max power
											else
											{
												if(aCoins[0].eActive == Coin.Status.RePosition)
													strokeVector = BC.mul(maxCuePower * maxCueTipOffset * 0.65f);	// Frac of max power
												else
													strokeVector = BC.mul(Uo/(autoPlayerBlindStroke == true ? 0.10f : 0.16f));
											}
											break search;
										}
									}
								}
							}
						} while(useOutmostCoinAsBaseLinePos == true && useIntermediateBall == false);
					} while(true);
				}
				
				// Did not find a solution in the last pass.
				if(angOfIncidence < maxAngOfIncidence)
				{
					angOfIncidence += 20.0f;
				}
				else if(useWallRebound == false && useOutmostCoinAsBaseLinePos == false && excludePocketTargets == false)
				{	// Fail safe mechanism - we allow the object ball to rebound off a wall next.
					useOutmostCoinAsBaseLinePos = true;
					angOfIncidence = minAngOfIncidence;
				}
				else if(useWallRebound == false)
				{	// Fail safe mechanism - we allow the cue ball to rebound off a wall next.
					useWallRebound = true;
					useOutmostCoinAsBaseLinePos = false;
					angOfIncidence = minAngOfIncidence;
				}
				else if(angOfIncidence < 85.0f)
				{	// Fail safe mechanism - we allow an angle of incidence of up to 85 degrees next.
					useWallRebound = false;
					useOutmostCoinAsBaseLinePos = false;
					angOfIncidence = 85.0f;
					minAngOfIncidence = maxAngOfIncidence = angOfIncidence;
				}
				else if(excludePocketTargets == false)
				{
					excludePocketTargets = true;	// ignore pocket path obstacles and the cut angle
					useWallRebound = false;
					useOutmostCoinAsBaseLinePos = false;
					angOfIncidence = 85.0f;
					minAngOfIncidence = maxAngOfIncidence = angOfIncidence;
				}
				else if(autoPlayerBlindStroke == false)
				{	// last resort
					autoPlayerBlindStroke = true;
					useWallRebound = false;
					useOutmostCoinAsBaseLinePos = false;
					minAngOfIncidence = angOfIncidence = 20.0f;
				}
				else
					continue search;
			} while(true);
		}
		// Error is added only after a stroke is chosen, so every exit path gets it.
		IntroduceAutoPlayerError(strokeVector);
		positionAndStroke[0] = baselinePos;
		positionAndStroke[1] = strokeVector;
		return true;
	}
}
