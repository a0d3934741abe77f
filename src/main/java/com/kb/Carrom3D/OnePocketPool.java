package com.kb.Carrom3D;

import android.opengl.GLES20;
import android.view.KeyEvent;

import com.kb.Carrom3D.GameSelection.GameSelection;
import com.kb.Carrom3D.Settings.Settings;

import java.nio.ByteBuffer;

/*
 * - Player has to declare intent of specific pocket pre break
 * - Race to 8 points, point = ball pocketed in the intended pocket
 * - 3rd consecutive foul, opponent wins
 */

public class OnePocketPool extends PoolRegular8Ball {
	@Override
	String GetGameSvrBoardType() {
		return GetGameSvrBoardType("OnePocketV18");
	}

	@Override
	boolean ResetGame(boolean bClearPoints, boolean switchPlayers) {
		boolean ret = super.ResetGame(bClearPoints, switchPlayers);
		if (GameSelection.opponent == GameSelection.Opponent.Droid && nCurPlayer == 1) calledPocket = 5;
		else calledPocket = 4;
		// each team has a different called (intended) pocket
		arrTeams[0].calledPocket = 4;
		arrTeams[1].calledPocket = 5;
		return ret;
	}
	
	@Override
	void AssignNextPlayer(boolean bContinuePlayer) {
		super.AssignNextPlayer(bContinuePlayer);
		// must update, as next player can be different
		calledPocket = arrTeams[arrPlayers[nCurPlayer].nTeamIdx].calledPocket;
	}

	@Override
	protected void SetNextCameraTarget() {
		// opening shot or not, set camera target to nothing
		nextCameraTarget.Clear();
	}

	@Override
	boolean isLegalObjectAimedAt(int gamePieceIdx) {
		return true;
	}
	
	@Override
	boolean PickCoin(Vector3f rayOrigin, Vector3f rayDirection, float eyeZ) {
		tryCalledPocket = -1;
		boolean ret = super.PickCoin(rayOrigin, rayDirection, eyeZ);
		if(ret)
			return true;
		// the called pocket can only be changed before the opening shot
		if ((State == GameBoard.GameState.ePositionStriker || State == GameBoard.GameState.eShootStriker) && bOpeningShot) {
			int myPlayerID = 0;
			if (networkPlay && gsvrClient != null && gsvrClient.virtualBoard != null)
				myPlayerID = gsvrClient.myPlayerID;
			// only the local player may pick, or either player when playing against self
			if(nCurPlayer == myPlayerID || GameSelection.opponent == GameSelection.Opponent.Self) {
				if (displayMode != DisplayMode.CUESPIN && displayMode != DisplayMode.CUETILT) {
					TryPickCalledPocket(rayOrigin, rayDirection, eyeZ);
				}
			}
		}
		return false;
	}

	@Override
	void DropCoin(boolean isTap, float x, float y) {
		super.DropCoin(isTap, x, y);
		// a tap on one of the two pockets picked in PickCoin makes it the called pocket
		if (tryCalledPocket == 4 || tryCalledPocket == 5) {
			if(nCurPlayer >= 0 && displayMode != DisplayMode.CUESPIN && displayMode != DisplayMode.CUETILT
					&& isTap) {
				// move intent to that pocket
				arrTeams[arrPlayers[nCurPlayer].nTeamIdx].calledPocket = calledPocket = tryCalledPocket;
				// ensure other player intends the other pocket
				arrTeams[arrPlayers[1 - nCurPlayer].nTeamIdx].calledPocket = calledPocket == 4 ? 5 : 4;
				if (networkPlay && gsvrClient != null && gsvrClient.virtualBoard != null)
					gsvrClient.SetCalledObjects(GetCalledObjects());
			}
		}
		tryCalledPocket = -1;
	}

	@Override
	protected boolean HandleKeyCodeTab(int keyCode) {
		if(keyCode == KeyEvent.KEYCODE_1 && bOpeningShot) {// switch called pocket
			if(calledPocket == 4) calledPocket = 5;
			else calledPocket = 4;
			arrTeams[arrPlayers[nCurPlayer].nTeamIdx].calledPocket = calledPocket;
			// ensure other player intends the other pocket
			arrTeams[arrPlayers[1 - nCurPlayer].nTeamIdx].calledPocket = calledPocket == 4 ? 5 : 4;
            if (networkPlay && gsvrClient != null && gsvrClient.virtualBoard != null) // net play
				gsvrClient.SetCalledObjects(GetCalledObjects());
		}
		return true;
	}

	@Override
	void UpdateCalledObjects(int calledObjects) {
		// regardless of display mode, keep track of called pocket
		int pocket = (calledObjects >> 8) & 255;

		lastShotAimingLine = Settings.CollisionVector.fromVec((calledObjects >> 16) & 0x7);
		// only allow change before actual shot (opening shot)
		if (bOpeningShot) {
			// pocket is sent as one more than its index, 0 means none
			calledPocket = pocket > 0 ? pocket - 1 : -1;
			
			// Any value other than 4 or 5, including the -1 for none, falls back to pocket 4, so
			// the two teams always hold one each of pockets 4 and 5.
			if(calledPocket != 4 && calledPocket != 5) calledPocket = 4;
			// each team has a different called (intended) pocket
			arrTeams[arrPlayers[nCurPlayer].nTeamIdx].calledPocket = calledPocket;
			// ensure other player intends the other pocket
			arrTeams[arrPlayers[1-nCurPlayer].nTeamIdx].calledPocket = calledPocket == 4 ? 5 : 4;
		}
	}
	
	@Override
	protected int GetCalledObjects() {
		// aiming line in bits 16+, called pocket (+1 so 0 can mean none) in bits 8-15
		return (lastShotAimingLine.getVec() << 16) | ((calledPocket + 1) << 8);
	}
	
	@Override
	protected void RenderPocketPointer() {
		Shaders.pushModelView();
		MatrixF.translateM(Shaders.mvMatrix.f, pockets[calledPocket].x, 10.0f, pockets[calledPocket].y);
		MatrixF.scaleM(Shaders.mvMatrix.f, 1.5f, 0.8f, 1.5f);
		Shaders.SetSceneMatrixUniforms();
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, 3 * PoolRegular8Ball.pocketPointer.numFaces, GLES20.GL_UNSIGNED_SHORT, PoolRegular8Ball.pocketPointer.facesBuf);
		Shaders.popModelView();
	}

	@Override
	void AnalyzeStrokeOutcome() {
		int i;
		GameState nextState = GameState.eContinueBoard;
		
		// a timed out shot forfeits the turn
		if(shotTimedOut) {
			String name = GetPlayerName(nCurPlayer);
			StringBuilder msg = new StringBuilder(_S(R.string.failed_execute_shot));
			if(name == "You") msg.append(_S(R.string.forfeit_turn));
			else msg.append(name + " " + _S(R.string.forfeits_turn));
			SetStatusMsg(msg.toString(), 1);
			aCoins[0].SetActive(Coin.Status.RePosition);
			ballInHand = breakingShot ? 1 : 0; // as if a foul
			AssignNextPlayer(false);
			return;
		}
		
		// Done with 1 more break shot
		if (bOpeningShot && (nNumBreakShots > 0)) nNumBreakShots--;

		// update all relevant pertaining information
		boolean bCueBallSunk = aCoins[0].eActive == Coin.Status.InPocket;
		boolean bPlayAgain = false;
		StringBuilder msg = new StringBuilder();
		String name;
		int lowestActiveBall = -1, lowestPottedBall = -1, iactive = 0, ipotted = 0;
		int calledPocket2;
		int myTeam, oppTeam;
		int myPoints = 0, oppPoints = 0;
		boolean foul = false;
		
		// the opponent's pocket is the other one
		calledPocket2 = calledPocket == 4 ? 5 : 4;
		
		myTeam = arrPlayers[nCurPlayer].nTeamIdx;
		oppTeam = arrPlayers[1-nCurPlayer].nTeamIdx;
		
		// at this point coin positions are still up to date for marshalling animation
		if(firstCollIdx != -1) {
			for(i = 1; i < MAXCOINS; i++) {
				if(aCoins[i].eActive == Coin.Status.Active) {
					if (lowestActiveBall == -1) lowestActiveBall = i;
					iactive++;
				}
				if(aCoins[i].eActive == Coin.Status.InPocket) {
					if (lowestPottedBall == -1) lowestPottedBall = i;
					ipotted++;
				}
			}
		}
		// scratch, ball-in-hand for opponent
		if(bCueBallSunk) {
			foul = true;
			msg.append(_S(R.string.foul_scratch));
		}
		// Failed to strike any ball
		if(firstCollIdx == -1) {
			foul = true;
			msg.append(_S(R.string.foul_fail_strike));
		}
		if(lowestPottedBall == -1) {
			// no ball was pocketed, check if a ball hit a rail
			int wallCollCount = 0;
			// on a break shot, bit 0 is ignored
			if(breakingShot) wallCollBits &= 0x7FFFFFFE;
			else wallCollBits &= 0x7FFFFFFF;
			while(wallCollBits != 0) {
				if((wallCollBits & 1) != 0) {
					wallCollCount++;
					// One rail contact is enough, so the scan stops at the first set bit.
					if(wallCollCount >= 1) break; // at least one needed
				}
				wallCollBits >>= 1;
			}
			if(wallCollCount < 1) {
				foul = true;
				if(breakingShot) msg.append(_S(R.string.foul_one_rail));
				else msg.append(_S(R.string.foul_one_rail2));
			}
		} else {
			if(!bCueBallSunk) {
				// count the number of balls in the opponent's pocket
				for(i = 1; i < MAXCOINS; i++) {
					// Balls in the opponent's pocket are credited to the opponent even on a foul,
					// but not on a scratch, because a scratch respots every pocketed ball below.
					if(aCoins[i].eActive == Coin.Status.InPocket && aCoins[i].pos.Equals(pockets[calledPocket2]))
						oppPoints++;
				}
			}
			if(!foul) {
				// balls potted in the called pocket count towards player points
				for (i = 1; i < MAXCOINS; i++)
					if (aCoins[i].eActive == Coin.Status.InPocket && aCoins[i].pos.Equals(pockets[calledPocket]))
						myPoints++;
			}
			// myPoints stays zero after a foul, so a foul never earns another turn.
			if(myPoints > 0) bPlayAgain = true;
		}
		// balls pocketed in neither called pocket await spotting
		for(i = 0; i < MAXCOINS; i++) {
			if(aCoins[i].eActive == Coin.Status.InPocket && !aCoins[i].pos.Equals(pockets[calledPocket])
					&& !aCoins[i].pos.Equals(pockets[calledPocket2])) {
				aCoins[i].SetActive(Coin.Status.AwaitingSpotting);
			}
		}
		
		// a foul costs a penalty point and one point
		int winner = -1;
		if(foul) {
			arrTeams[myTeam].penaltyPoints++;
			// A foul overrides any points counted this shot: the player's total drops by one
			// instead.
			myPoints = -1;
			// foulCount is only reset by a clean shot, so three fouls in a row across turns end
			// the frame.
			if((++arrTeams[myTeam].foulCount) >= 3) {
				msg.append(_S(R.string.foul_3_consec)); // fouled 3 consecutive times
				winner = 1 - nCurPlayer; // other wins
			}
		} else arrTeams[myTeam].foulCount = 0; // reset consecutive foul count
		
		// determine if respotting is needed
		if(!bPlayAgain || iactive == 0) {
			if(lowestPottedBall > 0) {
				if(bCueBallSunk) {
					// respot all pocketed balls when scratch occurs
					for(i = 1; i < MAXCOINS; i++) {
						if(aCoins[i].eActive == Coin.Status.InPocket) ReSpotBall(i, footSpot.x);
					}
				} else {
					// On a foul without a scratch, balls in the opponent's pocket stay down
					// because they already counted for the opponent.
					if(foul) {
						// respot all pocketed balls except those in the opponent's pocket
						for (i = 1; i < MAXCOINS; i++) {
							if (aCoins[i].eActive == Coin.Status.InPocket
									&& !aCoins[i].pos.Equals(pockets[calledPocket2]))
								ReSpotBall(i, footSpot.x);
						}
					}
				}
			}
		
			// respot invalid pocketings
			for(i = 1; i < MAXCOINS; i++) {
				if(aCoins[i].eActive == Coin.Status.AwaitingSpotting) {
					ReSpotBall(i, footSpot.x);
				}
			}
		}
		if(bCueBallSunk) {
			aCoins[0].SetActive(Coin.Status.RePosition);
			ballInHand = 1;
		}
		bOpeningShot = false;
		breakingShot = false;
		// Player names are compared by reference, so these stats count only when GetPlayerName
		// returns the same "You" literal.
		if(!foul && nCoinsPocketed > 0 && GetPlayerName(nCurPlayer) == "You") {
			if(GameSelection.maxBallsPottedInSingleStroke < nCoinsPocketed)
				GameSelection.maxBallsPottedInSingleStroke = nCoinsPocketed;
			GameSelection.totalBallsPotted += nCoinsPocketed;
		}
		// Pocketed balls are cleared before the penalty loop, which therefore looks for Inactive
		// balls still at the called pocket position.
		ClearPocketedCoins();
		
		// when the turn ends, respot one ball from own pocket per penalty point
		if((!bPlayAgain || iactive == 0) && arrTeams[myTeam].penaltyPoints > 0) {
			for(i = 1; i < MAXCOINS; i++) {
				if(aCoins[i].eActive == Coin.Status.Inactive && aCoins[i].pos.Equals(pockets[calledPocket])) {
					ReSpotBall(i, footSpot.x);
					if(--arrTeams[myTeam].penaltyPoints <= 0) break;
				}
			}
		}
		// add up the points - for opponent if any balls were pocketed in its pocket
		arrTeams[oppTeam].nTotalPoints += oppPoints;
		// add points for own balls pocketed
		arrTeams[myTeam].nTotalPoints += myPoints;
		// updated cash value
		UpdateCashValue(myPoints);
		// check if a winner is determined
		if(arrTeams[myTeam].nTotalPoints >= 8) winner = nCurPlayer;
		else if(arrTeams[oppTeam].nTotalPoints >= 8) winner = 1 - nCurPlayer;
		// A third consecutive foul sets winner earlier, even when neither total reaches 8.
		if (winner != -1) {
			arrTeams[arrPlayers[winner].nTeamIdx].framesWon++;
			nextState = GameState.eBoardOver;
			name = GetPlayerName(winner);
			if(name == "You") {
				msg.append(_S(R.string.you_win));
				if(GameSelection.opponent != GameSelection.Opponent.Self) GameSelection.UpdateStats(1, 0, 0);
			} else {
				msg.append(name + " " + _S(R.string.wins));
				if(GameSelection.opponent != GameSelection.Opponent.Self) GameSelection.UpdateStats(0, 1, 0);
			}
		}
		
		if(msg.length() > 0)
			SetStatusMsg(msg.substring(0, msg.length() - 1), foul ? 1 : 0);
		if (nextState == GameState.eContinueBoard)
			// if a ball counted, same player will get another chance
			AssignNextPlayer(bPlayAgain);
		else
			SetState(nextState);
	}
	
	@Override
	void ReSpotBall(int nIndex, float xStart) { // used in case of foul or penalty point ball
		float curXDisplacement = xStart;
		float curZDisplacement = 0;
		float dx, dz;
		int i, j;
		boolean bFree = true;
		
		// if the spot is taken, shift x until passing the table bound, then wrap back to 0
		do {
			bFree = true;
			// check both the marshalled destinations and the active balls
			for(i = 0; i < MAXCOINS; i++) {
				// The marshal destinations do not depend on i, so they are checked again on every
				// pass of the outer loop; the result is the same.
				for(j = 0; j < nMarshalCnt; j++) {
					dx = arrMI[j].posDest.x - curXDisplacement;
					dz = arrMI[j].posDest.y - curZDisplacement;
					// dee2 is the squared clearance; a spot is taken if any ball is closer than
					// that.
					if((dx * dx + dz * dz) < PoolBall.dee2) {
						bFree = false;
						break;
					}
				}
				if(aCoins[i].eActive == Coin.Status.Active) {
					dx = aCoins[i].pos.x - curXDisplacement;
					dz = aCoins[i].pos.y - curZDisplacement;
					if((dx * dx + dz * dz) < PoolBall.dee2) {
						bFree = false;
						break;
					}
				}
			}
			if(bFree) {
				// place the ball through a marshal entry
				aCoins[nIndex].curBaseY = aCoins[nIndex].boardBaseY;
				aCoins[nIndex].eActive = Coin.Status.Active;
				// The ball is placed through AddMarshalCoin so the move is animated and its
				// destination blocks the next respot in the same turn.
				AddMarshalCoin(nIndex, curXDisplacement, curZDisplacement, Coin.Status.Active);
				return;
			}
			curXDisplacement += PoolBall.radius;
			if(curXDisplacement >= (2 * footSpot.x - PoolBall.radius)) {
				curXDisplacement = 0;
			}
		} while(true);
	}
	
	@Override
	protected void UpdateScorePanel() {
		int original = R.drawable.snkr_col;
		String line1, line2;

		line1 = GetPlayerScore(0);
		line2 = GetPlayerScore(1);
		
		// Only the current player's panel line gets the indicator image; -1 means none.
		int []left = { (nCurPlayer == 0) ? original : -1,
						(nCurPlayer == 1) ? original : -1,
					   };
		SetScorePanelText(line1, line2, left[0], left[1]);
	}

	@Override
	protected String GetPlayerScore(int i) {
		StringBuilder sb = new StringBuilder();
		String name = GetPlayerName(i);
		// Names are cut to 12 characters so the score panel layout holds.
		int nameLen = name.length(); // max alloted 12 chars

		// If name is longer than 12, truncate it
		if (nameLen > 12)
			sb.append(name.substring(0, 12));
		else
			sb.append(name);

		// Classic layout: name, points and frames on separate lines
		if (Settings.eScorePanelMode == Settings.ScorePanelMode.Classic) {
			sb.append("\n");// newline
			// The right-hand panel (player 1) puts the values before the labels, mirroring player
			// 0.
			if (i == 1) {
				sb.append(arrTeams[i].nTotalPoints)
				.append(arrTeams[i].nTotalPoints >= 0 ? "  Points": "  Dues");
			} else {
				// A negative total, for example after fouls, is labelled as dues instead of
				// points.
				sb.append(arrTeams[i].nTotalPoints >= 0 ? "Points  ": "Dues  ")
				.append(arrTeams[i].nTotalPoints);
			}
			sb.append("\n");
			if (i == 1) {
				sb.append(arrTeams[i].framesWon).append("  ")
				.append(GetGameName());
			} else {
				sb.append(GetGameName()).append("  ")
				.append(arrTeams[i].framesWon);
			}
		} 
		// Simplified layout: name, then points and frames after '~'
		else {
			sb.append("~");
			sb.append(arrTeams[i].nTotalPoints >= 0 ? "Points": "Dues")
			.append("  ").append(arrTeams[i].nTotalPoints);
			sb.append("  ").append(GetGameName()).append("  ")
			.append(arrTeams[i].framesWon);
		}
		return sb.toString();
	}

	@Override
	protected void SaveGameExtra(ByteBuffer bb) {
		super.SaveGameExtra(bb);
		
		// write other specific variables
		for (int i = 0; i < nNumTeams; i++) {
			// The order of calledPocket then penaltyPoints per team must match LoadGameExtra
			// exactly.
			bb.putInt(arrTeams[i].calledPocket);
			bb.putInt(arrTeams[i].penaltyPoints);
		}
	}

	@Override
	protected void LoadGameExtra(ByteBuffer bb) throws Exception {
		super.LoadGameExtra(bb);
		
		// read other specific variables
		try {
			for (int i = 0; i < nNumTeams; i++) {
				arrTeams[i].calledPocket = bb.getInt();
				arrTeams[i].penaltyPoints = bb.getInt();
			}
		} catch (Exception e) {
			// Any read error, such as a buffer underflow from an older save, surfaces as a plain
			// Exception to the caller.
			throw new Exception();
		}
	}
	
	@Override
	boolean ComputeAutoplayerStroke(Vector2f[] positionAndStroke) {
		Vector2f S1 = aCoins[0].pos.Clone();
		// Average of rolling and sliding friction, used for every speed estimate below.
		float friction = (PoolBall.friction + PoolBall.slipFric) / 2.0f;
		autoPlayPointCount = 0;
		autoPlayerBlindStroke = false;
		Utils.cosf(Utils.DegToRad(20.0f));
		Vector2f[] reboundPoints = new Vector2f[6];
		Vector2f[] reboundNormals = new Vector2f[6];
		Vector2f[] strikerReboundPoints = new Vector2f[6];
		Vector2f[] strikerReboundNormals = new Vector2f[6];
		Vector2f[] tmpPockets = GetOffsetPocketPositions();
		Vector2f baselinePos;
		Vector2f strokeVector;
		strategyLoop: while (true) {
			// opening/break shot or blind stroke: shoot from near the head spot towards the foot spot
			if (bOpeningShot || breakingShot || autoPlayerBlindStroke) {
				Vector2f tmp1 = headSpot.Clone();
				if (bOpeningShot || breakingShot) {
					// On the break the cue ball is placed up to 40 units either way along x and up
					// to 60 units toward the side of the called pocket, aiming near the foot spot
					// with slight jitter.
					tmp1.Translate2DInPlace(40.0f - (float) (Math.random() * 80.0),
							(calledPocket == 5 ? -1.0f : 1.0f) * (float) (Math.random() * 60.0));
				}
				baselinePos = GetBaseLinePosition(tmp1);
				tmp1 = footSpot.Clone();
				if (bOpeningShot || breakingShot) {
					tmp1.Translate2DInPlace(0.0f, 2.0f - (float) (Math.random() * 4.0));
				}
				// Stroke strength is the distance times a random factor between 1.2 and 2.2.
				strokeVector = tmp1.sub(baselinePos).mul(1.2f + (float) Math.random());
				autoPlayPoints[autoPlayPointCount++] = tmp1;
				autoPlayPoints[autoPlayPointCount++] = baselinePos;
				break;
			}
			int ballStartIdx = 1;
			float dee2 = PoolBall.radius + PoolBall.radius;
			dee2 *= dee2;
			float angOfIncidence = 45.0f;
			float angOfIncidenceMin = 45.0f;
			float angOfIncidenceMax = 60.0f;
			boolean useIntermediateBall = false;
			boolean useObjectBallWallRebound = false;
			boolean useCueBallWallRebound = false;
			boolean ignorePockets = false;
			// strategies are relaxed step by step: wider angle, intermediate ball, object ball rebound,
			// cue ball rebound, wider angle again, ignoring pockets and finally a blind stroke
			angleLoop: while (true) {
				float minCosineAng = Utils.cosf(Utils.DegToRad(angOfIncidence));
				long nearestBallBits = 0L;
				targetLoop: while (true) {
					autoPlayPointCount = 0;
					int targetBall = -1;
					// Starts far above any squared table distance so the first candidate always
					// wins.
					float distNearest2 = 1e20f;
					// find the untried ball nearest to the called pocket
					for (int i = 1; i < MAXCOINS; i++) {
						if (aCoins[i].eActive == Coin.Status.Active) {
							if (autoPlayerBlindStroke) {
								autoPlayPointCount = 0;
								baselinePos = S1.Clone();
								strokeVector = aCoins[i].pos.sub(baselinePos).UnitVector()
										.mul(maxCuePower * maxCueTipOffset * (0.25f + 0.25f * (float) Math.random()));
								autoPlayPoints[autoPlayPointCount++] = aCoins[i].pos.Clone();
								autoPlayPoints[autoPlayPointCount++] = baselinePos;
								break angleLoop;
							}
							// nearestBallBits marks target balls already tried at this angle so
							// each attempt picks a new one. Ball indices must stay below 31 since
							// the shift is done on an int.
							if ((1 << i & nearestBallBits) == 0L) {
								float d2 = tmpPockets[calledPocket].sub(aCoins[i].pos).Length2();
								// Without rebounds or ignorePockets a target needs a clear
								// straight path to the called pocket.
								if (d2 < distNearest2 && (ignorePockets || useObjectBallWallRebound
										|| IsCoinPathObstacleFree(aCoins[i].pos, tmpPockets[calledPocket], i))) {
									distNearest2 = d2;
									targetBall = i;
								}
							}
						}
					}
					if (targetBall == -1) {
						if (angOfIncidence < angOfIncidenceMax) {
							angOfIncidence += 20.0f;
							// Leaves targetLoop only, so angleLoop restarts with the wider angle
							// and a fresh set of tried balls.
							break;
						}
						if (!useCueBallWallRebound && !useObjectBallWallRebound && !useIntermediateBall
								&& !ignorePockets) {
							useIntermediateBall = true;
							angOfIncidence = angOfIncidenceMin;
							break;
						}
						if (!useCueBallWallRebound && !useObjectBallWallRebound && !ignorePockets) {
							useObjectBallWallRebound = true;
							useIntermediateBall = false;
							angOfIncidence = angOfIncidenceMin;
							break;
						}
						if (!useCueBallWallRebound) {
							useCueBallWallRebound = true;
							useObjectBallWallRebound = false;
							useIntermediateBall = false;
							angOfIncidence = angOfIncidenceMin;
							break;
						}
						if (angOfIncidence < 75.0f) {
							useCueBallWallRebound = false;
							useObjectBallWallRebound = false;
							useIntermediateBall = false;
							angOfIncidence = 75.0f;
							angOfIncidenceMax = angOfIncidence;
							angOfIncidenceMin = angOfIncidence;
							break;
						}
						if (!ignorePockets) {
							ignorePockets = true;
							useCueBallWallRebound = false;
							useObjectBallWallRebound = false;
							useIntermediateBall = false;
							angOfIncidence = 75.0f;
							angOfIncidenceMax = angOfIncidence;
							angOfIncidenceMin = angOfIncidence;
							break;
						}
						if (!autoPlayerBlindStroke) {
							autoPlayerBlindStroke = true;
							useCueBallWallRebound = false;
							useObjectBallWallRebound = false;
							useIntermediateBall = false;
							angOfIncidenceMin = 20.0f;
							angOfIncidence = angOfIncidenceMin;
							break;
						}
						continue strategyLoop;
					}
					nearestBallBits |= (long) (1 << targetBall);
					Vector2f P = tmpPockets[calledPocket].Clone();
					// Random arrival speed of 4 to 7 at the pocket, so shots vary in strength.
					float finalTargetVel = 4.0f + 3.0f * (float) Math.random();
					autoPlayPoints[autoPlayPointCount] = P;
					Vector2f P_R = P;
					float finalTargetVel_R = finalTargetVel;
					int nCurPoint = -1;
					int numPoints = GetReboundPoints(P_R, aCoins[targetBall].pos, reboundPoints, reboundNormals,
							targetBall);
					while (true) {
						if (!useCueBallWallRebound && useObjectBallWallRebound) {
							// object ball goes to the pocket off a cushion, try the next rebound point
							autoPlayPointCount = 1;
							while (true) {
								nCurPoint++;
								if (nCurPoint >= numPoints) {
									break;
								}
								// Rebound points closer than 8 ball radii to the ball are skipped,
								// as are blocked legs either side of the rebound.
								if (aCoins[targetBall].pos.sub(reboundPoints[nCurPoint]).Length2()
										< PoolBall.radius * PoolBall.radius * 64.0f
										|| !IsCoinPathObstacleFree(aCoins[targetBall].pos, reboundPoints[nCurPoint],
										targetBall)
										|| !IsCoinPathObstacleFree(reboundPoints[nCurPoint], P_R, targetBall)) {
									continue;
								}
								float vpost = MinRequiredInitVel(P_R, reboundPoints[nCurPoint], finalTargetVel_R,
										friction);
								Vector2f vpostVec = P_R.sub(reboundPoints[nCurPoint]).UnitVector().mul(vpost);
								Vector2f vpostVecCollAxis = reboundNormals[nCurPoint]
										.mul(vpostVec.Dot(reboundNormals[nCurPoint]));
								// Works back through the cushion: the tangential part is kept and
								// the normal part is divided by -eCush to get the speed before
								// impact.
								Vector2f vpreVec = vpostVec.sub(vpostVecCollAxis).add(vpostVecCollAxis.div(-eCush));
								P = reboundPoints[nCurPoint];
								autoPlayPoints[autoPlayPointCount] = P;
								finalTargetVel = vpreVec.Length();
								break;
							}
							if (nCurPoint >= numPoints) {
								break;
							}
						}
						Vector2f C_I = null;
						Vector2f P_I = null;
						float finalTargetVel_I = finalTargetVel;
						int targetBall_I = targetBall;
						long ballBits = 0L;
						if (!useObjectBallWallRebound && useIntermediateBall) {
							C_I = StrikingCoinPreCollContactPos(PoolBall.radius, PoolBall.radius, P,
									aCoins[targetBall].pos);
							P_I = P;
						}
						while (true) {
							if (!useObjectBallWallRebound && useIntermediateBall) {
								// pick the intermediate ball best aligned with the target ball's contact point
								autoPlayPointCount = 1;
								Vector2f CP = P_I.sub(C_I).UnitVector();
								int mostAcuteBall = -1;
								float mostAcuteVal = -1.0f;
								// Only indices below 16 are scanned as intermediate balls.
								for (int k = ballStartIdx; k < 16; k++) {
									if (k != targetBall_I && (1 << k & ballBits) == 0L
											&& aCoins[k].eActive == Coin.Status.Active) {
										float OCdotCP = C_I.sub(aCoins[k].pos).UnitVector().Dot(CP);
										// The intermediate ball must lie within the cut angle
										// limit behind the contact point; the most direct
										// candidate is taken.
										if (OCdotCP >= minCosineAng && OCdotCP > mostAcuteVal) {
											mostAcuteBall = k;
											mostAcuteVal = OCdotCP;
										}
									}
								}
								if (mostAcuteBall == -1) {
									// No usable intermediate ball for this target, so try the next
									// target ball.
									continue targetLoop;
								}
								ballBits |= (long) (1 << mostAcuteBall);
								if (!IsCoinPathObstacleFree(aCoins[mostAcuteBall].pos, C_I, mostAcuteBall)) {
									continue;
								}
								float minInitVel = MinRequiredInitVel(P_I, aCoins[targetBall_I].pos, finalTargetVel_I,
										friction);
								float preCollStrikeVelAlongCollAxis = PreCollStrikingVel(minInitVel, mostAcuteBall,
										targetBall_I);
								float preCollIncidentVel = CalcIncidentVelFromProjection(preCollStrikeVelAlongCollAxis,
										CP, C_I.sub(aCoins[mostAcuteBall].pos).UnitVector());
								float initStrikerVel = MinRequiredInitVel(C_I, aCoins[mostAcuteBall].pos,
										preCollIncidentVel, friction);
								P = C_I;
								autoPlayPoints[autoPlayPointCount] = P;
								targetBall = mostAcuteBall;
								finalTargetVel = initStrikerVel;
							}
							Vector2f C = StrikingCoinPreCollContactPos(PoolBall.radius, PoolBall.radius, P,
									aCoins[targetBall].pos);
							autoPlayPointCount++;
							autoPlayPoints[autoPlayPointCount] = C;
							if (useCueBallWallRebound) {
								// cue ball reaches the contact point off a cushion
								autoPlayPointCount++;
								Vector2f B = S1;
								int nCurPoint1 = -1;
								int numPoints1 = GetReboundPoints(C, B, strikerReboundPoints, strikerReboundNormals, 0);
								while (true) {
									nCurPoint1++;
									if (nCurPoint1 >= numPoints1) {
										break;
									}
									Vector2f RC = C.sub(strikerReboundPoints[nCurPoint1]).UnitVector();
									Vector2f CP = P.sub(C).UnitVector();
									if (!ignorePockets && RC.Dot(CP) < minCosineAng
											|| !IsCoinPathObstacleFree(B, strikerReboundPoints[nCurPoint1], 0)
											|| !IsCoinPathObstacleFree(strikerReboundPoints[nCurPoint1], C, 0)) {
										continue;
									}
									float minInitVel = MinRequiredInitVel(P, aCoins[targetBall].pos, finalTargetVel,
											friction);
									float preCollStrikeVelAlongCollAxis = PreCollStrikingVel(minInitVel, cueBallIdx,
											targetBall);
									float preCollIncidentVel = CalcIncidentVelFromProjection(preCollStrikeVelAlongCollAxis,
											CP, RC);
									float vpostR = MinRequiredInitVel(C, strikerReboundPoints[nCurPoint1],
											preCollIncidentVel, friction);
									Vector2f vpostRVec = RC.UnitVector().mul(vpostR);
									Vector2f vpostRVecCollAxis = strikerReboundNormals[nCurPoint1]
											.mul(vpostRVec.Dot(strikerReboundNormals[nCurPoint1]));
									Vector2f vpreRVec = vpostRVec.sub(vpostRVecCollAxis)
											.add(vpostRVecCollAxis.div(-eCush));
									autoPlayPoints[autoPlayPointCount++] = strikerReboundPoints[nCurPoint1];
									MinRequiredInitVel(strikerReboundPoints[nCurPoint1], B, vpreRVec.Length(), friction);
									baselinePos = B;
									strokeVector = strikerReboundPoints[nCurPoint1].sub(B).UnitVector()
											.mul(maxCuePower * maxCueTipOffset * 0.8f);
									autoPlayPoints[autoPlayPointCount++] = B;
									CheckActualTrajectory(strokeVector, cueBallIdx, C);
									break angleLoop;
								}
							} else {
								// direct cue ball shot, with ball in hand several positions are tried
								Vector2f S2 = S1.Clone();
								Vector2f CP = P.sub(C).UnitVector();
								Vector2f CPNormal = CP.UnitNormal();
								int pairs = 1;
								if (aCoins[0].eActive == Coin.Status.RePosition) {
									// With ball in hand, each pair in ballInHandOffsets gives a
									// distance behind the contact point; the sideways offset grows
									// by two per pair (1, 3, 5...).
									pairs = ballInHandOffsets.length / 2;
								}
								int curPair = 0;
								while (curPair < pairs) {
									if (aCoins[0].eActive == Coin.Status.RePosition) {
										S2 = C.sub(CP.mul(ballInHandOffsets[curPair * 2]));
										S2.addInPlace(CPNormal.mul(curPair * 2 + 1));
										S2 = GetBaseLinePosition(S2);
									}
									curPair++;
									Vector2f S2C = C.sub(S2).UnitVector();
									float S2CdotCP = S2C.Dot(CP);
									// Reject cue ball positions whose cut angle exceeds the
									// current limit, unless pockets are ignored.
									if (!ignorePockets && !(S2CdotCP >= minCosineAng)) {
										continue;
									}
									// the cue ball position must not overlap an active ball
									int k;
									for (k = 1; k < MAXCOINS && (aCoins[k].eActive != Coin.Status.Active
											|| !(S2.sub(aCoins[k].pos).Length2() < dee2)); k++) {}
									if (k == MAXCOINS && IsCoinPathObstacleFree(S2, C, cueBallIdx)) {
										float minInitVel = MinRequiredInitVel(P, aCoins[targetBall].pos, finalTargetVel,
												friction);
										float preCollStrikeVelAlongCollAxis = PreCollStrikingVel(minInitVel, cueBallIdx,
												targetBall);
										float preCollIncidentVel = CalcIncidentVelFromProjection(preCollStrikeVelAlongCollAxis,
												CP, S2C);
										float initStrikerVel = MinRequiredInitVel(C, S2, preCollIncidentVel, friction);
										baselinePos = S2;
										autoPlayPointCount++;
										autoPlayPoints[autoPlayPointCount++] = S2;
										// Only two points means a plain direct shot, which uses a
										// fixed 75 percent of full power.
										if (autoPlayPointCount == 2) {
											strokeVector = S2C.mul(maxCuePower * maxCueTipOffset * 0.75f);
											break angleLoop;
										}
										if (aCoins[0].eActive == Coin.Status.RePosition) {
											strokeVector = S2C.mul(maxCuePower * maxCueTipOffset * 0.65f);
											break angleLoop;
										}
										// The computed speed is scaled up by 1/0.16, or 1/0.1 for
										// a blind stroke, to turn it into a stroke length.
										strokeVector = S2C.mul(initStrikerVel / (autoPlayerBlindStroke ? 0.1f : 0.16f));
										break angleLoop;
									}
								}
							}
							if (useObjectBallWallRebound) {
								break;
							}
							if (!useIntermediateBall) {
								continue targetLoop;
							}
						}
					}
				}
			}
			break;
		}
		// Error is added to every computed stroke, including the break.
		IntroduceAutoPlayerError(strokeVector);
		positionAndStroke[0] = baselinePos;
		positionAndStroke[1] = strokeVector;
		return true;
	}
}
