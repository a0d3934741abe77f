/*
 * Implements a three-ball pool round scored by stroke count. The cue ball sits at index 0 and
 * three object balls are racked in a small triangle behind the foot spot. Each played stroke adds
 * points to the shooter's team, and an inning ends when the table is cleared or the inning score
 * reaches the cutoff. After four innings the lower total wins. rackConfig connects
 * ArrangeForOpeningShot, which draws a random rack order and records it, with SyncRackConfig and
 * Rerack, which rebuild that same rack. AnalyzeStrokeOutcome runs after each stroke, and
 * ComputeAutoplayerStroke plans the computer's cue position and stroke by trying shot strategies
 * in turn.
 */
package com.kb.Carrom3D;

import android.opengl.Matrix;

import com.kb.Carrom3D.GameSelection.GameSelection;

import java.util.ArrayList;
import java.util.List;

public class PoolRegular3Ball extends PoolRegular8Ball {

	/**
	 * Innings finished so far by either side; ResetGame clears it and AnalyzeStrokeOutcome adds
	 * one whenever an inning ends.
	 */
	protected int innings;
	/**
	 * Inning score at which the inning ends; AnalyzeStrokeOutcome compares the team's nCurPoints
	 * against it after adding the stroke's points.
	 */
	protected final int CUTOFFSCORE;
	/**
	 * Count of finished innings, summed over both sides, at which the round is over.
	 */
	protected final int ROUND_INNINGS;

	/**
	 * MAXCOINS of 4 makes index 0 the cue ball and 1 to 3 the object balls, which the loops
	 * running from 1 to MAXCOINS rely on.
	 */
	PoolRegular3Ball()
	{
		ROUND_INNINGS = 4;
		CUTOFFSCORE = 6;
		innings = 0;
		MAXCOINS = 4;
		boardOverType = 4;
	}

	@Override
	String GetGameSvrBoardType()
	{
		return GetGameSvrBoardType("Pool3BallV18");
	}

	@Override
	String GetGameName()
	{
		return _S(R.string.rounds);
	}

	@Override
	boolean ResetGame(boolean bClearPoints, boolean switchPlayers)
	{
		// Once innings have been played, the base reset is told not to switch players; innings is
		// cleared only afterwards, so this test still sees the old count.
		boolean ret = super.ResetGame(bClearPoints, innings > 0? false: switchPlayers);
		innings = 0;
		return ret;
	}

	@Override
	void SyncRackConfig(String rack) {
		// A rack must be at least three uppercase letters, or the balls are left where they are;
		// only the first three characters are read.
		if (rack == null || rack.length() < 3 || !rack.matches("[A-Z]*"))
			return;
		rackConfig = rack;
		float xc = footSpot.x;
		// dy is one radius plus the gap, and dx = sqrt(3)*dy is the row spacing of a touching
		// triangle, e.g. dy = 1 gives dx ≈ 1.732.
		float dx, dy = PoolBall.radius + coinGap;
		dx = Utils.sqrtf(3)*dy;

		// Row 0 holds one ball at y = 0 and row 1 holds two balls at y = -dy and +dy; each letter
		// minus 'A' is a ball index, so "BCD" puts ball 1 at the apex.
		for(int i=0, k=0; i<2; i++)
			for(int j=0; j<=i; j++)
				aCoins[rackConfig.charAt(k++) - 'A'].SetPos(xc+ i*dx, (2*j-i)*dy);
	}

	@Override
	public void ArrangeForOpeningShot()
	{
		bOpeningShot = true;
		breakingShot = true;
		float xc = footSpot.x;
		float dx, dy = PoolBall.radius + coinGap;
		dx = Utils.sqrtf(3)*dy;
		List<Integer> ls = new ArrayList<>();
		int i, j, k;
		// Object ball indices still to place; each is removed once drawn, so every ball is placed
		// once.
		for (i=1; i<MAXCOINS; i++)
			ls.add(i);
		aCoins[cueBallIdx].pos.x = headSpot.x;
		aCoins[cueBallIdx].pos.y = 0;
		char [] rack = new char[3];
		for(i=0, k=-1; i<2; i++)
			for(j=0; j<=i; j++) {
				k++;
				// idx is uniform over the remaining list; the check below keeps it inside the list
				// bounds.
				int idx = (int) (Math.random() * ls.size());
				if (idx == ls.size())
					idx--;
				int coinIdx = ls.remove(idx);
				// The drawn index is stored as a letter so SyncRackConfig and Rerack can rebuild
				// this layout.
				rack[k] = (char)('A' + coinIdx);
				aCoins[coinIdx].SetPos(xc + i*dx, (2*j-i)*dy);
			}
		rackConfig = String.copyValueOf(rack);
		// One pooled matrix, released at the end, gives every ball the same start orientation: a
		// 135-degree turn about z, then 90 degrees about y.
		MatrixF tmpM1 = matrixFFactory.Fetch();
		Matrix.setIdentityM(tmpM1.f, 0);
		Matrix.rotateM(tmpM1.f, 0, 135, 0, 0, 1);
		Matrix.rotateM(tmpM1.f, 0, 90, 0, 1, 0);
		for (i = 0; i<MAXCOINS; i++) {
			aCoins[i].ClearVel();
			aCoins[i].angVel.clear();
			aCoins[i].SetActive(Coin.Status.Active);
			aCoins[i].curBaseY = aCoins[i].boardBaseY;
			System.arraycopy(tmpM1.f, 0, aCoins[i].curRotMatrix, 0, 16);
		}
		matrixFFactory.Release(1);
	}

	/**
	 * Rebuilds the stored rack for a new inning and sets up a breaking shot with the cue ball in
	 * hand on the head spot.
	 */
	protected void Rerack() {
		SyncRackConfig(rackConfig);
		aCoins[0].pos.CopyOf(headSpot);
		aCoins[0].eActive = Coin.Status.RePosition;
		ballInHand = 1;
		breakingShot = true;
		// This loop sets every ball back to Active, the cue ball included, so callers that want
		// the cue ball placed by hand set RePosition again, as AnalyzeStrokeOutcome does.
		for (int i = 0; i < MAXCOINS; i++) {
			aCoins[i].ClearVel();
			aCoins[i].angVel.clear();
			aCoins[i].SetActive(Coin.Status.Active);
			aCoins[i].curBaseY = aCoins[i].boardBaseY;
		}
	}

	@Override
	boolean isLegalObjectAimedAt(int gamePieceIdx)
	{
		// Any ball may be struck first in this game.
		return true;
	}

	@Override
	void AnalyzeStrokeOutcome() {
		// A timed-out stroke adds no points: the cue ball goes in hand (1 on a break, 2 otherwise)
		// and AssignNextPlayer gets false, skipping all inning accounting.
		if (shotTimedOut) {
			StringBuilder msg = new StringBuilder(_S(R.string.failed_execute_shot));
			String name = GetPlayerName(nCurPlayer);
			if (name == "You")
				msg.append(_S(R.string.foul_1_penalty));
			else
				msg.append(name).append(" ").append(_S(R.string.foul_player_1_penalty));
			SetStatusMsg(msg.toString(), 1);
			aCoins[0].SetActive(Coin.Status.RePosition);
			ballInHand = breakingShot ? 1 : 2;
			AssignNextPlayer(false);
			return;
		}

		GameBoard.GameState nextState = GameBoard.GameState.eContinueBoard;
		boolean bCueBallSunk, bPlayAgain;

		if (bOpeningShot && nNumBreakShots > 0)
			nNumBreakShots--;

		// points is what the stroke costs the shooter: 1 normally, 2 on a scratch. cashPoints
		// counts the object balls now marked InPocket.
		int i, lowestActiveBall = -1, lowestPocketedBall = -1,  cashPoints = 0, points = 1;
		// Statuses are read before ClearPocketedCoins runs below; lowestActiveBall stays -1 only
		// when no object ball remains on the table.
		for (i = 1; i < MAXCOINS; i++) {
			if (lowestActiveBall == -1 && aCoins[i].eActive == Coin.Status.Active)
				lowestActiveBall = i;
			if (aCoins[i].eActive == Coin.Status.InPocket) {
				if (lowestPocketedBall == -1)
					lowestPocketedBall = i;
				cashPoints++;
			}
		}

		bPlayAgain = true;
		bCueBallSunk = aCoins[0].eActive == Coin.Status.InPocket;
		bOpeningShot = breakingShot = false;

		// Personal potting stats count only the human player's strokes that did not scratch.
		if (!bCueBallSunk && nCoinsPocketed > 0 && GetPlayerName(nCurPlayer) == "You") {
			if (GameSelection.maxBallsPottedInSingleStroke < nCoinsPocketed)
				GameSelection.maxBallsPottedInSingleStroke = nCoinsPocketed;
			GameSelection.totalBallsPotted += nCoinsPocketed;
		}

		ClearPocketedCoins();

		StringBuilder msg = new StringBuilder();
		if (bCueBallSunk) { // Scratch: two penalty points and ball in hand
			msg.append(_S(R.string.foul_scratch));
			points = 2;
			cashPoints = -1;
			// Ball in hand is given only while object balls remain; a scratch that also clears the
			// table ends the inning below.
			if (lowestActiveBall > 0) {
				ballInHand = 1;
			}
		}
		int idx = arrPlayers[nCurPlayer].nTeamIdx;
		// The inning score decides the cutoff, while nTotalPoints accumulates across innings and
		// decides the winner.
		arrTeams[idx].nCurPoints += points;
		arrTeams[idx].nTotalPoints += points;
		UpdateCashValue(cashPoints);
		// An inning ends on a cleared table or at the cutoff. For example, at 5 points a scratch
		// makes 7 and ends it with balls left; at 3 points, pocketing the last ball makes 4 and
		// ends it.
		if (lowestActiveBall == -1 || arrTeams[idx].nCurPoints >= CUTOFFSCORE) {
			innings++;
			// The cutoff message appears only when balls remain, since clearing the table is the
			// ordinary end.
			if (arrTeams[idx].nCurPoints >= CUTOFFSCORE && lowestActiveBall > 0) {
				String name = GetPlayerName(nCurPlayer);
				if (name == "You")
					msg.append(_S(R.string.you_reached_cutoff)).append("\n").append(_S(R.string.your_turn_end));
				else
					msg.append(name).append(" ").append(_S(R.string.reached_cutoff)).append("\n").append(name).append(_S(R.string.turn_end));
			}
			// Only the inning score restarts; the total carries into later innings.
			arrTeams[idx].nCurPoints = 0;
			if (innings >= ROUND_INNINGS) {
				nextState = GameBoard.GameState.eBoardOver;
				int winner = -1;
				// The opponent is player 1 - nCurPlayer. Fewer total points wins: a shooter with
				// 20 against 22 wins, and equal totals leave winner at -1 for a tie.
				int idx2 = arrPlayers[(1 - nCurPlayer)].nTeamIdx;
				if (arrTeams[idx].nTotalPoints < arrTeams[idx2].nTotalPoints)
					winner = nCurPlayer;
				else if (arrTeams[idx].nTotalPoints > arrTeams[idx2].nTotalPoints)
					winner = 1-nCurPlayer;

				if (winner != -1) {
					arrTeams[arrPlayers[winner].nTeamIdx].framesWon++;
					String name = GetPlayerName(winner);
					if (name == "You") {
						if (msg.length() > 0)
							msg.append("\n");
						msg.append(_S(R.string.win_round));
						// Global win and loss stats change only when the opponent is not Self.
						if (GameSelection.opponent != GameSelection.Opponent.Self)
							GameSelection.UpdateStats(1, 0, 0);
					}
					else {
						if (msg.length() > 0)
							msg.append("\n");
						msg.append(name).append(" ").append(_S(R.string.wins_round));
						if (GameSelection.opponent != GameSelection.Opponent.Self)
							GameSelection.UpdateStats(0, 1, 0);
					}
				}
				else {
					if (msg.length() > 0)
						msg.append("\n");
					msg.append(_S(R.string.round_tie));
					if (GameSelection.opponent != GameSelection.Opponent.Self)
						GameSelection.UpdateStats(0, 0, 0);
				}
			}
			else {
				// The same rack is rebuilt, the turn is not kept, and the next shooter starts with
				// the cue ball in hand.
				Rerack();
				bPlayAgain = false;
				ballInHand = 1;
				aCoins[cueBallIdx].SetActive(Coin.Status.RePosition);
			}
		}

		if (msg.length() > 0)
			SetStatusMsg(msg.toString(), 0);

		// After an ordinary stroke bPlayAgain is still true, so AssignNextPlayer gets true; only
		// an inning end passes false.
		if(nextState == GameBoard.GameState.eContinueBoard) {
			AssignNextPlayer(bPlayAgain);
		}
		else {
			SetState(nextState);
		}
	}

	/**
	 * Writes the cue position to positionAndStroke[0] and the stroke vector to
	 * positionAndStroke[1], records the planned path in autoPlayPoints, and always returns true.
	 */
	@Override
	boolean ComputeAutoplayerStroke(Vector2f[] positionAndStroke)
	{
		Vector2f C, C_I, P, P_I, P_R, B, S1, S2, CP, CPNormal, RC, S2C, vpostVec, vpreVec, vpostRVec, vpreRVec, vpostVecCollAxis, vpostRVecCollAxis, strokeVector, baselinePos;
		int i, j, k, nCurPoint, ballNearest, pocketNearest, mostAcuteBall, curPair, pairs, nCurPointR, numPointsR, targetBall, targetBall_I, numPoints, objBallBits, ballStartIdx;
		float OCdotCP, S2CdotCP, mostAcuteVal, d2, dee2, distNearest2, vpost, vpostR, initStrikerVel, minCosineAng;
		float angOfIncidence, angOfIncidenceMax, angOfIncidenceMin, finalTargetVel, finalTargetVel_R, finalTargetVel_I, minInitVel, preCollStrikeVelAlongCollAxis, preCollIncidentVel;
		// Speed estimates use the mean of rolling and slip friction.
		float friction =  (PoolBall.friction + PoolBall.slipFric)*0.5f;
		long ballBits;
		short pocketBits;
		boolean useCueBallWallRebound, useObjectBallWallRebound, useIntermediateBall, ignorePockets;
		// n is how many object balls are tried in each pass.
		final int n = 3;

		S1 = aCoins[0].pos.Clone();
		autoPlayPointCount = 0;
		autoPlayerBlindStroke = false;
		Vector2f [] reboundPoints = new Vector2f[6];
		Vector2f [] reboundNormals = new Vector2f[6];
		Vector2f [] strikerReboundPoints = new Vector2f[6];
		Vector2f [] strikerReboundNormals = new Vector2f[6];
		Vector2f [] tmpPockets = GetOffsetPocketPositions();

		searchStroke:
		while (true) {
			// Opening, breaking or blind shot: stroke from around the head spot towards the foot spot
			if (bOpeningShot || breakingShot || autoPlayerBlindStroke) {
				Vector2f tmp1 = headSpot.Clone();
				if (bOpeningShot || breakingShot)
					tmp1.Translate2DInPlace(40.0f - (float) (Math.random()*80.0), 60.0f - (float) (Math.random()*120.0));
				baselinePos = GetBaseLinePosition(tmp1);
				tmp1 = footSpot.Clone();
				strokeVector = tmp1.sub(baselinePos).mul(1.2f + (float) Math.random());
				autoPlayPoints[autoPlayPointCount++] = tmp1;
				autoPlayPoints[autoPlayPointCount++] = baselinePos;
				break;
			}

			ballStartIdx = 1;
			// dee2 is the squared centre distance of two touching balls; a cue position closer
			// than that to an object ball would overlap it.
			dee2 = (PoolBall.radius+PoolBall.radius);
			dee2 *= dee2;
			// Each strategy is tried at a 45-degree cut limit and then at 65 after adding 20; once
			// the angle is no longer below 60, the next strategy is chosen at the end of the loop.
			angOfIncidence = angOfIncidenceMin = 45.0f;
			angOfIncidenceMax = 60.0f;
			useIntermediateBall = false;
			useObjectBallWallRebound = false;
			useCueBallWallRebound = false;
			ignorePockets = false;

			strokeFound:
			while (true) {
				// A path qualifies when its direction's dot product with the required direction is
				// at least this cosine, about 0.707 at 45 degrees and 0.423 at 65.
				minCosineAng = Utils.cosf(Utils.DegToRad(angOfIncidence));
				// objBallBits marks balls already chosen in this pass, so the nearest-ball search
				// picks a new one each time.
				objBallBits = 0;
				for (i = 0; i < n; i++) {
					if (!autoPlayerBlindStroke && aCoins[cueBallIdx].eActive != Coin.Status.RePosition) {
						// Nearest object ball reachable by the cue ball without obstruction
						ballNearest = -1;
						distNearest2 = 1e20f;
						for (k = ballStartIdx; k < 4; k++) {
							if (aCoins[k].eActive != Coin.Status.Active || ((1 << k) & objBallBits) != 0)
								continue;
							d2 = aCoins[0].pos.sub(aCoins[k].pos).Length2();
							if (d2 < distNearest2 && IsCoinPathObstacleFree(aCoins[0].pos, aCoins[k].pos, k)) {
								distNearest2 = d2;
								ballNearest = k;
							}
						}
						// With no reachable ball, or with the cue ball in hand, balls are taken in
						// index order.
						if (ballNearest == -1) {
							j = ballStartIdx + i;
						}
						else {
							j = ballNearest;
							objBallBits |= 1 << ballNearest;
						}
					}
					else {
						j = ballStartIdx + i;
					}

					if (aCoins[j].eActive != Coin.Status.Active)
						continue;

					// A blind stroke aims straight at the first active candidate with 25 to 50
					// percent of maxCuePower*maxCueTipOffset.
					if (autoPlayerBlindStroke) {
						autoPlayPointCount = 0;
						baselinePos = S1.Clone();
						strokeVector = aCoins[j].pos.sub(baselinePos).UnitVector().mul(maxCuePower * maxCueTipOffset * (0.25f + 0.25f * (float)Math.random()));
						autoPlayPoints[autoPlayPointCount++] = aCoins[j].pos.Clone();
						autoPlayPoints[autoPlayPointCount++] = baselinePos;
						break strokeFound;
					}

					// pocketBits marks pockets already tried for this ball, so each pass of
					// nextPocket takes the nearest untried one.
					pocketBits = 0;
					nextPocket:
					while (true) {
						autoPlayPointCount = 0;
						pocketNearest = -1;
						distNearest2 = 1e20f;
						for (k=0; k < NumPockets(); k++) {
							if(((1 << k) & pocketBits) != 0)
								continue;
							d2 = tmpPockets[k].sub(aCoins[j].pos).Length2();
							// The clear-path test to the pocket is skipped when pockets are
							// ignored or the ball is to reach the pocket via a cushion.
							if (d2 < distNearest2 && (ignorePockets || useObjectBallWallRebound || IsCoinPathObstacleFree(aCoins[j].pos, tmpPockets[k], j))) {
								distNearest2 = d2;
								pocketNearest = k;
							}
						}
						if(pocketNearest == -1)
							break;
						pocketBits |= (1 << pocketNearest);
						P = tmpPockets[pocketNearest].Clone();
						// Speed the object ball should still have on reaching the pocket
						finalTargetVel = 4.0f + 3.0f*(float)Math.random();
						targetBall = j;
						autoPlayPoints[autoPlayPointCount] = P;
						P_R = P;
						finalTargetVel_R = finalTargetVel;
						nCurPoint = -1;
						numPoints = GetReboundPoints(P_R, aCoins[targetBall].pos, reboundPoints, reboundNormals, targetBall);
						while (true) {
							// Possible Rebound of target ball against cushions before pocketing
							if (!useCueBallWallRebound && useObjectBallWallRebound) {
								autoPlayPointCount = 1;
								while (++nCurPoint < numPoints) {
									// Rebound points within 8 radii of the ball (squared distance
									// under 64 r²) or with either leg blocked are skipped.
									if(aCoins[targetBall].pos.sub(reboundPoints[nCurPoint]).Length2() < PoolBall.radius*PoolBall.radius*64.0f || !IsCoinPathObstacleFree(aCoins[targetBall].pos, reboundPoints[nCurPoint], targetBall) || !IsCoinPathObstacleFree(reboundPoints[nCurPoint], P_R, targetBall))
										continue;
									vpost = MinRequiredInitVel(P_R, reboundPoints[nCurPoint], finalTargetVel_R, friction);
									vpostVec = (P_R.sub(reboundPoints[nCurPoint])).UnitVector().mul(vpost);
									vpostVecCollAxis = reboundNormals[nCurPoint].mul(vpostVec.Dot(reboundNormals[nCurPoint]));
									// The needed post-cushion velocity is split along the cushion
									// normal, and that part is divided by -eCush to get the
									// incoming velocity. With eCush 0.8, a normal speed of 4 after
									// the bounce needs 5 before it, reversed.
									vpreVec = vpostVec.sub(vpostVecCollAxis).add(vpostVecCollAxis.div(-eCush));
									P = reboundPoints[nCurPoint];
									autoPlayPoints[autoPlayPointCount] = P;
									finalTargetVel = vpreVec.Length();
									break;
								}
								// With no rebound point left, control returns to nextPocket for
								// another pocket.
								if(nCurPoint >= numPoints)
									break;
							}

							C_I = null;
							P_I = null;
							finalTargetVel_I = finalTargetVel;
							targetBall_I = targetBall;
							ballBits = 0;
							// Possibly reach the target ball through an intermediate ball
							if (!useObjectBallWallRebound && useIntermediateBall) {
								// C_I is where a helper ball must touch the target to send it
								// toward P.
								C_I = StrikingCoinPreCollContactPos(PoolBall.radius, PoolBall.radius, P, aCoins[targetBall].pos);
								P_I = P;
							}
							while (true) {
								if (!useObjectBallWallRebound && useIntermediateBall) {
									autoPlayPointCount = 1;
									CP = (P_I.sub(C_I)).UnitVector();
									mostAcuteBall = -1;
									mostAcuteVal = -1.0f;
									// The helper is the active, untried ball other than the target
									// whose approach to C_I is most nearly along the required
									// direction and within the cut limit.
									for (k = ballStartIdx; k < 4; k++) {
										if(k == targetBall_I || ((1<<k) & ballBits) != 0 || aCoins[k].eActive != Coin.Status.Active)
											continue;
										OCdotCP = (C_I.sub(aCoins[k].pos)).UnitVector().Dot(CP);
										if(OCdotCP >= minCosineAng && OCdotCP > mostAcuteVal) {
											mostAcuteVal = OCdotCP;
											mostAcuteBall = k;
										}
									}
									// With no helper left, this pocket is given up.
									if(mostAcuteBall == -1)
										continue nextPocket;
									ballBits |= (1<<mostAcuteBall);
									if (!IsCoinPathObstacleFree(aCoins[mostAcuteBall].pos, C_I, mostAcuteBall))
										continue;
									// Speeds are chained backwards: the target's needed start
									// speed gives the helper's speed at impact, which gives the
									// helper's needed start speed; that becomes the final speed
									// the cue ball must deliver.
									minInitVel = MinRequiredInitVel(P_I, aCoins[targetBall_I].pos, finalTargetVel_I, friction);
									preCollStrikeVelAlongCollAxis = PreCollStrikingVel(minInitVel, mostAcuteBall, targetBall_I);
									preCollIncidentVel = CalcIncidentVelFromProjection(preCollStrikeVelAlongCollAxis, CP, (C_I.sub(aCoins[mostAcuteBall].pos)).UnitVector());
									initStrikerVel = MinRequiredInitVel(C_I, aCoins[mostAcuteBall].pos, preCollIncidentVel, friction);
									// From here P and targetBall refer to the helper, so the cue
									// ball code below aims at it unchanged.
									P = C_I;
									autoPlayPoints[autoPlayPointCount] = P;
									targetBall = mostAcuteBall;
									finalTargetVel = initStrikerVel;
								}
								// C is where the cue ball centre must be at contact to drive
								// targetBall toward P.
								C = StrikingCoinPreCollContactPos(PoolBall.radius, PoolBall.radius, P, aCoins[targetBall].pos);
								autoPlayPointCount++;
								autoPlayPoints[autoPlayPointCount] = C;
								// Possible Rebound of striker ball against cushions for collision with Target Ball
								if(useCueBallWallRebound) {
									autoPlayPointCount++;
									B = S1;
									nCurPointR = -1;
									// Rebound points are sought on cushions between the contact
									// point and the cue ball's current position.
									numPointsR = GetReboundPoints(C, B, strikerReboundPoints, strikerReboundNormals, 0);
									while (++nCurPointR < numPointsR) {
										RC = (C.sub(strikerReboundPoints[nCurPointR])).UnitVector();
										CP = (P.sub(C)).UnitVector();
										// Unless pockets are ignored, the leg from the cushion
										// must meet the cut limit, and both legs must be clear.
										if(((!ignorePockets) && RC.Dot(CP) < minCosineAng) || !IsCoinPathObstacleFree(B, strikerReboundPoints[nCurPointR], 0) || !IsCoinPathObstacleFree(strikerReboundPoints[nCurPointR], C, 0))
											continue;
										minInitVel = MinRequiredInitVel(P, aCoins[targetBall].pos, finalTargetVel, friction);
										preCollStrikeVelAlongCollAxis = PreCollStrikingVel(minInitVel, cueBallIdx, targetBall);
										preCollIncidentVel = CalcIncidentVelFromProjection(preCollStrikeVelAlongCollAxis, CP, RC);
										vpostR = MinRequiredInitVel(C, strikerReboundPoints[nCurPointR], preCollIncidentVel, friction);
										vpostRVec = RC.UnitVector().mul(vpostR);
										vpostRVecCollAxis = strikerReboundNormals[nCurPointR].mul(vpostRVec.Dot(strikerReboundNormals[nCurPointR]));
										vpreRVec = vpostRVec.sub(vpostRVecCollAxis).add(vpostRVecCollAxis.div(-eCush));
										autoPlayPoints[autoPlayPointCount++] = strikerReboundPoints[nCurPointR];
										MinRequiredInitVel(strikerReboundPoints[nCurPointR], B, vpreRVec.Length(), friction);
										baselinePos = B;
										// The cushion shot uses a fixed 0.8 of full power along
										// the first leg.
										strokeVector = strikerReboundPoints[nCurPointR].sub(B).UnitVector().mul(maxCuePower*maxCueTipOffset*0.8f);
										autoPlayPoints[autoPlayPointCount++] = B;
										CheckActualTrajectory(strokeVector, cueBallIdx, C);
										break strokeFound;
									}
								}
								else {
									S2 = S1.Clone();
									CP = (P.sub(C)).UnitVector();
									CPNormal = CP.UnitNormal();
									pairs = 1;
									// With the cue ball in hand, one position is tried per pair in
									// ballInHandOffsets. Each backs off from C along the shot line
									// by the pair's first value, moves sideways by 1, 3, 5 and so
									// on, and is then clamped by GetBaseLinePosition.
									if (aCoins[0].eActive == Coin.Status.RePosition)
										pairs = ballInHandOffsets.length/2;
									for (curPair = -1; ++curPair < pairs; ) {
										if (aCoins[0].eActive == Coin.Status.RePosition) {
											S2 = C.sub(CP.mul(ballInHandOffsets[curPair*2]));
											S2.addInPlace(CPNormal.mul(curPair*2+1));
											S2 = GetBaseLinePosition(S2);
										}
										S2C = (C.sub(S2)).UnitVector();
										S2CdotCP = S2C.Dot(CP);
										if (!ignorePockets && !(S2CdotCP >= minCosineAng))
											continue;
										// Cue ball position must not overlap any object ball
										for(k=1; k<MAXCOINS ;k++) {
											if(aCoins[k].eActive != Coin.Status.Active)
												continue;
											if(S2.sub(aCoins[k].pos).Length2() < dee2)
												break;
										}
										// k reaches MAXCOINS only when the overlap loop ran
										// without a break.
										if (k == MAXCOINS && IsCoinPathObstacleFree(S2, C, cueBallIdx)) {
											minInitVel = MinRequiredInitVel(P, aCoins[targetBall].pos, finalTargetVel, friction);
											preCollStrikeVelAlongCollAxis = PreCollStrikingVel(minInitVel, cueBallIdx, targetBall);
											preCollIncidentVel = CalcIncidentVelFromProjection(preCollStrikeVelAlongCollAxis, CP, S2C);
											initStrikerVel = MinRequiredInitVel(C, S2, preCollIncidentVel, friction);
											baselinePos = S2;
											autoPlayPointCount++;
											autoPlayPoints[autoPlayPointCount++] = S2;
											// With the cue ball in hand the stroke uses 0.4 of
											// full power; otherwise the needed start speed is
											// divided by 0.16, so a speed of 10 gives a stroke of
											// length 62.5.
											if(autoPlayPointCount==2)
												strokeVector = S2C.mul(maxCuePower*maxCueTipOffset*0.65f);
											else if(aCoins[0].eActive == Coin.Status.RePosition)
												strokeVector = S2C.mul(maxCuePower*maxCueTipOffset*0.4f);
											else
												strokeVector = S2C.mul(initStrikerVel/(autoPlayerBlindStroke ? 0.1f: 0.16f));
											break strokeFound;
										}
									}
								}
								// A failed cushion shot tries the next rebound point, a direct
								// shot tries the next pocket, and a combination tries another
								// helper.
								if(useObjectBallWallRebound)
									break;

								if(!useIntermediateBall)
									continue nextPocket;
							}
						}
					}
				}

				// After both angle steps fail, the strategies run in this order: direct,
				// combination, object ball off a cushion, cue ball off a cushion. The sequence
				// then repeats at a fixed 75 degrees, then runs direct and cue-cushion shots with
				// pocket paths and cut limits ignored, and ends with a blind stroke. If no object
				// ball is active even then, searchStroke restarts with the head-spot stroke.
				if (!(angOfIncidence < angOfIncidenceMax)) {
					if(!useCueBallWallRebound && !useObjectBallWallRebound && !useIntermediateBall && !ignorePockets) {
						useIntermediateBall = true;
						angOfIncidence = angOfIncidenceMin;
					}
					else if(!useCueBallWallRebound && !useObjectBallWallRebound  && !ignorePockets) {
						useObjectBallWallRebound = true;
						useIntermediateBall = false;
						angOfIncidence = angOfIncidenceMin;
					}
					else if(!useCueBallWallRebound) {
						useCueBallWallRebound = true;
						useObjectBallWallRebound = false;
						useIntermediateBall = false;
						angOfIncidence = angOfIncidenceMin;
					}
					else if (angOfIncidence < 75.0f) {
						useCueBallWallRebound = false;
						useObjectBallWallRebound = false;
						useIntermediateBall = false;
						angOfIncidenceMin = angOfIncidenceMax = angOfIncidence = 75.0f;
					}
					else if(!ignorePockets) {
						ignorePockets = true;
						useCueBallWallRebound = false;
						useObjectBallWallRebound = false;
						useIntermediateBall = false;
						angOfIncidenceMin = angOfIncidenceMax = angOfIncidence = 75.0f;
					}
					else if (!autoPlayerBlindStroke) {
						autoPlayerBlindStroke = true;
						useCueBallWallRebound = false;
						useObjectBallWallRebound = false;
						useIntermediateBall = false;
						angOfIncidence = angOfIncidenceMin = 20.0f;
					}
					else
						continue searchStroke;
				}
				else
					angOfIncidence += 20.0f;
			}
			break;
		}

		// The chosen stroke passes through IntroduceAutoPlayerError before it is returned.
		IntroduceAutoPlayerError(strokeVector);

		positionAndStroke[0] = baselinePos;
		positionAndStroke[1] = strokeVector;
		return true;
	}
}
