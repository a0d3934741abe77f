package com.kb.Carrom3D;
import com.kb.Carrom3D.Settings.Settings;

public class PoolRegular8Ball extends GameBoard {

	Vector2f headSpot = new Vector2f(0,0);
	Vector2f footSpot = new Vector2f(0,0);

	int tableOpen = 0;
	boolean breakingShot = true;

	protected int cueBallIdx = 0;

	/* pairs of (back along the shot line, sideways) offsets tried for a ball in hand */
	final protected int[] ballInHandOffsets;

	@Override
	boolean ComputeAutoplayerStroke(Vector2f[] positionAndStroke) {
		final Vector2f S1 = aCoins[cueBallIdx].pos.Clone();
		final float friction = (PoolBall.friction + PoolBall.slipFric) / 2f;
		int ballStartIdx = 1, n = 7;
		autoPlayPointCount = 0;
		autoPlayerBlindStroke = false;
		Vector2f tmp1;
		Vector2f[] reboundPoints = new Vector2f[6];
		Vector2f[] reboundNormals = new Vector2f[6];
		Vector2f[] strikerReboundPoints = new Vector2f[6];
		Vector2f[] strikerReboundNormals = new Vector2f[6];
		Vector2f[] tmpPockets = GetOffsetPocketPositions();

		checkAutoPlayer: while (true) {
			// Opening and break shots, and blind strokes that found no target, shoot from near the
			// head spot toward the foot spot with a random scale of 1.2 to 2.2 times the distance.
			if (bOpeningShot || breakingShot || autoPlayerBlindStroke) {
				Vector2f S;
				tmp1 = headSpot.Clone();
				if (bOpeningShot || breakingShot)
					tmp1.Translate2DInPlace(
							40f - (float)(Math.random() * 80),
							60f - (float)(Math.random() * 120));
				S = GetBaseLinePosition(tmp1);
				tmp1 = footSpot.Clone();
				if (bOpeningShot || breakingShot)
					tmp1.Translate2DInPlace(0, 2f - (float)(Math.random() * 4));
				Vector2f V = tmp1.sub(S).mul(1.2f + (float)Math.random());
				autoPlayPoints[autoPlayPointCount++] = tmp1;
				autoPlayPoints[autoPlayPointCount++] = S;
				positionAndStroke[0] = S;
				positionAndStroke[1] = V;
				break checkAutoPlayer;
			}

			ballStartIdx = 1;
			/* the 8 ball is only targeted once the player's own balls are gone */
			int ballIgnoreIdx = 8;
			// tableOpen 1 gives player 0 balls 1 to 7 and player 1 balls 9 to 15; tableOpen 2
			// swaps them. With tableOpen 0 all fifteen balls 1 to 15 are candidates, the 8 ball
			// being skipped through ballIgnoreIdx.
			if ((tableOpen == 1 && nCurPlayer == 0) || (tableOpen == 2 && nCurPlayer == 1)) {
				ballStartIdx = 1;
			} else if ((tableOpen == 1 && nCurPlayer == 1) || (tableOpen == 2 && nCurPlayer == 0)) {
				ballStartIdx = 9;
			} else if (tableOpen == 0) {
				ballStartIdx = 1;
				n = 15;
			}

			for (int i = 0; i < n; i++) {
				if (aCoins[ballStartIdx + i].eActive == Coin.Status.Active)
					break;
				// When none of the player's group is still active, only the 8 ball is left to aim
				// at, so the range shrinks to it alone and nothing is ignored.
				if (i == n - 1) {
					ballStartIdx = 8;
					n = 1;
					ballIgnoreIdx = -1;
				}
			}

			// Squared distance between two touching ball centres, e.g. radius 1 gives (2*1)^2 = 4;
			// a cue ball position closer than this to any active ball would overlap it.
			final float dee2 = (2*PoolBall.radius) * (2*PoolBall.radius);
			float angOfIncidence = 45f, angOfIncidenceMin = 45f, angOfIncidenceMax = 60f;
			boolean useIntermediateBall = false;
			boolean useObjectBallWallRebound = false;
			boolean useCueBallWallRebound = false;
			boolean ignorePockets = false;
			while (true) {
			// A candidate shot is accepted only when the angle between cue ball travel and the
			// object ball's path to the pocket is within angOfIncidence; a larger angle allows
			// thinner cuts.
			float minCosineAng = Utils.cosf(Utils.DegToRad(angOfIncidence));
			for(int i = 0, objBallBits = 0; i < n; i++) {
				int j;
				if (!autoPlayerBlindStroke && n > 1 && aCoins[cueBallIdx].eActive != Coin.Status.RePosition) {
					/* check the nearest object ball from the cue ball */
					int ballNearest = -1;
					float distNearest2 = 1e20f;
					for(int k = ballStartIdx; k < ballStartIdx + n; k++) {
						if (k == ballIgnoreIdx)	continue;
						if (aCoins[k].eActive != Coin.Status.Active)	continue;
						// objBallBits records balls already chosen as nearest, so each outer
						// iteration moves on to the next nearest unobstructed ball instead of
						// repeating the same one.
						if (((1 << k) & objBallBits) != 0)	continue;
						final float d2 = aCoins[0].pos.sub(aCoins[k].pos).Length2();
						if (d2 < distNearest2 && IsCoinPathObstacleFree(aCoins[0].pos, aCoins[k].pos, k)) {
							distNearest2 = d2;
							ballNearest = k;
						}
					}
					if (ballNearest == -1) {
						// With no unobstructed ball left, fall back to the plain index order so
						// the remaining balls are still considered.
						j = ballStartIdx + i;
					} else {
						j = ballNearest;
						objBallBits |= (1 << ballNearest);
					}
				} else {
					j = ballStartIdx + i;
				}
				if (j == ballIgnoreIdx)	continue;
				if (aCoins[j].eActive != Coin.Status.Active)	continue;
				if (autoPlayerBlindStroke) {
					autoPlayPointCount = 0;
					final Vector2f P = S1.Clone();
					final Vector2f V = aCoins[j].pos.sub(P).UnitVector()
							.mul(maxCuePower * maxCueTipOffset * (0.25f + 0.25f * (float)Math.random()));
					autoPlayPoints[autoPlayPointCount++] = aCoins[j].pos.Clone();
					autoPlayPoints[autoPlayPointCount++] = P;
					positionAndStroke[0] = P;
					positionAndStroke[1] = V;
					break checkAutoPlayer;
				}
				short pocketBits = 0;
				checkPocketsAgain: while(true) {
					autoPlayPointCount = 0;

					/* check the nearest pocket */
					int pocketNearest = -1;
					float distNearest2 = 1e20f;
					for(int k = 0; k < NumPockets(); k++) {
						if (((1 << k) & pocketBits) != 0)	continue;
						final float d2 = tmpPockets[k].sub(aCoins[j].pos).Length2();
						if (d2 < distNearest2 && (ignorePockets || useObjectBallWallRebound || IsCoinPathObstacleFree(aCoins[j].pos, tmpPockets[k], j))) {
							distNearest2 = d2;
							// Each object ball tries its pockets nearest first; pocketBits marks a
							// tried pocket so a later pass of checkPocketsAgain picks the next
							// nearest, and the search ends once every reachable pocket has been
							// tried.
							pocketNearest = k;
						}
					}
					if (pocketNearest == -1)
						break;
					pocketBits |= (1 << pocketNearest);

					Vector2f P = tmpPockets[pocketNearest].Clone();
					float finalTargetVel = 4 + 3 * (float)Math.random();
					int targetBall = j;
					autoPlayPoints[autoPlayPointCount] = P;

					/* reverse rebounds, point (P) to contact point (C)*/
					int nCurPoint = -1, numPoints;
					final Vector2f P_R = P;		/* end of the trajectory (P), kept for the reverse rebound calcn */
					final float finalTargetVel_R = finalTargetVel;
					numPoints = GetReboundPoints(P_R, aCoins[targetBall].pos, reboundPoints, reboundNormals, targetBall);

					while (true) {
						if (!useCueBallWallRebound && useObjectBallWallRebound) {
							autoPlayPointCount = 1;

							while(true) {
								if (++nCurPoint >= numPoints)	break;

								/* assuming target ball can be pocketed at the last part, check if target ball can reach rebound point */
								if (aCoins[targetBall].pos.sub(reboundPoints[nCurPoint]).Length2() < (PoolBall.radius * PoolBall.radius * 64)) continue;
								if (!IsCoinPathObstacleFree(aCoins[targetBall].pos, reboundPoints[nCurPoint], targetBall))
									continue;

								if (!IsCoinPathObstacleFree(reboundPoints[nCurPoint], P_R, targetBall))
									continue;

								/* rebound target ball collision point is a valid point */
								final float vpost = MinRequiredInitVel(P_R, reboundPoints[nCurPoint], finalTargetVel_R, friction);
								final Vector2f vpostVec = P_R.sub(reboundPoints[nCurPoint]).UnitVector()
										.mul(vpost);
								/* undo the cushion rebound along the normal */
								final Vector2f vpostVecCollAxis = reboundNormals[nCurPoint]
										.mul(vpostVec.Dot(reboundNormals[nCurPoint]));
								final Vector2f vpreVec = vpostVec.sub(vpostVecCollAxis)
										.add(vpostVecCollAxis.div(-eCush));
								P = reboundPoints[nCurPoint];
								autoPlayPoints[autoPlayPointCount] = P;
								finalTargetVel = vpreVec.Length();
								break;
							}
							// Every rebound point for this pocket has been rejected, so this
							// pocket gives no bank shot.
							if (nCurPoint >= numPoints)	/* no rebounds */
								break;
						}

						Vector2f C_I = null, P_I = null;
						final float finalTargetVel_I = finalTargetVel;
						final int targetBall_I = targetBall;
						long ballBits = 0;

						if (!useObjectBallWallRebound && useIntermediateBall) {
							C_I = StrikingCoinPreCollContactPos(PoolBall.radius, PoolBall.radius, P, aCoins[targetBall].pos);
							P_I = P;
						}
						while (true) {
							if (!useObjectBallWallRebound && useIntermediateBall) {
								autoPlayPointCount = 1;
								final Vector2f CP = P_I.sub(C_I).UnitVector();
								int mostAcuteBall = -1;
								float mostAcuteVal = -1;
								for (int k = ballStartIdx; k < ballStartIdx + n; k++) {
									if (k == ballIgnoreIdx)	continue;
									if (k == targetBall_I)	continue;
									if (((1 << k) & ballBits) != 0)	continue;
									if (aCoins[k].eActive != Coin.Status.Active)	continue;
									/* check collision angle of last intermediate ball of interest with all other balls */
									final float OCdotCP = C_I.sub(aCoins[k].pos).UnitVector().Dot(CP);
									// Among the other balls, the one whose line to the contact
									// point C_I is closest to the needed travel direction is
									// chosen as the intermediate ball, provided its cosine reaches
									// minCosineAng.
									if (OCdotCP >= minCosineAng && OCdotCP > mostAcuteVal) {
										/* ball will collide */
										mostAcuteBall = k;
										mostAcuteVal = OCdotCP;
									}
								}

								// No intermediate ball fits this pocket, so try the next nearest
								// pocket.
								if (mostAcuteBall == -1)
									continue checkPocketsAgain;

								ballBits |= 1 << mostAcuteBall;
								if (!IsCoinPathObstacleFree(aCoins[mostAcuteBall].pos, C_I, mostAcuteBall))
									continue;

								final float minInitVel = MinRequiredInitVel(P_I, aCoins[targetBall_I].pos, finalTargetVel_I, friction);
								final float preCollStrikeVelAlongCollAxis = PreCollStrikingVel(minInitVel, mostAcuteBall, targetBall_I);

								final float preCollIncidentVel = CalcIncidentVelFromProjection(preCollStrikeVelAlongCollAxis, CP, C_I.sub(aCoins[mostAcuteBall].pos).UnitVector());
								final float initStrikerVel = MinRequiredInitVel(C_I, aCoins[mostAcuteBall].pos, preCollIncidentVel, friction);

								P = C_I;
								autoPlayPoints[autoPlayPointCount] = P;
								targetBall = mostAcuteBall;
								finalTargetVel = initStrikerVel;
							}

							/* trajectory (P) to contact point (C) */
							final Vector2f C = StrikingCoinPreCollContactPos(PoolBall.radius, PoolBall.radius, P, aCoins[targetBall].pos);
							autoPlayPointCount++;
							autoPlayPoints[autoPlayPointCount] = C;

							if (useCueBallWallRebound) {
								autoPlayPointCount++;
								final Vector2f B = S1;
								int nCurPoint1 = -1, numPoints1;
								numPoints1 = GetReboundPoints(C, B, strikerReboundPoints, strikerReboundNormals, 0);

								while(true) {
									if (++nCurPoint1 >= numPoints1)	break;

									final Vector2f RC = C.sub(strikerReboundPoints[nCurPoint1]).UnitVector();
									final Vector2f CP = P.sub(C).UnitVector();
									// With ignorePockets set, the cut angle limit is dropped so
									// any reachable contact is accepted.
									if (!ignorePockets && RC.Dot(CP) < minCosineAng)	continue;

									if (!IsCoinPathObstacleFree(B, strikerReboundPoints[nCurPoint1], 0))
										continue;

									if (!IsCoinPathObstacleFree(strikerReboundPoints[nCurPoint1], C, 0))
										continue;

									/* assuming the object ball can reach C with final target velocity, check the striker can hit the object ball after a rebound */
									final float minInitVel = MinRequiredInitVel(P, aCoins[targetBall].pos, finalTargetVel, friction);
									final float preCollStrikeVelAlongCollAxis = PreCollStrikingVel(minInitVel, cueBallIdx, targetBall);
									final float preCollIncidentVel = CalcIncidentVelFromProjection(preCollStrikeVelAlongCollAxis, CP, RC);
									final float vpostR = MinRequiredInitVel(C, strikerReboundPoints[nCurPoint1], preCollIncidentVel, friction);
									final Vector2f vpostRVec = RC.UnitVector().mul(vpostR);

									/* undo the cushion rebound along the normal */
									final Vector2f vpostRVecCollAxis = strikerReboundNormals[nCurPoint1]
											.mul(vpostRVec.Dot(strikerReboundNormals[nCurPoint1]));
									final Vector2f vpreRVec = vpostRVec.sub(vpostRVecCollAxis)
											.add(vpostRVecCollAxis.div(-eCush));
									/* successful calcn for rebound 2 point */
									autoPlayPoints[autoPlayPointCount++] = strikerReboundPoints[nCurPoint1];

									// The returned speed is not used; the stroke below uses a
									// fixed fraction of full power instead.
									MinRequiredInitVel(strikerReboundPoints[nCurPoint1], B, vpreRVec.Length(), friction);

									positionAndStroke[0] = B;
									positionAndStroke[1] = strikerReboundPoints[nCurPoint1].sub(B).UnitVector()
											.mul(maxCuePower * maxCueTipOffset * 0.8f);

									autoPlayPoints[autoPlayPointCount++] = B;
									CheckActualTrajectory(positionAndStroke[1], cueBallIdx, C);
									break checkAutoPlayer;
								}
							} else {
								/* direct straight shot to contact point (C) */
								Vector2f S2 = S1.Clone();
								Vector2f S2C;
								float S2CdotCP;
								Vector2f CP = P.sub(C).UnitVector();
								final Vector2f CPNormal = CP.UnitNormal();
								int curPair = 0, pairs = 1;
								// With ball in hand, each pair in ballInHandOffsets gives one
								// candidate cue ball spot behind the contact point; otherwise only
								// the current cue ball position is tried once.
								if (aCoins[cueBallIdx].eActive == Coin.Status.RePosition)
									pairs = ballInHandOffsets.length / 2;

								while(curPair < pairs) {
									if (aCoins[cueBallIdx].eActive == Coin.Status.RePosition) {
										/* calculate a good initial target shot */
										S2 = C.sub(CP.mul(ballInHandOffsets[curPair * 2]));
										S2.addInPlace(CPNormal.mul(ballInHandOffsets[curPair * 2 + 1]));
										S2 = GetBaseLinePosition(S2);
									}
									curPair++;

									S2C = C.sub(S2).UnitVector();
									S2CdotCP = S2C.Dot(CP);
									if (ignorePockets || S2CdotCP >= minCosineAng) {
										int k = 1;
										// The loop ends at MAXCOINS only when no active ball
										// overlaps the candidate cue ball spot S2; an earlier
										// break means the spot is occupied.
										while (k < MAXCOINS) {
											if (aCoins[k].eActive != Coin.Status.Active)
												k++;
											else {
												if (S2.sub(aCoins[k].pos).Length2() < dee2)
													break;
												else
													k++;
											}
										}
										if (k == MAXCOINS && IsCoinPathObstacleFree(S2, C, cueBallIdx)) {
											final float minInitVel = MinRequiredInitVel(P, aCoins[targetBall].pos, finalTargetVel, friction);
											if (!useCueBallWallRebound && !useIntermediateBall && !ignorePockets) {
												final Vector2f startVec = CP.mul(minInitVel);
												final float ang = CheckActualTrajectory(startVec, targetBall, P_R);
												// A nonzero angle means the simulated object ball
												// would miss P_R, so the contact point is rotated
												// about the target ball by that angle and the aim is
												// recomputed.
												if (ang != 0) {
													C.sub(aCoins[targetBall].pos).Rotate2DInPlace(ang).add(aCoins[targetBall].pos, C);
													S2C = C.sub(S2).UnitVector();
													CP = P.sub(C).UnitVector();
												}
											}
											final float preCollStrikeVelAlongCollAxis = PreCollStrikingVel(minInitVel, cueBallIdx, targetBall);
											final float preCollIncidentVel = CalcIncidentVelFromProjection(preCollStrikeVelAlongCollAxis, CP, S2C);
											final float initStrikerVel = MinRequiredInitVel(C, S2, preCollIncidentVel, friction);

											tmp1 = S2;
											autoPlayPointCount++;
											autoPlayPoints[autoPlayPointCount++] = S2;
											// A count of 2 means C and S2 were the only points
											// recorded, which happens only with ignorePockets,
											// where a fixed 0.75 of full power is used rather than
											// a computed speed.
											if (autoPlayPointCount == 2) {
												positionAndStroke[1] = S2C.mul(maxCuePower * maxCueTipOffset * 0.75f);
												positionAndStroke[0] = tmp1;
												break checkAutoPlayer;
											}
											if (aCoins[cueBallIdx].eActive == Coin.Status.RePosition) {
												positionAndStroke[1] = S2C.mul(maxCuePower * maxCueTipOffset * 0.65f);
												positionAndStroke[0] = tmp1;
												break checkAutoPlayer;
											}
											else
												positionAndStroke[1] = S2C.mul(initStrikerVel / (autoPlayerBlindStroke?0.10f:0.16f));
											positionAndStroke[0] = tmp1;
											break checkAutoPlayer;
										}
									}
								}
							}

							if (useObjectBallWallRebound)
								break;

							if (!useIntermediateBall)
								continue checkPocketsAgain;
						}
					}
				}
			}

				// Widen the allowed cut angle in 20 degree steps from 45 toward 60, then escalate
				// in this order: intermediate ball, object ball bank, cue ball bank, an 85 degree
				// cut, ignoring pockets, and finally a blind stroke.
				if (angOfIncidence < angOfIncidenceMax)
					angOfIncidence += 20f;
				else {
					if (!useCueBallWallRebound && !useObjectBallWallRebound && !useIntermediateBall && !ignorePockets) {
						useIntermediateBall = true;
						angOfIncidence = angOfIncidenceMin;
						continue;
					} else if (!useCueBallWallRebound && !useObjectBallWallRebound && !ignorePockets) {
						useObjectBallWallRebound = true;
						useIntermediateBall = false;
						angOfIncidence = angOfIncidenceMin;
						continue;
					} else if (!useCueBallWallRebound) {
						useCueBallWallRebound = true;
						useObjectBallWallRebound = false;
						useIntermediateBall = false;
						angOfIncidence = angOfIncidenceMin;
						continue;
					} else if (angOfIncidence < 85f) {
						useCueBallWallRebound = false;
						useObjectBallWallRebound = false;
						useIntermediateBall = false;
						angOfIncidence = 85f;
						angOfIncidenceMin = angOfIncidenceMax = angOfIncidence;
						continue;
					} else if (!ignorePockets) {
						ignorePockets = true;
						useCueBallWallRebound = false;
						useObjectBallWallRebound = false;
						useIntermediateBall = false;
						angOfIncidence = 85f;
						angOfIncidenceMin = angOfIncidenceMax = angOfIncidence;
						continue;
					} else if (!autoPlayerBlindStroke) {
						ignorePockets = true;
						useCueBallWallRebound = false;
						useObjectBallWallRebound = false;
						useIntermediateBall = false;
						autoPlayerBlindStroke = true;
						angOfIncidenceMin = 20f;
						angOfIncidence = angOfIncidenceMin;
						continue;
					}
					// All strategies have failed even with a blind stroke, so restart with blind
					// stroke forced, which aims straight at the first active candidate ball.
					autoPlayerBlindStroke = true;
					continue checkAutoPlayer;
				}
			}
		}	//checkAutoPlayer

		// Skill based aim error is applied to every stroke produced, including break shots.
		IntroduceAutoPlayerError(positionAndStroke[1]);
		return true;
	}

	protected void IntroduceAutoPlayerError(Vector2f strokeVector) {
		float len2 = strokeVector.Length2();
		// Stroke length is capped at 160, so the length term below ranges from 0 to 1.
		if (len2 > 160f * 160f) {
			len2 = 160f * 160f;
			strokeVector.Normalize().mulInPlace(160f);
		}

		/* Now introduce some error factor depending on skill level */
		float skillFactor = 0.05f + 0.8f * Settings.eAPSkillLevel.getSkillF();
		skillFactor *= skillFactor;

		// Break shots get a quarter of the usual aim error.
		if (bOpeningShot || breakingShot)
			skillFactor *= 0.25f;

		final float factorMult;
		if (Settings.eAPSkillLevel != Settings.APSkill.AP_FLAWLESS)
			factorMult = 0.01f;
		else
			factorMult = 0.001f;

		// The angle error is random within plus or minus skillFactor*(0.4 + len2/160^2) degrees,
		// so harder strokes deviate more, and factorMult adds a minimum offset of matching sign.
		float delta0 = (2*(float)Math.random() - 1)*skillFactor*(0.4f + len2/(160f * 160f));
		strokeVector.Rotate2DInPlace(Utils.DegToRad(delta0 + (delta0 < 0 ? -factorMult : factorMult)));
	}

	@Override
	protected boolean CheckIfStrikerWillBePocketed() {
		// Game state is overwritten to simulate the planned stroke and then restored from these
		// copies, so the check leaves the table unchanged.
		final Vector2f oldStkrPos = aCoins[cueBallIdx].pos.Clone();
		aCoins[cueBallIdx].pos.CopyOf(autoPlayStrikerPos);

		strikerWillBePocketed = false;
		final int oldPickedCoin = nPickedCoin;
		nPickedCoin = cueBallIdx;
		final Settings.CollisionVector oldCollisionVectorSettings = Settings.eCurrentCollisionVector;
		Settings.eCurrentCollisionVector = Settings.CollisionVector.ObjShort;
		collectTrajPts = false;

		int oldMaxTrajFrames = maxTrajFrames;
		int oldMaxTrajWallColls = maxTrajWallColls;
		int oldMaxTrajCoinColls = maxTrajCoinColls;
		maxTrajFrames = 400;
		maxTrajWallColls = 4;
		maxTrajCoinColls = 4;
		checkSpecificTrajPos = false;

		try {
			PositionCueStickObstacleFree(autoPlayStrokeVec.UnitVector());
			strokePt = autoPlayStrikerPos.add(autoPlayStrokeVec);
			bStroke = true;
			CalculateTrajectory();
			bStroke = false;
		} catch (Exception e) {
		}
		checkSpecificTrajPos = false;
		maxTrajFrames = oldMaxTrajFrames;
		maxTrajWallColls = oldMaxTrajWallColls;
		maxTrajCoinColls = oldMaxTrajCoinColls;
		collectTrajPts = true;
		nPickedCoin = oldPickedCoin;
		Settings.eCurrentCollisionVector = oldCollisionVectorSettings;
		aCoins[cueBallIdx].pos.CopyOf(oldStkrPos);
		return strikerWillBePocketed;
	}
}
