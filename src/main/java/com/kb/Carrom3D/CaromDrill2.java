/*
 * Runs a practice drill on the carom table with no scoring: three balls start on fixed spots, and
 * after every stroke the same player is set up again with ball 0 as the cue ball. While the cue
 * ball is being positioned or shot, the user can also grab any ball and drag it. PickCoin tries
 * the base pick first and then TryPickObjectBall, which records the ball in pickedObjectBall.
 * MoveCoin then drags that ball over the board plane, pushing it off other balls, and DropCoin or
 * AssignNextPlayer clears the pick so moves go back to the base class.
 */
package com.kb.Carrom3D;

import android.opengl.Matrix;
import android.view.MotionEvent;

import com.kb.Carrom3D.Settings.Settings;

public class CaromDrill2 extends CaromBilliards {

/**
 * Index of the ball being dragged, or -1 for none; it decides whether MoveCoin drags an object
 * ball or defers to the base class.
 */
protected int pickedObjectBall;

CaromDrill2() {
	this.displayShowMotionButton = true;
	this.canConcede = false;
}

@Override
String GetGameSvrBoardType() {
	return "CaromDrill2";
}

@Override
public void ArrangeForOpeningShot() {
	breakingShot = false;
	bOpeningShot = true;
	rackConfig = "";
	float xc = footSpot.x;
	cueBallIdx = 0;
	// common starting orientation for all balls
	MatrixF tmpM1 = matrixFFactory.Fetch();
	Matrix.setIdentityM(tmpM1.f, 0);
	Matrix.rotateM(tmpM1.f, 0, 135, 0, 0, 1);
	Matrix.rotateM(tmpM1.f, 0, 90, 0, 1, 0);
	for (int i = 0; i < MAXCOINS; i++) {
		aCoins[i].ClearVel();
		aCoins[i].curBaseY = aCoins[i].boardBaseY;
		aCoins[i].SetActive(Coin.Status.Active);
		System.arraycopy(tmpM1.f, 0, aCoins[i].curRotMatrix, 0, 16);
	}
	matrixFFactory.Release(1);
	// Ball 0 (the cue ball) sits at the head spot shifted 25 in y, ball 1 sits at the head spot on
	// y = 0, and ball 2 sits two radii less in x than the foot spot.
	aCoins[0].pos.x = headSpot.x;
	aCoins[0].pos.y = 25;
	aCoins[2].pos.x = xc - 2 * PoolBall.radius;
	aCoins[2].pos.y = 0;
	aCoins[1].pos.x = headSpot.x;
	aCoins[1].pos.y = 0;
	// bOpeningShot is true only while UpdateScorePanel runs, so the panel shows the drill
	// instructions and the flag is left false afterwards.
	bOpeningShot = true;
	UpdateScorePanel();
	bOpeningShot = false;
}

@Override
void AssignNextPlayer(boolean bContinuePlayer) {
	// assign white ball
	isReplay = false;
	nCurPlayer = 0;
	ballInHand = 2;
	cueBallIdx = 0;
	selfPlayer = isSelfPlayer();
	this.cueTarget.y = cueTarget.x = 0;
	this.cueTipOffset = 0;
	// reset cue stick
	this.cuePicked = false;
	setCueTiltF(2, true);
	setCueTipImpactOffset(128, 128, true);
	firstCollIdx = -1;
	this.aCoins[0].curBaseY = this.aCoins[0].boardBaseY;
	dpadState = GameBoard.DPADState.eShootStriker;
	aCoins[0].SetActive(Coin.Status.Active);
	SetState(GameBoard.GameState.eShootStriker);
	nPickedCoin = 0;
	calledBall = -1;
	calledPocket = -1;
	pickedObjectBall = -1;
	// The camera view is chosen again unless the bird's-eye view is active and the settings do not
	// ask for a free-view reset.
	if (!birdsEyeView || Settings.resetFreeViewCamera) {
		ChooseDisplayView();
	}
}

/**
 * Any ball counts as a legal first target in the drill.
 */
@Override
boolean isLegalObjectAimedAt(int gamePieceIdx) {
	return true;
}

@Override
protected void UpdateScorePanel() {
	// The instruction lines appear only during the opening setup and never during a replay; in
	// every other case the panel is blanked.
	if (bOpeningShot && !isReplay) {
		StringBuilder sb = new StringBuilder();
		sb.append(_S(R.string.drill_line2)).append("\n").append(_S(R.string.drill_line4));
		SetScorePanelText(sb.toString(), "", -2, -1);
	}
	else {
		SetScorePanelText("", "", -2, -1);
	}
}

@Override
protected String GetPlayerScore(int i) {
	return "";
}

/**
 * Picks the ball whose centre lies nearest the pick ray, within a threshold that grows with eye
 * height. For example, eyeZ 300 gives scale 2, so a ball is caught within two radii. Each hit
 * lowers the threshold to its own squared distance, so the nearest ball wins.
 */
protected boolean TryPickObjectBall(Vector3f C, Vector3f D, float eyeZ) {
	boolean ret = false;
	float planeHt = this.aCoins[0].boardBaseY + aCoins[0].centerOffset;
	Vector3f P = this.renderer.vector3fFactoryUI.Fetch();
	Vector3f OB = this.renderer.vector3fFactoryUI.Fetch(); // ray origin to ball
															// vector
	float scale = eyeZ / 150f;
	float snapDist2 = scale * PoolBall.radius;
	snapDist2 *= snapDist2;
	pickedObjectBall = -1;
	for (int i = 0; i < MAXCOINS; i++) {
		// Ball pos.x and pos.y map to world x and z, and the height is the board plane plus the
		// ball's centre offset.
		OB.x = this.aCoins[i].pos.x - C.x;
		OB.y = planeHt - C.y;
		OB.z = this.aCoins[i].pos.y - C.z;
		// The squared length of OB cross D equals the squared distance from the ball centre to the
		// ray when D has unit length.
		float len2 = OB.Cross(P, D).Length2();
		if (len2 < snapDist2) {
			snapDist2 = len2;
			pickedObjectBall = i;
		}
	} // for (int i=0; i<MAXCOINS; i++)
	if (pickedObjectBall >= 0) {
		aCoins[pickedObjectBall].curBaseY = aCoins[pickedObjectBall].boardBaseY;
		ret = true;
	}
	// Both fetched vectors are returned to the pool on every path.
	this.renderer.vector3fFactoryUI.Release(2);
	return ret;
}

@Override
boolean PickCoin(Vector3f C, Vector3f D, float eyeZ) {
	// The base pick takes precedence; object balls are considered only while positioning or
	// shooting the cue ball.
	if (super.PickCoin(C, D, eyeZ)) {
		return true;
	}
	if (this.State == GameState.ePositionStriker || this.State == GameState.eShootStriker) {
		return TryPickObjectBall(C, D, eyeZ);
	}
	return false;
}

@Override
void MoveCoin(MotionEvent event, Vector3f C, Vector3f D, float dx, float dy, Vector2fFactory factoryV2F) {
	if (pickedObjectBall < 0) {
		super.MoveCoin(event, C, D, dx, dy, factoryV2F);
	}
	else if (this.State == GameState.ePositionStriker || this.State == GameState.eShootStriker) {
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			Vector3f N = this.renderer.vector3fFactoryUI.FetchInit(0, 1, 0); // board
																			// normal
			float D0 = aCoins[0].boardBaseY;
			Vector3f P = this.renderer.vector3fFactoryUI.Fetch();
			// The ray meets the horizontal plane y = boardBaseY. Its x and z become the table
			// position, which GetBaseLinePosition then adjusts.
			if (GetRayPlaneIntersection(C, D, N, D0, P)) {
				Vector2f tapPos = this.renderer.vector2fFactoryUI.Fetch();
				Vector2f tmp = this.renderer.vector2fFactoryUI.Fetch();
				tapPos.x = P.x;
				tapPos.y = P.z;
				GetBaseLinePosition(tapPos);
				// do not overlap coins
				float minDist = PoolBall.radius * 2;
				boolean checkAgain = false;
				float minDist2 = minDist * minDist;
				int checkAgainCnt = 0;
				// The counter grows with each push, so at most seven pushes happen before the ball
				// is placed wherever the last push left it.
				while (checkAgainCnt <= 6) {
					checkAgain = false;
					for (int i = 0; i < MAXCOINS; i++) {
						if (i == pickedObjectBall || this.aCoins[i].eActive != Coin.Status.Active)
							continue;
						this.aCoins[i].pos.sub(tapPos, tmp);
						if (tmp.Length2() < minDist2) {
							checkAgainCnt++;
							tmp.Normalize().mulInPlace(minDist);
							this.aCoins[i].pos.sub(tmp, tapPos);
							checkAgain = true;
							GetBaseLinePosition(tapPos);
							break;
						}
					} // for (int i=0; i<MAXCOINS; i++)
					if (checkAgain == false)
						break;
				} // while (checkAgainCnt <= 6)
				aCoins[pickedObjectBall].pos.CopyOf(tapPos);
				aCoins[pickedObjectBall].SetActive(Coin.Status.Active);
				// The two 2D vectors are released only inside the branch that fetched them; the 3D
				// release covers N and P.
				this.renderer.vector2fFactoryUI.Release(2);
			} // if (GetRayPlaneIntersection(C, D, N, D0, P))
			this.renderer.vector3fFactoryUI.Release(2);
		} // if (event.getAction() == MotionEvent.ACTION_MOVE)
	} // else if (this.State == GameState.ePositionStriker || this.State ==
		// GameState.eShootStriker)
}

@Override
void DropCoin(boolean isTap, float x, float y) {
	// Clearing the pick first means later drags go to the base class.
	pickedObjectBall = -1;
	super.DropCoin(isTap, x, y);
}

@Override
void AnalyzeStrokeOutcome() {
	// No scoring is done: each stroke simply hands the same player a fresh turn, without moving
	// the balls back.
	this.bOpeningShot = false;
	AssignNextPlayer(true);
	UpdateScorePanel();
}

}
