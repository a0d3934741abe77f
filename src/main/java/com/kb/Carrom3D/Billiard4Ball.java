package com.kb.Carrom3D;

import android.opengl.GLES20;

import com.kb.Carrom3D.GameSelection.GameSelection;
import com.kb.Carrom3D.Settings.Settings;

/**
 * Four-ball carom game: two cue balls (0 and 1) and two object balls (2 and 3).
 */
public class Billiard4Ball extends CaromBilliards {

	Billiard4Ball() {
		super();
		MAXCOINS = 4;			// There are four balls
		minCushions = 0;		// No minimum cushions needed to validate the points scored
	}

	@Override String GetGameSvrBoardType() { return GetGameSvrBoardType("Billiard4BallV18"); }

	@Override void ApplyBallTextureTransformES2(int coinIdx) {
		// from left to right ; depends on the art work
		if (coinIdx == 2 || coinIdx == 3)
			GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, 0.5f, 0.5f, 0, 0.5f);
		else if (coinIdx == 1)
			GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, 0.5f, 0.5f, 0.5f, 0);
		else {
			if (Settings.trainingCueBall)
				GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, 0.5f, 0.5f, 0, 0);
			else
				GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, 1 / 64f, 1 / 64f, 0, 1 / 64f);
		}
	}

	@Override protected void DrawBallsES2() {
		if (Settings.trainingCueBall)
			GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, 0.5f, 0.5f, 0, 0);
		else
			GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, 1 / 64f, 1 / 64f, 0, 1/64f);
		// Ball 0 is drawn alone with the cue ball texture; 2 and 3 share one texture transform.
		aCoins[0].Render(gl, false, true);		// This should pick up the cue ball texture
		GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, 0.5f, 0.5f, 0.5f, 0);
		aCoins[1].Render(gl, false, true);
		GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, 0.5f, 0.5f, 0, 0.5f);
		aCoins[2].Render(gl, false, true);
		aCoins[3].Render(gl, false, true);
	}

	@Override public void ArrangeForOpeningShot() {
		rackConfig = "_NOTUSED_";

		float x = footSpot.x;

		aCoins[0].pos.x = headSpot.x;
		aCoins[0].pos.y = 25f;
		aCoins[1].pos.x = -headSpot.x + 40f;
		aCoins[1].pos.y = 0;

		aCoins[2].pos.x = -headSpot.x;
		aCoins[2].pos.y = 0;

		aCoins[3].pos.x = headSpot.x;
		aCoins[3].pos.y = 0;

		for (int i = 0; i < MAXCOINS; i++) {
			aCoins[i].ClearVel();
			aCoins[i].angVel.clear();
			aCoins[i].SetActive(Coin.Status.Active);
			aCoins[i].curBaseY = aCoins[i].boardBaseY;
		}
	}

	@Override protected void InitializeTableMarkers()
	{
		float radius = 2f;
		float vertexData[] = {
				// Origin
				0.0f, 0.0f, 0.0f, 0.0f, 0.0f, -1.0f, -1.0f, 0.0f, -1.0f, -1.0f, 0.0f, 0.0f,
				// X-axis
				-1.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, -.3f, 0f, -3, -.3f, 0f, 3, .3f, 0f, 3, .3f, 0f, -3,
				// Add a headspot
				headSpot.x - radius, 4f, headSpot.y - radius,
				headSpot.x - radius, 4f, headSpot.y + radius,
				headSpot.x + radius, 4f, headSpot.y + radius,
				headSpot.x + radius, 4f, headSpot.y - radius,
				// Add a footspot
				-headSpot.x - radius, 4f, headSpot.y - radius,
				-headSpot.x - radius, 4f, headSpot.y + radius,
				-headSpot.x + radius, 4f, headSpot.y + radius,
				-headSpot.x + radius, 4f, headSpot.y - radius,
		};

		float texCoords[] = {
				0, .5f, 0, 0, 1, 0, 1, .5f, 1.0f, 0.0f, 0.0f, 0.0f,	// Origin and axis
				0, .95f, 1, .95f, 1, .55f, 0, .55f,			// Axis
				// Head spot
				793f/1024, 662f/1024, 835f/1024, 662f/1024, 835f/1024, 746f/1024, 793f/1024, 746f/1024,
				// Foot spot
				661f/1024, 662f/1024, 703f/1024, 662f/1024, 703f/1024, 746f/1024, 661f/1024, 746f/1024,
		};

		tableMarkers = Mesh.Construct(vertexData, null, texCoords, null, null);
	}

	@Override protected void UpdateWallCollisionCount() {
		// Only the cue ball's cushion hits are stored, as code 4, and at most 20 entries are
		// recorded.
		if (o1 == cueBallIdx)	// Only cushion hits by the cue ball are recorded
			if (collisionCount < 20)
				collisions[collisionCount++] = 4;
	}

	/**
	 * Returns 2 when both object balls and a cue ball are contacted, 1 for partial contact, 0 for
	 * one object ball without a cue ball, and -1 for no contact at all or an unknown code.
	 */
	int CalculatePointsInStroke() {
		int nPoints = 1;
		int nFirstObjBallHit = -1, nSecondObjBallHit = -1, nCueBallReturn = -1;
		int nCushionHits = 0;
		boolean bUnexpectedCollision = false;
		// Work in reverse so each index ends at the earliest such collision
		for (int i = collisionCount - 1; i >= 0; i--) {
			// Codes: 0 and 1 are cue balls, 2 and 3 object balls, 4 a cushion; index i is the
			// order of the hit.
			switch (collisions[i]) {
			case 0:
			case 1:		nCueBallReturn = i;			break;	// Contact with either cue ball
			case 2:		nFirstObjBallHit = i;		break;
			case 3:		nSecondObjBallHit = i;		break;
			case 4:		nCushionHits++;	break;			// Cushion hit by the cue ball
			default:
				bUnexpectedCollision = true;
				break;
			}
		}

		if (bUnexpectedCollision)
			return -1;
		else
			if (nFirstObjBallHit >= 0) {			// First object ball hit
				if (nSecondObjBallHit >= 0) {		// Second object ball hit as well
					if (nCueBallReturn >= 0) {		// And a cue ball contact
						nPoints = 2;
					}
				}
				else
					if (nCueBallReturn < 0)
						nPoints = 0;
			}
			else if (nSecondObjBallHit >= 0) {	// Only the second object ball hit
				if (nCueBallReturn < 0)
					nPoints = 0;
			}
			else {								// No object ball hit
				nPoints = nCueBallReturn < 0 ? -1 : 0;
			}
		return nPoints;
	}

	@Override boolean isLegalObjectAimedAt(int gamePieceIdx)
	{ return gamePieceIdx < 0 || ! breakingShot || gamePieceIdx == 2; }		// Only allowed to aim for ball 2 on break

	@Override void AnalyzeStrokeOutcome() {
		if (shotTimedOut) {			// Time out on network game
			StringBuilder message = new StringBuilder(_S(R.string.failed_execute_shot));
			String player = GetPlayerName(nCurPlayer);
			if (player == "You")
				message.append(_S(R.string.forfeit_turn));
			else
				message.append(player + " " + _S(R.string.forfeits_turn));
			SetStatusMsg(message.toString(), 1);
			bOpeningShot = false;
			breakingShot = false;
			AssignNextPlayer(false);
			return ;
		}

		GameBoard.GameState eGameState = GameBoard.GameState.eContinueBoard;

		if (bOpeningShot && nNumBreakShots > 0)
			nNumBreakShots--;

		boolean bPlayAgain = false;
		StringBuilder sbStatus = new StringBuilder();
		boolean bFoul = false;
		if (firstCollIdx == -1) {
			sbStatus.append(_S(R.string.foul_fail_strike));
			bFoul = true;
		}

		int nPoints = CalculatePointsInStroke();
		if (bFoul == false) {
			// On the break the first recorded contact has to be ball 2.
			if (breakingShot && collisionCount > 0 && collisions[0] != 2) {
				bFoul = true;
				sbStatus.append(_S(R.string.foul_fail_object));
			}
			else if (nPoints < 0) {	// Strokes without valid contact report negative points
				bFoul = true;
				sbStatus.append(_S(R.string.foul_fail_strike));
			}
			else if (nPoints > 0)
				bPlayAgain = true;			// Valid stroke that ends up with points => Play again

			// Check if a valid stroke is played and points can be awarded as per rules
			if (bFoul == false && bPlayAgain == true) {
				// Update points for team and check for whether the frame is over
				arrTeams[arrPlayers[nCurPlayer].nTeamIdx].nTotalPoints += nPoints;
				// A team reaching 20 points wins the frame.
				if (arrTeams[arrPlayers[nCurPlayer].nTeamIdx].nTotalPoints >= 20) {
					++arrTeams[arrPlayers[nCurPlayer].nTeamIdx].framesWon;	// Match won
					eGameState = GameBoard.GameState.eBoardOver;
					String winner = this.GetPlayerName(nCurPlayer);
					if (winner == "You") {
						sbStatus.append(_S(R.string.you_win_frame));
						if (GameSelection.opponent != GameSelection.Opponent.Self)
							GameSelection.UpdateStats(1, 0, 0);	// wins, losses, draws
					}
					else {
						sbStatus.append(winner + " " + _S(R.string.wins_frame));
						if (GameSelection.opponent != GameSelection.Opponent.Self)
							GameSelection.UpdateStats(0, 1, 0);	// wins, losses, draws
					}
				}
			}
		}

		if (sbStatus.length() > 0)
			SetStatusMsg(sbStatus.substring(0, sbStatus.length() - 1), bFoul? 1 : 0);

		bOpeningShot = false;
		breakingShot = false;
		if (bFoul)
			nPoints = -1;

		UpdateCashValue(nPoints);

		if (eGameState == GameBoard.GameState.eContinueBoard) {
			AssignNextPlayer(bPlayAgain);
		}
		else {
			SetState(eGameState);
		}
	}

	@Override public boolean HasPenaltyForNetworkExit() {
		return true;
	}

	@Override boolean ComputeAutoplayerStroke(Vector2f[] positionAndStrokeVector) {
		Vector2f pos = aCoins[cueBallIdx].pos.Clone();
		Vector2f toObj = null;
		Vector2f toR = new Vector2f();
		autoPlayPointCount = 0;
		autoPlayerBlindStroke = false;

		// The picked coin and collision option are changed for the simulation and put back after
		// the try block.
		int nBackupPickedCoin = nPickedCoin;

		// CHANGE THE OPTIONS FOR LOOKING AT TRAJECTORY TEMPORARILY
		nPickedCoin = cueBallIdx;
		Settings.CollisionVector colVecOpt = Settings.eCurrentCollisionVector;
		Settings.eCurrentCollisionVector = Settings.CollisionVector.ObjShort;

		collectTrajPts = false;
		// A leaner trajectory setup keeps the many trial strokes below quick.
		SetTrajectoryConfig(100, 5, 2);			// Use a leaner loop for validating the shot
		// set options for simulation
		try {
			int nTiltOffsetXOption = 0;
			float r;
			boolean bObjectOpponent = false, bObjectNext = false, bSweep = false;
			int pointDesired = 2;
			all:
				for (;;) {
					switch (nTiltOffsetXOption) {
					case 0: setCueTipImpactOffset(128, 128, true); break;		// no english
					case 1: setCueTipImpactOffset(128 - 72, 128, true); break;	// left
					case 2: setCueTipImpactOffset(128 + 72, 128, true); break;	// right
					case 3: setCueTipImpactOffset(128, 128 + 72, false); break;
					default: ;
					}
					float ang, threshold, step;
					toObj = aCoins[bObjectOpponent? 1-cueBallIdx : bObjectNext? 3 : 2].pos.sub(aCoins[cueBallIdx].pos);
					float invM = 1f / toObj.Length();
					toObj.mulInPlace(invM);
					// The narrow search covers the angles where the cue ball can touch the target:
					// 2 * asin(radius / distance) each way.
					r = bSweep? Utils.DegToRad(179.5f) : 2 * Utils.asinf(PoolBall.radius * invM);
					ang = -r;
					threshold = r;
					step = Utils.DegToRad(bSweep? .5f : .10f);

					while (ang <= threshold) {
						toR.CopyOf(toObj);
						toR.Rotate2DInPlace(ang);

						PositionCueStickObstacleFree(toR);
						// The aim direction is scaled by the full stroke length before simulating.
						toR.mulInPlace(maxCuePower * maxCueTipOffset);
						// Set the cue position
						strokePt = pos.add(toR);

						bStroke = true;
						CalculateTrajectory();
						bStroke = false;

						// Found a stroke scoring enough points
						int ballsPotted = CalculatePointsInStroke();
						if (ballsPotted >= pointDesired) {
							toObj.CopyOf(toR);
							break all;
						}
						ang += step;
					}

					if (nTiltOffsetXOption < 3)
						nTiltOffsetXOption++;
					else if (! bObjectNext && ! bOpeningShot && ! breakingShot && ! bSweep) {
						// Check hitting next object, but not for opening shot
						bObjectNext = true;
						nTiltOffsetXOption = 0;
					}
					else if (! bObjectOpponent && ! bOpeningShot && ! breakingShot && ! bSweep) {
						// Check hitting opponent's cue ball, but not for opening shot
						bObjectOpponent = true;
						nTiltOffsetXOption = 0;
					}
					else if (! bSweep) {
						// Sweep a wide range of angles
						bSweep = true;

						bObjectNext = false;
						bObjectOpponent = false;
						nTiltOffsetXOption = 0;
					}
					else if (pointDesired > 0) {
						pointDesired--;

						bObjectNext = false;
						bObjectOpponent = false;
						bSweep = false;
						nTiltOffsetXOption = 0;
					}
					else {
						// Nothing found: stroke straight at the object ball
						toObj.Normalize().mulInPlace(maxCuePower * maxCueTipOffset * 0.8f);
						break all;
					}
				}
		} catch(Exception e) {}

		SetDefaultTrajectoryConfig();
		collectTrajPts = true;
		nPickedCoin = nBackupPickedCoin;
		Settings.eCurrentCollisionVector = colVecOpt;

		autoPlayPoints[autoPlayPointCount++] = pos;
		IntroduceAutoPlayerError(toObj);

		positionAndStrokeVector[0] = pos;
		positionAndStrokeVector[1] = toObj;
		return true;
	}
}
