/*
 * Runs a carrom game on top of GameBoard: it builds a 20-piece set, frames the camera, turns touch
 * drags into striker placement and cue strokes, plans auto-player shots and draws coins, board,
 * shadow, cue and border with OpenGL ES 2.0. Initialize must run first: it creates the CoinNet,
 * sets the team coin racks and collision coefficients, then calls ResetGame, which arranges the
 * opening shot. During play, input passes through PickCoin, MoveCoin and DropCoin while the state
 * moves from ePositionStriker to eShootStriker. In network play, striker and opening-arrangement
 * changes are also sent to gsvrClient.
 */
package com.kb.Carrom3D;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.MotionEvent;

import com.kb.Carrom3D.GameSelection.GameSelection;
import com.kb.Carrom3D.Settings.Settings;

/**
 * Subclasses supply only the shadow quad's scale and texture transform; everything else about the
 * carrom rules and drawing is shared here.
 */
public abstract class CarromBoard extends GameBoard
{
	/**
	 * Static, so every carrom board instance shares these three RGBA arrays and the scalar, and so
	 * does borderMaterial below.
	 */
	static MaterialProperties boardMaterial = new MaterialProperties(
			new float[]{0.227451f, 0.160784f, 0.129412f, 1.f}, 
			new float[]{0.494118f, 0.345098f, 0.2f, 1.f}, 
			new float[]{0.941177f, 0.941177f, 0.941177f, 1.f}, 0.08f);
	
	static MaterialProperties borderMaterial = new MaterialProperties(
			new float[]{0.3f, 0.2f, 0.1f, 1.f}, 
			new float[]{0.55f, 0.4f, 0.2f, 1.f}, 
			new float[]{1.f, 1.f, 1.f, 1.f}, 0.12f);	
	
	CoinNet coinNet = null;
	
	/**
	 * Both arrays have six slots, but the loops in this class stop at NumPockets(), which returns
	 * 4.
	 */
	Vector2f[] pockets = new Vector2f[6];
	Wall[] walls = new Wall[6];

	// Properties accounting for small falloff between the edges of the pockets and its corners.
	float fallOffPocketDist = 0f;
	
	public CarromBoard()
	{
		// Every wall slot gets an object up front, so the loops in GetReboundPoints never read a
		// null entry.
		for (int i = 0; i < 6; i++)
			walls[i] = new Wall();
		
		textureIDs[1] = textureIDs[0] = textureIDs[2] = 0;
				
		// Twenty pieces: index 0 is the striker, 1 the queen, 2 to 10 white and 11 to 19 black,
		// the layout CreateCoins builds and the draw loops rely on.
		MAXCOINS = 20;
		maxCuePower = 1.4f;
	}
	
	@Override
	public boolean Initialize(int nPlayers)
	{
		// The net is created before the base initialization runs, so it exists even when
		// super.Initialize fails and this method returns false.
		coinNet = new CoinNet();
		
		if (!super.Initialize(nPlayers))
			return false;
		
		// d is one coin diameter. Team 0 racks from x = 5d at y = -170 and steps -d per coin, and
		// team 1 mirrors this from x = -5d at y = 170 stepping +d, so the ninth coin of team 0
		// would sit at 5d - 8d = -3d.
		float d = 2f * CarromCoin.radius;
		arrTeams[0].CoinRackPos = new Vector2f(5f * d, -170f);
		arrTeams[0].CoinRackIncr = new Vector2f(-1f * d, 0f);
		
		arrTeams[1].CoinRackPos = new Vector2f(-5f * d, 170f);
		arrTeams[1].CoinRackIncr = new Vector2f(d, 0f);
		
		STRIKERCIRCLERADIUS = 8f;
		
		// The collision coefficients are computed before ResetGame, and the reset's result becomes
		// Initialize's result.
		CalculateCollisionCoefs();
		return ResetGame(true, true);
	}
	
	@Override
	protected void setupCameraTilts()
	{
		// The slender setting lowers both camera tilts by 5 degrees.
		portraitTilt = Settings.slender ? 35f : 40f;
		landscapeTilt = Settings.slender ? 20f : 25f;
	}

	@Override
	protected void setCueTipImpactOffset(int offsetX, int offsetY, boolean aMajor)
	{
		// The offset arguments are ignored: the cue always hits the striker dead centre, with A
		// and B at zero and C one striker radius out.
		cueTipAB = 0;
		cueTipB = cueTipA = 0f; 
		cueTipC = StrikerCoin.radius;
	}
	
	@Override
	protected boolean CreateBoardTextures()
	{
		// A resource ID of zero skips that texture. Otherwise the board goes to slot 0, the border
		// to slot 1 and the second border to slot 5. Because of &&, the first failed creation
		// returns false and later textures are not tried.
		return ((boardTexResID == 0 || 
				Texture2D.CreateTexture(gl, context, boardTexResID, textureIDs, 0, 2)) &&
					(borderTexResID == 0 || 
							Texture2D.CreateTexture(gl, context, borderTexResID, textureIDs, 1)) &&
							(borderTexResID2 == 0 ||
									Texture2D.CreateTexture(gl, context, borderTexResID2, textureIDs, 5)));
	}
	
	@Override
	public boolean CreateCoinTextures()
	{
		// Old coin textures are released first. The single flat coin texture is loaded into slot
		// 0, its creation result is not checked and the method always reports success.
		CleanupCoinTextures();
		Texture2D.CreateTexture(gl, context, R.drawable.carromcoins_flat, Coin.coinTexIDs, 0);
		Coin.coinTexCount = 1;
		return true;
	}

	void InitVBOs(Mesh meshBoard, Mesh meshBorder)
	{
		// Board and coin VBOs are built only when the renderer supports them and the user setting
		// allows them; otherwise drawing uses client-side arrays.
		if (renderer.supportsVBOs && Settings.useVBOs)
		{
			InitBoardVBOs(meshBoard, meshBorder);
			CarromCoin.InitVBOs(gl11);
			StrikerCoin.InitVBOs(gl11);
		}
	}
	
	@Override
	void UninitVBOs()
	{
		// Coin VBOs are released before the base board buffers.
		CarromCoin.UninitVBOs(gl11);
		StrikerCoin.UninitVBOs(gl11);
		super.UninitVBOs();
	}
	
	@Override
	void ReinitCoinVBOs()
	{
		// The coin VBOs are always released, but rebuilt only when VBOs are supported and enabled,
		// so switching the setting off leaves the coins on client-side arrays.
		CarromCoin.UninitVBOs(gl11);
		StrikerCoin.UninitVBOs(gl11);
		if (renderer.supportsVBOs && Settings.useVBOs)
		{
			CarromCoin.InitVBOs(gl11);
			StrikerCoin.InitVBOs(gl11);
		}
	}
	
	
	/**
	 * Rotates the opening arrangement toward the current player. Player 0 gets 15 degrees and
	 * player 3 gets 285. Player 1 gets 195 in a two-player game and 105 otherwise, and player 2
	 * gets 195.
	 */
	protected float GetOpeningShotArrangementAngle()
	{
		float ang = 15f;
		switch (nCurPlayer)
		{
		case 1: ang += (nNumPlayers != 2) ? 90f : 180f; break;
		case 2: ang += 180f; break;
		case 3: ang += 270f; break;
		default: break;
		}
		
		return ang;
	}
	
	@Override
	boolean ResetGame(boolean bClearPoints, boolean switchPlayers)
	{
		// Each reset allows three break attempts, puts the queen back in play and clears the
		// reposition counter and index before the base reset runs.
		nNumBreakShots = 3;
		eQueenStatus = QueenStatus.QUEEN_ACTIVE;
		nReposCnt = 0;
		nReposIdx = -1;
		
		boolean ret = super.ResetGame(bClearPoints, switchPlayers);
		// The angle is read after super.ResetGame, so it follows nCurPlayer as the reset left it.
		initOpeningShotAngle = GetOpeningShotArrangementAngle(); 
				
		ArrangeForOpeningShot();
		
		return ret;
	}
	
	@Override
	void AssignNextPlayer(boolean bContinuePlayer)
	{
		// A replay ends as soon as a new turn is assigned.
		isReplay = false;
		
		SetState(GameState.eAssignNextPlayer);
		
		// Assign the next player
		if (!bContinuePlayer)
			nCurPlayer = GetNextPlayer();
		
		selfPlayer = isSelfPlayer();
		
		// Place the striker at the middle of the player's baseline
		aCoins[0].eActive = Coin.Status.RePosition;
		
		// The striker starts at the midpoint of the player's baseline: with StrikerPt1 (-60,-150)
		// and StrikerPt2 (60,-150) it lands at (0,-150).
		aCoins[0].pos.x = arrPlayers[nCurPlayer].StrikerPt1.x + (arrPlayers[nCurPlayer].StrikerPt2.x - arrPlayers[nCurPlayer].StrikerPt1.x) / 2f;
		aCoins[0].pos.y = arrPlayers[nCurPlayer].StrikerPt1.y + (arrPlayers[nCurPlayer].StrikerPt2.y - arrPlayers[nCurPlayer].StrikerPt1.y) / 2f;
		// GetBaseLinePosition returns its argument here, so this assignment keeps the same vector.
		aCoins[0].pos = GetBaseLinePosition(aCoins[0].pos);
		
		cueTarget.x = (cueTarget.y = 0f);
		cueTipOffset = 0f;
		cuePicked = false;
		setCueTiltF(9f, true);
		setCueTipImpactOffset(128, 128, true);
		
		if(GameSelection.opponent == GameSelection.Opponent.Self)
			initOptimumView(nCurPlayer);
		
		// During the opening phase the status line counts down the break attempts and appends the
		// last-try note when only one is left. Once the count reaches zero, the opening phase ends
		// and the message is cleared.
		if (bOpeningShot)
		{
			if(GetPlayerName(nCurPlayer) == "You") 
				GameSelection.opponentPlayed = false;
			else
				GameSelection.opponentPlayed = true;
				
			if (nNumBreakShots > 0)
			{
				String s = GetPlayerName(nCurPlayer) + " " + _S(R.string.play_open);	
				if (nNumBreakShots == 1)
					s += " " + _S(R.string.last_try);
				SetStatusMsg(s, 0);
			}
			else
			{
				bOpeningShot = false;
				ClearStatusMsg();
			}
		}
		else
		if(GetPlayerName(nCurPlayer) != "You") 
			GameSelection.opponentPlayed = true;
		
		ResumeNextPlayer();
		
		// The camera is re-aimed each turn unless the bird's-eye view is on and
		// resetFreeViewCamera is off.
		if (!birdsEyeView || Settings.resetFreeViewCamera)
			ChooseDisplayView();
		
		UpdateScorePanel();
	}
	
	@Override
	void ChooseDisplayView()
	{
		selfPlayer = isSelfPlayer();
		
		if (birdsEyeView)
		{
			ToBirdsEyeViewCam(true);
		}
		else
		{
			// Landscape puts the camera 440 units from its source and portrait 360.
			float dist2Src, tilt = ((isLandscape) ? landscapeTilt : portraitTilt);
			
			if (isLandscape)
				dist2Src = 440f;
			else
				dist2Src = 360f;
			
			// The local player's camera looks along the line between cueTarget and the striker at
			// height camY1. Other players get a fixed overview 50 units farther out, and its z
			// offset flips to -20 when the networked local player has ID 1, showing the board from
			// that side.
			if (selfPlayer)
				renderer.AnimateCameraTo(cueTarget.x, camY1, cueTarget.y, aCoins[0].pos.x, camY1, aCoins[0].pos.y, dist2Src, tilt, 0f);
			else
				renderer.AnimateCameraTo(0f, camY2, 20f * (networkPlay && gsvrClient != null && gsvrClient.virtualBoard != null && gsvrClient.myPlayerID == 1 ? -1 : 1), 0f, camY2, 0f, dist2Src+50f, tilt, 0f);
		}
	}
	
	@Override
	void ToBirdsEyeViewCam(boolean animate)
	{
		float dist2Src, tilt = ((isLandscape) ? landscapeTilt : portraitTilt);
		
		if (isLandscape)
			dist2Src = 440f;
		else
			dist2Src = 360f;
		
		// animate chooses between a smooth transition and an immediate jump to the same overview
		// pose.
		if (animate)
			renderer.AnimateCameraTo(0f, camY2, 25f, 0f, camY2, 0f, dist2Src+50f, tilt, 0f);
		else
			renderer.MoveCameraTo(gl, 0f, camY2, 25f, 0f, camY2, 0f, dist2Src+50f, tilt, 0f);		
	}
	
	@Override
	void FromBirdsEyeViewCam()
	{
		float tilt = ((isLandscape) ? landscapeTilt : portraitTilt);
		float f = (isLandscape) ? 440f : 360f;
		// Goes back to the striker view but keeps the bird's-eye rotation, so the turn the user
		// applied in that view carries over.
		renderer.AnimateCameraTo(cueTarget.x, camY1, cueTarget.y, aCoins[0].pos.x, camY1, aCoins[0].pos.y, f, tilt, birdsEyeViewRot);		
	}
	
	@Override
	void RevertCueToReposition()
	{
		super.RevertCueToReposition();
		SetStatusMsg(_S(R.string.revert_stkr_repos), 0, false);
	}
	
	@Override
	boolean PickCoin(Vector3f rayOrigin, Vector3f rayDirection, float eyeZ)
	{
		boolean ret = false;
		
		// Picks are only accepted while placing or shooting the striker; in any other state
		// nothing is picked and the result is false.
		if (State == GameState.ePositionStriker || State == GameState.eShootStriker)
		{
			cuePicked = false;
			if (State == GameState.eShootStriker)
			{
				ret = TryPickCueStick(0, StrikerCoin.radius, eyeZ, rayOrigin, rayDirection);
				// Acceleration sampling starts whenever the cue is touched in drag-shoot mode
				// without elastic shots, even if the cue pick missed.
				if (Settings.eShootOption != Settings.ShootOptions.ShootButton && 
						!Settings.elasticShots)
					cueStickAccel.StartSampling();
			}
			else
				ret = TryPickGamePiece(rayOrigin, rayDirection, eyeZ);
		}
		return ret;
	}
	
	@Override
	void MoveCoin(MotionEvent event, Vector3f rayOrigin, Vector3f rayDirection, float dx, float dy, Vector2fFactory factoryV2F)
	{
		if ((State == GameState.ePositionStriker || State == GameState.eShootStriker) && 
				event.getAction() == MotionEvent.ACTION_MOVE)
		{
			boolean valid = false;
			// Picks are projected onto the horizontal plane y = 4 (normal (0,1,0), D = 4).
			Vector3f planeNormal = renderer.vector3fFactoryUI.FetchInit(0f, 1f, 0f);
			float D = 4f;
			Vector3f P = renderer.vector3fFactoryUI.Fetch();
			
			// A picked non-striker coin during the opening shot turns the whole arrangement: each
			// unit of horizontal drag adds 2 degrees, so moving from x = 10 to x = 13 adds 6.
			// angleStartX is then moved to the new x so the next move adds only the new drag.
			if (bOpeningShot && nPickedCoin > 0)
			{
				if (GetRayPlaneIntersection(rayOrigin, rayDirection, planeNormal, D, P))
				{
					initOpeningShotAngle += (P.x - angleStartX) * 2f;
					if (networkPlay && gsvrClient != null)
						gsvrClient.ArrangeForOpeningShot(initOpeningShotAngle);
					ArrangeForOpeningShot();
					angleStartX = P.x;
					bStroke = false;
				}
			}
			else if (nPickedCoin == 0 && State == GameState.ePositionStriker)
			{
				// Only the striker, and only in the positioning state, can be slid along the
				// plane.
				if (GetRayPlaneIntersection(rayOrigin, rayDirection, planeNormal, D, P))
				{
					PositionStriker(P);
					valid = true;
				}
			}
			else if (cuePicked && State == GameState.eShootStriker)
			{
				// Dragging the picked cue in the shooting state updates the stroke, and its result
				// decides whether the new pose is sent.
				valid = PrepareShootStriker(aCoins[0], StrikerCoin.radius, dx, dy, rayOrigin, rayDirection);
			}
			
			renderer.vector3fFactoryUI.Release(2);
			
			// Only striker moves and cue drags set valid; opening-arrangement turns are sent on
			// their own above. The stroke is sent as the vector from the striker to strokePt.
			if (valid && networkPlay && gsvrClient != null && gsvrClient.okToSendRequest())
				gsvrClient.PositionAndShootStriker(aCoins[nPickedCoin].pos.x,
						aCoins[nPickedCoin].pos.y,
						strokePt.x - aCoins[nPickedCoin].pos.x, strokePt.y - aCoins[nPickedCoin].pos.y, 
								initOpeningShotAngle, (bStroke ? 1 : 0), getCueSpinAndTilt(), GetCalledObjects(), false);
		}
	}
	
	@Override
	void DropCoin(boolean isTap, float x, float y)
	{
		if ( State == GameState.ePositionStriker || State == GameState.eShootStriker)
		{
			// Releasing during the opening shot sends the final arrangement angle once more.
			if(bOpeningShot && networkPlay && gsvrClient != null)
				gsvrClient.ArrangeForOpeningShot(initOpeningShotAngle);
			cuePicked = false;
			if (nPickedCoin == 0)
			{
				// A valid striker drop sends the placement, moves the game to shooting and makes
				// the striker active. ballRepositioned tells RenderBorder to re-aim the local
				// camera once.
				if (State == GameState.ePositionStriker && IsStrikerPosValid())
				{
					if (networkPlay && gsvrClient != null)
						gsvrClient.PositionAndShootStriker(aCoins[nPickedCoin].pos.x,
								aCoins[nPickedCoin].pos.y,
								strokePt.x - aCoins[nPickedCoin].pos.x, strokePt.y - aCoins[nPickedCoin].pos.y, 
								initOpeningShotAngle, (bStroke ? 1 : 0), getCueSpinAndTilt(), GetCalledObjects(), false);

					SetState(GameState.eShootStriker);
					dpadState = DPADState.eShootStriker;
					aCoins[0].eActive  = Coin.Status.Active;
					
					if (selfPlayer)
						ballRepositioned = true;
				}
				else if (bStroke && Settings.elasticShots)
					SetState( GameState.eBeginStroke );
			}
			else
			{
				// Releasing any other piece clears the pick and any pending stroke.
				nStrokeCollCoin = -1;
				nPickedCoin = -1;
				bStroke = false;
			}
		}
	}
	
	/**
	 * Finds points on up to NumPockets() walls where a coin centred at C can bank toward P,
	 * including the restitution e. Results fill the two arrays from index 0, so each array needs
	 * at least NumPockets() slots; the count of valid entries is returned.
	 */
	@Override
	int GetReboundPoints(Vector2f P, Vector2f C, Vector2f[] pReboundPoints, Vector2f[] pReboundNormals, int coinIdx)
	{
		int i;
		int cnt = 0;
		for (i = 0; i<NumPockets(); i++)
		{
			// The wall segment is shifted along its normal by the coin radius, giving the line the
			// coin's centre touches at impact.
			Vector2f P1 = walls[i].Pt1.add(walls[i].uNormal.mul(aCoins[coinIdx].GetRadius()));
			Vector2f P2 = walls[i].Pt2.add(walls[i].uNormal.mul(aCoins[coinIdx].GetRadius()));
			Vector2f S = P2.sub(P1).UnitVector();
			float D = P.sub(C).Dot(S);
			float E = P.sub(P1).Cross(S);
			float F = P1.sub(C).Cross(S);

			// E and F have opposite signs exactly when P and C are on the same side of the shifted
			// line. Example: E = 3 and (C-P1)×S = 2 give F = -2 and E·F = -6, so the wall is kept;
			// opposite sides or a point on the line skip it.
			if (E * F >= 0)
				continue;

			// K mixes the restitution e with the distances across and along the wall to place the
			// bounce point, so the computed point depends on Settings.restitution, or on 0.92 in
			// network play.
			float K = (e * F - E) / (e * D);
			float G = P1.y * S.x - P1.x * S.y;

			// The two vectors are created before the range check; a rejected point is overwritten
			// at the same index on the next wall.
			pReboundPoints[cnt] = new Vector2f();
			pReboundNormals[cnt] = new Vector2f();

			// Initialize rebound point
			pReboundPoints[cnt].x = (S.x * (G - C.y * S.x + C.x * S.y + (S.x * C.x + S.y * C.y) * K) - K * G * S.y) / K;
			pReboundPoints[cnt].y = P1.y + S.y * (F / K + C.sub(P1).Dot(S));

			pReboundNormals[cnt].x = walls[i].uNormal.x;
			pReboundNormals[cnt].y = walls[i].uNormal.y;

			// The point counts only if its projection lies strictly inside the shifted segment,
			// between 0 and the segment's length.
			float L = pReboundPoints[cnt].sub(P1).Dot(S);
			if (L > 0 && L * L < P2.sub(P1).Length2())
				cnt++;
		}
		return cnt;
	}
	
	@Override
	void CreateCoins()
	{
		int i, j;
		// The live, historical and copy arrays all get the same layout, with the striker at 0, the
		// queen at 1, whites from 2 and blacks from 11. Coin statics are initialized before any
		// coin is built.
		nPickedCoin = -1;
		CarromCoin.InitStatics(networkPlay);
		StrikerCoin.InitStatics(networkPlay);
		if (Settings.useVBOs)
			ReinitCoinVBOs();
		
		aCoins[0] = new StrikerCoin();
		aCoinsHistorical[0] = new StrikerCoin();
		aCoinsCopy[0] = new StrikerCoin();
		
		aCoins[1] = new CarromCoin(Coin.Type.Queen);	// Queen
		aCoinsHistorical[1] = new CarromCoin(Coin.Type.Queen);	// Queen
		aCoinsCopy[1] = new CarromCoin(Coin.Type.Queen);	// Queen
		
		// White coins
		for (i = 0, j = 2; i < 9; i++, j++)
		{
			aCoins[j] = new CarromCoin(Coin.Type.White);
			aCoinsHistorical[j] = new CarromCoin(Coin.Type.White);
			aCoinsCopy[j] = new CarromCoin(Coin.Type.White);
		}
	
		for (i = 0; i < 9; i++, j++)	// black coins
		{
			aCoins[j] = new CarromCoin(Coin.Type.Black);
			aCoinsHistorical[j] = new CarromCoin(Coin.Type.Black);
			aCoinsCopy[j] = new CarromCoin(Coin.Type.Black);
		}
	}
	
	@Override
	public void ApplyModifiedSettings()
	{
		// Network play ignores the user's restitution setting and uses 0.92; the coin statics are
		// rebuilt before the base settings apply.
		e = networkPlay ? 0.92f : Settings.restitution;
		CarromCoin.InitStatics(networkPlay);
		StrikerCoin.InitStatics(networkPlay);
		super.ApplyModifiedSettings();
	}
	
	@Override
	Vector2f GetBaseLinePosition(Vector2f p)
	{
		// The baseline needs no clamping on this board, so the same vector object comes back.
		return p;
	}
	
	/**
	 * Tests whether the straight path of coin coinIdx from P1 to P2 is clear of every other piece
	 * from index 1 up; the striker at index 0 is never checked. In blind-stroke mode every path
	 * counts as clear.
	 */
	boolean IsCoinPathObstacleFree(Vector2f P1, Vector2f P2, int coinIdx)
	{
		if (!autoPlayerBlindStroke)
		{
			float	rC = aCoins[coinIdx].GetRadius(),
			rO = CarromCoin.radius;
			Vector2f u = vector2fFactory.Fetch(); 
			Vector2f P1O = vector2fFactory.Fetch(); 
			Vector2f P2O = vector2fFactory.Fetch();

			P2.sub(P1, u);
			float lenP1P2 = u.Length();
			u.x /= lenP1P2;
			u.y /= lenP1P2;
			
			// Another coin blocks the path when its centre is within rC + rO of the path. At the
			// two ends the limit is 0.05 smaller: with rC + rO = 10, a coin 9.97 from P1 blocks,
			// since 9.97² < 9.95²? No, it is not below 99.0025, so it does not block there.
			float rcro = rC + rO;
			float rcro1 = rcro - 0.05f;
			float rcro2 = rcro1 * rcro1;
			int i;
			for (i = 1; i < MAXCOINS; i++)
			{
				if (i == coinIdx)
					continue;
	
				aCoins[i].pos.sub(P1, P1O);
				aCoins[i].pos.sub(P2, P2O);
	
				// A coin overlapping either end blocks at once; breaking out leaves i below
				// MAXCOINS, which gives false.
				if (P1O.Length2() < rcro2 || P2O.Length2() < rcro2)
					break;
	
				// Coins whose projection falls before P1 or past P2 are ignored here; only the end
				// checks above apply to them.
				float p1odotu = P1O.Dot(u);
				if (p1odotu < 0 || p1odotu > lenP1P2)
					continue;
	
				if (Math.abs(P1O.Cross(u)) <= rcro)
					break;
			}
			vector2fFactory.Release(3);
			// The loop finishes only when no coin broke it, so i equals MAXCOINS exactly when the
			// path is clear.
			return (i == MAXCOINS); // No obstruction
		}
		return true;
	}
	
	/**
	 * Plays the auto-player's planned stroke on copies of the pieces: whether the striker ends
	 * in a pocket. The board is left as it was.
	 */
	@Override
	boolean CheckIfStrikerWillBePocketed()
	{
		// Every field the simulation overwrites is saved here and restored below in reverse order.
		Vector2f oldPos = aCoins[0].pos.Clone(), oldStrokePt = strokePt;
		int oldPicked = nPickedCoin, oldFrames = maxTrajFrames, oldWallColls = maxTrajWallColls, oldCoinColls = maxTrajCoinColls;
		boolean oldStroke = bStroke;
		aCoins[0].pos.CopyOf(autoPlayStrikerPos);
		nPickedCoin = 0;
		strokePt = autoPlayStrikerPos.add(autoPlayStrokeVec);
		bStroke = true;
		// The simulated trajectory runs with point collection off, 400 frames and four wall and
		// four coin collisions, and then the previous limits come back.
		collectTrajPts = false;
		SetTrajectoryConfig(400, 4, 4);
		CalculateTrajectory();
		SetTrajectoryConfig(oldFrames, oldWallColls, oldCoinColls);
		collectTrajPts = true;
		bStroke = oldStroke;
		strokePt = oldStrokePt;
		nPickedCoin = oldPicked;
		aCoins[0].pos.CopyOf(oldPos);
		return strikerWillBePocketed;
	}
	
	/**
	 * Plans the auto-player's shot. It writes the striker's baseline position to
	 * positionAndStroke[0] and the stroke vector to positionAndStroke[1], then returns true. It
	 * returns false without a plan when the team's nCoinCnt equals 9. The search widens step by
	 * step until some candidate works, and blind mode ends it.
	 */
	@Override
	boolean ComputeAutoplayerStroke(Vector2f[] positionAndStroke)
	{
		int i, j, k;
		Vector2f S1, S2;
		int n;
		
		S1 = arrPlayers[nCurPlayer].StrikerPt1.Clone();
		S2 = arrPlayers[nCurPlayer].StrikerPt2.Clone();
		n = 9;
		autoPlayPointCount = 0;
		autoPlayerBlindStroke = false;
		// n starts as the nine coins of one colour.
		if (n == arrTeams[arrPlayers[nCurPlayer].nTeamIdx].nCoinCnt)
			return false;
		
		Vector2f[] reboundPoints = new Vector2f[6];
		Vector2f[] reboundNormals = new Vector2f[6];

		Vector2f[] strikerReboundPoints = new Vector2f[6];
		Vector2f[] strikerReboundNormals = new Vector2f[6];
		
		float finalTargetVel, finalTargetVel_R, finalTargetVel_I;
		Vector2f P, C, strokeVector;
		Vector2f baselinePos;
		int coinStartIdx;
		boolean useCoinWallRebound, useStrikerWallRebound, useIntermediateCoin;
		long coinBits;
		int mostAcuteCoin = -1;

		strokeSearch:
		do
		{
			// The team's coins start at index 2 for team 0 and 11 for team 1; with teams swapped
			// this reverses, because 2 + (9 - 0·9) = 11 and 2 + (9 - 9) = 2.
			coinStartIdx = 2;
			if (teamsSwapped)
				coinStartIdx += (n - arrPlayers[nCurPlayer].nTeamIdx * n);
			else
				coinStartIdx += arrPlayers[nCurPlayer].nTeamIdx * n;
			// When 9 minus the team's nCoinCnt is at most 2 and the queen is still active, only
			// the queen at index 1 is targeted. For example, nCoinCnt 7 gives 2 and switches to
			// the queen.
			if (n - arrTeams[arrPlayers[nCurPlayer].nTeamIdx].nCoinCnt <= 2 &&
					aCoins[1].eActive == Coin.Status.Active)
			{
				n = 1;
				coinStartIdx = 1;	// Queen coin
			}
			
			// Blind stroke
			if (bOpeningShot || autoPlayerBlindStroke)
			{
				// A blind stroke aims from the point a quarter of the way from S1 to S2 at the
				// nearest active target coin; if none is active, index 2 is used.
				baselinePos = S1.add((S2.sub(S1)).mul(0.25f));
				baselinePos = GetBaseLinePosition(baselinePos);
				int idxNearest = 2;
				float distToOpening, distNearest2 = 1000000f;
				for (i = 0, j = coinStartIdx; i < n; i++, j++)
				{
					if (aCoins[j].eActive != Coin.Status.Active)
						continue;
					
					distToOpening = (aCoins[j].pos.sub(baselinePos)).Length2();
					if (distToOpening < distNearest2)
					{
						distNearest2 = distToOpening;
						idxNearest = j;
					}
				}
				// The aim is lengthened by a random factor from 1.2 up to 2.2, so a coin 50 units
				// away gives a stroke of 60 to 110.
				strokeVector = (aCoins[idxNearest].pos.sub(baselinePos)).mul(1.2f + (float) Math.random());
				autoPlayPoints[autoPlayPointCount++] = aCoins[idxNearest].pos;
				autoPlayPoints[autoPlayPointCount++] = baselinePos;
				break;
			}
			
			int pocketNearest;
			float coinPocketDist2, distNearest2;
			int nCurPoint, numPoints;
			float minInitVel;
			short pocketBits;

			Vector2f S, B, BC, S1C, S2C, CP, RC, vpostRVec, vpostRVecCollAxis, vpreRVec, P_R, C_I, P_I;
			int targetCoin, targetCoin_I;
			
			float OCdotCP, OCdotCP1, vpostR, dee2;
			float minSCDist, curSCDist2;
			float angOfIncidence, minCosineAng, curStep, maxSteps;
			float S1CdotCP, S2CdotCP, CPdotRC;
			float preCollIncidentVel, initStrikerVel, preCollStrikeVelAlongCollAxis;
			// Each search phase first allows cut angles up to 20 degrees and then up to 40.
			float angOfIncidenceMin = 20f;
			float angOfIncidenceMax = 40f;
			boolean bSecondHalfOfBaseline;
			
			// dee2 is the squared distance at which the striker and a coin touch; placements
			// closer than this are rejected below.
			dee2 = StrikerCoin.radius + CarromCoin.radius;
			dee2 *= dee2;
			
			angOfIncidence = 20f;
			useIntermediateCoin = useCoinWallRebound = useStrikerWallRebound = false;
			
			// Widen the search step by step: larger incidence angles, then shots via an
			// intermediate coin, a coin rebound off a wall and a striker rebound off a wall.
			angle_search:
			do
			{
				// The cut limit is a cosine: 20 degrees gives about 0.94, 40 about 0.77 and 60
				// exactly 0.5, so a larger angle lets more directions through.
				minCosineAng = Utils.cosf(Utils.DegToRad(angOfIncidence));
				for (i = 0, j = coinStartIdx; i < n; i++, j++)
				{
					if (aCoins[j].eActive != Coin.Status.Active)
						continue;

					pocketBits = 0;
					pocketSearch:
					do
					{
						// Find the closest pocket not tried yet
						autoPlayPointCount = 0;
						// Bit k of pocketBits marks pocket k as tried, so each coin visits each
						// pocket at most once, nearest first.
						pocketNearest = -1;
						distNearest2 = 1e20f;
						for (k = 0; k < NumPockets(); k++)
						{
							if ((pocketBits & (1 << k)) != 0)
								continue;

							coinPocketDist2 = (pockets[k].sub(aCoins[j].pos)).Length2();

							if (distNearest2 > coinPocketDist2)
							{
								// A banked coin shot does not travel straight to the pocket, so
								// the direct path check is skipped in that mode.
								if (!useCoinWallRebound)
								{	
									if (!IsCoinPathObstacleFree(aCoins[j].pos, pockets[k], j))
										continue;
								}

								pocketNearest = k;
								distNearest2 = coinPocketDist2;
							}
						}
						if (pocketNearest == -1)
							break;	// Try next coin

						// The pocket is cloned so the skill jitter below cannot move the board's
						// pocket. The target speed into the pocket is random, from 4 up to 7.
						pocketBits |= (1 << pocketNearest);
						P = pockets[pocketNearest].Clone();
						finalTargetVel = 4f + 3f * (float) Math.random();

						// There is a chance that this coin will reach the pocket
						targetCoin = j;

						// Below flawless skill the aim point moves by 1 up to 1 + 10·skill. The
						// parity of rndOff·100 picks the axis: 3.47 gives 347, which is odd, so y
						// grows by 3.47.
						if (Settings.eAPSkillLevel != Settings.APSkill.AP_FLAWLESS)
						{
							float rndOff, sk = Settings.eAPSkillLevel.getSkillF();
							
							rndOff = 1f + 10f * sk * (float) Math.random();
							if ((((int) (rndOff * 100f)) & 1) == 0)
								P.x += rndOff;
							else
								P.y += rndOff;
							
							// The target speed also changes by (5 - m)/5 of itself for m from 0 to
							// 9, ending between 0.2 and 2 times the original; m = 7 leaves 0.6 of
							// it.
							finalTargetVel += (5 - (int) (Math.random() * 10f)) * finalTargetVel / 5f;
						}

						autoPlayPoints[autoPlayPointCount] = P;	// Pocket
						
						P_R = P;
						finalTargetVel_R = finalTargetVel;
						
						nCurPoint = -1;
						// Bank points for the coin's own path to the pocket are computed once per
						// pocket and used only in coin-wall mode.
						numPoints = GetReboundPoints(P_R, aCoins[targetCoin].pos, reboundPoints, reboundNormals, targetCoin);
						
						pocketReboundSearch:
						do
						{
							if(!useStrikerWallRebound)
							{
								if(useCoinWallRebound)
								{
									// Walks the bank points in order, skipping any within eight
									// coin radii of the coin and any with a blocked leg. When none
									// are left, the loop ends and the next pocket is tried.
									autoPlayPointCount = 1;
									
									do
									{
										if(++nCurPoint >= numPoints)
											break pocketReboundSearch;
									
										if (aCoins[targetCoin].pos.sub(reboundPoints[nCurPoint]).Length2() < 64.f * CarromCoin.radius * CarromCoin.radius)
											continue; // Still colliding with coin probably
										if (!IsCoinPathObstacleFree(aCoins[targetCoin].pos, reboundPoints[nCurPoint], targetCoin))
											continue;
										if (!IsCoinPathObstacleFree(reboundPoints[nCurPoint], P_R, targetCoin))
											continue;
					
										break;
									}while(true);
										
									// Works backward from the pocket. The speed the coin must
									// leave the wall with is split along the wall normal, and that
									// component is divided by -e to get the speed before impact.
									// With e = 0.9, a normal component of +0.9 becomes -1.0. The
									// bank point then becomes the new target.
									minInitVel = MinRequiredInitVel(P_R, reboundPoints[nCurPoint], finalTargetVel_R, aCoins[targetCoin].GetFriction());
									Vector2f vpostVec = (P_R.sub(reboundPoints[nCurPoint])).UnitVector().mul(minInitVel);
									Vector2f vpostVecCollAxis = reboundNormals[nCurPoint].mul(vpostVec.Dot(reboundNormals[nCurPoint]));
									Vector2f vpreVec = vpostVec.sub(vpostVecCollAxis).add(vpostVecCollAxis.div(-e));
									P = reboundPoints[nCurPoint];
									autoPlayPoints[autoPlayPointCount] = P;
									finalTargetVel = vpreVec.Length();
								}
							}

							C_I = P_I = null;
							coinBits = 0;
							
							targetCoin_I = targetCoin;
							finalTargetVel_I = finalTargetVel;
							// In intermediate mode C_I is where a second coin's centre must touch
							// the target to send it toward P.
							if (!useCoinWallRebound && useIntermediateCoin)
							{
								// Contact point with posterior coin
								P_I = P;
								C_I = StrikingCoinPreCollContactPos(CarromCoin.radius, CarromCoin.radius, P, aCoins[targetCoin].pos);
							}

							do
							{
								if (!useCoinWallRebound && useIntermediateCoin)
								{
									autoPlayPointCount = 1;
									// The chosen coin is the active, untried one whose approach to
									// C_I is closest to the contact-to-pocket axis within the
									// current cut limit. If no coin qualifies, the next pocket is
									// tried.
									CP = P_I.sub(C_I).UnitVector();	// Pocket-Contact Axis
									
									OCdotCP = -1f;
									mostAcuteCoin = -1;
									k = 1;
									do
									{
										// Coin-Pocket axis dot contact-Pocket axis
										if (k == targetCoin_I)
											continue;
										if ((coinBits & (1 << k)) != 0)
											continue;
										if (aCoins[k].eActive != Coin.Status.Active)
											continue;
										
										OCdotCP1 = C_I.sub(aCoins[k].pos).UnitVector().Dot(CP);
										if (OCdotCP1 >= minCosineAng && OCdotCP1 > OCdotCP)
										{
											mostAcuteCoin = k;
											OCdotCP = OCdotCP1;
										}
									} while (++k < MAXCOINS);
									
									if (mostAcuteCoin == -1)
										continue pocketSearch;

									k = mostAcuteCoin;
									coinBits |= (1 << k);
									
									// A blocked intermediate coin stays marked in coinBits, and
									// this continue goes back to choose another one.
									if (!IsCoinPathObstacleFree(aCoins[k].pos, C_I, k))
										continue;

									// Speeds are chained backward. The target coin needs
									// minInitVel; the intermediate coin must arrive faster along
									// the impact line because the collision loses energy, and more
									// again at an oblique angle. From that comes its launch speed.
									// The intermediate coin then becomes the striker's target.
									minInitVel = MinRequiredInitVel(P_I, aCoins[targetCoin_I].pos, finalTargetVel_I, aCoins[targetCoin_I].GetFriction());
																		
									// The bit of calculation below is because the collision is an imperfectly 
									// elastic one and the magnitude of the striking velocity is greater that the 
									// striking coin prior to impact along the line of impact (pocketContactCollisionAxis)
									preCollStrikeVelAlongCollAxis = PreCollStrikingVel(minInitVel, k, targetCoin_I);
									preCollIncidentVel = CalcIncidentVelFromProjection(preCollStrikeVelAlongCollAxis, CP, 
																						C_I.sub(aCoins[k].pos).UnitVector());

									initStrikerVel = MinRequiredInitVel(C_I, aCoins[k].pos, preCollIncidentVel, aCoins[k].GetFriction());
									P = C_I;
									autoPlayPoints[autoPlayPointCount] = P;
									targetCoin = k;
									finalTargetVel = initStrikerVel;
								}

								// Position of the striker when it touches the target coin
								C = StrikingCoinPreCollContactPos(CarromCoin.radius, StrikerCoin.radius, P, aCoins[targetCoin].pos);

								autoPlayPointCount++;
								autoPlayPoints[autoPlayPointCount] = C;

								// For a striker bank shot the baseline is tried at 21 evenly
								// spaced points from S1 to S2, steps 0 through 20. At each point,
								// every wall bounce whose outgoing direction fits the cut limit
								// and whose two legs are clear is back-solved like the coin bank
								// above.
								if (useStrikerWallRebound)
								{
									autoPlayPointCount++;
									B = S1;
									
									maxSteps = 20f;
									curStep = 0f;
									
									do
									{
										nCurPoint = -1;
										numPoints = GetReboundPoints(C, B, strikerReboundPoints, strikerReboundNormals, 0);
	
										do
										{
											if (++nCurPoint >= numPoints)
												break;
											RC = (C.sub(strikerReboundPoints[nCurPoint])).UnitVector();
											CP =  (P.sub(C)).UnitVector();
											if (RC.Dot(CP) < minCosineAng)
												continue;
											if (!IsCoinPathObstacleFree(B, strikerReboundPoints[nCurPoint], 0))
												continue;
											if (!IsCoinPathObstacleFree(strikerReboundPoints[nCurPoint], C, 0))
												continue;
											
											minInitVel = MinRequiredInitVel(P, aCoins[targetCoin].pos, finalTargetVel, aCoins[targetCoin].GetFriction());
											preCollStrikeVelAlongCollAxis = PreCollStrikingVel( minInitVel, 0, targetCoin);
											preCollIncidentVel = CalcIncidentVelFromProjection(preCollStrikeVelAlongCollAxis, CP, RC);

											// Velocity the striker needs before rebounding off the wall
											vpostR = MinRequiredInitVel(C, strikerReboundPoints[nCurPoint], preCollIncidentVel, aCoins[0].GetFriction());
											vpostRVec = (RC.UnitVector()).mul(vpostR);
											vpostRVecCollAxis = strikerReboundNormals[nCurPoint].mul(vpostRVec.Dot(strikerReboundNormals[nCurPoint]));
											vpreRVec = vpostRVec.sub(vpostRVecCollAxis).add(vpostRVecCollAxis.div(-e));
											
											autoPlayPoints[autoPlayPointCount++] = strikerReboundPoints[nCurPoint];
											
											initStrikerVel = MinRequiredInitVel(strikerReboundPoints[nCurPoint], B, vpreRVec.Length(), aCoins[0].GetFriction());
											baselinePos = B;
											// Speed becomes stroke length by dividing by 0.16, so
											// a launch speed of 8 gives a stroke of 50.
											strokeVector = (strikerReboundPoints[nCurPoint].sub(B).UnitVector()).mul(initStrikerVel / 0.16f);
											autoPlayPoints[autoPlayPointCount++] = B;
												
											break angle_search;
										} while(true);
										
										curStep++;
										B = S1.add((S2.sub(S1)).mul(curStep / maxSteps));
										B = GetBaseLinePosition(B);
									}while (curStep <= maxSteps);
								}
								else
								{
									// If neither baseline end can see the contact point with a
									// positive component along the shot axis, this candidate is
									// skipped.
									S1C = (C.sub(S1)).UnitVector();
									S2C = (C.sub(S2)).UnitVector();
									CP = (P.sub(C)).UnitVector();
									S1CdotCP = S1C.Dot(CP);
									S2CdotCP = S2C.Dot(CP);
									if (S1CdotCP < 0 && S2CdotCP < 0)
										continue; // Contact point can't be reached from the baseline
		
									// The end that lines up better is tried first, sweeping from
									// the striker's current position toward it in twentieths; then
									// the other end is tried.
									S = (S1CdotCP >= S2CdotCP) ? S1 : S2;
									bSecondHalfOfBaseline = false;
									do
									{
										B = aCoins[0].pos;
										maxSteps = 20f;
										curStep = 0f;
										do
										{
											BC = (C.sub(B)).UnitVector();	// Predicted path
											CPdotRC = BC.Dot(CP);
											if (CPdotRC >= minCosineAng)
											{
												// A placement is allowed only right at the end
												// point, within 0.05 since 0.0025 = 0.05², or at
												// least STRIKERCIRCLERADIUS plus the striker radius
												// away from it.
												minSCDist = (STRIKERCIRCLERADIUS + aCoins[0].GetRadius());
												curSCDist2 = (S.sub(B)).Length2();
												if (curSCDist2 <= 0.0025f || 
														curSCDist2 >= (minSCDist * minSCDist))
												{
													// The placement is rejected if any active piece from
													// index 1 up lies within touching distance of the
													// striker.
													k = 1;
													do
													{
														if (aCoins[k].eActive == Coin.Status.Active)
														{
															if (B.sub(aCoins[k].pos).Length2() < dee2)
																break;
														}
														
													}while (++k < MAXCOINS);
													
													if (k == MAXCOINS && IsCoinPathObstacleFree(B, C, 0))
													{													
														minInitVel = MinRequiredInitVel(P, aCoins[targetCoin].pos, finalTargetVel, aCoins[targetCoin].GetFriction());
														preCollStrikeVelAlongCollAxis = PreCollStrikingVel( minInitVel, 0, targetCoin);
														preCollIncidentVel = CalcIncidentVelFromProjection(preCollStrikeVelAlongCollAxis, CP, BC);
														initStrikerVel = MinRequiredInitVel(C, B, preCollIncidentVel, aCoins[0].GetFriction());
														baselinePos = B;
														// A blind stroke uses the smaller divisor 0.1, so
														// the same speed gives a stroke 1.6 times longer.
														strokeVector = BC.mul(initStrikerVel/(autoPlayerBlindStroke ? .1f : 0.16f));
														autoPlayPointCount++;
														autoPlayPoints[autoPlayPointCount++] = B;
														break angle_search;
													}
												}
											}
											curStep++;
											B = aCoins[0].pos.add((S.sub(aCoins[0].pos).mul(curStep / maxSteps)));
											B = GetBaseLinePosition(B);
										}while (curStep <= maxSteps);

										// Each baseline end is swept once; after the second, this
										// candidate is given up.
										if (bSecondHalfOfBaseline)
											break;

										S = (S1CdotCP < S2CdotCP) ? S1 : S2;	// Try the other one
										bSecondHalfOfBaseline = true;
									}while(true);
								}
							} while (!useCoinWallRebound && useIntermediateCoin);	// Next Intermediate Pocket Coin
						} while (!useStrikerWallRebound && useCoinWallRebound);	// Next Pocket Rebound
					}while(true); // Next Pocket
				}

				// When a phase has used its largest angle, the next phase starts at the smallest:
				// direct, then intermediate coin, then coin bank, then striker bank.
				if (!(angOfIncidence < angOfIncidenceMax))
				{
					if (!useStrikerWallRebound && !useCoinWallRebound && !useIntermediateCoin)
					{
						useIntermediateCoin = true;
						angOfIncidence = angOfIncidenceMin;
					}
					else if (!useStrikerWallRebound && !useCoinWallRebound)
					{
						useCoinWallRebound = true;
						useIntermediateCoin = false;
						angOfIncidence = angOfIncidenceMin;
					}
					else if (!useStrikerWallRebound)
					{
						useStrikerWallRebound = true;
						useCoinWallRebound = useIntermediateCoin = false;
						angOfIncidence = angOfIncidenceMin;
					}
					else
					{
						// After the striker-bank phase, all four phases run again at 60 degrees
						// only. The next time, blind mode switches off obstacle checks and reruns
						// them at 20, 40 and 60, because the maximum stays at 60. After that the
						// outer loop restarts and takes the blind branch.
						if (angOfIncidence < 60f)
						{
							useStrikerWallRebound = useCoinWallRebound = useIntermediateCoin = false;
							angOfIncidence = angOfIncidenceMin = angOfIncidenceMax = 60f;
						}
						else
						{
							// Blind strike
							if (!autoPlayerBlindStroke)
							{
								autoPlayerBlindStroke = true;
								useStrikerWallRebound = useCoinWallRebound = useIntermediateCoin = false;
								angOfIncidenceMin = 20f;
								angOfIncidence = angOfIncidenceMin;
							}
							else
								continue strokeSearch;	// Fall back to the blind stroke
						}								
					}
					continue;
				}

				angOfIncidence += 20f;

			}while (true); // Angle search

			break;
		} while (true);

		// Stroke vectors longer than 200 are scaled down to exactly 200; a length of 250 becomes
		// 200 in the same direction.
		if (strokeVector.Length2() > 200 * 200)
			strokeVector = (strokeVector.UnitVector()).mul(Utils.sqrtf(40000f));

		positionAndStroke[0] = baselinePos;
		positionAndStroke[1] = strokeVector;
		
		return true;
	}
	
	int NumPockets()
	{
		// Only four pockets, and the four walls with the same indices, take part in the searches
		// above.
		return 4;
	}
	
	// Draw coins with ES 2.0
	void DrawCoinsES2(boolean collTargetOnly)
	{
		// Each piece type uses its VBO only when VBOs are enabled and that type's buffer info
		// exists.
		boolean useVBOs_striker = (Settings.useVBOs && StrikerCoin.vboInfo != null);
		boolean useVBOs_carrom = (Settings.useVBOs && CarromCoin.vboInfo != null);
				
		GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 1f, 1f, 0f, 0f);
		if (useVBOs_carrom)
		{
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, CarromCoin.vboInfo.VBOs[0]);
			GLES20.glVertexAttribPointer(Shaders.sceneShader.vertexPositionAttribute, 3, GLES20.GL_FLOAT, false, 0, CarromCoin.vboInfo.offV());
			GLES20.glVertexAttribPointer(Shaders.sceneShader.textureCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, CarromCoin.vboInfo.offT());
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, CarromCoin.vboInfo.VBOs[0]);
		}
		else
		{
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
			GLES20.glVertexAttribPointer(Shaders.sceneShader.vertexPositionAttribute, 3, GLES20.GL_FLOAT, false, 0, CarromCoin.mesh.verticesBuf);
			GLES20.glVertexAttribPointer(Shaders.sceneShader.textureCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, CarromCoin.mesh.texCoordsBuf);
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);			
		}
		
		// Draw queen
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, Coin.coinTexIDs[0]);
		// Coins are drawn by colour group so the colour uniform is set once per group, taken from
		// the queen, from coin 11 for blacks and from coin 2 for whites; all three share the mesh
		// bound above.
		float[] meshColor = aCoins[1].meshColor;
		GLES20.glUniform4f(Shaders.sceneShader.colorUniform, meshColor[0], meshColor[1], meshColor[2], meshColor[3]);
		aCoins[1].Render(gl, true, false);	// Queen

		// Draw black coins
		meshColor = aCoins[11].meshColor;
		GLES20.glUniform4f(Shaders.sceneShader.colorUniform, meshColor[0], meshColor[1], meshColor[2], meshColor[3]);
		int i;
		for (i = 11; i < MAXCOINS; i++)
			aCoins[i].Render(gl, true, false);
		
		// Draw white coins
		meshColor = aCoins[2].meshColor;
		GLES20.glUniform4f(Shaders.sceneShader.colorUniform, meshColor[0], meshColor[1], meshColor[2], meshColor[3]);
		for (i = 2; i < 11; i++)
			aCoins[i].Render(gl, true, false);
	
		// Draw striker
		GLES20.glUniform4f(Shaders.sceneShader.colorUniform, 1f, 1f, 1f, 1f);
		// The striker is drawn last in plain white with its own mesh.
		if (useVBOs_striker)
		{
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, StrikerCoin.vboInfo.VBOs[0]);
			GLES20.glVertexAttribPointer(Shaders.sceneShader.vertexPositionAttribute, 3, GLES20.GL_FLOAT, false, 0, StrikerCoin.vboInfo.offV());
			GLES20.glVertexAttribPointer(Shaders.sceneShader.textureCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, StrikerCoin.vboInfo.offT());
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, StrikerCoin.vboInfo.VBOs[0]);			
		}
		else
		{
			GLES20.glVertexAttribPointer(Shaders.sceneShader.vertexPositionAttribute, 3, GLES20.GL_FLOAT, false, 0, StrikerCoin.mesh.verticesBuf);
			GLES20.glVertexAttribPointer(Shaders.sceneShader.textureCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, StrikerCoin.mesh.texCoordsBuf);
		}
		aCoins[0].Render(gl, true, false);
	}
	
	@Override
	void DrawCoins(boolean collTargetOnly)
	{
		DrawCoinsES2(collTargetOnly);
	}
	
	void DrawBallsES2()
	{
		// Striker
		GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, 1f, 0.25f, 0f, 0f);
		// The four passes differ only in the last transform value, 0, 0.25, 0.5 and 0.75 with 0.25
		// as the second value, so the striker, queen, whites and blacks each draw from their own
		// quarter of the texture.
		aCoins[0].Render(gl, false, true);
		
		GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, 1f, 0.25f, 0f, 0.25f);
		aCoins[1].Render(gl, false, true);
		
		// White coins
		GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, 1f, 0.25f, 0, .5f);
		int i;
		for (i = 2; i < 11; i++)
			aCoins[i].Render(gl, false, true);
		
		// Black coins
		GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, 1f, 0.25f, 0f, 0.75f);
		for (i = 11; i < MAXCOINS; i++)
			aCoins[i].Render(gl, false, true);
	}
	
	@Override
	void RenderMainElements()
	{
		super.RenderMainElements();
		
		// The scene matrix uniforms are sent again after the base rendering.
		Shaders.SetSceneMatrixUniforms();
	}
	
	protected void RenderBoard(Mesh mesh)
	{
		// The board uses texture slot 0, unmodulated white colour and an identity texture
		// transform.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIDs[0]);
		GLES20.glUniform4f(Shaders.sceneShader.colorUniform, 1f, 1f, 1f, 1f);
		GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 1f, 1f, 0.f, 0.f);
		RenderComponentES2(mesh, 0, true,false);		
	}
	
	@Override
	void RenderTableShadows()
	{
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIDs[1]);
		
		// The shadow quad is blended without depth test or depth writes. DST_COLOR with ZERO
		// multiplies the colour already on screen by the shadow texture, so it can only darken.
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthMask(false);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_DST_COLOR, GLES20.GL_ZERO);
		
		GLES20.glUniform4f(Shaders.sceneShader.colorUniform, 1f, 1f, 1f, 1f);
			
		// Buffers are unbound because the shadow quad is drawn from client-side arrays.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		
		GLES20.glVertexAttribPointer(Shaders.sceneShader.vertexPositionAttribute, 3, GLES20.GL_FLOAT, false, 0, Coin.coinShadowQuadMesh.verticesBuf);
		GLES20.glVertexAttribPointer(Shaders.sceneShader.textureCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, Coin.coinShadowQuadMesh.texCoordsBuf);

		Shaders.pushModelView();
		
		float shadowW = getShadowScaleW(), shadowL = getShadowScaleL();
		setShadowTextureTransform();
		// The quad is moved to the ground height and scaled with a y factor of 0, flattening it
		// onto the ground. The push and pop keep this transform away from later draws.
		MatrixF.translateM(Shaders.mvMatrix.f, 0f, SkyBox.groundZ, 0f);
		MatrixF.scaleM(Shaders.mvMatrix.f, shadowL, 0f, shadowW);
		Shaders.SetSceneMatrixUniforms();
		
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		
		Shaders.popModelView();
		Shaders.SetSceneMatrixUniforms();
		
		GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 1f, 1f, 0f, 0f);
		
		// Blending is switched off and depth writes and testing are switched on again, as the rest
		// of the scene expects.
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glDepthMask(true);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
	}
	
	abstract float getShadowScaleW();
	
	abstract float getShadowScaleL();
	
	abstract void setShadowTextureTransform();
	
	protected void RenderBorder(Mesh mesh)
	{
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIDs[1]);
		
		// Shadows are drawn from a small region of the border texture before the border itself.
		if (Settings.showShadows)
		{
			GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 0.24f, 0.24f, 0.755f, 0.005f);
			RenderShadowsES2();
		}
		
		boolean cueVisible = false;
		
		// The cue shows while the player is shooting, and in the stroke-animation states only
		// while a stroke is pending.
		switch (State)
		{
		case eShootStriker:
			cueVisible = true;
			break;
		case eBeginStroke:
		case eNetworkPlayerActive:
		case eAutoPlayAnimateStroke:
		case eReplayAnimateStroke:
		case eAnimateBeginStroke:
			cueVisible = bStroke;
			break;
		default: break;
		}
		
		if (cueVisible && aCoins[0].eActive == Coin.Status.Active)
		{
			Coin stkrCoin = aCoins[0];
			Vector2f xAxis = vector2fFactory.FetchInit(1.0f, 0.0f);
			Vector2f strikeDir = vector2fFactory.Fetch();
			
			// For a remote or automatic player the cue points along strokePt, pulled back by half
			// the stroke length: a strokePt 40 units away gives an offset of 20.
			if (!selfPlayer)
			{
				strokePt.sub(aCoins[0].pos, strikeDir);
				cueTipOffset = strikeDir.Length();
				if (cueTipOffset > 0f)
					strikeDir.mulInPlace(1f / cueTipOffset);
				cueTipOffset /= 2f;
			}
			else
			{
				cueTarget.sub(stkrCoin.pos, strikeDir);
				strikeDir.Normalize();
			}
			
			// Calculate the cue rotation about the Y-axis
			float ang = Utils.RadToDeg(Utils.acosf(Math.max(-1.f, Math.min(1.f, xAxis.Dot(strikeDir)))));
			
			// The cue's turn about y is the angle from the x axis, clamped for acos, with its sign
			// taken from the cross product: strikeDir (0,1) gives +90 and (0,-1) gives -90.
			if (xAxis.Cross(strikeDir) < 0.f)
				ang = -ang;
			
			// For the local player the current view rotation is subtracted here and added back to
			// strikeDir below, before strokePt is computed.
			if (selfPlayer)
				ang -= (birdsEyeView ? birdsEyeViewRot : renderer.fCameraRotY);
			
			GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 0.745f, 0.35f, 0.0f, 0.45f);
			
			Shaders.pushModelView(); // save the model-view matrix for restoring later
			
			// The cue is placed at the striker's centre height, turned about y, tilted by fCueTilt
			// about z and drawn back by the striker radius plus the animated offset.
			MatrixF.translateM(Shaders.mvMatrix.f, stkrCoin.pos.x, stkrCoin.boardBaseY + stkrCoin.centerOffset, stkrCoin.pos.y );

			Matrix.rotateM(Shaders.mvMatrix.f, 0, ang, 0.0f, 1.0f, 0.0f);	// rotate w.r.t. y-axis
			Matrix.rotateM(Shaders.mvMatrix.f, 0, -fCueTilt, 0.0f, 0.0f, 1.0f);	// rotate w.r.t. z-axis
			MatrixF.translateM(Shaders.mvMatrix.f, -( StrikerCoin.radius + cueTipOffset * cueAnimationPct), 0, 0);
			Shaders.SetSceneMatrixUniforms();
			RenderComponentES2(GameBoard.cueMesh, 2, true, false);
			
			Shaders.popModelView();
			
			if (selfPlayer)
			{
				// After a drop, the local camera is re-aimed once at the striker; the flag is
				// cleared below.
				if (ballRepositioned && !birdsEyeView)
					renderer.AnimateCameraTo(cueTarget.x, camY1, cueTarget.y, stkrCoin.pos.x, camY1, 
							stkrCoin.pos.y, -1f, -1f, renderer.fCameraRotY);
				
				if (bStroke)
				{
					strikeDir.Rotate2DInPlace(Utils.DegToRad(birdsEyeView ? birdsEyeViewRot : renderer.fCameraRotY));
					try
					{
						// The stroke reaches maxCuePower times the pull-back, so with 1.4 an
						// offset of 20 puts strokePt 28 units from the striker.
						strokePt.x = stkrCoin.pos.x + maxCuePower * cueTipOffset * strikeDir.x;
						strokePt.y = stkrCoin.pos.y + maxCuePower * cueTipOffset * strikeDir.y;	
					}
					catch (Exception e)
					{
						nStrokeCollCoin = -1;
					}
					if (networkPlay && gsvrClient != null && gsvrClient.okToSendRequest())
						gsvrClient.PositionAndShootStriker(stkrCoin.pos.x,
								stkrCoin.pos.y, strokePt.x - stkrCoin.pos.x,
								strokePt.y - stkrCoin.pos.y, initOpeningShotAngle,
								(bStroke ? 1 : 0), getCueSpinAndTilt(), GetCalledObjects(), false);
				}
			}
			// Gives back the two vectors fetched for the cue direction.
			vector2fFactory.Release(2);
			ballRepositioned = false;
		}
				
		// The border draws from a region of texture slot 1 after the cue, with the matrix uniforms
		// sent again since the cue's matrix was popped.
		GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 0.745f, 1f, 0.f, 0.f);
		Shaders.SetSceneMatrixUniforms();
		RenderComponentES2(mesh, 1, true, false);
		
		if (playerIndicator != null)
		{
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
			// The player indicator draws from a 31/256 square region of its texture, with buffers
			// unbound for client arrays.
			GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 31f/256f, 31f/256f, 224.5f/256f, 96.5f/256f);
			playerIndicator.RenderES2(0, false, isSelfPlayer());
		}
	}
}
