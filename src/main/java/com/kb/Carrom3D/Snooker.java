package com.kb.Carrom3D;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.kb.Carrom3D.GameSelection.GameSelection;
import com.kb.Carrom3D.Settings.Settings;

import java.nio.ByteBuffer;

/**
 * Snooker on the snooker table: the cue ball at index 0, the colours at 1..6 (yellow, green,
 * brown, blue, pink, black, worth 2..7) and the reds from 7 on (worth 1). A red and a nominated
 * colour alternate while reds remain, then the colours are taken in order. The subclasses set
 * REDBALLS (and MAXCOINS = REDBALLS + 7) in their constructors.
 */
public class Snooker extends PoolRegular8Ball
{
	/**
	 * Message to alertHandler (obj: this board): the player at the table is snookered after a
	 * foul and may take a free ball; "yes" calls TakeFreeBall() on the GL thread.
	 */
	static final int ALERT_FREE_BALL = 33;

	// ballOn: a red, any colour (after a red), or 1..6 for that colour once the reds are gone
	static final int BALLON_RED = -1;
	/**
	 * Colours are 1..6, so 0 can mean "any colour" and -1 "a red". From the value 7 that
	 * LowestColour returns, ballOn means no colour is left.
	 */
	static final int BALLON_COLOUR = 0;

	/**
	 * Index 0 is the generic colour icon, shown while no colour is nominated. Indices 1..6 follow
	 * the colour indices.
	 */
	static final int[] colourIcons =
		{
			R.drawable.snkr_col, R.drawable.snkr_ylw, R.drawable.snkr_grn, R.drawable.snkr_brn,
			R.drawable.snkr_blu, R.drawable.snkr_pnk, R.drawable.snkr_blk
		};

	// Reds in the rack; Snooker6 and Snooker10 change it (and MAXCOINS) in their constructors
	int REDBALLS = 15;

	int ballOn = BALLON_RED;
	// The nominated colour (or the free ball) is calledBall
	boolean freeBall = false;
	boolean freeBallOffered = false;
	protected boolean safetyCalled = false;
	int curBreak = 0;
	/**
	 * This is indexed by player (0 or 1), as nCurPlayer is.
	 */
	int[] highestBreak = new int[2];

	Snooker()
	{
		// This runs before the subclass constructors change REDBALLS, so they must set MAXCOINS
		// again.
		MAXCOINS = REDBALLS + 7;
		showDMark = true;
		showBaulk = true;
		useRoundedCushions = true;
	}

	@Override
	String GetGameSvrBoardType()
	{
		return GetGameSvrBoardType("SnookerV18");
	}

	@Override
	String GetGameName()
	{
		return _S(R.string.frames);
	}

	@Override
	protected void InitializeRoundedWalls()
	{
		InitializeRoundedWallsSnooker();
	}

	@Override
	void CreateCoins()
	{
		nPickedCoin = -1;
		PoolBall.InitStatics(networkPlay);
		if (renderer.supportsVBOs && Settings.useVBOs)
		{
			ReinitCoinVBOs();
		}
		// Index 0 is the cue ball; every other index, colour or red, is a snooker ball.
		for (int i = 0; i < MAXCOINS; ++i)
		{
			Coin.Type type = (i == 0) ? Coin.Type.PoolCue : Coin.Type.SnookerBall;
			aCoins[i] = new PoolBall(type);
			aCoinsHistorical[i] = new PoolBall(type);
			aCoinsCopy[i] = new PoolBall(type);
		}
	}

	@Override
	boolean CreateCoinTextures()
	{
		CleanupCoinTextures();

		int texID = R.drawable.snookerballs0;

		switch (Settings.eSnookerBallTexture) {
		case Fancy3:
			texID = R.drawable.snookerballs3;
			break;
		case Fancy4:
			texID = R.drawable.snookerballs4;
			break;
		case Fancy5:
			texID = R.drawable.snookerballs5;
			break;
		case Fancy6:
			texID = R.drawable.snookerballs6;
			break;
		case Fancy7:
			texID = R.drawable.snookerballs7;
			break;
		default:
			break;
		}

		// All balls share the one atlas, in texture slot 0.
		Texture2D.CreateTexture(gl, context, texID, Coin.coinTexIDs, 0, 0);

		Coin.coinTexCount = 1;

		return true;
	}

	@Override
	void RotateCoinTextures()
	{
		// Default, Fancy3 .. Fancy7, then Default again
		switch (Settings.eSnookerBallTexture) {
		case Default:
			Settings.eSnookerBallTexture = Settings.BallTexture.Fancy3;
			break;
		case Fancy3:
			Settings.eSnookerBallTexture = Settings.BallTexture.Fancy4;
			break;
		case Fancy4:
			Settings.eSnookerBallTexture = Settings.BallTexture.Fancy5;
			break;
		case Fancy5:
			Settings.eSnookerBallTexture = Settings.BallTexture.Fancy6;
			break;
		case Fancy6:
			Settings.eSnookerBallTexture = Settings.BallTexture.Fancy7;
			break;
		default:
			Settings.eSnookerBallTexture = Settings.BallTexture.Default;
			break;
		}

		CreateCoinTextures();
	}

	/**
	 * The snookerballs atlas is 4x4 like the pool one: cell 0 the cue ball, 1 a red, 2..7 yellow,
	 * green, brown, blue, pink and black.
	 */
	@Override
	void ApplyBallTextureTransformES2(int idx)
	{
		// A red (index 7 and up) uses cell 1 and brown (3) uses cell 4, offset (0, 0.25). Black
		// (6) uses cell 7, offset (0.75, 0.25).
		int cell = (idx == cueBallIdx) ? 0 : (idx > 6 ? 1 : idx + 1);

		GLES20.glUniform4f(
				Shaders.gamePieceShader.texTransformUniform,
				0.25f,
				0.25f,
				(float)(cell % 4) * 0.25f,
				(float)(cell / 4) * 0.25f
				);
	}

	@Override
	protected void DrawBallsES2()
	{
		// With scale and offset 1/64, the cue ball samples only u, v 1/64..1/32 inside cell 0. The
		// training cue ball shows cell 0 in full.
		final float tIncr0 = 0.25f/16.0f;

		if (Settings.trainingCueBall)
			GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, 0.25f, 0.25f, 0, 0);
		else
			GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, tIncr0, tIncr0, tIncr0, tIncr0);
		aCoins[cueBallIdx].Render(gl, false, true);

		for (int i = 1; i < MAXCOINS; i++)
		{
			ApplyBallTextureTransformES2(i);
			aCoins[i].Render(gl, false, true);
		}
	}

	@Override
	int getBallPocketSound()
	{
		return IPoolManager.SNKR_POCKET_SOUND;
	}

	@Override
	boolean ResetGame(boolean bClearPoints, boolean switchPlayers)
	{
		ballOn = BALLON_RED;
		freeBall = false;
		freeBallOffered = false;
		safetyCalled = false;
		curBreak = 0;
		highestBreak[0] = highestBreak[1] = 0;
		return super.ResetGame(bClearPoints, switchPlayers);
	}

	@Override
	void SyncRackConfig(String rack)
	{
		// not using this: the reds are all alike
	}

	/**
	 * Spot of colour idx (1..6): yellow, brown and green on the baulk line, blue in the centre,
	 * pink on the foot spot and black between it and the top cushion.
	 */
	void GetColourSpot(int idx, Vector2f spot)
	{
		// spot.y is 0 on the long axis. Only yellow and green sit off it, at the ends of the D,
		// dMrkrScale either side of the brown.
		spot.y = 0.0f;
		switch (idx)
		{
		case 1:
			spot.x = headSpot.x;
			spot.y = -dMrkrScale;
			break;
		case 2:
			spot.x = headSpot.x;
			spot.y = dMrkrScale;
			break;
		case 3:
			spot.x = headSpot.x;
			break;
		case 4:
			spot.x = 0.0f;
			break;
		case 5:
			spot.x = footSpot.x;
			break;
		default:
			// The black sits 0.64 of the way from the pink to wall 4's Pt1.x. For example, a pink
			// at 100 and a Pt1.x of 200 put the black at 164.
			spot.x = footSpot.x + 0.64f * (walls[4].Pt1.x - footSpot.x);
			break;
		}
	}

	@Override
	public void ArrangeForOpeningShot()
	{
		rackConfig = "_NOTUSED_";
		bOpeningShot = true;
		breakingShot = true;

		Vector2f spot = new Vector2f();
		for (int i = 1; i <= 6; i++)
		{
			GetColourSpot(i, spot);
			aCoins[i].SetPos(spot.x, spot.y);
		}

		// The reds in a triangle, its apex just behind the pink, row by row until all are placed
		float yincr = PoolBall.radius + coinGap;
		// Balls in a row are 2 * yincr apart, and rows sqrt(3) * yincr apart, which packs them as
		// touching circles. The apex stays 2 * yincr clear of the pink.
		float xincr = Utils.sqrtf(3.0f) * yincr;
		float xc = footSpot.x + 2.0f * yincr;
		// Row r holds r + 1 reds at y = yincr * (2j - r). 15 reds fill rows 1..5; a count that is
		// not triangular leaves the last row only partly filled, from one side.
		for (int row = 0, k = 7; k < MAXCOINS; row++)
		{
			for (int j = 0; j <= row && k < MAXCOINS; j++, k++)
			{
				aCoins[k].SetPos(xc + xincr * row, yincr * (2 * j - row));
			}
		}

		MatrixF tmpM1 = matrixFFactory.Fetch();
		Matrix.setIdentityM(tmpM1.f, 0);
		// Every ball starts with the same orientation.
		Matrix.rotateM(tmpM1.f, 0, 135.0f, 0, 0, 1);
		Matrix.rotateM(tmpM1.f, 0, 90.0f, 0, 1, 0);

		for (int i = 0; i < MAXCOINS; i++)
		{
			aCoins[i].ClearVel();
			aCoins[i].angVel.clear();
			aCoins[i].SetActive(Coin.Status.Active);
			aCoins[i].curBaseY = aCoins[i].boardBaseY;
			System.arraycopy(tmpM1.f, 0, aCoins[i].curRotMatrix, 0, 16);
		}
		// This returns the one matrix fetched above.
		matrixFFactory.Release(1);

		// The cue ball starts in hand in the D
		SpotCueBall();
		aCoins[cueBallIdx].SetActive(Coin.Status.RePosition);
		ballInHand = 1;
	}

	/**
	 * In hand the cue ball goes on the baulk line between the brown and the yellow.
	 */
	@Override
	void SpotCueBall()
	{
		aCoins[cueBallIdx].pos.x = headSpot.x;
		aCoins[cueBallIdx].pos.y = headSpot.y - 0.5f * dMrkrScale;
		aCoins[cueBallIdx].curBaseY = aCoins[cueBallIdx].boardBaseY;
	}

	/**
	 * In hand (ballInHand 1) the cue ball stays inside the D: behind the baulk line and within
	 * dMrkrScale of the brown spot.
	 */
	@Override
	Vector2f GetBaseLinePosition(Vector2f p)
	{
		super.GetBaseLinePosition(p);

		// In hand, a point outside the circle of radius dMrkrScale around the brown is pulled back
		// onto it, along the line from the brown. A point 2 * dMrkrScale away ends up at
		// dMrkrScale.
		if (ballInHand == 1)
		{
			float dx = p.x - headSpot.x;
			float dy = p.y - headSpot.y;
			float d2 = dx * dx + dy * dy;
			if (d2 > dMrkrScale * dMrkrScale)
			{
				float f = dMrkrScale / Utils.sqrtf(d2);
				p.x = headSpot.x + dx * f;
				p.y = headSpot.y + dy * f;
			}
		}

		return p;
	}

	int BallValue(int idx)
	{
		// Reds are worth 1 and colours idx + 1 (yellow 2 up to black 7). The cue ball and negative
		// indices are worth 0.
		if (idx > 6)
			return 1;
		return (idx < 1) ? 0 : idx + 1;
	}

	/**
	 * Value of the ball on: 1 for a red, the nominated colour's (0 if none yet) after a red.
	 */
	int OnValue()
	{
		if (ballOn == BALLON_RED)
			return 1;
		// This gives 0 while nothing is nominated, so the starting penalty is then 4.
		if (ballOn == BALLON_COLOUR)
			return calledBall > 0 ? BallValue(calledBall) : 0;
		return BallValue(ballOn);
	}

	/**
	 * What ball idx counts for in this stroke: the free ball counts as the ball on.
	 */
	int StrokeValue(int idx)
	{
		// A free ball taken in place of a red scores 1 whatever its colour.
		return (freeBall && idx == calledBall) ? OnValue() : BallValue(idx);
	}

	boolean IsBallOn(int idx)
	{
		// The cue ball and out-of-range indices are never on.
		if (idx <= 0 || idx >= MAXCOINS)
			return false;
		if (freeBall && idx == calledBall)
			return true;
		if (ballOn == BALLON_RED)
			return idx > 6;
		// Any colour is on until one is nominated; after that, only the nominated one is.
		if (ballOn == BALLON_COLOUR)
			return idx <= 6 && (calledBall <= 0 || calledBall == idx);
		return idx == ballOn;
	}

	int RedsLeft()
	{
		int n = 0;
		for (int i = 7; i < MAXCOINS; i++)
		{
			if (aCoins[i].eActive == Coin.Status.Active)
				n++;
		}
		return n;
	}

	/**
	 * The lowest colour on the table, or 7 when none is left.
	 */
	int LowestColour()
	{
		int i;
		// The loop body is empty: it stops at the first colour still active. When all are gone it
		// runs past black to 7.
		for (i = 1; i <= 6 && aCoins[i].eActive != Coin.Status.Active; i++);
		return i;
	}

	@Override
	protected void SetNextCameraTarget()
	{
		// The camera turns toward the nearest ball on
		int best = -1;
		float bestD2 = Float.MAX_VALUE;
		// Checking !bOpeningShot skips the search on the break, so the camera then turns to the
		// foot spot.
		for (int i = 1; i < MAXCOINS && !bOpeningShot; i++)
		{
			if (aCoins[i].eActive == Coin.Status.Active && IsBallOn(i))
			{
				float d2 = aCoins[i].pos.sub(aCoins[cueBallIdx].pos).Length2();
				if (d2 < bestD2)
				{
					bestD2 = d2;
					best = i;
				}
			}
		}
		// best is only ever set to an index of 1 or more, so -1 means no ball on was found.
		nextCameraTarget.CopyOf(best > 0 ? aCoins[best].pos : footSpot);
	}

	/**
	 * Whether a ball not on (other than targetIdx and ignoreIdx) lies across the cue ball's path
	 * from A to B.
	 */
	boolean IsLineObstructed(Vector2f A, Vector2f B, int targetIdx, int ignoreIdx)
	{
		Vector2f u = B.sub(A);
		float len = u.Length();
		// A zero-length path has no direction, so nothing lies in its way.
		if (len == 0.0f)
			return false;
		u.mulInPlace(1.0f / len);

		// Ball i blocks the path when its centre projects between A and B and lies less than two
		// radii from the line, so the cue ball would touch it. A ball that is on never blocks.
		for (int i = 1; i < MAXCOINS; i++)
		{
			if (i == targetIdx || i == ignoreIdx || aCoins[i].eActive != Coin.Status.Active || IsBallOn(i))
				continue;
			Vector2f AO = aCoins[i].pos.sub(A);
			float along = AO.Dot(u);
			if (along > 0.0f && along < len && Math.abs(AO.Cross(u)) < 2.0f * PoolBall.radius)
				return true;
		}
		return false;
	}

	/**
	 * Snookered: the straight paths to the centre and both edges of every ball on are not all
	 * clear of balls not on. ignoreIdx (or -1) does not count as an obstacle.
	 */
	boolean IsSnookered(int ignoreIdx)
	{
		Vector2f cue = aCoins[cueBallIdx].pos;
		boolean anyOn = false;

		// With the cue ball off the table (in hand), nobody is snookered.
		if (aCoins[cueBallIdx].eActive != Coin.Status.Active)
			return false;

		for (int j = 1; j < MAXCOINS; j++)
		{
			if (aCoins[j].eActive != Coin.Status.Active || !IsBallOn(j))
				continue;
			anyOn = true;
			Vector2f T = aCoins[j].pos;
			// n is a sideways offset of two radii. The three lines aim at a full contact and at
			// the thinnest contact on either side.
			Vector2f n = T.sub(cue).UnitNormal().mul(2.0f * PoolBall.radius);
			if (!IsLineObstructed(cue, T, j, ignoreIdx) &&
				!IsLineObstructed(cue, T.add(n), j, ignoreIdx) &&
				!IsLineObstructed(cue, T.sub(n), j, ignoreIdx))
				return false;
		}
		// With no ball on left, the player is not snookered.
		return anyOn;
	}

	/**
	 * Puts colour idx back on its own spot; if that is taken, on the highest free spot; if none is
	 * free, as near its own spot as possible towards the top cushion (or else towards baulk).
	 */
	void ReSpotColour(int idx)
	{
		Vector2f spot = new Vector2f();
		GetColourSpot(idx, spot);

		// The ball's own spot is tried first.
		if (!IsSpotFree(idx, spot.x, spot.y))
		{
			int s;
			// The spots are tried from the black (6) down to the yellow (1), so the highest free
			// spot wins.
			for (s = 6; s >= 1; s--)
			{
				GetColourSpot(s, spot);
				if (IsSpotFree(idx, spot.x, spot.y))
					break;
			}
			if (s < 1)
			{
				GetColourSpot(idx, spot);
				float xmax = walls[4].Pt1.x - PoolBall.radius;
				float x = spot.x;
				// The search steps 0.5 toward the top cushion and stops a ball radius short of
				// wall 4. If that fails, it runs back from the ball's own spot toward -xmax.
				while (x < xmax && !IsSpotFree(idx, x, spot.y))
					x += 0.5f;
				if (x >= xmax)
				{
					for (x = spot.x; x > -xmax && !IsSpotFree(idx, x, spot.y); x -= 0.5f);
				}
				spot.x = x;
			}
		}

		// eActive is set here directly, so LowestColour and RedsLeft count the colour straight
		// away.
		aCoins[idx].curBaseY = aCoins[idx].boardBaseY;
		aCoins[idx].eActive = Coin.Status.Active;
		AddMarshalCoin(idx, spot.x, spot.y, Coin.Status.Active);
	}

	@Override
	protected boolean ConfirmBeginStroke()
	{
		boolean ret = true;
		// A human stroke at a colour, or with a free ball, waits for the ball to be nominated
		// (tapped) or for safety to be called; the question goes once through alertHandler.
		if (selfPlayer && !shotTimedOut && (ballOn == BALLON_COLOUR || freeBall) && calledBall <= 0)
		{
			if (safetyCalled)
			{
				// A safety call covers only this one stroke.
				safetyCalled = false;
			}
			else
			{
				// confirming keeps the alert from being sent again while the stroke keeps being
				// held back.
				if (!confirming)
				{
					confirming = true;
					SendAlert(Carrom3DActivity.MSG_NOMINATE_OR_SAFETY, 0, 0, this);
				}
				ret = false;
			}
		}
		// A free ball not taken before the stroke is gone
		if (ret)
			freeBallOffered = false;
		return ret;
	}

	@Override
	protected void NominateBall()
	{
		confirming = false;
		SetState(GameState.eShootStriker);
	}

	/**
	 * Safety: after a red the first colour hit counts as nominated; a free ball not nominated
	 * is given up.
	 */
	@Override
	protected void CallSafety()
	{
		safetyCalled = true;
		freeBall = false;
		confirming = false;
	}

	/**
	 * Yes to message 33: the snookered player takes the free ball, then nominates it by tapping a
	 * colour.
	 */
	void TakeFreeBall()
	{
		// This is ignored unless OfferFreeBall made the offer and no stroke has begun since.
		if (!freeBallOffered)
			return;
		freeBall = true;
		SetStatusMsg(_S(R.string.freeball_toast), 0, true);
		// The other board learns of the free ball through bit 8 of the called-objects word.
		if (networkPlay && gsvrClient != null && gsvrClient.virtualBoard != null)
			gsvrClient.SetCalledObjects(GetCalledObjects());
	}

	/**
	 * After a foul: if the player now at the table is snookered, a free ball is offered (the
	 * computer takes it on the nearest colour it can reach).
	 */
	void OfferFreeBall()
	{
		// This is called after AssignNextPlayer, so the test is for the player now at the table.
		if (!IsSnookered(-1))
			return;
		freeBallOffered = true;

		// The computer only considers colours that are not already on, nearest first with a clear
		// path. If none qualifies, it takes no free ball.
		if (arrPlayers[nCurPlayer].bComputer && !networkPlay)
		{
			int best = -1;
			float bestD2 = Float.MAX_VALUE;
			Vector2f cue = aCoins[cueBallIdx].pos;
			for (int i = 1; i <= 6; i++)
			{
				if (aCoins[i].eActive != Coin.Status.Active || IsBallOn(i))
					continue;
				float d2 = aCoins[i].pos.sub(cue).Length2();
				if (d2 < bestD2 && IsCoinPathObstacleFree(cue, aCoins[i].pos, i))
				{
					bestD2 = d2;
					best = i;
				}
			}
			if (best > 0)
			{
				calledBall = best;
				freeBall = true;
				SetStatusMsg(_S(R.string.freeball_toast), 0);
			}
		}
		else if (selfPlayer)
			SendAlert(ALERT_FREE_BALL, 0, 0, this);
	}

	/**
	 * A colour may be nominated after a red, or as a free ball (any colour not on).
	 */
	boolean CanNominate(int idx)
	{
		// The free ball cannot be the colour that is already on. While a red or any colour is on,
		// ballOn is -1 or 0, so every colour can be nominated.
		return idx >= 1 && idx <= 6 && (ballOn == BALLON_COLOUR || (freeBall && idx != ballOn));
	}

	@Override
	boolean PickCoin(Vector3f rayOrigin, Vector3f rayDirection, float eyeZ)
	{
		// This is cleared before every pick, so a ball from an earlier tap is never nominated.
		tryCalledBall = -1;
		boolean ret = super.PickCoin(rayOrigin, rayDirection, eyeZ);
		// A ball is tried as the nominee only when nothing was picked up and a colour can be
		// nominated.
		if (!ret && (ballOn == BALLON_COLOUR || freeBall) &&
			(State == GameState.ePositionStriker || State == GameState.eShootStriker))
		{
			TryPickCalledBall(rayOrigin, rayDirection, eyeZ);
		}
		return ret;
	}

	@Override
	void DropCoin(boolean isTap, float x, float y)
	{
		super.DropCoin(isTap, x, y);
		// A tap on a colour nominates it, a second tap withdraws it
		if (isTap && displayMode != DisplayMode.CUESPIN && displayMode != DisplayMode.CUETILT && CanNominate(tryCalledBall))
		{
			// Tapping the same colour again sets calledBall back to -1.
			calledBall = (calledBall == tryCalledBall) ? -1 : tryCalledBall;
			UpdateScorePanel();
			if (networkPlay && gsvrClient != null && gsvrClient.virtualBoard != null)
				gsvrClient.SetCalledObjects(GetCalledObjects());
		}
		tryCalledBall = -1;
	}

	/**
	 * bits 0-7 the nominated ball, bit 8 a free ball, bits 16-18 the aiming line.
	 */
	@Override
	protected int GetCalledObjects()
	{
		return (lastShotAimingLine.getVec() << 16) | (freeBall ? 0x100 : 0) | (calledBall > 0 ? calledBall : 0);
	}

	@Override
	void UpdateCalledObjects(int calledObjects)
	{
		int ball = calledObjects & 0xFF;
		lastShotAimingLine = Settings.CollisionVector.fromVec((calledObjects >> 16) & 0x07);
		freeBall = (calledObjects & 0x100) != 0;
		// A ball number outside 1..MAXCOINS-1 reads as none (-1).
		calledBall = (ball > 0 && ball < MAXCOINS) ? ball : -1;
	}

	@Override
	void AnalyzeStrokeOutcome()
	{
		// The opponent is looked up before AssignNextPlayer changes nCurPlayer.
		Team oppTeam = arrTeams[arrPlayers[GetNextPlayer()].nTeamIdx];
		StringBuilder msg = new StringBuilder();
		boolean foul = false, bPlayAgain = false;
		int points = 0;
		// prevBallOn keeps this stroke's ball on, because ballOn is changed for the free-ball test
		// and again at the end.
		final int prevBallOn = ballOn;

		freeBallOffered = false;
		if (bOpeningShot && nNumBreakShots > 0)
			--nNumBreakShots;

		// After a red the colour hit first counts as nominated when none was
		if (ballOn == BALLON_COLOUR && calledBall <= 0 && firstCollIdx >= 1 && firstCollIdx <= 6)
			calledBall = firstCollIdx;

		// A foul gives the opponent the value of the ball on, of the ball hit first or of a ball
		// potted, whichever is highest, and at least four
		int penalty = Math.max(4, OnValue());

		// A timeout is a foul with the starting penalty: 6 with the pink on, 4 with a red on.
		if (shotTimedOut)
		{
			StringBuilder s = new StringBuilder(_S(R.string.failed_execute_shot));
			String name = GetPlayerName(nCurPlayer);
			if (name == "You")
				s.append(_S(R.string.forfeit_turn));
			else
				s.append(name).append(" ").append(_S(R.string.forfeits_turn));
			SetStatusMsg(s.toString(), 1);
			foul = true;
		}
		else
		{
			boolean bCueBallSunk = (aCoins[cueBallIdx].eActive == Coin.Status.InPocket);
			if (bCueBallSunk)
			{
				foul = true;
				msg.append(_S(R.string.foul_scratch));
			}

			if (firstCollIdx == -1)
			{
				foul = true;
				msg.append(_S(R.string.foul_fail_strike));
			}
			else
			{
				// Hitting a higher ball first raises the penalty; the penalty is only charged if
				// some foul happens.
				penalty = Math.max(penalty, StrokeValue(firstCollIdx));
				if (!IsBallOn(firstCollIdx))
				{
					foul = true;
					msg.append(_S(R.string.foul_first_legal));
				}
			}

			boolean illegalPot = false;
			for (int i = 1; i < MAXCOINS; i++)
			{
				if (aCoins[i].eActive != Coin.Status.InPocket)
					continue;
				// Every potted ball can raise the penalty, whether or not it was on.
				penalty = Math.max(penalty, StrokeValue(i));
				if (IsBallOn(i))
					points += StrokeValue(i);
				else
					illegalPot = true;
			}
			// With a free ball on a colour, potting both scores the ball on once
			if (ballOn > 0 && points > OnValue())
				points = OnValue();
			if (illegalPot)
			{
				foul = true;
				msg.append(_S(R.string.foul_pot_illegal));
			}

			// Unless only pink and black remain, the free ball may not leave the opponent
			// snookered on every ball on
			if (!foul && points == 0 && freeBall && calledBall > 0)
			{
				// ballOn and freeBall are set to what the next player would face, for IsSnookered,
				// and are restored below. With ballOn of 5 or 6 (pink or black) the test is
				// skipped.
				ballOn = RedsLeft() > 0 ? BALLON_RED : LowestColour();
				freeBall = false;
				// A foul is called when the next player is snookered with the free ball on the
				// table but would not be without it.
				if (ballOn < 5 && IsSnookered(-1) && !IsSnookered(calledBall))
				{
					foul = true;
					msg.append(_S(R.string.snookered_by_freeball));
				}
				ballOn = prevBallOn;
				freeBall = true;
			}

			// Only potting the cue ball gives ball in hand.
			ballInHand = bCueBallSunk ? 1 : 0;

			if (!foul && nCoinsPocketed > 0 && GetPlayerName(nCurPlayer) == "You")
			{
				if (GameSelection.maxBallsPottedInSingleStroke < nCoinsPocketed)
					GameSelection.maxBallsPottedInSingleStroke = nCoinsPocketed;
				GameSelection.totalBallsPotted += nCoinsPocketed;
			}
		}

		if (foul)
		{
			oppTeam.nTotalPoints += penalty;
			curBreak = 0;
			points = 0;
			// Colours potted in a foul go back; reds stay down
			for (int i = 6; i >= 1; i--)
			{
				// The black is re-spotted first, then each colour down to the yellow.
				if (aCoins[i].eActive == Coin.Status.InPocket)
					ReSpotColour(i);
			}
		}
		else if (points > 0)
		{
			arrTeams[arrPlayers[nCurPlayer].nTeamIdx].nTotalPoints += points;
			curBreak += points;
			if (curBreak > highestBreak[nCurPlayer])
				highestBreak[nCurPlayer] = curBreak;
			bPlayAgain = true;
			// Colours are re-spotted while reds are in play, and the free ball always
			for (int i = 6; i >= 1; i--)
			{
				if (aCoins[i].eActive == Coin.Status.InPocket &&
					(prevBallOn == BALLON_RED || prevBallOn == BALLON_COLOUR || (freeBall && i == calledBall)))
					ReSpotColour(i);
			}
		}
		else
			curBreak = 0;

		ClearPocketedCoins();

		// After a legal red, any colour is on next. Otherwise a red is on if any remain, else the
		// lowest colour (7 once all are gone).
		if (bPlayAgain && prevBallOn == BALLON_RED)
			ballOn = BALLON_COLOUR;
		else if (RedsLeft() > 0)
			ballOn = BALLON_RED;
		else
			ballOn = LowestColour();

		calledBall = -1;
		freeBall = false;
		bOpeningShot = false;
		breakingShot = false;

		// A foul passes -1.
		UpdateCashValue(foul ? -1 : points);

		// The frame ends with the last ball, or with a foul on the last black; a tie re-spots the
		// black and the other player has the cue ball in hand
		boolean frameOver = ballOn > 6 || (foul && prevBallOn == 6);
		if (frameOver)
		{
			int s0 = arrTeams[arrPlayers[0].nTeamIdx].nTotalPoints;
			int s1 = arrTeams[arrPlayers[1].nTeamIdx].nTotalPoints;
			if (s0 == s1)
			{
				msg.append(_S(R.string.black_respotted));
				ReSpotColour(6);
				ballOn = 6;
				aCoins[cueBallIdx].SetActive(Coin.Status.RePosition);
				ballInHand = 1;
				bPlayAgain = false;
				frameOver = false;
			}
			else
			{
				EndFrame(s0 > s1 ? 0 : 1, msg);
			}
		}

		// The message's last character, a trailing separator like the '\n' in ConcedeFrameTo, is
		// dropped.
		if (msg.length() > 0)
			SetStatusMsg(msg.substring(0, msg.length() - 1), foul ? 1 : 0);

		// The stroke is settled, so the server board's nomination is cleared.
		if (networkPlay && gsvrClient != null && gsvrClient.virtualBoard != null)
			gsvrClient.SetCalledObjects(0);

		if (frameOver)
		{
			UpdateScorePanel();
			SetState(GameState.eBoardOver);
		}
		else
		{
			AssignNextPlayer(bPlayAgain);
			// A concession ends the frame, so no free ball is offered after one.
			if (!ComputerConcedesFrame() && foul)
				OfferFreeBall();
		}
	}

	/**
	 * Points left on the table: eight a red (with the black after it), seven for the colour
	 * after a red just potted, and the colours from the lowest one left.
	 */
	int PointsLeft()
	{
		// For example, 3 reds left with a red on and every colour up gives 8 * 3 + 27 = 51.
		int n = 8 * RedsLeft() + (ballOn == BALLON_COLOUR ? 7 : 0);
		for (int i = LowestColour(); i <= 6; i++)
			n += BallValue(i);
		return n;
	}

	/**
	 * The computer coming to the table concedes the frame, where the settings let it, once it
	 * can't win it: it trails by more than the points left on the table.
	 */
	boolean ComputerConcedesFrame()
	{
		int opp = GetNextPlayer();
		// For example, a computer on 20 facing 80 with 51 points left trails by 60, which is more
		// than 51, so it concedes.
		if (!Settings.AIMayConcede || networkPlay || !canConcede || !arrPlayers[nCurPlayer].bComputer
				|| arrTeams[arrPlayers[opp].nTeamIdx].nTotalPoints - arrTeams[arrPlayers[nCurPlayer].nTeamIdx].nTotalPoints <= PointsLeft())
			return false;
		ConcedeFrameTo(opp);
		return true;
	}

	/**
	 * The frame goes to winner; the local player's highest break of the frame goes to the
	 * statistics (a 147 is counted there).
	 */
	void EndFrame(int winner, StringBuilder msg)
	{
		arrTeams[arrPlayers[winner].nTeamIdx].framesWon++;
		String name = GetPlayerName(winner);
		if (name == "You")
		{
			msg.append(_S(R.string.you_win_frame));
			if (GameSelection.opponent != GameSelection.Opponent.Self)
				GameSelection.UpdateStats(1, 0, 0, highestBreak[winner]);
		}
		else
		{
			msg.append(name).append(" ").append(_S(R.string.wins_frame));
			if (GameSelection.opponent != GameSelection.Opponent.Self)
				GameSelection.UpdateStats(0, 1, 0, highestBreak[1 - winner]);
		}
	}

	/**
	 * Off line the player at the table (or, on the computer's turn, the local player) concedes
	 * the frame and the next one starts.
	 */
	@Override
	void ConcedeGame()
	{
		if (networkPlay || !canConcede)
		{
			super.ConcedeGame();
			return;
		}

		// On the computer's turn, the loser is the other (local) player; the frame goes to the
		// player after the loser.
		int loser = arrPlayers[nCurPlayer].bComputer ? GetNextPlayer() : nCurPlayer;
		ConcedeFrameTo((loser + 1) % nNumPlayers);
	}

	/**
	 * The conceded frame goes to winner, and the next one starts after the board-over pause.
	 */
	private void ConcedeFrameTo(int winner)
	{
		StringBuilder msg = new StringBuilder(_S(R.string.frm_conceded)).append('\n');
		EndFrame(winner, msg);
		SetStatusMsg(msg.substring(0, msg.length() - 1), 0);
		UpdateScorePanel();
		SetState(GameState.eBoardOver);
	}

	/**
	 * The computer plays the ball on: the best pot it can find (the straightest, shortest one,
	 * placing the cue ball in the D when in hand), else a full or thin contact on a ball on, else
	 * straight at the nearest ball on.
	 */
	@Override
	boolean ComputeAutoplayerStroke(Vector2f[] positionAndStroke)
	{
		final float friction = (PoolBall.friction + PoolBall.slipFric) / 2f;
		final float fullStroke = maxCuePower * maxCueTipOffset;
		final boolean inHand = (aCoins[cueBallIdx].eActive == Coin.Status.RePosition);
		// Places in the D, as fractions of its radius from the brown spot
		final float[] dSpots = { 0f, -0.5f, 0f, 0.5f, -0.5f, 0f, -0.35f, -0.35f, -0.35f, 0.35f, -0.7f, -0.3f, -0.7f, 0.3f };
		Vector2f[] tmpPockets = GetOffsetPocketPositions();
		Vector2f bestS = null, bestV = null, bestC = null, bestP = null;
		int bestBall = -1;
		float bestScore = 0f;

		autoPlayPointCount = 0;
		autoPlayerBlindStroke = false;

		// Pots (none on the break)
		for (int j = 1; j < MAXCOINS && !bOpeningShot; j++)
		{
			if (aCoins[j].eActive != Coin.Status.Active || !IsBallOn(j))
				continue;
			Vector2f T = aCoins[j].pos;
			for (int k = 0; k < tmpPockets.length; k++)
			{
				Vector2f P = tmpPockets[k];
				if (!IsCoinPathObstacleFree(T, P, j))
					continue;
				Vector2f C = StrikingCoinPreCollContactPos(PoolBall.radius, PoolBall.radius, P, T);
				Vector2f CP = P.sub(T).UnitVector();
				// In hand, each ballInHandOffsets pair places the cue ball behind the contact
				// point along the pot line and to the side. GetBaseLinePosition then pulls it into
				// the D.
				int tries = inHand ? ballInHandOffsets.length / 2 : 1;
				for (int t = 0; t < tries; t++)
				{
					Vector2f S = aCoins[cueBallIdx].pos.Clone();
					if (inHand)
					{
						S = C.sub(CP.mul(ballInHandOffsets[t * 2])).add(CP.UnitNormal().mul(ballInHandOffsets[t * 2 + 1]));
						GetBaseLinePosition(S);
						if (!IsSpotFree(cueBallIdx, S.x, S.y))
							continue;
					}
					Vector2f SC = C.sub(S);
					float dSC = SC.Length();
					// A cue ball already at the contact point gives no direction to aim in.
					if (dSC < PoolBall.radius)
						continue;
					SC.mulInPlace(1f / dSC);
					// cuts thinner than about 70 degrees are left out
					float cosCut = SC.Dot(CP);
					// A straight pot (cosCut 1) with 100 + 100 of travel scores 1 / (1 + 200 /
					// 200) = 0.5. Thinner or longer shots score lower.
					float score = cosCut / (1f + (dSC + P.sub(T).Length()) / 200f);
					if (cosCut < 0.35f || score <= bestScore || !IsCoinPathObstacleFree(S, C, cueBallIdx))
						continue;
					// Speeds are worked back from the pocket: first the object ball's start speed
					// to arrive at 3, then the cue ball's speed at contact, then its speed leaving
					// S.
					float targetVel = MinRequiredInitVel(P, T, 3f, friction);
					float preCollVel = PreCollStrikingVel(targetVel, cueBallIdx, j);
					float cueVel = MinRequiredInitVel(C, S, CalcIncidentVelFromProjection(preCollVel, CP, SC), friction);
					bestScore = score;
					bestBall = j;
					bestS = S;
					bestC = C;
					bestP = P;
					// The stroke is capped at fullStroke.
					bestV = SC.mul(Math.min(fullStroke, cueVel / 0.16f));
				}
			}
		}

		// No pot: a contact on a ball on, full or up to 60 degrees thin, softly (firmer on the
		// break)
		if (bestV == null)
		{
			for (int j = 1; j < MAXCOINS; j++)
			{
				if (aCoins[j].eActive != Coin.Status.Active || !IsBallOn(j))
					continue;
				Vector2f T = aCoins[j].pos;
				int tries = inHand ? dSpots.length / 2 : 1;
				for (int t = 0; t < tries; t++)
				{
					Vector2f S = aCoins[cueBallIdx].pos.Clone();
					if (inHand)
					{
						// Each dSpots pair is scaled by dMrkrScale around the brown; (-0.5, 0) is
						// half a D radius from it along the table.
						S = GetBaseLinePosition(new Vector2f(headSpot.x + dSpots[t * 2] * dMrkrScale, headSpot.y + dSpots[t * 2 + 1] * dMrkrScale));
						if (!IsSpotFree(cueBallIdx, S.x, S.y))
							continue;
					}
					Vector2f TS = S.sub(T);
					float dTS = TS.Length();
					// Closer than two radii the balls overlap, leaving no contact point to aim at.
					if (dTS < 2.0f * PoolBall.radius)
						continue;
					TS.mulInPlace(1f / dTS);
					for (int a = 0; a <= 8; a++)
					{
						// 0, +15, -15, +30, ... degrees off a full contact
						float ang = ((a % 2 == 0) ? -15f : 15f) * ((a + 1) / 2);
						float score = Utils.cosf(Utils.DegToRad(ang)) / (1f + dTS / 200f);
						// C is the cue ball's centre at contact: two radii from T, turned by ang
						// from the line back toward S.
						Vector2f C = TS.Rotate2D(Utils.DegToRad(ang)).mul(2.0f * PoolBall.radius).add(T);
						if (score <= bestScore || !IsCoinPathObstacleFree(S, C, cueBallIdx))
							continue;
						bestScore = score;
						bestBall = j;
						bestS = S;
						bestC = C;
						bestV = C.sub(S).UnitVector().mul(fullStroke * (bOpeningShot ? 0.5f : 0.3f));
					}
				}
			}
		}

		// Nothing reachable: straight at the nearest ball on
		if (bestV == null)
		{
			// In hand, the fallback shot starts from SpotCueBall's place.
			Vector2f S = inHand ? new Vector2f(headSpot.x, headSpot.y - 0.5f * dMrkrScale) : aCoins[cueBallIdx].pos.Clone();
			float bestD2 = Float.MAX_VALUE;
			for (int j = 1; j < MAXCOINS; j++)
			{
				if (aCoins[j].eActive != Coin.Status.Active || !IsBallOn(j))
					continue;
				float d2 = aCoins[j].pos.sub(S).Length2();
				if (d2 < bestD2)
				{
					bestD2 = d2;
					bestBall = j;
				}
			}
			// With no ball on at all, no stroke is made.
			if (bestBall < 0)
				return false;
			bestS = S;
			bestC = aCoins[bestBall].pos.Clone();
			bestV = bestC.sub(S).UnitVector().mul(fullStroke * 0.4f);
		}

		// autoPlayPoints are stored in order: the pocket (for a pot), then the contact point, then
		// the start.
		if (bestP != null)
			autoPlayPoints[autoPlayPointCount++] = bestP;
		autoPlayPoints[autoPlayPointCount++] = bestC;
		autoPlayPoints[autoPlayPointCount++] = bestS;

		positionAndStroke[0] = bestS;
		positionAndStroke[1] = bestV;

		// The computer nominates the colour it plays
		if (arrPlayers[nCurPlayer].bComputer && ballOn == BALLON_COLOUR && bestBall >= 1 && bestBall <= 6)
			calledBall = bestBall;

		IntroduceAutoPlayerError(positionAndStroke[1]);
		return true;
	}

	@Override
	protected void UpdateScorePanel()
	{
		// The player at the table shows the ball on: a red, a colour (the nominated one if any),
		// or the colour due
		int img;
		// Math.min keeps a ballOn of 7 (no colour left) inside colourIcons.
		if (ballOn == BALLON_RED)
			img = R.drawable.snkr_red;
		else if (ballOn == BALLON_COLOUR)
			img = colourIcons[calledBall >= 1 && calledBall <= 6 ? calledBall : 0];
		else
			img = colourIcons[Math.min(ballOn, 6)];

		String s0 = GetPlayerScore(0);
		String s1 = GetPlayerScore(1);
		SetScorePanelText(s0, s1, nCurPlayer == 0 ? img : -1, nCurPlayer == 1 ? img : -1);
	}

	/**
	 * Pool's score; the player at the table also shows the current break after the points.
	 */
	@Override
	protected String GetPlayerScore(int i)
	{
		String s = super.GetPlayerScore(i);
		if (i != nCurPlayer || curBreak <= 0)
			return s;
		String points = String.valueOf(arrTeams[i].nTotalPoints);
		// The points text is searched for after the first characters of the name (at most 12), so
		// digits in a name are not matched. For example, "Ann 12" with a break of 5 becomes "Ann
		// 12 (5)".
		int k = s.indexOf(points, Math.min(GetPlayerName(i).length(), 12)) + points.length();
		return s.substring(0, k) + " (" + curBreak + ")" + s.substring(k);
	}

	@Override
	protected void SaveGameExtra(ByteBuffer bb)
	{
		super.SaveGameExtra(bb);
		// LoadGameExtra reads the same fields in the same order
		bb.putInt(ballOn);
		bb.putInt(freeBall ? 1 : 0);
		bb.putInt(freeBallOffered ? 1 : 0);
		bb.putInt(curBreak);
		bb.putInt(highestBreak[0]);
		bb.putInt(highestBreak[1]);
	}

	@Override
	protected void LoadGameExtra(ByteBuffer bb) throws Exception
	{
		super.LoadGameExtra(bb);
		try {
			ballOn = bb.getInt();
			freeBall = (1 == bb.getInt());
			freeBallOffered = (1 == bb.getInt());
			curBreak = bb.getInt();
			highestBreak[0] = bb.getInt();
			highestBreak[1] = bb.getInt();
		} catch (Exception x) {
			// Any read error, such as running past the end of the buffer, reaches the caller as a
			// plain Exception.
			throw new Exception();
		}
	}
}
