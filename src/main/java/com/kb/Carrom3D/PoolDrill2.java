package com.kb.Carrom3D;

import android.opengl.Matrix;
import android.view.MotionEvent;

import com.kb.Carrom3D.GameSelection.GameSelection;
import com.kb.Carrom3D.Settings.Settings;

/**
 * Single-player drill on the 8-ball table. The player sets up balls by hand, with no rack, scoring
 * or conceding.
 */
public class PoolDrill2 extends PoolRegular8Ball {
	protected int pickedObjectBall = -1; // holds the ball being repositioned in reposition mode

	PoolDrill2() {
		displayShowMotionButton = true;
		canConcede = false;
	}

	@Override
	String GetGameSvrBoardType() {
		return "PoolDrill2";
	}

	@Override
	public void ArrangeForOpeningShot() {
		// A drill never breaks, so the rack and break flags are cleared before any balls are
		// shown.
		bOpeningShot = false;
		breakingShot = false;
		rackConfig = "";
		MatrixF tmpM1 = matrixFFactory.Fetch();
		Matrix.setIdentityM(tmpM1.f, 0);
		// Every ball gets the same starting orientation, built once and copied into each ball's
		// rotation matrix.
		Matrix.rotateM(tmpM1.f, 0, 135.f, 0.f, 0.f, 1.f);
		Matrix.rotateM(tmpM1.f, 0, 90.f, 0.f, 1.f, 0.f);
		// hide all balls and reset their orientation
		for (int i = 0; i < MAXCOINS; i++) {
			aCoins[i].ClearVel();
			aCoins[i].SetActive(Coin.Status.Hidden);
			aCoins[i].curBaseY = aCoins[i].boardBaseY;
			System.arraycopy(tmpM1.f, 0, aCoins[i].curRotMatrix, 0, 16);
		}
		// Releases the one matrix fetched above; the fetches and releases must stay paired.
		matrixFFactory.Release(1);
		
		// UpdateScorePanel shows the instructions only while bOpeningShot is true, so the flag is
		// raised just for this call and then cleared again.
		bOpeningShot = true;
		UpdateScorePanel();
		bOpeningShot = false;
	}

	@Override
	void AssignNextPlayer(boolean bContinuePlayer) {
		isReplay = false;
		// There is only ever player 0.
		nCurPlayer = 0;
		ballInHand = 2;
		// Index 0 is the cue ball and is handled below. Pocketed object balls go back to Hidden so
		// a later tap on the board can place them again.
		for (int i = 1; i < MAXCOINS; i += 1) {
			if (aCoins[i].eActive == Coin.Status.InPocket)
				aCoins[i].SetActive(Coin.Status.Hidden);
			aCoins[i].curBaseY = aCoins[i].boardBaseY;
		}
		
		selfPlayer = isSelfPlayer();

		cueTarget.y = 0;
		cueTarget.x = 0;
		cueTipOffset = 0;
		cuePicked = false;
		setCueTiltF(2, true);
		setCueTipImpactOffset(128, 128, true);

		firstCollIdx = -1;
		aCoins[0].curBaseY = aCoins[0].boardBaseY;
		// The cue ball is placed by hand only on the opening shot or after a scratch; otherwise
		// play continues from where it stopped.
		if (bOpeningShot || (aCoins[0].eActive == Coin.Status.InPocket)) {
			SetState(GameBoard.GameState.ePositionStriker);
			dpadState = GameBoard.DPADState.ePositionStriker;
			aCoins[0].SetActive(Coin.Status.RePosition);
			aCoins[0].SetPos(-100, 0); // put cue ball out of the way
			nPickedCoin = -1; // note that no coin is picked since we are going to place striker
		} else {
			SetState(GameBoard.GameState.eShootStriker);
			dpadState = GameBoard.DPADState.eShootStriker;
			aCoins[0].SetActive(Coin.Status.Active);
			nPickedCoin = 0;
		}
		calledBall = -1;
		calledPocket = -1;
		pickedObjectBall = -1;

		if (!birdsEyeView || Settings.resetFreeViewCamera)
			ChooseDisplayView();
	}

	@Override
	boolean isLegalObjectAimedAt(int gamePieceIdx) {
		// called to check if the object ball is a legal target
		return true; // all object balls are OK in a drill
	}

	@Override
	protected void UpdateScorePanel() {
		// update the score display box strings
		if (bOpeningShot && !isReplay) {
			StringBuilder sb = new StringBuilder();
			sb.append(_S(R.string.drill_line1)).append("\n")
			.append(_S(R.string.drill_line2)).append("\n")
			.append(_S(R.string.drill_line3)).append("\n")
			.append(_S(R.string.drill_line4));
			SetScorePanelText(sb.toString(), "", -2, -1); // instructions
		} else 
			SetScorePanelText("", "", -2, -1);
	}

	protected boolean TryPickObjectBall(Vector3f rayOrigin, Vector3f rayDirection, float eyeZ) {
		// user has touched above some point.  Think they want to pick up the object ball? Try to find the
		//  object ball the user might be interested in.
		// finger must be on a ball to actually pick up the ball
		boolean ret = false;
		// The picking plane runs through the ball centres, not the board surface.
		float D = aCoins[0].boardBaseY + aCoins[0].centerOffset;
		Vector3f P = renderer.vector3fFactoryUI.Fetch();
		Vector3f OB = renderer.vector3fFactoryUI.Fetch();
		// Touch tolerance grows with camera distance: eyeZ 300 gives scale 2, so a touch snaps to
		// a ball within two ball radii of the ray.
		float scale = eyeZ / 150.f;  // scaling the board size so also best way to scale touch precision
		float snapDist2 = scale * PoolBall.radius;
		// Kept squared so it can be compared with Length2 without a square root.
		snapDist2 *= snapDist2;
		pickedObjectBall = -1;
		for (int i = 0; i < MAXCOINS; i += 1) {
			if (aCoins[i].eActive == Coin.Status.Hidden)
				continue;
			OB.x = aCoins[i].pos.x - rayOrigin.x; // vector from ray origin to ball origin
			OB.y = D - rayOrigin.y;
			OB.z = aCoins[i].pos.y - rayOrigin.z;
			// The cross product's squared length measures how far the ball centre sits from the
			// ray line. Shrinking snapDist2 on each hit keeps the closest ball.
			float len2 = OB.Cross(P, rayDirection).Length2();  // cross the distance with the ray direction
			if (len2 < snapDist2) {
				snapDist2 = len2;
				pickedObjectBall = i;
			}
		}
		if (pickedObjectBall >= 0) {
			aCoins[pickedObjectBall].curBaseY = aCoins[pickedObjectBall].boardBaseY;
			ret = true;
		}
		// Releases P and OB, matching the two fetches.
		renderer.vector3fFactoryUI.Release(2);
		return ret;
	}

	@Override
	boolean PickCoin(Vector3f rayOrigin, Vector3f rayDirection, float eyeZ) {
		// allow parent to try coins and striker, if it fails, we will also try object ball definition
		return super.PickCoin(rayOrigin, rayDirection, eyeZ) ? true :
			(((State != GameBoard.GameState.ePositionStriker) && (State != GameBoard.GameState.eShootStriker)) ? false :
				TryPickObjectBall(rayOrigin, rayDirection, eyeZ));
	}

	@Override
	void MoveCoin(MotionEvent event, Vector3f rayOrigin, Vector3f rayDirection, float dx,
			float dy, Vector2fFactory factoryV2F) {
		if (pickedObjectBall < 0)
			super.MoveCoin(event, rayOrigin, rayDirection, dx, dy, factoryV2F);
		else {
			if ((State != GameBoard.GameState.ePositionStriker) && (State != GameBoard.GameState.eShootStriker))
				return;
			// Only drag moves reposition the ball; down and up events are ignored here.
			if (event.getAction() != MotionEvent.ACTION_MOVE)
				return;
			Vector3f planeNormal = renderer.vector3fFactoryUI.FetchInit(0.f, 1.f, 0.f);
			float D = aCoins[0].boardBaseY;
			Vector3f P = renderer.vector3fFactoryUI.Fetch();
			if (GetRayPlaneIntersection(rayOrigin, rayDirection, planeNormal, D, P)) {
				// rayOrigin is where we touched, rayDirection is un-normalized vector through the monitor
				Vector2f tapPos = renderer.vector2fFactoryUI.Fetch(),
						tmp = renderer.vector2fFactoryUI.Fetch();
				tapPos.x = P.x;
				tapPos.y = P.z;
				GetBaseLinePosition(tapPos);  // prevent weird placement
				// make sure not placing on top of another coin, nudge it
				float minDist = PoolBall.radius * 2.f;
				float minDist2 = minDist * minDist;
				boolean checkAgain;
				int checkAgainCnt = 0;
				do {
					checkAgain = false;
					for (int i = 0; i < MAXCOINS; i += 1) {
						if ((i != pickedObjectBall) && (aCoins[i].eActive == Coin.Status.Active)) {
							aCoins[i].pos.sub(tapPos, tmp);
							if (tmp.Length2() < minDist2) {
								checkAgainCnt += 1;
								tmp.Normalize().mulInPlace(minDist);
								aCoins[i].pos.sub(tmp, tapPos);
								GetBaseLinePosition(tapPos);
								checkAgain = true;
								break;
							}
						}
					}
				} while ((checkAgainCnt <= 6) && checkAgain);
				// The dragged ball is made Active where it is dropped.
				aCoins[pickedObjectBall].pos.CopyOf(tapPos);
				aCoins[pickedObjectBall].SetActive(Coin.Status.Active);
				renderer.vector2fFactoryUI.Release(2);
			}
			// Releases planeNormal and P, whether or not the ray met the plane.
			renderer.vector3fFactoryUI.Release(2);
		}
	}
	
	@Override
	void DropCoin(boolean isTap, float x, float y) {
		if (isTap && ((State == GameBoard.GameState.ePositionStriker) || (State == GameBoard.GameState.eShootStriker))) {
			// while in reposition mode, tapping a ball removes it, tapping the board places a hidden ball there
			if (pickedObjectBall > 0)
				aCoins[pickedObjectBall].eActive = Coin.Status.Hidden;
			else {
				Vector3f rayObjOrigin = renderer.vector3fFactoryUI.Fetch();
				Vector3f rayObjDirection = renderer.vector3fFactoryUI.Fetch();
				Vector3f planeNormal = renderer.vector3fFactoryUI.FetchInit(0.f, 1.f, 0.f);
				Vector3f P = renderer.vector3fFactoryUI.Fetch();
				renderer.GeneratePickingRay(x, y, rayObjOrigin, rayObjDirection);
				float D = aCoins[0].boardBaseY;
				if (GetRayPlaneIntersection(rayObjOrigin, rayObjDirection, planeNormal, D, P)) {
					// rayOrigin is where we touched, rayDirection is un-normalized vector through the monitor
					Vector2f tapPos = renderer.vector2fFactoryUI.Fetch(),
						tmp = renderer.vector2fFactoryUI.Fetch();
					tapPos.x = P.x;
					tapPos.y = P.z;
					GetBaseLinePosition(tapPos);

					// only place a ball if the tap was not moved by the base line clamp
					if ((tapPos.x == P.x) && (tapPos.y == P.z)) {
						// make sure not placing on top of another coin, nudge it
						float minDist = PoolBall.radius * 2.f;
						float minDist2 = minDist * minDist;
						boolean checkAgain;
						int checkAgainCnt = 0;
						do {
							checkAgain = false;
							// Unlike the drag loop, no ball is skipped here, because the ball
							// being placed is not Active yet.
							for (int i = 0; i < MAXCOINS; i += 1) {
								if (aCoins[i].eActive == Coin.Status.Active) {
									aCoins[i].pos.sub(tapPos, tmp);
									if (tmp.Length2() < minDist2) {
										checkAgainCnt += 1;
										tmp.Normalize().mulInPlace(minDist);
										aCoins[i].pos.sub(tmp, tapPos);
										GetBaseLinePosition(tapPos);
										checkAgain = true;
										break;
									}
								}
							}
						} while ((checkAgainCnt <= 6) && checkAgain);
						// Collect all hidden balls and place a random one of them. If none are
						// hidden, the tap places nothing.
						int[] idxArray = new int[MAXCOINS];
						int cnt = 0;
						for (int i = 0; i < MAXCOINS; i++)
							if (aCoins[i].eActive == Coin.Status.Hidden) {
								idxArray[cnt] = i;
								cnt += 1;
							}
						if (cnt > 0) {
							// Math.random is below 1, so idx should stay below cnt. The check only
							// guards the array index.
							int idx = (int) Math.floor(Math.random() * cnt);
							if (idx >= cnt)
								idx = 0;
							aCoins[idxArray[idx]].pos.CopyOf(tapPos);
							aCoins[idxArray[idx]].SetActive(Coin.Status.Active);
						}
					}
					renderer.vector2fFactoryUI.Release(2);
				}
				// Releases the four vectors fetched at the top of this branch.
				renderer.vector3fFactoryUI.Release(4);
			}
		}
		// Cleared before the parent runs, so the next touch starts with no object ball picked.
		pickedObjectBall = -1;
		super.DropCoin(isTap, x, y);
	}

	@Override
	void AnalyzeStrokeOutcome() {
		// called to see what action happened after each collision settles
		boolean bCueBallSunk = false;
		if (aCoins[0].eActive == Coin.Status.InPocket)
			bCueBallSunk = true;

		StringBuilder msg = new StringBuilder();
		boolean foul = false;
		if (bCueBallSunk) {
			foul = true;
			msg.append(_S(R.string.foul_scratch));
		}

		if (msg.length() > 0)
			SetStatusMsg(msg.substring(0, msg.length() - 1), foul ? 1 : 0);

		// Cleared first so AssignNextPlayer asks for cue ball placement only after a scratch.
		bOpeningShot = false;
		AssignNextPlayer(true);
		UpdateScorePanel();
		// update any game stats
		if (!foul && (nCoinsPocketed > 0)) {
			if (GameSelection.maxBallsPottedInSingleStroke < nCoinsPocketed)
				GameSelection.maxBallsPottedInSingleStroke = nCoinsPocketed;
			GameSelection.totalBallsPotted += nCoinsPocketed;
		}
	}

	@Override
	protected String GetPlayerScore(int i) {
		return "";
	}
}
