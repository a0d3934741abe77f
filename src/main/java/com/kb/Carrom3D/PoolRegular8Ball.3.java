package com.kb.Carrom3D;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.kb.Carrom3D.GameSelection.GameSelection;
import com.kb.Carrom3D.Settings.Settings;

public class PoolRegular8Ball extends GameBoard {
	protected float oldCameraPitch = Float.MIN_VALUE;
	
	@Override boolean HandleKeyPadPositioning(int keyCode, KeyEvent event) {
		boolean bRet = false;
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
				|| keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			bStroke = false;
			Vector2f tmp;
			// Each key repeat adds 3 to the step: the first press moves 2, the fifth repeat moves
			// 17.
			float amt = 2.0f + 3.0f * event.getRepeatCount();
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				tmp = renderer.vector2fFactoryUI.FetchInit(renderer.pitchAxis.x, renderer.pitchAxis.z);
				if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
					amt = -amt;
				
				tmp.mulInPlace(amt);
			}
			else {
				tmp = renderer.vector2fFactoryUI.FetchInit(renderer.lookAt.x, renderer.lookAt.z);
				if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
					amt = -amt;
				
				// Up and down move along the view direction; the sign flip makes up push the ball
				// away from the camera.
				tmp.mulInPlace(-amt);
			}
			tmp.Rotate2DInPlace(Utils.DegToRad(renderer.fCameraRotY));
			aCoins[cueBallIdx].pos.addInPlace(tmp);
			// Moves the ball first, then clamps it into the allowed area, then checks for overlap
			// with other balls.
			aCoins[cueBallIdx].pos = GetBaseLinePosition(aCoins[cueBallIdx].pos);
			aCoins[cueBallIdx].eActive = IsStrikerPosValid()?Coin.Status.Active:Coin.Status.RePosition;
			// Returns the one vector taken from the UI factory; the Fetch and Release counts have
			// to match.
			renderer.vector2fFactoryUI.Release(1);
			bRet = true;
		}
		
		return bRet;
	}
	
	
	@Override
	protected boolean TryPickGamePiece(Vector3f intersectPt, Vector3f rayDirection, float eyeZ) {
		boolean ret = false;
		float D = aCoins[cueBallIdx].boardBaseY + aCoins[cueBallIdx].centerOffset;
		Vector3f P = renderer.vector3fFactoryUI.Fetch();
		Vector3f OB = renderer.vector3fFactoryUI.Fetch();
		// The pick radius grows with camera distance, at 150 it equals the ball radius.
		float scale = eyeZ / 150.0f;
		// The loop runs over the cue ball only; in positioning only it can be picked.
		for (int i=cueBallIdx; i<=cueBallIdx; ++i) {
			OB.x = aCoins[i].pos.x - intersectPt.x;
			OB.y = D - intersectPt.y;
			OB.z = aCoins[i].pos.y - intersectPt.z;
			// The length of the cross product with the ray direction is the distance from the ball
			// to the ray, assuming the ray direction is unit length.
			float len2 = (OB.Cross(P, rayDirection)).Length2();
			float snapDist = scale * aCoins[i].GetRadius();
			if (len2 < snapDist * snapDist) {
				this.nPickedCoin = i;
				aCoins[i].curBaseY = aCoins[i].boardBaseY;
				ret = true;
			}
		}
		renderer.vector3fFactoryUI.Release(2);
		
		return ret;
	}
	
	@Override
        boolean PickCoin(Vector3f intersectPt, Vector3f rayDirection, float eyeZ) {
		boolean picked = false;
		if (State == GameState.ePositionStriker
				|| State == GameState.eShootStriker) {
			cuePicked = false;
			if (State == GameState.eShootStriker) {
				picked = TryPickCueStick(cueBallIdx, PoolBall.radius, eyeZ, intersectPt, rayDirection);
				if (Settings.eShootOption != Settings.ShootOptions.ShootButton && Settings.elasticShots == false) {
					cueStickAccel.StartSampling();
				}
			}
			else {
				picked = TryPickGamePiece(intersectPt, rayDirection, eyeZ);
			}
		}
		
		return picked;
	}
	
	@Override
	void MoveCoin(MotionEvent event, Vector3f intersectPt, Vector3f rayDirection, float dx, float dy, Vector2fFactory factoryV2F) {
		if (State == GameState.ePositionStriker
				|| State == GameState.eShootStriker) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				boolean valid = false;
				if (nPickedCoin == cueBallIdx && State == GameState.ePositionStriker) {
					{
						Vector3f planeNormal = renderer.vector3fFactoryUI.FetchInit(0.0f, 1.0f, 0.0f);
						// The drag is projected onto the horizontal plane y = 4.
						float D = -4.0f;
						Vector3f P = renderer.vector3fFactoryUI.Fetch();
						if (GetRayPlaneIntersection(intersectPt, rayDirection, planeNormal, D, P)) {
							bStroke = false;
							aCoins[cueBallIdx].pos.x = P.x;
							aCoins[cueBallIdx].pos.y = P.z;
							aCoins[cueBallIdx].pos = GetBaseLinePosition(aCoins[cueBallIdx].pos);
							
							valid = true;
						}
						renderer.vector3fFactoryUI.Release(2);
					}
				}
				else {
					if (cuePicked && State == GameState.eShootStriker) {
						valid = PrepareShootStriker(aCoins[cueBallIdx], PoolBall.radius, dx, dy, intersectPt, rayDirection);
					}
				}
				
				if (valid) {
					if (networkPlay && gsvrClient != null && gsvrClient.okToSendRequest()) {
						gsvrClient.PositionAndShootStriker(aCoins[nPickedCoin].pos.x, aCoins[nPickedCoin].pos.y,
								strokePt.x - aCoins[nPickedCoin].pos.x, strokePt.y - aCoins[nPickedCoin].pos.y,
								initOpeningShotAngle, bStroke?1.0f:0.0f, getCueSpinAndTilt(),
								GetCalledObjects(), false);					
					}
				}
			}
		}
	}
	
	@Override
	void DropCoin(boolean bTap, float x, float y) {
		if (State == GameState.ePositionStriker
				|| State == GameState.eShootStriker) {
			if (bOpeningShot && networkPlay && gsvrClient != null) {
				gsvrClient.ArrangeForOpeningShot(initOpeningShotAngle);				
			}
			cuePicked = false;
			int pickedCoin = nPickedCoin;
			if (pickedCoin == cueBallIdx) {
				if (State == GameState.ePositionStriker && IsStrikerPosValid()) {
					if (networkPlay && gsvrClient != null) {
						gsvrClient.PositionAndShootStriker(aCoins[pickedCoin].pos.x, aCoins[pickedCoin].pos.y,
								strokePt.x - aCoins[pickedCoin].pos.x, strokePt.y - aCoins[pickedCoin].pos.y,
								initOpeningShotAngle, bStroke?1.0f:0.0f, getCueSpinAndTilt(),
								GetCalledObjects(), false);					
					}
					SetState(GameState.eShootStriker);
					dpadState = DPADState.eShootStriker;
					aCoins[cueBallIdx].eActive = Coin.Status.Active;
					if (selfPlayer == true) {
						ballRepositioned = true;
					}
				}
				else if (State == GameState.eShootStriker) {
					if (displayMode == DisplayMode.CUESPIN && bTap && !birdsEyeView) {
						// Float.MIN_VALUE marks that no pitch is stored: the first tap zooms in
						// close and saves the pitch, the second zooms out and puts the saved pitch
						// back.
						if (oldCameraPitch == Float.MIN_VALUE) {
							oldCameraPitch = renderer.fCameraRotX;
							renderer.AnimateCameraTo(cueTarget.x, camY1, cueTarget.y,
									trajStartPos.x, camY1, trajStartPos.y, (isLandscape?120.0f:90.0f) * tableScale, 10.0f, renderer.fCameraRotY);
						}
						else {
							renderer.AnimateCameraTo(cueTarget.x, camY1, cueTarget.y,
									trajStartPos.x, camY1, trajStartPos.y, (isLandscape?440.0f:390.0f) * tableScale, oldCameraPitch, renderer.fCameraRotY);
							oldCameraPitch = Float.MIN_VALUE;
						}
					}
					else if (bStroke && Settings.elasticShots) {
						SetState(GameState.eBeginStroke);
					}
				}
			}
			else {
				// Clears the pick and stroke state when something other than the cue ball was
				// held.
				nStrokeCollCoin = -1;
				nPickedCoin = -1;
				bStroke = false;
			}			
		}
	}
	
	@Override
	protected boolean IsStrikerPosValid() {
		boolean bRet = true;
		for (int i=0; i<MAXCOINS; ++i) {
			if (i == cueBallIdx || aCoins[i].eActive != Coin.Status.Active)
				continue;
			
			float d = aCoins[cueBallIdx].GetRadius() + aCoins[i].GetRadius();
			Vector2f p = aCoins[i].pos.sub(aCoins[cueBallIdx].pos);
			// Overlap is tested with squared distances to avoid a square root; touching balls
			// count as valid.
			if (p.Length2() < d * d)
				return false;
		}
			
		return bRet;
	}
	
	int NumPockets() {return 6;}
	Vector2f[] pockets = new Vector2f[6];
	Wall[] walls = new Wall[24];
	Vector2f headSpot = new Vector2f(0.0f, 0.0f);
	float tableScale = 1.0f;
	
	@Override
	int GetReboundPoints(Vector2f P, Vector2f C, Vector2f pReboundPoints[], Vector2f pReboundNormals[], int coinIndex) {
		int cnt = 0;
		for (int i=0; i<6; ++i) {
			// Wall ends are pushed out along the normal by one ball radius so the maths uses the
			// path of the ball's centre.
			Vector2f P1 = walls[i].Pt1.add(walls[i].uNormal.mul(PoolBall.radius));
			Vector2f P2 = walls[i].Pt2.add(walls[i].uNormal.mul(PoolBall.radius));
			Vector2f S = P2.sub(P1).UnitVector();
			float D = P.sub(C).Dot(S);
			float E = P.sub(P1).Cross(S);
			float F = P1.sub(C).Cross(S);
			// The cue point P and target C must lie on opposite sides of the offset cushion line,
			// or no single-cushion bank off this wall exists.
			if (E * F >= 0.0f)
				continue;
	
			// K folds the cushion restitution into the reflection, so a lower eCush gives a
			// steeper rebound than a mirror reflection would.
			float K = (eCush * F - E) / (eCush * D);
			float G = P1.y * S.x - P1.x * S.y;
			
			pReboundPoints[cnt] = new Vector2f();
			pReboundNormals[cnt] = new Vector2f();
			pReboundPoints[cnt].x = (S.x * (G - C.y * S.x + C.x * S.y + (C.x * S.x + C.y * S.y) * K) - K * G * S.y) / K;
			// Divides by S.x, so a wall running exactly along y would give an infinite or NaN
			// point.
			pReboundPoints[cnt].y = (pReboundPoints[cnt].x * S.y + G)/S.x;
			pReboundNormals[cnt].x = walls[i].uNormal.x;
			pReboundNormals[cnt].y = walls[i].uNormal.y;
			
			// Keeps the rebound point only if it falls strictly between the wall's two end points.
			float L = pReboundPoints[cnt].sub(P1).Dot(S);
			if (L > 0.0f && L*L < P2.sub(P1).Length2()) {
				++cnt;
			}
		}
		
		return cnt;
	}
	
	@Override
	void CreateCoins() {
		nPickedCoin = -1;
		PoolBall.InitStatics(networkPlay);
		if (renderer.supportsVBOs && Settings.useVBOs) {
			ReinitCoinVBOs();
		}
		int typeIdx = Coin.Type.PoolCue.ordinal();
		for (int i=0; i<MAXCOINS; ++i) {
			// Ball types have to be declared in order right after PoolCue, one for each index up
			// to MAXCOINS.
			Coin.Type type = Coin.Type.values()[typeIdx + i];
			aCoins[i] = new PoolBall(type);
			aCoinsHistorical[i] = new PoolBall(type);
			aCoinsCopy[i] = new PoolBall(type);
		}
	}

	@Override
	public void ApplyModifiedSettings() {
		// Network games use fixed physics constants so both ends simulate alike.
		e = (networkPlay==true)?0.92f:Settings.restitution;
		eCush = (networkPlay==true)?0.75f:Settings.poolCushRest;
		cushCompression = (networkPlay==true)?0.1f:Settings.poolCushComprFactor;
		// Statics are set before the base class reapplies its settings.
		PoolBall.InitStatics(networkPlay);
		super.ApplyModifiedSettings();
	}
	
    
	GameBoard.GameState autoPlayReturnState = GameState.ePositionStriker;
	
	@Override void QueryAutoPlay() {
		try {
			autoPlayPointCount = 0;
			if (State == GameState.eAutoPlayDisplayPoints) {
				SetState(autoPlayReturnState);
			}
			else if (State == GameState.ePositionStriker || State == GameState.eShootStriker) {
				// Saves the current state so that a second query goes back to it.
				autoPlayReturnState = State;
				SetState(GameState.eAutoPlayQuery);
			}
		} catch (Exception ex) {
		}
	}

	@Override
	Vector2f GetBaseLinePosition(Vector2f p) {
		// Keeps the ball 0.2 units inside the cushion line on top of its radius.
		float r = PoolBall.radius + 0.2f;
		float dz = 0.0f;
		float dx = 0.0f;
		
		if (tableShape == GameSelection.PoolTableShapes.Hexagonal) {
			if (ballInHand == 1 && p.x > headSpot.x)
				p.x = headSpot.x;

			float costhk = Utils.cos30;
			float costhw = Utils.cos60;
			float sinthw = Utils.sin60;
	
			// Widens the hexagon by the table scale; the inner radius is measured from wall 4's
			// first point plus that offset, less the ball radius and gap, divided by cos30 to
			// reach the vertex.
			dx = 191.2f * (tableScale-1.0f) * costhk;
			float surfRadius = ((walls[4].Pt1.x+dx) - r)/costhk;
			Vector2f P1 = new Vector2f(0.0f, surfRadius);
			Vector2f P2 = new Vector2f();
			Vector2f C = new Vector2f(0.0f, 0.0f);
			Vector2f Q = new Vector2f();
			// Walk the six hexagon edges and clamp p to the one its ray from the centre crosses
			for (int i=0; i<6; ++i) {
				// Rotates P1 by 60 degrees about the centre to get the next hexagon vertex, so six
				// passes cover the whole outline.
				P2.x = costhw * P1.x - sinthw * P1.y;
				P2.y = sinthw * P1.x + costhw * P1.y;
				int ret = LinesIntersect(C, p, P1, P2, Q);
				// A result of 0 means the centre-to-p segment crosses this edge, so p lies outside
				// and is pulled back onto the edge. If no edge is crossed, p is left unchanged.
				if (ret == 0) {
					p.CopyOf(Q);
					// With ball in hand the ball may not pass the head spot's x; after clamping x,
					// the line is cast again from a centre shifted to that x so the point stays
					// inside the hexagon.
					if (ballInHand == 1 && p.x > headSpot.x) {
						p.x = headSpot.x;
						C.x = headSpot.x;
						if (LinesIntersect(C, p, P1, P2, Q) == 0) {
							p.CopyOf(Q);
						}
					}
					break;
				}
				P1.CopyOf(P2);
			}
		}
		else {
			if (tableScale != 1.0f) {
				// For a scaled table the x half-extent grows by 200*(scale-1) and y by half that,
				// keeping the 2:1 shape; at scale 1.5, dx=100 and dz=50.
				dx = 200.0f * (tableScale-1.0f);
				dz = dx/2.0f;
			}
			float xmin = -200.0f - dx + r;
			float xmax = 200.0f + dx - r;
			float ymin = -100.0f - dz + r;
			float ymax = 100.0f + dz - r;
			
			// Chooses which rail pair limits the ball by comparing |x/y| with the 2:1 aspect of
			// the 400x200 play area; the point is scaled along its ray from the centre so its
			// direction is kept. When p.y is 0 the ratio is infinite and the x branch is taken.
			if (Math.abs(p.x/p.y) >= 2.0f) {
				if (p.x > xmax) {
					p.y *= xmax/p.x;
					p.x = xmax;
				} else if (p.x < xmin) {
					p.y *= xmin/p.x;
					p.x = xmin;
				}
			} else {
				if (p.y > ymax) {
					p.x *= ymax/p.y;
					p.y = ymax;
				} else if (p.y < ymin) {
					p.x *= ymin/p.y;
					p.y = ymin;
				}
			}
			if (ballInHand == 1 && p.x > headSpot.x) {
				p.x = headSpot.x;				
			}
		}
		
		return p;
	}
	
	protected int cueBallIdx = 0; 
	
	boolean IsCoinPathObstacleFree(Vector2f P1, Vector2f P2, int coinIdx) {
		boolean ret = true;
		if (autoPlayerBlindStroke)
			return ret;
		
		float rC = PoolBall.radius;
		float rO = PoolBall.radius;
		Vector2f u = vector2fFactory.Fetch();
		Vector2f P1O = vector2fFactory.Fetch();
		Vector2f P2O = vector2fFactory.Fetch();
		P2.sub(P1, u);
		float lenP1P2 = u.Length();
		// The path length is 0 when P1 equals P2, which makes u NaN.
		u.x = u.x / lenP1P2;
		u.y = u.y / lenP1P2;
		float rcro = rC + rO;
		// A tolerance of 0.05 lets balls that only just touch the end points pass.
		float rcro1 = rcro - 0.05f;
		float rcro2 = rcro1 * rcro1;
		
		for (int i=0; i<MAXCOINS; ++i) {
			if (i == cueBallIdx || i == coinIdx)
				continue;
			
			aCoins[i].pos.sub(P1, P1O);
			aCoins[i].pos.sub(P2, P2O);
	
			if (P1O.Length2() < rcro2 || P2O.Length2() < rcro2) {
				ret = false;
				break;
			}
			float p1odotu = P1O.Dot(u);
			// Balls whose projection falls outside the segment are only caught by the end-point
			// test above.
			if (p1odotu < 0.0f || p1odotu > lenP1P2)
				continue;
			if (Math.abs(P1O.Cross(u)) <= rcro) {
				ret = false;
				break;
			}
		}
		
		if (ret) {
			float f = PoolBall.radius * PoolBall.radius;
			for (int i=0; i<6; ++i) {
				walls[i].Pt1.sub(P1, P1O);
				float p1odotu = P1O.Dot(u);
				float chk = P1O.Cross(u);
				if (p1odotu >= 0 && p1odotu <= lenP1P2 &&
						walls[i].Pt1.x > -50.0f && walls[i].Pt1.x < 50.0f) {
					if (Math.abs(chk) <= PoolBall.radius) {
						ret = false;
						break;
					}
				}
				walls[i].Pt2.sub(P1, P1O);
				p1odotu = P1O.Dot(u);
				chk = P1O.Cross(u);
				if (p1odotu >= 0 && p1odotu <= lenP1P2 &&
						walls[i].Pt2.x > -50.0f && walls[i].Pt2.x < 50.0f) {
					if (Math.abs(chk) <= PoolBall.radius) {
						ret = false;
						break;
					}
				}
			}
		}
		
		vector2fFactory.Release(3);
		
		return ret;
	}
	
	Vector2f[] GetOffsetPocketPositions() {
		Vector2f[] tmpPockets = new Vector2f[6];
		// Moves each pocket inward by 3r/√2, the same amount on both axes on rectangular tables;
		// hexagonal pockets move 1.5 times that along their radius.
		float pocketOffset = 3.0f * PoolBall.radius / 1.414f;
		for (int i=0; i<6; ++i) {
			tmpPockets[i] = new Vector2f();
			if (tableShape == GameSelection.PoolTableShapes.Hexagonal) {
				float l1 = pockets[i].Length();
				tmpPockets[i].CopyOf(pockets[i]);
				tmpPockets[i].mulInPlace((l1-1.5f*pocketOffset)/l1);
			}
			else {
				if (pockets[i].x < 0.0f)
					tmpPockets[i].x	= pockets[i].x + pocketOffset;
				else if (pockets[i].x > 0.0f)
					tmpPockets[i].x	= pockets[i].x - pocketOffset;
				if (pockets[i].y < 0.0f)
					tmpPockets[i].y	= pockets[i].y + pocketOffset;
				else if (pockets[i].y > 0.0f)
					tmpPockets[i].y	= pockets[i].y - pocketOffset;
			}
		}
		
		return tmpPockets;
	}

	protected int tryCalledPocket = -1;
	protected int tryCalledBall = -1;
	
	protected boolean TryPickCalledBall(Vector3f intersectPt, Vector3f rayDirection, float eyeZ) {
		boolean ret = false;
		float D = aCoins[0].boardBaseY + aCoins[0].centerOffset;
		Vector3f P = renderer.vector3fFactoryUI.Fetch();
		Vector3f OB = renderer.vector3fFactoryUI.Fetch();
		float scale = 2.0f * eyeZ / 150.0f;
		float nearestD2 = Float.MAX_VALUE;
		
		// Starts at 1 so the cue ball, index 0, can never be called; the nearest ball in range
		// wins.
		for (int i=1; i<MAXCOINS; ++i) {
			if (aCoins[i].eActive == Coin.Status.Active) {
				OB.x = aCoins[i].pos.x - intersectPt.x;
				OB.y = D - intersectPt.y;
				OB.z = aCoins[i].pos.y - intersectPt.z;
				float len2 = (OB.Cross(P, rayDirection)).Length2();
				float snapDist = scale * aCoins[i].GetRadius();
				if (len2 < snapDist * snapDist && len2 < nearestD2) {
					nearestD2 = len2;
					tryCalledBall = i;
					ret = true;
				}
			}
		}
		renderer.vector3fFactoryUI.Release(2);
		
		return ret;
	}

	protected boolean TryPickCalledPocket(Vector3f intersectPt, Vector3f rayDirection, float eyeZ) {
		boolean ret = false;
		float D = aCoins[cueBallIdx].boardBaseY + aCoins[cueBallIdx].centerOffset;
		Vector3f P = renderer.vector3fFactoryUI.Fetch();
		Vector3f OB = renderer.vector3fFactoryUI.Fetch();
		float scale = eyeZ / 150.0f;
		// A pocket is picked within 18 units, scaled by camera distance.
		float pickThreshold = 18.0f;
		float nearestDist2 = Float.MAX_VALUE;
		
		for (int i=0; i<pockets.length; ++i) {
			OB.x = pockets[i].x - intersectPt.x;
			OB.y = D - intersectPt.y;
			OB.z = pockets[i].y - intersectPt.z;
			float len2 = (OB.Cross(P, rayDirection)).Length2();
			float snapDist = scale * pickThreshold;
			if (len2 < snapDist * snapDist && len2 < nearestDist2) {
				nearestDist2 = len2;
				tryCalledPocket = i;
				ret = true;
			}
		}
		renderer.vector3fFactoryUI.Release(2);
		
		return ret;
	}
}
