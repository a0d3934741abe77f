/*
 * Runs a round disc-flicking board game on top of GameBoard. It sets up the board geometry (a
 * center hole, scoring rings, eight pillars, a baseline circle, an octagonal outer wall and a
 * circular inner wall around the ditch), loads textures and meshes, and draws board, border, cue
 * and discs with OpenGL ES 2.0. Each turn, AssignNextPlayer takes the current player's next disc
 * into strikingCoinIdx and puts it on the baseline; touch input or ComputeAutoplayerStroke then
 * shoots it. While discs move, CheckCoinWallCollision lowers the shared step time tc0 and records
 * the colliding pair in o1/o2, ResolveCoinWallCollision bounces that pair, and UpdateCoinPositions
 * advances every disc by tc0 and moves discs between board, ditch and hole. After each stroke,
 * AnalyzeStrokeOutcome applies fouls, credits holed discs and passes the turn; UpdateScores
 * settles the board once every disc has been played.
 */
package com.kb.Carrom3D;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.MotionEvent;

import com.kb.Carrom3D.GameSelection.GameSelection;
import com.kb.Carrom3D.Settings.Settings;

public class CrokBoard extends GameBoard {
	/**
	 * Built once when the class loads, so every instance shares the same board and border
	 * geometry.
	 */
	static Mesh boardMesh = CrokinoleBoardGeometry.CreateMesh();
	static Mesh borderMesh = CrokinoleBorderGeometry.CreateMesh();
	
	static MaterialProperties boardMaterial = new MaterialProperties(
			new float[]{0.227451f, 0.160784f, 0.129412f, 1.0f},	// ambient
			new float[]{0.494118f, 0.345098f, 0.2f, 1.0f},		// diffuse
			new float[]{0.941177f, 0.941177f, 0.941177f, 1.0f},// specular
			0.08f);			// shininess
	static MaterialProperties borderMaterial = new MaterialProperties(
			new float[]{0.131373f, 0.047059f, 0.0f, 1.0f},	// ambient
			new float[]{0.5f, 0.35f, 0.1f, 1.0f},				// diffuse
			new float[]{1.0f, 1.0f, 1.0f, 1.0f},				// specular
			0.12f);			// shininess
	static MaterialProperties studMaterial = new MaterialProperties(
			new float[]{0.25098f, 0f, 0f, 1.0f},		// ambient
			new float[]{0.584314f, 0f, 0f, 1.0f},			// diffuse
			new float[]{0.968628f, 0.968628f, 0.968628f, 1.0f},	// specular
			0.3f);					// shininess
		
	/**
	 * Center of the hole and of every circle on the board. The radii below and the ring scoring
	 * are all measured from this point.
	 */
	Vector2f pocketCenter = new Vector2f(0.0f, 0.0f);
	/**
	 * Centers of the eight round pillars, filled by InitializeBoardDetails and tested by the
	 * collision, path and autoplayer code.
	 */
	Vector2f[] arrPillars = new Vector2f[8];
	/**
	 * Radii are set in InitializeBoardDetails: baseline 103, scoring rings 70.75 and 38.5, inner
	 * ditch wall 113, ditch placement circle 125, pillars 1.28.
	 */
	float baselineRadius;
	float baselineRadius2;
	float circle10Radius;
	float circle15Radius;
	float outerWallRadius;
	float innerWallRadius;
	float pillarRadius;
	Vector2f outerWallCollNormal = new Vector2f();
	/**
	 * Written by CheckCoinWallCollision when the inner circular wall is the earliest hit, and read
	 * by ResolveCoinWallCollision. It points outward from the board center to the disc's contact
	 * position.
	 */
	Vector2f innerWallCollNormal = new Vector2f();
	/**
	 * The eight straight segments of the octagonal outer wall, with inward unit normals.
	 * InitializeWalls sets them up.
	 */
	Wall walls[] = new Wall[8];
	/**
	 * Index in aCoins of the disc being shot this turn, or -1 when there is none, as ResetGame
	 * sets it.
	 */
	int strikingCoinIdx;
	/**
	 * Becomes true once the striker's center moves inside the baseline band. Until then, the
	 * striker does not count as touching the baseline, because it starts on the baseline.
	 * CalculateTrajectory and DropCoin clear it.
	 */
	boolean strikerClearedBaseline;
	/**
	 * Diagonal directions that FindNearestWellPlacement uses to choose the stretch of ditch facing
	 * a disc.
	 */
	final Vector2f NW = new Vector2f(-1f, -1f);
	final Vector2f NE = new Vector2f(1f, -1f);
	final Vector2f SE = new Vector2f(1f, 1f);
	final Vector2f SW = new Vector2f(-1f, 1f);
	
	public CrokBoard() {
		// Discs 0..11 are white and 12..23 are black (see CreateCoins). Team 0 owns the first half
		// and team 1 the second.
		MAXCOINS = 24;
		maxCuePower = 1.20f;
		for(int i = 0; i < 8; i++)
			walls[i] = new Wall();
		canConcede = false;
	}
	
	String GetGameSvrBoardType() {
		return "CrokinoleV18";
	}

	/**
	 * The base initialization must succeed first. Then team racks are placed on opposite
	 * diagonals, collision coefficients are computed, and the game is reset.
	 */
	public boolean Initialize(int nPlayers) {
		if (super.Initialize(nPlayers)) {
			
			// d becomes 2r·√2, so each rack step (d, d) is 4r long along the diagonal. That puts
			// two disc diameters between rack centers.
			float d = CrokCoin.radius * 2f;
			d = Utils.sqrtf(d*d/0.5f);
			arrTeams[0].CoinRackPos = new Vector2f(-110f, -110f);
			arrTeams[0].CoinRackIncr = new Vector2f(-d, -d);
			arrTeams[1].CoinRackPos = new Vector2f(110f, 110f);
			arrTeams[1].CoinRackIncr = new Vector2f(d, d);
			
	        STRIKERCIRCLERADIUS = 8.0f;
			// Computed before ResetGame, so the restitution-based tables exist before any disc
			// moves.
			CalculateCollisionCoefs();
			return ResetGame(true, true);
		}
		return false;
	}
	
	boolean InitializeBoardDetails() {
		// Settings values other than 1 fall back to the first texture. RotateTableColors and
		// UpdateBoardSkin use the same mapping.
		switch (Settings.crokTableColor)
		{
		case 1:
			boardTexResID = R.drawable.crok_rnd_mm2;
			break;
		case 0:
		default:
			boardTexResID = R.drawable.crok_rnd_mm;
			break;
		}
		switch (Settings.crokTableBorder)
		{
		case 1:
			borderTexResID = R.drawable.carrom_border2;
			break;
		case 0:
		default:
			borderTexResID = R.drawable.carrom_border;
			break;
		}
		pocketCenter.x = 0f;
		pocketCenter.y = 0f;
		baselineRadius = 103f;
		circle10Radius = 70.75f;
		circle15Radius = 38.5f;
		pillarRadius = 1.28f;
		// |pos| = 27.0963·√2 ≈ 38.32, so the pillar centers sit on a circle just inside the 38.5
		// ring. They are 45° apart, starting 22.5° off the diagonal.
		Vector2f pos = new Vector2f(27.0963f, 27.0963f);
		float ang0 = Utils.DegToRad(22.5f);
		float angincr = Utils.DegToRad(45f);
		for (int i = 0; i < 8; ++i)
		{
			arrPillars[i] = pos.Rotate2D(i*angincr + ang0);
		}
		// A disc whose center passes innerWallRadius plus its radius counts as being in the ditch
		// (see UpdateCoinPositions). Ditch placements are set inside outerWallRadius.
		outerWallRadius = 125f;
		innerWallRadius = 113f;
		baselineRadius2 = baselineRadius * baselineRadius;
		return true;
	}

	/**
	 * Sets the camera yaw for the given player. Player 0 gets 180°, player 1 gets 0° in a
	 * two-player game or 90° otherwise, player 2 gets 0° and player 3 gets 270°. Other IDs keep
	 * 180°.
	 */
	void initOptimumView(int playerID){
		float yR = 180f;
		switch (playerID){
		case 0:
			break;
		case 1:
			yR = nNumPlayers == 2 ? 0f : 90f;
			break;
		case 2:
			yR = 0f;
			break;
		case 3:
			yR = 270f;
			break;
		}        
		optimumView.rotX = 36.5f;
		optimumView.rotY = yR;
		optimumView.eyeZ = 540f;
		optimumViewInitialized = true;
		
		// A new indicator quad is built on each call. It is placed 170 units toward player 0's
		// side or the opposite side, and turned ±90° about the vertical axis to match.
		playerIndicator = new Quad(5f, 5f, 5f);
		playerIndicator.RotateMesh(playerID == 0?-90f:90f, new Vector3f(0f, 1f, 0f));
		playerIndicator.TranslateMesh(0f, 2f, playerID == 0?-170f:170f);
	}

	void InitVBOs() {
		// Buffers are built only when the renderer supports VBOs and the setting enables them.
		// Otherwise drawing uses client-side arrays (see DrawCoinsES2).
		if (renderer.supportsVBOs && Settings.useVBOs)	{
			InitBoardVBOs(boardMesh, borderMesh);
			CrokCoin.InitVBOs(gl11);
		}
	}

	void UninitVBOs() {
		// Free up static coin VBOs
		CrokCoin.UninitVBOs(gl11);
		super.UninitVBOs();
	}

	void ReinitCoinVBOs() {
		// Coin VBOs are always freed first, so switching the setting off leaves no stale buffers.
		// They are rebuilt only if VBOs are still allowed.
		CrokCoin.UninitVBOs(gl11);
		if (renderer.supportsVBOs && Settings.useVBOs) CrokCoin.InitVBOs(gl11);
	}

	protected boolean CreateBoardTextures() {
		// A resource ID of 0 means the slot has no texture and is skipped. Because &&
		// short-circuits, a failed board texture stops the border textures from loading, and the
		// method returns false.
		return (boardTexResID == 0 || Texture2D.CreateTexture(gl, context, boardTexResID, textureIDs, 0, 2)) &&
				(borderTexResID == 0 || Texture2D.CreateTexture(gl, context, borderTexResID, textureIDs, 1)) &&
				(borderTexResID2 == 0 || Texture2D.CreateTexture(gl, context, borderTexResID2, textureIDs, 5));
	}

	public void ApplyModifiedSettings() {
		// Place to apply settings that are modifiable from the settings menu
		e = networkPlay ? 0.92f: Settings.restitution;
		CrokCoin.InitStatics(networkPlay);
		super. ApplyModifiedSettings();
	}

	/**
	 * The endpoints chain round the octagon: each segment's Pt2 is the next one's Pt1, and
	 * walls[7] closes back to walls[0].Pt1.
	 */
	public void InitializeWalls() {
		walls[0].Pt1 = new Vector2f(-53.34f, -128.77f);
		walls[0].Pt2 = new Vector2f(53.34f, -128.77f);
		walls[1].Pt1 = new Vector2f(53.34f, -128.77f);
		walls[1].Pt2 = new Vector2f(128.77f, -53.34f);
		walls[2].Pt1 = new Vector2f(128.77f, -53.34f);
		walls[2].Pt2 = new Vector2f(128.77f, 53.34f);
		walls[3].Pt1 = new Vector2f(128.77f, 53.34f);
		walls[3].Pt2 = new Vector2f(53.34f, 128.77f);
		walls[4].Pt1 = new Vector2f(53.34f, 128.77f);
		walls[4].Pt2 = new Vector2f(-53.34f, 128.77f);
		walls[5].Pt1 = new Vector2f(-53.34f, 128.77f);
		walls[5].Pt2 = new Vector2f(-128.77f, 53.34f);
		walls[6].Pt1 = new Vector2f(-128.77f, 53.34f);
		walls[6].Pt2 = new Vector2f(-128.77f, -53.34f);
		walls[7].Pt1 = new Vector2f(-128.77f, -53.34f);
		walls[7].Pt2 = new Vector2f(-53.34f, -128.77f);
		// The normal is minus the segment midpoint, normalized, so it points from the wall toward
		// the board center. For walls[0], the midpoint is (0, -128.77) and the normal is (0, 1).
		for (int i = 0; i < 8; ++i) walls[i].uNormal = walls[i].Pt1.add(walls[i].Pt2).mul(-0.5f).UnitVector();
	}

	public boolean CreateCoinTextures() {
		// Request Texture ID's for coins (among other things)
		CleanupCoinTextures(); // Cleanup any existing coin texture IDs
		// All discs use one texture in slot 0, and the count is set to 1 to match.
		Texture2D.CreateTexture(gl, context, R.drawable.carromcoins_flat, Coin.coinTexIDs, 0);
		Coin.coinTexCount = 1;
		return true;
	}

	/**
	 * Builds three parallel arrays with the same color split: the live discs, aCoinsHistorical
	 * (compared with the live positions in AnalyzeStrokeOutcome to find discs the stroke moved)
	 * and aCoinsCopy.
	 */
	void CreateCoins() {
		nPickedCoin = -1;

		CrokCoin.InitStatics(networkPlay);
		if (Settings.useVBOs) ReinitCoinVBOs();

		for (int i = 0; i < MAXCOINS/2; ++i)
		{
			aCoins[i] = new CrokCoin(Coin.Type.CrokWhite);
			aCoinsHistorical[i] = new CrokCoin(Coin.Type.CrokWhite);
			aCoinsCopy[i] = new CrokCoin(Coin.Type.CrokWhite);
		}
		for (int i = MAXCOINS/2; i < MAXCOINS; ++i)
		{
			aCoins[i] = new CrokCoin(Coin.Type.CrokBlack);
			aCoinsHistorical[i] = new CrokCoin(Coin.Type.CrokBlack);
			aCoinsCopy[i] = new CrokCoin(Coin.Type.CrokBlack);
		}
	}

	void RotateTableColors() {
		// Cycles the stored table color 0 → 1 → 0. Any out-of-range stored value restarts at 0.
		// The choice is then applied through ApplyBoardSkin.
		int idx = Settings.crokTableColor + 1;
		if (idx < 0 || idx >= 2) idx = 0;
		Settings.crokTableColor = idx;
		switch (idx)
		{
		case 1:
			boardTexResID = R.drawable.crok_rnd_mm2;
			break;
		case 0:
		default:
			boardTexResID = R.drawable.crok_rnd_mm;
			break;
		}
		ApplyBoardSkin();
	}

	void RotateTableBorders() {
		// Same cycle as RotateTableColors, for the border texture setting.
		int idx = Settings.crokTableBorder + 1;
		if (idx < 0 || idx >= 2) idx = 0;
		Settings.crokTableBorder = idx;
		switch (idx)
		{
		case 1:
			borderTexResID = R.drawable.carrom_border2;
			break;
		case 0:
		default:
			borderTexResID = R.drawable.carrom_border;
			break;
		}
		ApplyBoardSkin();
	}

	void UpdateBoardSkin() {
		// Re-applies only the current board color. The border texture ID is left as it is.
		int idx = Settings.crokTableColor;
		switch (idx)
		{
		case 1:
			boardTexResID = R.drawable.crok_rnd_mm2;
			break;
		case 0:
		default:
			boardTexResID = R.drawable.crok_rnd_mm;
			break;
		}
		ApplyBoardSkin();
	}

	@Override
	protected void setCueTipImpactOffset(int a, int b, boolean aMajor) {
		//  0 <= a,b <= 255 (or pixels). The point 128,128 is the center => cueTipOffset = 0
		cueTipAB = 0;
		cueTipB = 0;
		cueTipA = 0;
		
		cueTipC = CrokCoin.radius;
	}

	public void ArrangeForOpeningShot() {}

	void RevertCueToReposition() {
		super.RevertCueToReposition();
        SetStatusMsg(_S(R.string.revert_disc_repos), 0, false);
	}
	
	/**
	 * Tests whether a disc of coinIdx's radius can slide straight from P1 to P2. The path counts
	 * as blocked if either endpoint overlaps an obstacle, or if an obstacle's center projects
	 * inside the segment within the summed radii of the path's centerline. Other discs are tested
	 * first, then the pillars, then optionally the hole. For example, with segment length 50, an
	 * obstacle 20 along the path and 3 off it blocks the path when rC+rO ≥ 3.
	 */
	boolean IsCoinPathObstacleFree(Vector2f P1, Vector2f P2, int coinIdx, boolean treatPocketAsObstacle) {
		// In the autoplayer's blind mode every path is accepted, which lets the planner pick shots
		// it would otherwise reject.
		if (autoPlayerBlindStroke) return true;
		Vector2f u = vector2fFactory.Fetch();
		Vector2f P1O = vector2fFactory.Fetch();
		Vector2f P2O = vector2fFactory.Fetch();
		// u becomes the unit direction from P1 to P2, and lenP1P2 bounds the projection test
		// below.
		P2.sub(P1, u);
		float lenP1P2 = u.Length();
		u.x /= lenP1P2;
		u.y /= lenP1P2;
		boolean ret = true;
		float rC = aCoins[coinIdx].GetRadius();
		float rO = CrokCoin.radius;
		float rcro = rC+rO;
		// The endpoint test uses a distance 0.05 shorter than the summed radii, so a disc exactly
		// touching at P1 or P2, such as an aiming contact point, does not block the path.
		float rcro1 = rcro - 0.05f;
		float rcro2 = rcro1 * rcro1;
		int i;
		for (i = 0; i < MAXCOINS; ++i)
		{
			if (i == coinIdx) continue;
			aCoins[i].pos.sub(P1, P1O);
			aCoins[i].pos.sub(P2, P2O);
			// Dot(u) is the distance along the path, and |Cross(u)| is the perpendicular distance
			// from the centerline.
			if (P1O.Length2() < rcro2 || P2O.Length2() < rcro2 ||
				(P1O.Dot(u) >= 0 && P1O.Dot(u) <= lenP1P2 && Math.abs(P1O.Cross(u)) <= rcro))
			{
				ret = false;
				break;
			}
		}

		// Pillars are checked only when no disc blocked the path, with the obstacle radius changed
		// to pillarRadius.
		if (ret) {
			rO = pillarRadius;		
			rcro = rC+rO;
			rcro1 = rcro - 0.05f;
			rcro2 = rcro1 * rcro1;
			for (i = 0; i < 8; ++i)
			{
				arrPillars[i].sub(P1, P1O);
				arrPillars[i].sub(P2, P2O);
				if (P1O.Length2() < rcro2 || P2O.Length2() < rcro2 ||
					(P1O.Dot(u) >= 0 && P1O.Dot(u) <= lenP1P2 && Math.abs(P1O.Cross(u)) <= rcro))
				{
					ret = false;
					break;
				}
			}
		}
		
		if (ret && treatPocketAsObstacle) {
			// The hole is treated as a circle of radius r/1.8 around pocketCenter. The autoplayer
			// uses this so that a disc aimed at the wall does not drop into the hole on the way.
			rO = CrokCoin.radius/1.8f;		
			rcro = rC+rO;
			rcro1 = rcro - 0.05f;
			rcro2 = rcro1 * rcro1;
			pocketCenter.sub(P1, P1O);
			pocketCenter.sub(P2, P2O);
			if (P1O.Length2() < rcro2 || P2O.Length2() < rcro2 ||
				(P1O.Dot(u) >= 0 && P1O.Dot(u) <= lenP1P2 && Math.abs(P1O.Cross(u)) <= rcro))
			{
				ret = false;
			}
		}
		// Three vectors were fetched from the pool above, so three are released, on every path out
		// of the method.
		vector2fFactory.Release(3);
		return ret;
	}

	protected int GetStrikerIndex() {
		return strikingCoinIdx;
	}
	
	protected void SetStrikerIndex(int idx) {
		strikingCoinIdx = idx;
	}
	
	boolean ComputeAutoplayerStroke(Vector2f[] positionAndStroke) {
		// The ends of the current player's baseline arc. The autoplayer searches for striker
		// positions between these and the striker's current position.
		final Vector2f S1 = arrPlayers[nCurPlayer].StrikerPt1.Clone();
		final Vector2f S2 = arrPlayers[nCurPlayer].StrikerPt2.Clone();
		autoPlayPointCount = 0;
		autoPlayerBlindStroke = false;
		int i, strikerIndex = strikingCoinIdx;
		// Without a disc to shoot, no stroke is produced and positionAndStroke is left unchanged.
		if (strikerIndex < 0) return false;
		int startIdx;
		// Team 1 owns discs 12..23, so its opponents start at 0. Team 0's opponents start at
		// MAXCOINS/2.
		if (arrPlayers[nCurPlayer].nTeamIdx == 1)
		{
			startIdx = 0;
		}
		else
		{
			startIdx = MAXCOINS/2;
		}

		// Decides between the two strategies below: aiming at the hole when no opponent disc is on
		// the board, or knocking an opponent disc into the ditch otherwise.
		boolean opponentActive = false;
		for (i = startIdx; i < MAXCOINS/2+startIdx; i++)
		{
			if (aCoins[i].eActive == Coin.Status.Active)
			{
				opponentActive = true;
				break;
			}
		}
		int a;
		// Squared disc diameter. A baseline spot closer than this to any active disc would overlap
		// it, so it is rejected.
		float dee = CrokCoin.radius * 2f;
		float dee2 = dee * dee;
		// The largest allowed angle between the striker's approach and the line the struck disc
		// must follow. It starts at 20° and is relaxed on each failed pass of the search loop.
		float angOfIncidence = 20f; // In degrees
		float angOfIncidenceMin = 20f;
		float angOfIncidenceMax = 40f;
		boolean useIntermediateCoin = false;
		// A clone, so that the skill error added below moves only this target and not
		// pocketCenter.
		Vector2f P = pocketCenter.Clone(); // Initially set the drop position to the pocket center
		Vector2f C, G, G1, G2;
		Vector2f baselinePos = null;
		Vector2f strokeVector = null;

		if (!opponentActive) { // No opponent coins on the board: aim for the center hole
			// The offset rndOff lies in [1, 1 + 10·skill). The parity of floor(100·rndOff) picks
			// the axis: for example, 3.47 gives 347, which is odd, so y is moved by 3.47. The
			// offset is always positive.
			if (Settings.eAPSkillLevel != Settings.APSkill.AP_FLAWLESS) { // Add some "error"
				float rndOff = 1f+10f*Settings.eAPSkillLevel.getSkillF()*(float)Math.random();
				if (((int)(100f*rndOff)) % 2 == 0) P.x += rndOff;
				else P.y += rndOff;
			}
			search:
			for(;;) // Relax the angle of incidence and strategy until a stroke is found
			{
				float minCosineAng = Utils.cosf(Utils.DegToRad(angOfIncidence));
				autoPlayPointCount = 0;
				autoPlayPoints[autoPlayPointCount] = P;
				// A disc drops in the hole only below a speed of about 3.16 (see UpdateCoinPositions)
				float finalTargetVel = 1f + 1.5f*(float)Math.random();
				if (Settings.eAPSkillLevel != Settings.APSkill.AP_FLAWLESS)
				{
					// For skill levels other than flawless, (5 − floor(10·random)) is an integer
					// from −4 to 5, so the speed is scaled by a factor between 0.2 and 2.0. For
					// example, 2.0 with −4 becomes 2.0 − 1.6 = 0.4.
					finalTargetVel += finalTargetVel*(5-(int)(Math.random()*10))/5f;
				}
				// Direct shot: the striker itself must reach the hole, so the contact point C is
				// the target P.
				if (!useIntermediateCoin)
				{
					C = P;
					Vector2f S = S1;
					boolean bSecondHalfOfBaseline = false;
					for(;;) // This loop runs a maximum of 2 times, once stepping along
							// the baseline towards S1 and once towards S2
					{
						// Each half of the search starts at the striker's current spot. Steps
						// 1..20 move a fraction (step+1)/20 along the chord toward S, and each
						// candidate is pushed back out onto the baseline circle.
						Vector2f B = aCoins[strikerIndex].pos.Clone();
						int maxSteps = 20;
						for (int curStep = 0; curStep <= maxSteps; ++curStep)
						{
							Vector2f BC = C.sub(B).UnitVector();
							// The loop breaks early on an overlap, so reaching a == MAXCOINS means
							// the candidate spot is clear of every active disc.
							for (a = 0; a < MAXCOINS; ++a)
							{
								if (a == strikerIndex || aCoins[a].eActive != Coin.Status.Active) continue;
								if (B.sub(aCoins[a].pos).Length2() < dee2) break;
							}
							if (a == MAXCOINS && IsCoinPathObstacleFree(B, C, strikerIndex, false))
							{
								// The launch speed comes from the leg B→C, the target arrival
								// speed and the striker's friction.
								float initStrikerVel = MinRequiredInitVel(C, B, finalTargetVel, aCoins[strikerIndex].GetFriction());
								baselinePos = B;
								// Dividing the speed by 0.16, or by 0.1 in blind mode, gives the
								// stroke vector's length along the aim direction.
								strokeVector = BC.mul(initStrikerVel/(autoPlayerBlindStroke ? 0.1f : 0.16f));
								// Recorded points are P at index 0 and B at index 1, for a count
								// of 2.
								autoPlayPoints[++autoPlayPointCount] = B;
								++autoPlayPointCount;
								break search;
							}
							else
							{
								// For example, curStep 4 gives B = pos + (S − pos)·5/20, a quarter
								// of the way to S, which GetBaseLinePosition then moves to radius
								// 103.
								B = aCoins[strikerIndex].pos.add(S.sub(aCoins[strikerIndex].pos).mul((float)(curStep + 1)/(float)maxSteps));
								B = GetBaseLinePosition(B);
							}
						}
						// The first pass walks toward S1 and the second toward S2. After both,
						// control falls through to the relaxation ladder.
						if (bSecondHalfOfBaseline) break;
						bSecondHalfOfBaseline = true;
						S = S2;
					}
				}
				else
				{
					// Use one of our own coins as the intermediate coin to knock into the center hole
					int bestCoin;
					// Bit i marks an own disc already tried as the intermediate this pass, so each
					// disc is tried once. 24 discs fit in the mask.
					long coinBits = 0;
					for (;;)
					{
						bestCoin = -1;
						// In this branch the current team's own discs are scanned: team 0 has
						// 0..11 and team 1 has 12..23.
						if (arrPlayers[nCurPlayer].nTeamIdx == 0)
						{
							startIdx = 0;
						}
						else
						{
							startIdx = MAXCOINS/2;
						}
						float distNearest2 = 1e20f;
						float d2;
						for (i = startIdx; i < MAXCOINS/2+startIdx; i++)
						{
							if (((1 << i) & coinBits) != 0) continue;
							if (aCoins[i].eActive == Coin.Status.Active)
							{
								d2 = pocketCenter.sub(aCoins[i].pos).Length2(); // Find the quasi-distance ordering with respect to the center
								// The own disc closest to the center whose straight path into the
								// hole is clear is chosen first.
								if (d2 < distNearest2 && IsCoinPathObstacleFree(aCoins[i].pos, pocketCenter, i, false))
								{
									distNearest2 = d2;
									bestCoin = i;
								}
							}
						}
						// The sentinel is left unchanged only when no untried disc qualified, so
						// this pass of the strategy has failed.
						if (distNearest2 == 1e20f) break; // All our active coins are unplayable or all our coins are used up
						coinBits |= (1 << bestCoin);
						// C is where the striker's center must be at impact to send bestCoin
						// toward P. It is recorded as point 1 after P.
						C = StrikingCoinPreCollContactPos(CrokCoin.radius, CrokCoin.radius, P, aCoins[bestCoin].pos);
						autoPlayPointCount = 1;
						autoPlayPoints[autoPlayPointCount] = C;
						
						Vector2f S1C = C.sub(S1).UnitVector();
						Vector2f S2C = C.sub(S2).UnitVector();
						Vector2f CP = P.sub(C).UnitVector();
						float S1CdotCP = S1C.Dot(CP);
						float S2CdotCP = S2C.Dot(CP);
						// The disc is skipped unless an approach from at least one baseline end,
						// S1 or S2, is within the allowed angle of the disc's path to the hole.
						if (!(S1CdotCP >= minCosineAng || S2CdotCP >= minCosineAng)) continue;
						
						Vector2f S;
						// The search starts from the end with the larger cosine, which is the
						// smaller cut angle. The second pass switches to the other end.
						if (S1CdotCP >= S2CdotCP) S = S1;
						else S = S2;
						boolean bSecondHalfOfBaseline = false;
						for(;;) // This loop runs a maximum of 2 times, once for each half of the baseline.
								// The order of testing is clear from the choice of S and its switching (above)
						{
							Vector2f B = aCoins[strikerIndex].pos.Clone();
							int maxSteps = 20;
							for (int curStep = 0; curStep <= maxSteps; ++curStep)
							{
								Vector2f BC = C.sub(B).UnitVector();
								// Each candidate B must itself give a cut within the angle limit.
								// A spot that fails is not tested for overlaps.
								if (BC.Dot(CP) >= minCosineAng)
								{
									for (a = 0; a < MAXCOINS; ++a)
									{
										if (a == strikerIndex || aCoins[a].eActive != Coin.Status.Active) continue;
										if (B.sub(aCoins[a].pos).Length2() < dee2) break;
									}
									if (a == MAXCOINS && IsCoinPathObstacleFree(B, C, strikerIndex, false))
									{
										// Speeds are chained backward. First, the speed bestCoin
										// needs to reach P, then the striker speed along the
										// collision axis, then that raised for the cut angle, and
										// finally the launch speed over B→C.
										float minInitVel = MinRequiredInitVel(P, aCoins[bestCoin].pos, finalTargetVel, aCoins[bestCoin].GetFriction());
										float preCollStrikeVelAlongCollAxis = PreCollStrikingVel(minInitVel, strikerIndex, bestCoin);
										float preCollIncidentVel = CalcIncidentVelFromProjection(preCollStrikeVelAlongCollAxis, CP, BC);
										float initStrikerVel = MinRequiredInitVel(C, B, preCollIncidentVel, aCoins[strikerIndex].GetFriction());
										baselinePos = B;
										strokeVector = BC.mul(initStrikerVel/(autoPlayerBlindStroke ? 0.1f : 0.16f));
										autoPlayPoints[++autoPlayPointCount] = B;
										++autoPlayPointCount;
										break search;
									}
								}
								else // Coin can't be pocketed (impossible trajectory)
								{
									// On the second half, an impossible angle ends the stepping.
									// On the first half, stepping continues so the loop can swing
									// back toward a better angle.
									if (bSecondHalfOfBaseline) break; // Break out of enclosing loop
								}
								B = aCoins[strikerIndex].pos.add(S.sub(aCoins[strikerIndex].pos).mul((float)(curStep + 1)/(float)maxSteps));
								B = GetBaseLinePosition(B);
							}
							// The second pass walks toward the end that was not tried first, the
							// one with the smaller cosine.
							if (!bSecondHalfOfBaseline)
							{
								bSecondHalfOfBaseline = true;
								if (S1CdotCP < S2CdotCP)
									S = S1;
								else
									S = S2;
							}
							else
								break; // Break out of enclosing loop
						}
					}
				}
	
				// Need to try some alternate strategy
				if (angOfIncidence < angOfIncidenceMax)
				{
					// The relaxation order is: direct 20°, direct 40°, intermediate 20°,
					// intermediate 40°, direct 60°, intermediate 60°. Then blind mode restarts at
					// 20° with the maximum left at 60°. When everything has failed in blind mode,
					// a random shot toward the hole ends the search.
					angOfIncidence += 20;
				}
				else if (!useIntermediateCoin) {
					useIntermediateCoin = true;
					angOfIncidence = angOfIncidenceMin;
				}
				else if (angOfIncidence < 60f)
				{
					useIntermediateCoin = false;
					angOfIncidence = 60f;
					angOfIncidenceMax = angOfIncidenceMin = angOfIncidence;
				}
				else if (autoPlayerBlindStroke) {
					// Just hope to shake something up
					baselinePos = aCoins[strikerIndex].pos;
					// Last resort: aim straight at the hole from where the striker sits, at
					// 0.3–1.3 times the striker-to-hole distance.
					strokeVector = pocketCenter.sub(baselinePos).mul((float)(0.3+Math.random()));
					break;
				}
				else
				{
					autoPlayerBlindStroke = true;
					angOfIncidenceMin = 20f;
					useIntermediateCoin = false;
					angOfIncidence = angOfIncidenceMin;
				}
			}
		}
		else
		{
			// G1, G2 and G are allocated once and overwritten in place by
			// FindRayIntersectionWithCircle and the angle probe.
			G1 = new Vector2f();
			G2 = new Vector2f();
			G = new Vector2f();
			// Opponent coins on the board: try to knock one of them into the ditch
			search:
			for(;;) // Relax the angle of incidence and strategy until a stroke is found
			{
				float minCosineAng = Utils.cosf(Utils.DegToRad(angOfIncidence));
				autoPlayPointCount = 0;
				
				// The struck opponent disc should still be moving at 4–7 units when it reaches the
				// inner wall. Skill error scales this the same way as in the hole branch.
				float finalTargetVel = 4f + 3f*(float)Math.random();
				if (Settings.eAPSkillLevel != Settings.APSkill.AP_FLAWLESS)
				{
					finalTargetVel += finalTargetVel*(5-(int)(Math.random()*10))/5f;
				}
								
				int bestCoin;
				long coinBits = 0;
				for (;;)
				{
					// Find a best coin to try on
					bestCoin = -1;
					// Team 0's opponents are 12..23 and team 1's are 0..11.
					if (arrPlayers[nCurPlayer].nTeamIdx == 0)
					{
						startIdx = MAXCOINS/2;
					}
					else
					{
						startIdx = 0;
					}
					float distNearest2 = 1e20f;
					float d2;
					for (i = startIdx; i < MAXCOINS/2+startIdx; i++)
					{
						if (((1 << i) & coinBits) != 0) continue;
						if (aCoins[i].eActive == Coin.Status.Active)
						{
							d2 = pocketCenter.sub(aCoins[i].pos).Length2(); // Find the quasi-distance ordering with respect to the center
							// Targets are tried nearest to the center first. Unlike the hole
							// branch, no path check is done here, because the probes below test
							// paths to the wall.
							if (d2 < distNearest2)
							{
								distNearest2 = d2;
								bestCoin = i;
							}
						}
					}
					if (distNearest2 == 1e20f)
					{
						// When every target has been tried, the angle limit is relaxed. The break
						// leaves only the target loop, so the outer search restarts with a fresh
						// coinBits mask.
						if (angOfIncidence < angOfIncidenceMax)
						{
							useIntermediateCoin = false;
							angOfIncidence += 20; // Check for a more inclined strike
							break;
						}
						if (angOfIncidence < 60f)
						{
							useIntermediateCoin = false;
							angOfIncidenceMax = angOfIncidence = 60; // Check for a more inclined strike
							break;
						}
						if (autoPlayerBlindStroke) {
							// Just hope to shake something up
							baselinePos = aCoins[strikerIndex].pos;
							strokeVector = pocketCenter.sub(baselinePos).mul((float)(0.3+Math.random()));
							break search;
						}
						autoPlayerBlindStroke = true;
						angOfIncidenceMin = 20f;
						useIntermediateCoin = false;
						angOfIncidence = angOfIncidenceMin;
						break;
					}
					
					// Marks the target as tried, so the next pick takes the next-nearest opponent
					// disc.
					coinBits |= (1 << bestCoin);
					
					// Try each active coin in turn as an intermediate coin for knocking bestCoin
					long coinBits_I = 0;
					for (;;)
					{
						// Find a best coin to try on
						int bestCoin_I = -1;
						if (useIntermediateCoin)
						{
							// Intermediates are tried in index order. Any active disc other than
							// the target qualifies, of either color, though never the striker,
							// whose status is RePosition until dropped.
							for (i = 0; i < MAXCOINS; i++)
							{
								if (i != bestCoin && (((1 << i) & coinBits_I) == 0) && aCoins[i].eActive == Coin.Status.Active)
								{
									bestCoin_I = i;
									break;
								}
							}
							if (bestCoin_I == -1) break; // We have exhausted all intermediate coins
							coinBits_I |= (1 << bestCoin_I);
							// G is where the line from the intermediate through the target meets
							// the inner wall circle, beyond the target.
							FindRayIntersectionWithCircle(aCoins[bestCoin_I].pos, aCoins[bestCoin].pos, innerWallRadius, G);
							// Same skill error as the hole aim, here added to the wall point.
							if (Settings.eAPSkillLevel != Settings.APSkill.AP_FLAWLESS) { // Add some "error"
								float rndOff = 1f+10f*Settings.eAPSkillLevel.getSkillF()*(float)Math.random();
								if (((int)(100f*rndOff)) % 2 == 0) G.x += rndOff;
								else G.y += rndOff;
							}
							// Both legs must be clear: target to wall here, and intermediate to
							// its contact point C below.
							if (!IsCoinPathObstacleFree(aCoins[bestCoin].pos, G, bestCoin, false)) continue;
							C = StrikingCoinPreCollContactPos(CrokCoin.radius, CrokCoin.radius, G, aCoins[bestCoin].pos);
							Vector2f CG = G.sub(C).UnitVector();
							Vector2f IC = C.sub(aCoins[bestCoin_I].pos).UnitVector();
							
							if (!IsCoinPathObstacleFree(aCoins[bestCoin_I].pos, C, bestCoin_I, false)) continue;
							// C_I is where the striker must be at impact to send the intermediate
							// to C.
							Vector2f C_I = StrikingCoinPreCollContactPos(CrokCoin.radius, CrokCoin.radius, C, aCoins[bestCoin_I].pos);
							Vector2f CC_I = C.sub(C_I).UnitVector();
							Vector2f S = S1;
							boolean bSecondHalfOfBaseline = false;
							for(;;) // This loop runs a maximum of 2 times, once stepping along
									// the baseline towards S1 and once towards S2
							{
								Vector2f B = aCoins[strikerIndex].pos.Clone();
								int maxSteps = 20;
								for (int curStep = 0; curStep <= maxSteps; ++curStep)
								{
									Vector2f BC_I = C_I.sub(B).UnitVector();
									if (BC_I.Dot(CC_I) >= minCosineAng)
									{
										for (a = 0; a < MAXCOINS; ++a)
										{
											if (a == strikerIndex || aCoins[a].eActive != Coin.Status.Active) continue;
											if (B.sub(aCoins[a].pos).Length2() < dee2) break;
										}
										if (a == MAXCOINS && IsCoinPathObstacleFree(B, C_I, strikerIndex, false))
										{
											// Three legs are chained backward: target to wall,
											// intermediate to C, then striker to C_I. Each leg
											// converts the next leg's needed speed through
											// PreCollStrikingVel and the cut-angle projection.
											float minInitVel = MinRequiredInitVel(G, aCoins[bestCoin].pos, finalTargetVel, aCoins[bestCoin].GetFriction());
											float preCollVelAlongCollAxis_I = PreCollStrikingVel(minInitVel, bestCoin_I, bestCoin);
											float preCollIncidentVel_I = CalcIncidentVelFromProjection(preCollVelAlongCollAxis_I, CG, IC);
											float initVel_I = MinRequiredInitVel(C, aCoins[bestCoin_I].pos, preCollIncidentVel_I, aCoins[bestCoin_I].GetFriction());
											float preCollStrikeVelAlongCollAxis = PreCollStrikingVel(initVel_I, strikerIndex, bestCoin_I);
											float preCollIncidentVel = CalcIncidentVelFromProjection(preCollStrikeVelAlongCollAxis, CC_I, BC_I);
											float initStrikerVel = MinRequiredInitVel(C_I, B, preCollIncidentVel, aCoins[strikerIndex].GetFriction());
											baselinePos = B;
											strokeVector = BC_I.mul(initStrikerVel/(autoPlayerBlindStroke ? 0.1f : 0.16f));
											// In the 2 collision case, the order of points is
											// 0 - G - target point on the inner wall for bestCoin
											// 1 - C - contact position for hitting bestCoin
											// 2 - C_I - contact position for hitting bestCoin_I
											// 3 - B - striker position on the baseline
											autoPlayPoints[0] = G;
											autoPlayPoints[1] = C;
											autoPlayPoints[2] = C_I;
											autoPlayPoints[3] = B;
											autoPlayPointCount = 4;
											break search;
										}
									}
									B = aCoins[strikerIndex].pos.add(S.sub(aCoins[strikerIndex].pos).mul((float)(curStep + 1)/(float)maxSteps));
									B = GetBaseLinePosition(B);
								}
								if (bSecondHalfOfBaseline) break;
								bSecondHalfOfBaseline = true;
								S = S2;
							}
						}
						else // Just try, if possible, to hit the bestCoin directly without an intermediate coin
						{
							// Probe wall target points for bestCoin, starting between the lines from S1 and S2 through it
							FindRayIntersectionWithCircle(S1, aCoins[bestCoin].pos, innerWallRadius, G1);
							// G1 and G2 are the wall points in line with the target as seen from
							// the two baseline ends.
							FindRayIntersectionWithCircle(S2, aCoins[bestCoin].pos, innerWallRadius, G2);
							// acos gives the angle in [0, π]. Points below the x axis are mapped
							// to 2π − angle, so each polar angle lies in [0, 2π).
							float ang1 = Utils.acosf(G1.x/innerWallRadius);
							if (G1.y < 0) ang1 = (float)Math.PI*2f-ang1;
							float ang2 = Utils.acosf(G2.x/innerWallRadius);
							if (G2.y < 0) ang2 = (float)Math.PI*2f-ang2;
							if (ang1 > ang2) ang1 -= (float)Math.PI*2f; // Always try to probe in the minor arc direction
							// Probing starts midway between the two wall points and fans out in
							// 10° steps (π/18).
							float ang = (ang1 + ang2)/2f;
							float angIncr = (float)Math.PI/18f;
							int cnt = 1;
							for(;;)
							{
								G.x = innerWallRadius*Utils.cosf(ang);
								G.y = innerWallRadius*Utils.sinf(ang);
								
								if (Settings.eAPSkillLevel != Settings.APSkill.AP_FLAWLESS) { // Add some "error"
									float rndOff = 1f+10f*Settings.eAPSkillLevel.getSkillF()*(float)Math.random();
									if (((int)(100f*rndOff)) % 2 == 0) G.x += rndOff;
									else G.y += rndOff;
								}
								
								// Here the hole counts as an obstacle, so the target's path to the
								// wall must not cross it.
								if (IsCoinPathObstacleFree(aCoins[bestCoin].pos, G, bestCoin, true))
								{
									C = StrikingCoinPreCollContactPos(CrokCoin.radius, CrokCoin.radius, G, aCoins[bestCoin].pos);
									Vector2f CG = G.sub(C).UnitVector();
									Vector2f S = S1;
									boolean bSecondHalfOfBaseline = false;
									for(;;) // This loop runs a maximum of 2 times, once stepping along
											// the baseline towards S1 and once towards S2
									{
										Vector2f B = aCoins[strikerIndex].pos.Clone();
										int maxSteps = 20;
										for (int curStep = 0; curStep <= maxSteps; ++curStep)
										{
											Vector2f BC = C.sub(B).UnitVector();
											if (BC.Dot(CG) >= minCosineAng)
											{
												for (a = 0; a < MAXCOINS; ++a)
												{
													if (a == strikerIndex || aCoins[a].eActive != Coin.Status.Active) continue;
													if (B.sub(aCoins[a].pos).Length2() < dee2) break;
												}
												if (a == MAXCOINS && IsCoinPathObstacleFree(B, C, strikerIndex, false))
												{
													float minInitVel = MinRequiredInitVel(G, aCoins[bestCoin].pos, finalTargetVel, aCoins[bestCoin].GetFriction());
													float preCollStrikeVelAlongCollAxis = PreCollStrikingVel(minInitVel, strikerIndex, bestCoin);
													float preCollIncidentVel = CalcIncidentVelFromProjection(preCollStrikeVelAlongCollAxis, CG, BC);
													float initStrikerVel = MinRequiredInitVel(C, B, preCollIncidentVel, aCoins[strikerIndex].GetFriction());
													baselinePos = B;
													strokeVector = BC.mul(initStrikerVel/(autoPlayerBlindStroke ? 0.1f : 0.16f));
													// Point order is G, C, B, for a count of 3.
													autoPlayPoints[0] = G;
													autoPlayPoints[1] = C;
													autoPlayPoints[2] = B;
													autoPlayPointCount = 3;
													break search;
												}
											}
											B = aCoins[strikerIndex].pos.add(S.sub(aCoins[strikerIndex].pos).mul((float)(curStep + 1)/(float)maxSteps));
											B = GetBaseLinePosition(B);
										}
										if (bSecondHalfOfBaseline) break;
										bSecondHalfOfBaseline = true;
										S = S2;
									}
								}
								// The fan stops once the probe angle reaches ang2.
								if (ang >= ang2) break; // All probing directions covered, try intermediate coins next
								// The offsets alternate sides and grow. For cnt = 1, 2, 3, 4 the
								// steps are −10°, +20°, −30°, +40°, so the probe visits mid−10°,
								// mid+10°, mid−20°, mid+20°, and so on.
								ang += ((cnt & 1) == 0 ? angIncr : -angIncr)*cnt;
								++cnt;
							}
							// With the direct probes exhausted, the next iteration of this loop
							// tries intermediate discs for the same target.
							useIntermediateCoin = true;
						}
					}
				}
			}
		}
		// The found, or fallback, baseline position and stroke are returned through the
		// two-element array.
		positionAndStroke[0] = baselinePos;
		positionAndStroke[1] = strokeVector;
		return true;
	}
	
	/**
	 * Writes to outVec the point where the line through rayFrom and rayTo meets the
	 * origin-centered circle of the given radius, on the far side of rayTo from rayFrom.
	 */
	private void FindRayIntersectionWithCircle(Vector2f rayFrom, Vector2f rayTo, float radius, Vector2f outVec) {
		// The line is written as y = u·x + v. Substituting into x² + y² = R² gives (1+u²)x² +
		// 2uv·x + (v² − R²) = 0.
		float u = (rayTo.y-rayFrom.y)/(rayTo.x-rayFrom.x);
		float v = rayTo.y-rayTo.x*u;
		float a = 1f+u*u;
		float b = 2f*u*v;
		float c = v*v-radius*radius;
		float rootterm = Utils.sqrtf(b*b-4f*a*c);
		outVec.x = (-b+rootterm)/(2f*a);
		outVec.y = outVec.x*u+v;
		// For example, with rayFrom (−10, 0), rayTo (0, 0) and R 113, the + root gives (113, 0).
		// Its offset from rayTo points the same way as the ray, so it is kept; the − root (−113,
		// 0) would lie behind.
		if (rayTo.sub(rayFrom).Dot(outVec.sub(rayTo)) < 0) { // We used the wrong root of the quadratic equation
			outVec.x = (-b-rootterm)/(2f*a);
			outVec.y = outVec.x*u+v;
		}
	}

	void RenderMainElements() {
		super.RenderMainElements();
	    Shaders.SetSceneMatrixUniforms();
	}
		
		/**
		 * Draws the board mesh with texture slot 0, a white color and the texture transform 1, 1,
		 * 0, 0 that this class uses to reset it.
		 */
		protected void RenderBoard() {
			
    	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIDs[0]);
    	GLES20.glUniform4f(Shaders.sceneShader.colorUniform, 1f, 1f, 1f, 1f);
    	GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 1f, 1f, 0f, 0f);
		RenderComponentES2(boardMesh, 0, true, false);
		}
    
    /**
     * Draws a flat 200×200 quad at ground height as the table's shadow. Depth testing and depth
     * writes are off while it draws and are restored afterward.
     */
    void RenderTableShadows() {
    	
    	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIDs[1]);
    	
	    GLES20.glDisable(GLES20.GL_DEPTH_TEST);
	    GLES20.glDepthMask(false);
	    GLES20.glEnable(GLES20.GL_BLEND);
		// DST_COLOR with ZERO multiplies the existing pixel by the texture color, so the quad can
		// only darken what is under it.
		GLES20.glBlendFunc(GLES20.GL_DST_COLOR, GLES20.GL_ZERO);
		GLES20.glUniform4f(Shaders.sceneShader.colorUniform, 1f, 1f, 1f, 1f);

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);	    	    
		GLES20.glVertexAttribPointer(Shaders.sceneShader.vertexPositionAttribute, 3, GLES20.GL_FLOAT, false, 0, Coin.coinShadowQuadMesh.verticesBuf);
	    GLES20.glVertexAttribPointer(Shaders.sceneShader.textureCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, Coin.coinShadowQuadMesh.texCoordsBuf);

	    Shaders.pushModelView();
	    float shadowW = 200f; float shadowL = 200f;
		GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 0.12109375f, 0.12109375f, 0.7519531f, 0.6269531f);
		    MatrixF.translateM(Shaders.mvMatrix.f, 0f, SkyBox.groundZ, 0f);
			// A scale of 0 on y flattens the quad onto the ground plane.
			MatrixF.scaleM(Shaders.mvMatrix.f, shadowL, 0f, shadowW);
			Shaders.SetSceneMatrixUniforms();
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		Shaders.popModelView();
		Shaders.SetSceneMatrixUniforms();
		GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 1f, 1f, 0f, 0f);
	    GLES20.glDisable(GLES20.GL_BLEND);
	    GLES20.glDepthMask(true);
	    GLES20.glEnable(GLES20.GL_DEPTH_TEST);
	}
	
	/**
	 * Draws piece shadows, then the cue when one should show, then the border mesh and the player
	 * indicator. Drawing the cue also updates strokePt and may send it over the network.
	 */
	protected void RenderBorder(boolean renderShadow) {

    	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIDs[1]);

	    if (Settings.showShadows)
	    {
	    	// Render the piece shadows
	    	GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 0.24f, 0.24f, 0.755f, 0.005f);
	    	RenderShadowsES2();
	    }

	    int strikerIndex = strikingCoinIdx;
	    if (strikerIndex >= 0) {
		    Coin stkrCoin = aCoins[strikerIndex];
		    boolean cueVisible = false;
			// The cue shows while the player aims, and during stroke, replay and network states
			// only while a stroke is in progress.
			switch (State) {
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
				default:
			}
		    if (cueVisible && stkrCoin.eActive == Coin.Status.Active) 
		    {
		    	final Vector2f xAxis = vector2fFactory.FetchInit(1f, 0f);
		    	final Vector2f strikeDir = vector2fFactory.Fetch();
		    	// For a remote or computer player, the cue points from the disc toward strokePt
		    	// and is pulled back half that distance.
		    	if (!selfPlayer) {
		    		strokePt.sub(stkrCoin.pos, strikeDir);
		    		cueTipOffset = strikeDir.Length();
		    		if (cueTipOffset > 0f) strikeDir.mulInPlace(1f/cueTipOffset);
		    		cueTipOffset /= 2f;
		    	}
		    	else {
		    		// For the local player, the cue points toward cueTarget, and the stroke length
		    		// comes from cueTipOffset as set by input.
		    		cueTarget.sub(stkrCoin.pos, strikeDir);
		    		strikeDir.Normalize();
		    	}

		    	// The dot product is clamped to [−1, 1] before acos, because rounding can push it
		    	// just outside and acos would then return NaN. The cross product's sign makes the
		    	// angle signed.
		    	float ang = Utils.RadToDeg(Utils.acosf(Math.max(-1f, Math.min(1f, xAxis.Dot(strikeDir)))));
		    	if (xAxis.Cross(strikeDir) < 0f) ang = -ang;
		    	// The local aim is in camera space, so the camera's yaw is subtracted to get a
		    	// board-space angle.
		    	if (selfPlayer) ang -= birdsEyeView ? birdsEyeViewRot : renderer.fCameraRotY; // Readjust cue angle due to camera rotation
		    	
		    	GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 0.745f, 0.35f, 0f, 0.45f);
		    	Shaders.pushModelView();
		    		// Translate to the disc center, yaw, tilt, then slide back by the radius plus
		    		// the animated offset, so the cue tip sits against the disc's rim.
		    		MatrixF.translateM(Shaders.mvMatrix.f, stkrCoin.pos.x, stkrCoin.boardBaseY+stkrCoin.centerOffset, stkrCoin.pos.y);
		    		Matrix.rotateM(Shaders.mvMatrix.f, 0, ang, 0f, 1f, 0f);
		    		Matrix.rotateM(Shaders.mvMatrix.f, 0, -fCueTilt, 0f, 0f, 1f);
		    		MatrixF.translateM(Shaders.mvMatrix.f, -(CrokCoin.radius+cueTipOffset*cueAnimationPct), 0f, 0f);

		    		Shaders.SetSceneMatrixUniforms();
	    			RenderComponentES2(cueMesh, 2, true, false);
		    	Shaders.popModelView();
		    	
		    	if (selfPlayer) {
		    		if (ballRepositioned && !birdsEyeView) {
		    			renderer.AnimateCameraTo(cueTarget.x, camY1, cueTarget.y, stkrCoin.pos.x, camY1, stkrCoin.pos.y, -1f, -1f, renderer.fCameraRotY);
		    		}
		    		if (bStroke) {
		    			// The aim direction is turned back into board space before strokePt is
		    			// computed from it.
		    			strikeDir.Rotate2DInPlace(Utils.DegToRad(birdsEyeView ? birdsEyeViewRot : renderer.fCameraRotY));
		    			try {
		    				// For example, maxCuePower 1.2 and cueTipOffset 10 put strokePt 12
		    				// units from the disc along strikeDir.
		    				strokePt.x = stkrCoin.pos.x + maxCuePower*cueTipOffset*strikeDir.x;
		    				strokePt.y = stkrCoin.pos.y + maxCuePower*cueTipOffset*strikeDir.y;
		    			}
		    			catch (Exception ex)
		    			{
		    				nStrokeCollCoin = -1;
		    			}
		    			// The position and stroke are sent only when a client exists and reports
		    			// it is ready for another request.
		    			if (networkPlay && gsvrClient != null && gsvrClient.okToSendRequest()) gsvrClient.PositionAndShootStriker(stkrCoin.pos.x, stkrCoin.pos.y, strokePt.x - stkrCoin.pos.x, strokePt.y - stkrCoin.pos.y, initOpeningShotAngle, bStroke ? 1f : 0f, getCueSpinAndTilt(), GetCalledObjects(), false);
		    		}
		    	}
		    	// Releases the two pooled vectors from above. Clearing ballRepositioned means the
		    	// camera moves to the disc only once after each drop.
		    	vector2fFactory.Release(2);
		    	ballRepositioned = false;
		    }
	    }
	    
		GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 0.745f, 1f, 0f, 0f);
    	Shaders.SetSceneMatrixUniforms();
		RenderComponentES2(borderMesh, 1, true, false);
		
		// Render Player Color Cue Indicator
		if (playerIndicator != null) {
			// The indicator draws from client-side arrays, so any buffer bindings are cleared
			// first.
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);	
			GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 0.12109375f, 0.12109375f, 0.8769531f, 0.37695312f);					
			playerIndicator.RenderES2(0, false, isSelfPlayer());
		}
	}
	
	/**
	 * Sets each player's baseline arc and rack, splits the discs among players and teams, and puts
	 * every disc in its rack.
	 */
	boolean InitializePlayers() {
		// Note: Here Team 1 means team idx 0 and Team 2 means team idx 1
		float incr = CrokCoin.radius * 2f;
		switch (nNumPlayers)
		{
		case 4:
			// 72.832·√2 ≈ 103, the baseline radius, so each arc runs between two diagonal points
			// of the baseline: a quarter of the circle per player.
			arrPlayers[0].StrikerPt1 = new Vector2f(-72.832f, -72.832f);
			arrPlayers[0].StrikerPt2 = new Vector2f(72.832f, -72.832f);
			arrPlayers[1].StrikerPt1 = new Vector2f(-72.832f, 72.832f);
			arrPlayers[1].StrikerPt2 = new Vector2f(-72.832f, -72.832f);
			arrPlayers[2].StrikerPt1 = new Vector2f(72.832f, 72.832f);
			arrPlayers[2].StrikerPt2 = new Vector2f(-72.832f, 72.832f);
			arrPlayers[3].StrikerPt1 = new Vector2f(72.832f, -72.832f);
			arrPlayers[3].StrikerPt2 = new Vector2f(72.832f, 72.832f);

			// Racks lie outside the octagon at ±150 and step one diameter per disc. For example,
			// player 0 starts at x = 6d and moves toward −x.
			arrPlayers[0].CoinRackPos = new Vector2f(6*incr, -150f);
			arrPlayers[0].CoinRackIncr = new Vector2f(-incr, 0);
			arrPlayers[1].CoinRackPos = new Vector2f(150f, -6*incr);
			arrPlayers[1].CoinRackIncr = new Vector2f(0, incr);
			arrPlayers[2].CoinRackPos = new Vector2f(-6*incr, 150f);
			arrPlayers[2].CoinRackIncr = new Vector2f(incr, 0);
			arrPlayers[3].CoinRackPos = new Vector2f(-150f, 6*incr);
			arrPlayers[3].CoinRackIncr = new Vector2f(0, -incr);
			break;
		case 2:
		default:
			arrPlayers[0].StrikerPt1 = new Vector2f(-72.832f, -72.832f);
			arrPlayers[0].StrikerPt2 = new Vector2f(72.832f, -72.832f);
			arrPlayers[1].StrikerPt1 = new Vector2f(72.832f, 72.832f);
			arrPlayers[1].StrikerPt2 = new Vector2f(-72.832f, 72.832f);

			arrPlayers[0].CoinRackPos = new Vector2f(6*incr, -150f);
			arrPlayers[0].CoinRackIncr = new Vector2f(-incr, 0);
			arrPlayers[1].CoinRackPos = new Vector2f(-6*incr, 150f);
			arrPlayers[1].CoinRackIncr = new Vector2f(incr, 0);
		}
		int i, j;
		// Twelve discs each with two players, six each with four.
		int n = MAXCOINS/nNumPlayers;
		// Teams are assigned round-robin, so with two teams players 0 and 2 form team 0, and
		// players 1 and 3 form team 1.
		for (i=0, j=0; i < nNumPlayers; i++) {
			arrPlayers[i].nTeamIdx = j;
			arrPlayers[i].nCoinCnt = n;
			// Discs are dealt from the end of each list (see AssignNextPlayer), so this index
			// starts at the last entry.
			arrPlayers[i].nCoinIdx = n-1;
			j++;
			if (j >= nNumTeams) j = 0;
		}
		if (nNumPlayers == 2) {
			for (i = 0; i < n; i++) {
				arrPlayers[0].nCoinsArray[i] = i;
				arrPlayers[1].nCoinsArray[i] = i+n;
			}
		}
		else {
			// With four players, player 0 gets discs 0..5, player 2 gets 6..11, player 1 gets
			// 12..17 and player 3 gets 18..23. Team 0 therefore holds the first half and team 1
			// the second, matching the ranges in the autoplayer and AnalyzeStrokeOutcome.
			for (i = 0; i < n; i++) {
				arrPlayers[0].nCoinsArray[i] = i;
				arrPlayers[1].nCoinsArray[i] = n*2+i;
				arrPlayers[2].nCoinsArray[i] = i+n;
				arrPlayers[3].nCoinsArray[i] = n*3+i;
			}
		}
		
		// Setup the initial coin positions
		CrokCoin p;
		for (i = 0; i < nNumPlayers; i++) {
			for (j = 0; j < n; j++) {
				p = (CrokCoin) aCoins[arrPlayers[i].nCoinsArray[j]];
				p.pos = arrPlayers[i].CoinRackPos.add(arrPlayers[i].CoinRackIncr.mul(j));
				p.curBaseY = p.boardBaseY;
				p.ClearVel();
				// Racked discs are Inactive, so collision, path and scoring code ignores them
				// until AssignNextPlayer takes one.
				p.SetActive(Coin.Status.Inactive); // Will be activated when they are taken off the rack
			}
		}
		
		AssignNextPlayer();
		return true;
	}

	/**
	 * Checks moving discs against the eight pillars, the eight octagon segments and the inner
	 * ditch wall, lowering tc0 to the earliest contact. A negative coinIdx checks every disc,
	 * otherwise only that disc. o2 records the hit: MAXCOINS+b for pillar b, MAXCOINS+8 for the
	 * inner wall, and MAXCOINS+9+b for octagon segment b.
	 */
	void CheckCoinWallCollision(int coinIdx)
	{
		final Vector2f u = vector2fFactory.Fetch();
		final Vector2f d = vector2fFactory.Fetch();
		int a, b, startIdx, endIdx;
		if (coinIdx < 0) startIdx = 0;
		else startIdx = coinIdx;
		if (coinIdx < 0) endIdx = MAXCOINS;
		else endIdx = coinIdx + 1;
		for (a = startIdx; a < endIdx; ++a)
		{
			// Pillars stand on the playing surface, so only Active discs, not ditch discs, can hit
			// them.
			if (aCoins[a].eActive == Coin.Status.Active && aCoins[a].isMoving)
			{
				u.CopyOf(aCoins[a].vel);
				float udotu = u.Dot(u);
				if (udotu != 0)
				{
					for (b = 0; b < 8; ++b)	// One at a time, check forward collision times for all the eight pillars/obstructions
					{
						d.x = aCoins[a].pos.x - arrPillars[b].x;
						d.y = aCoins[a].pos.y - arrPillars[b].y;
						float ddotu = d.Dot(u);
						// If d·u > 0, the disc is moving away from the pillar and can no longer
						// reach it.
						if (ddotu > 0) continue; // Check if coin moving away from pillar center
						float ddotd = d.Dot(d);
						float dee2 = aCoins[a].GetRadius() + pillarRadius;
						dee2 *= dee2;
						// Solve |d + t*u| = R for t: (u.u)t^2 + 2(d.u)t + (d.d - R^2) = 0
						float rootterm = ddotu*ddotu-(ddotd-dee2)*udotu;
						if (rootterm < 0) continue; // time root is imaginary
						rootterm = Utils.sqrtf(rootterm);
						// For example, d = (−10, 0), u = (2, 0) and R = 3 give a reduced
						// discriminant of 400 − 91·4 = 36. That yields t1 = (20 − 6)/4 = 3.5, when
						// the center is at distance 3, and t2 = 6.5.
						float t1 = (-ddotu - rootterm)/udotu;
						float t2 = (-ddotu + rootterm)/udotu;
						// Check for the first root t1 that is >= 0, it is the earlier touch. Else use t2 values 
						if (t1 >= 0 && t1 < tc0)
						{
							// Only a contact time earlier than the current tc0 replaces the
							// recorded pair.
							if (t1 < t2)
							{
								o1 = a; o2 = MAXCOINS+b;
								tc0 = t1;
							}
							else if (t2 >= 0)
							{
								o1 = a; o2 = MAXCOINS+b;
								tc0 = t2;
							}
						}
						else if (t2 >= 0 && t2 < tc0)
						{
							o1 = a; o2 = MAXCOINS+b;
							tc0 = t2;
						}
					}
				}
			}
		}
		
		// Now check if any coins will hit some linear portion of the outer board wall
		Vector2f CP = u;
		for (a = startIdx; a < endIdx; ++a)
		{
			if ((aCoins[a].eActive == Coin.Status.Active || aCoins[a].eActive == Coin.Status.ActiveInWell) && aCoins[a].isMoving)
			{
				// A coin only hits a wall it is moving towards (v.n < 0); the time of
				// contact is t = ((Pt1 - C).n + R)/(v.n)
				for (b = 0; b < 8; ++b)
				{
					float vnorm = aCoins[a].vel.Dot(walls[b].uNormal);
					// The normal points inward, so v·n < 0 means the disc is heading toward that
					// wall segment. Any other segment is skipped.
					if (vnorm >= 0) continue;
					walls[b].Pt1.sub(aCoins[a].pos, CP);
					// The contact time is t = ((Pt1 − C)·n + R)/(v·n). For example, for walls[0]
					// with n = (0, 1), C = (0, −120), R = 2 and v = (0, −5), t = (−8.77 + 2)/(−5)
					// ≈ 1.354.
					float pnorm = CP.Dot(walls[b].uNormal)+aCoins[a].GetRadius();
					float t1 = pnorm/vnorm;
					if (t1 <= 0) continue; // It should be > 0 for a forward and -ve v dot normal
					if (t1 < tc0)
					{
						tc0 = t1;
						o1 = a; o2 = MAXCOINS+9+b;
					}
				}
			}
		}
		for (a = startIdx; a < endIdx; ++a)
		{
			if (aCoins[a].eActive == Coin.Status.ActiveInWell && aCoins[a].isMoving)
			{
				/* Check if a coin in the well will hit the circular inner wall:
				 * |(C-cp) + v.t| = R gives t = (-bb +- sqrt(bb^2 - 4aa.cc))/2aa where aa = v.v, bb = 2(C-cp).v, cc = (C-cp).(C-cp) - R^2
				 */
				float r = innerWallRadius+aCoins[a].GetRadius();
				// CP is reused here as the disc's offset from the board center.
				CP.x = aCoins[a].pos.x - pocketCenter.x;
				CP.y = aCoins[a].pos.y - pocketCenter.y;
				float aa = aCoins[a].vel.Length2();
				if (aa == 0) continue;
				float bb = CP.Dot(aCoins[a].vel)*2f;
				// If bb > 0, the disc is moving away from the center. Ditch discs can then only
				// reach the octagon, not the inner wall.
				if (bb > 0) continue;
				float cc = CP.Length2() - r*r;
				float term = bb*bb-4f*aa*cc;					
				if (term < 0) continue;
				term = Utils.sqrtf(term);
				float t1 = (-bb - term)/(2f*aa);
				float t2 = (-bb + term)/(2f*aa);
				boolean bSaveNormal = false;
				if (t1 >= 0 && t1 < tc0)
				{
					if (t1 < t2)
					{
						tc0 = t1;
						bSaveNormal = true;
					}
					else if (t2 >= 0)
					{
						tc0 = t2;
						bSaveNormal = true;
					}
				}
				else if (t2 >= 0 && t2 < tc0)
				{
					tc0 = t2;
					bSaveNormal = true;
				}
				if (bSaveNormal) {
					o1 = a; o2 = MAXCOINS+8;
					// The normal is the disc center's position at the contact time relative to the
					// center, normalized, so it points outward.
					innerWallCollNormal.x = (CP.x + aCoins[a].vel.x * tc0);
					innerWallCollNormal.y = (CP.y + aCoins[a].vel.y * tc0);
					innerWallCollNormal.Normalize();
				}
			}
		}
		vector2fFactory.Release(2);
	}
		
	/**
	 * Changes the velocity of disc o1 for the hit recorded in o2, then decodes o2 in place to the
	 * pillar or segment index. o2 no longer holds the encoded value afterward.
	 */
	void ResolveCoinWallCollision()
	{
		Vector2f coll;
		float o1cx, o1cy, vdotn, f, v1x, v1y, v2x, v2y;
		if (o2 < MAXCOINS+8) // Inner collision => colliding with pillar
		{
			o2 -= MAXCOINS;
			coll = vector2fFactory.Fetch();
			coll.x = aCoins[o1].pos.x-arrPillars[o2].x;
			coll.y = aCoins[o1].pos.y-arrPillars[o2].y;
			coll.Normalize(); // This is the collision normal
			// The velocity is split into a part along the pillar-to-disc normal and a part across
			// it. The normal part is scaled by cscoll[0] = −e, then rotated back. For example,
			// with e 0.9, v = (5, 0) and normal (−1, 0), the new velocity is (−4.5, 0).
			o1cx = aCoins[o1].vel.Dot(coll);
			o1cy = aCoins[o1].vel.Cross(coll);
			o1cx *= cscoll[0];
			aCoins[o1].vel.x = coll.x * o1cx - coll.y * o1cy;
			aCoins[o1].vel.y = coll.x * o1cy + coll.y * o1cx;
			vector2fFactory.Release(1);
		}
		else if (o2 == MAXCOINS+8) {
			vdotn = aCoins[o1].vel.Dot(innerWallCollNormal);
			// The disc is reflected about the inner wall normal, and both components are then
			// damped by e·0.6.
			aCoins[o1].vel.x = (aCoins[o1].vel.x - innerWallCollNormal.x*vdotn*2f)*e*0.6f;
			aCoins[o1].vel.y = (aCoins[o1].vel.y - innerWallCollNormal.y*vdotn*2f)*e*0.6f;
		}
		else if (o2 >= MAXCOINS+9)
		{
			o2 -= (MAXCOINS+9);
			// The normal part reverses and is scaled by e, while the tangential part is kept. For
			// example, with e 0.9, n = (0, 1) and v = (3, −5), the new velocity is (3, 4.5).
			f = aCoins[o1].vel.Dot(walls[o2].uNormal);
			v1x = walls[o2].uNormal.x*f;
			v1y = walls[o2].uNormal.y*f;
			v2x = aCoins[o1].vel.x - v1x;
			v2y = aCoins[o1].vel.y - v1y;
			aCoins[o1].vel.x = - e * v1x + v2x;
			aCoins[o1].vel.y = - e * v1y + v2y;
		}					
	}

	/**
	 * Every disc has the same size, so the squared contact distance does not depend on the index.
	 */
	float getDee2(int a) {
		return CrokCoin.dee2;
	}
	
	protected void CalculateTrajectory() {
		super.CalculateTrajectory();
		// Before a planned stroke, the baseline flags for the picked disc are cleared, so only the
		// new motion can set them.
		int a = nPickedCoin;
		if (a >= 0)
		{
			CrokCoin p = (CrokCoin) aCoins[a];
			p.bTouchedBaseLine = false;
			strikerClearedBaseline = false;
		}
	}

  	/**
  	 * Moves discs by the step tc0 found by the collision checks, then updates their status. An
  	 * Active disc whose center passes innerWallRadius + r goes to the ditch. One that drifts near
  	 * the center slowly enough drops into the hole. A negative coinIdx updates every disc and
  	 * plays sounds; an index updates only that disc, silently.
  	 */
  	public void UpdateCoinPositions(int coinIdx)
	{
  		int a;
  		/* The striker only counts as touching the baseline after it has first cleared it */
  		float iwr2 = innerWallRadius+CrokCoin.radius; iwr2 *= iwr2;
  		// A disc touches the baseline when its center is within r of it, so bl2 is the squared
  		// radius (103 − r)².
  		float bl2 = baselineRadius-CrokCoin.radius; bl2 *= bl2;
  		CrokCoin p;
  		int startIdx, endIdx;
  		if (coinIdx < 0) startIdx = 0;
  		else startIdx = coinIdx;
  		if (coinIdx < 0) endIdx = MAXCOINS;
  		else endIdx = coinIdx + 1;
  		for (a = startIdx; a < endIdx; ++a)
  		{
			 p =(CrokCoin)aCoins[a];
  			if ((aCoins[a].eActive == Coin.Status.Active || aCoins[a].eActive == Coin.Status.ActiveInWell) && aCoins[a].isMoving)
  			{
  				aCoins[a].pos.x += aCoins[a].vel.x*tc0;
  				aCoins[a].pos.y += aCoins[a].vel.y*tc0;
  				if (aCoins[a].eActive == Coin.Status.Active)
  				{
  					float x1 = aCoins[a].pos.x - pocketCenter.x;
  					float y1 = aCoins[a].pos.y - pocketCenter.y;
  					float len2 = x1*x1 + y1*y1;
  					if (len2 >= bl2)
  					{
  						// The striker starts on the baseline, so it counts as touching only after
  						// strikerClearedBaseline shows it has been fully inside.
  						if (a != strikingCoinIdx || strikerClearedBaseline) {
  							p.bTouchedBaseLine = true;
  						}
  					}
  					else if (a == strikingCoinIdx) strikerClearedBaseline = true;
  					// Ditch discs stay ActiveInWell and skip these checks, so they can only hit
  					// walls and never reach the hole.
  					if (len2 >= iwr2) {
  						aCoins[a].SetActive(Coin.Status.ActiveInWell);
  						if (coinIdx < 0)
  							PlaySound(5, 100);
					} else
						aCoins[a].SetActive(Coin.Status.Active);
					// The center must be within 3 units of the hole center (9 = 3²).
					if (len2 < 9.0f && aCoins[a].vel.Length2() < 10f) {
						aCoins[a].SetActive(Coin.Status.InPocket);
						aPocketedOrder[nCoinsPocketed++] = a;
						aCoins[a].ClearVel();
						aCoins[a].pos.x = pocketCenter.x; // So that coin is visible in
												// the pocket
						aCoins[a].pos.y = pocketCenter.y;
						if(coinIdx < 0)
							PlaySound(101, 100);
					}
  				}
  			}
  		}
	}

	void DrawCoinsES2(boolean collTargetOnly) {
		// VBOs are used only when enabled and the coin buffers exist. collTargetOnly is not used.
		boolean useVBOs = (Settings.useVBOs && CrokCoin.vboInfo != null) ? true:false;
		
		GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 1f, 1f, 0f, 0f);
		
		// With VBOs, vertex and index data share one buffer, reached through offV/offT offsets.
		// Otherwise client-side buffers are used, with both bindings cleared.
		if (useVBOs) {
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, CrokCoin.vboInfo.VBOs[0]);
			GLES20.glVertexAttribPointer(Shaders.sceneShader.vertexPositionAttribute, 3, GLES20.GL_FLOAT, false, 0, CrokCoin.vboInfo.offV());
		    GLES20.glVertexAttribPointer(Shaders.sceneShader.textureCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, CrokCoin.vboInfo.offT());
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, CrokCoin.vboInfo.VBOs[0]);
		} else {
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		    GLES20.glVertexAttribPointer(Shaders.sceneShader.vertexPositionAttribute, 3, GLES20.GL_FLOAT, false, 0, CrokCoin.mesh.verticesBuf);
	    	GLES20.glVertexAttribPointer(Shaders.sceneShader.textureCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, CrokCoin.mesh.texCoordsBuf);
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		}

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, Coin.coinTexIDs[0]);    		

		// Render the two colored sides
    	DrawCylCoinsES2();
    	
		GLES20.glUniform4f(Shaders.sceneShader.colorUniform, 1f, 1f, 1f, 1f);
	}

	void DrawCoins(boolean collTargetOnly) {
		DrawCoinsES2(collTargetOnly);
	}
	
	/**
	 * Each color half is drawn with its own texture offset in the game-piece shader.
	 */
	void DrawBallsES2() {
		GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, 1f, 0.25f, 0f, 0.5f);
		for (int i = 0; i < MAXCOINS/2; ++i)
		{
			aCoins[i].Render(gl, false, true);
		}
		GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, 1f, 0.25f, 0f, 0.75f);
		for (int i = MAXCOINS/2; i < MAXCOINS; ++i)
		{
			aCoins[i].Render(gl, false, true);
		}
	}

	/**
	 * Each half is tinted with its first disc's mesh color, and the color is reset to white at the
	 * end.
	 */
	void DrawCylCoinsES2() {
		float[] meshColor = aCoins[0].meshColor;
		GLES20.glUniform4f(Shaders.sceneShader.colorUniform, meshColor[0], meshColor[1], meshColor[2], meshColor[3]);
		for (int i = 0; i < MAXCOINS/2; ++i)
		{
			aCoins[i].Render(gl, true, false);
		}
		meshColor = aCoins[MAXCOINS/2].meshColor;
		GLES20.glUniform4f(Shaders.sceneShader.colorUniform, meshColor[0], meshColor[1], meshColor[2], meshColor[3]);
		for (int i = MAXCOINS/2; i < MAXCOINS; ++i)
		{
			aCoins[i].Render(gl, true, false);
		}
		GLES20.glUniform4f(Shaders.sceneShader.colorUniform, 1f, 1f, 1f, 1f);
	}

	boolean ResetGame(boolean bClearPoints, boolean switchPlayer) {
		// The striker is cleared before the base reset, so nothing reads a disc index from the
		// previous board.
		strikingCoinIdx = -1;
		return super.ResetGame(bClearPoints, switchPlayer);
	}
	
	protected void setupCameraTilts() { 
    	portraitTilt = Settings.slender ? 35f : 40f;
    	landscapeTilt = Settings.slender ? 20f : 25f;
	}
	
	/**
	 * Sets up the next turn: it chooses the player, posts opening-shot messages and deals the
	 * player's next disc onto the baseline. When the player has no discs left, it switches to
	 * eUpdateScores.
	 */
	void AssignNextPlayer(boolean bContinuePlayer) {
		isReplay = false;
		SetState(GameState.eAssignNextPlayer);
		if (!bContinuePlayer) {
			nCurPlayer = GetNextPlayer();
		}
		selfPlayer = isSelfPlayer();
		// In a game against oneself, the camera turns to face whichever player is shooting.
		if (GameSelection.opponent == GameSelection.Opponent.Self) initOptimumView(nCurPlayer);
		
		if (bOpeningShot) {
			if(GetPlayerName(nCurPlayer) == "You")
				GameSelection.opponentPlayed = false;
			else
				GameSelection.opponentPlayed = true;

			// While break shots remain, the status shows the opening prompt, adding the last-try
			// text when one remains. Otherwise the opening phase ends.
			if (nNumBreakShots > 0) {
        		String s = GetPlayerName(nCurPlayer);
        		s = (nNumBreakShots == 1) ? new StringBuilder(s).append(" ").append(_S(R.string.play_open)).append(" ").append(_S(R.string.last_try)).toString() : new StringBuilder(s).append(" ").append(_S(R.string.play_open)).toString();
               	SetStatusMsg(s, 0);
			}
        	else {
        		bOpeningShot = false;
        		ClearStatusMsg();
        	}
		}
		else if (GetPlayerName(nCurPlayer) != "You") {
		  GameSelection.opponentPlayed = true;
		}
		if (arrPlayers[nCurPlayer].nCoinIdx >= 0) {
			// Deals from the end of the list and decrements the index. A negative index on a later
			// turn means every disc has been played.
			int idx = arrPlayers[nCurPlayer].nCoinsArray[arrPlayers[nCurPlayer].nCoinIdx--];
			strikingCoinIdx = idx;
	        // Starts at the midpoint of the arc's chord, projected onto the baseline. For player
	        // 0, (0, −72.832) becomes (0, −103).
	        Vector2f pos = arrPlayers[nCurPlayer].StrikerPt1.add(arrPlayers[nCurPlayer].StrikerPt2.sub(arrPlayers[nCurPlayer].StrikerPt1).div(2.0f));
	        Vector2f vTmp = GetBaseLinePosition(pos);
			aCoins[idx].pos.CopyOf(vTmp);
			// RePosition keeps the disc out of collision and validity checks until DropCoin
			// accepts a spot and makes it Active.
			aCoins[idx].eActive = Coin.Status.RePosition; // Initially assume the striker is positioned in-hand
			cueTarget.y = 0f; cueTarget.x = 0f; 
			cueTipOffset = 0;
			cuePicked = false;
			setCueTiltF(9f, true);
		    setCueTipImpactOffset(128, 128, true);
			ResumeNextPlayer();
			if (!birdsEyeView || Settings.resetFreeViewCamera)ChooseDisplayView();
			}
		else {
			SetState(GameState.eUpdateScores);
        }
        UpdateScorePanel();
	}
	
	void ChooseDisplayView() {
		// The local shooter gets a camera behind the disc. Otherwise the camera looks at the board
		// center, offset ±20 along z depending on the network player ID.
		selfPlayer = isSelfPlayer();
		if (birdsEyeView)
			ToBirdsEyeViewCam(true);
		else {
			float tilt = isLandscape ? landscapeTilt : portraitTilt;
			float dist2Src = isLandscape ? 440f : 360f;
			int sci = strikingCoinIdx;
		    if (selfPlayer && sci >= 0) renderer.AnimateCameraTo(cueTarget.x, camY1, cueTarget.y, aCoins[sci].pos.x, camY1, aCoins[sci].pos.y, dist2Src, tilt, 0f);
			else
				renderer.AnimateCameraTo(0f, camY2, (networkPlay && gsvrClient != null && gsvrClient.virtualBoard != null && gsvrClient.myPlayerID == 1 ? -20f : 20f), 0f, camY2, 0f, dist2Src+50f, tilt, 0f);
		}
	}
	
	/**
	 * The overview camera looks at the center from 50 units farther than the normal view. It is
	 * animated or set at once depending on the flag.
	 */
	void ToBirdsEyeViewCam(boolean animate) {
		float tilt = isLandscape ? landscapeTilt : portraitTilt;
		float dist2Src = isLandscape ? 440f : 360f;
		if (animate) renderer.AnimateCameraTo(0f, camY2, 25f, 0f, camY2, 0f, 50f+dist2Src, tilt, 0f);
		else renderer.MoveCameraTo(gl, 0, camY2, 25f, 0f, camY2, 0f, dist2Src+50f, tilt, 0f);
	}
	
	void FromBirdsEyeViewCam() {
		int sci = strikingCoinIdx;
		float tilt = isLandscape ? landscapeTilt : portraitTilt;
		float f = isLandscape ? 440f : 360f;
		// Assumes strikingCoinIdx is a valid disc, since it is read without checking for −1.
		renderer.AnimateCameraTo(cueTarget.x, camY1, cueTarget.y, aCoins[sci].pos.x, camY1, aCoins[sci].pos.y, f, tilt, birdsEyeViewRot);
	}
	
	/**
	 * Handles drag moves only while positioning or aiming. Anything else, including touch-down and
	 * release, is ignored here.
	 */
	void MoveCoin(MotionEvent event, Vector3f rayOrigin, Vector3f rayDirection, float dx, float dy, Vector2fFactory factoryV2F) {
        int action = event.getAction();
        if ((State == GameState.ePositionStriker || State == GameState.eShootStriker) && action == MotionEvent.ACTION_MOVE) {
 			boolean valid = false;
       		Vector3f planeNormal = renderer.vector3fFactoryUI.FetchInit(0f, 1f, 0f);
       		float D = 4f;
       		Vector3f P = renderer.vector3fFactoryUI.Fetch(); // Intersection point
	        // While positioning, the touch ray is intersected with a horizontal plane (normal (0,
	        // 1, 0), D 4) and the striker follows that point.
	        if (nPickedCoin >= 0 && State == GameState.ePositionStriker) {
	        	if (GetRayPlaneIntersection(rayOrigin, rayDirection, planeNormal, D, P))
	        	{
	        		PositionStriker(P);
	        		valid = true;
	        	}
	        }
	        else if (cuePicked && State == GameState.eShootStriker){
	        	// While aiming with the cue held, the drag updates the stroke instead.
	        	valid = PrepareShootStriker(aCoins[nPickedCoin], CrokCoin.radius, dx, dy, rayOrigin, rayDirection);
	        }
	        if (valid) {
	        	if (networkPlay && gsvrClient != null && gsvrClient.okToSendRequest()) gsvrClient.PositionAndShootStriker(aCoins[nPickedCoin].pos.x, aCoins[nPickedCoin].pos.y, strokePt.x - aCoins[nPickedCoin].pos.x, strokePt.y - aCoins[nPickedCoin].pos.y, initOpeningShotAngle, bStroke ? 1f : 0f, getCueSpinAndTilt(), GetCalledObjects(), false);
	        }
	    	// Both pooled vectors were fetched before the branches, so both are always released.
	    	renderer.vector3fFactoryUI.Release(2);
		}        	
	}
	
	/**
	 * Ends a drag. When positioning, a spot clear of other discs starts aiming. When aiming with
	 * elastic shots, release starts the stroke. With nothing picked, stroke state is cleared.
	 */
	void DropCoin(boolean isTap, float x, float y) {
		if (State == GameState.ePositionStriker || State == GameState.eShootStriker) {
	    	cuePicked = false;
	    	if (nPickedCoin != -1) {
				// A spot overlapping another Active disc is refused, and the disc stays in
				// RePosition.
				if (State == GameState.ePositionStriker && IsCoinPosValid(nPickedCoin)) {
					SetState(GameState.eShootStriker);
		    		dpadState = DPADState.eShootStriker;
		    		// Remembered so that command 2000 can return this disc to positioning.
		    		nPickedCoinHistorical = nPickedCoin;
					aCoins[nPickedCoin].eActive = Coin.Status.Active;
					if (selfPlayer) ballRepositioned = true;
				}
				else
				{
					// With elastic shots, releasing the cue starts the stroke
					if (bStroke && Settings.elasticShots)
					{
						// Cleared here because elastic strokes bypass CalculateTrajectory, which
						// otherwise resets it.
						strikerClearedBaseline = false;
						SetState(GameState.eBeginStroke);
					}
				}
	    	}
	        else
	        {
	        	nStrokeCollCoin = -1;
	        	nPickedCoin = -1;
	        	bStroke = false;
	        }
		}
	}
	
	/**
	 * Returns true if the touch grabs the cue (when aiming) or the striker (when positioning).
	 * Other states and a missing striker return false.
	 */
	boolean PickCoin(Vector3f rayOrigin, Vector3f rayDirection, float eyeZ) {
        boolean bRet = false;
        int strikerIdx = strikingCoinIdx;

		if ((State == GameState.ePositionStriker || State == GameState.eShootStriker) && (strikerIdx >= 0)) {
			cuePicked = false;
			if (State == GameState.eShootStriker) {
				bRet = TryPickCueStick(strikerIdx, CrokCoin.radius, eyeZ, rayOrigin, rayDirection);
				// Unless a shoot button or elastic shots are in use, cue acceleration sampling
				// starts as soon as the cue is touched.
				if (Settings.eShootOption != Settings.ShootOptions.ShootButton && !Settings.elasticShots) cueStickAccel.StartSampling();
			}
			else 
			{
				float D = aCoins[0].boardBaseY+aCoins[0].centerOffset;
				Vector3f P = renderer.vector3fFactoryUI.Fetch(); // Point on center plane
		        Vector3f OB = renderer.vector3fFactoryUI.Fetch();
				// The snap radius grows with camera distance. For example, eyeZ 540 gives a factor
				// of 3.6 times the disc radius.
				float scale = eyeZ/150f;
		        OB.x = aCoins[strikerIdx].pos.x - rayOrigin.x;
		        OB.y = D - rayOrigin.y;
		        OB.z = aCoins[strikerIdx].pos.y - rayOrigin.z;
		        // |OB × dir| is the distance from the disc center to the touch ray, assuming
		        // rayDirection is a unit vector.
		        float len2 = OB.Cross(P, rayDirection).Length2();
		        float snapDist = scale*aCoins[strikerIdx].GetRadius();
		        if (len2 <= snapDist * snapDist) { 
		        	nPickedCoin = strikerIdx;
		        	aCoins[strikerIdx].curBaseY = aCoins[strikerIdx].boardBaseY;
		            bRet = true;
		        }
				renderer.vector3fFactoryUI.Release(2);
			}
		}
		return bRet;
	}
			
	/**
	 * Returns false if disc idx overlaps any Active disc. Racked, ditched or holed discs are
	 * ignored.
	 */
	boolean IsCoinPosValid(int idx) {
		boolean bRet = true;
		for (int i = 0; i < MAXCOINS; ++i)
		{
			if (aCoins[i].eActive == Coin.Status.Active && i != idx)
			{
				float d = aCoins[idx].GetRadius() + aCoins[i].GetRadius();
				Vector2f p = aCoins[i].pos.sub(aCoins[idx].pos);
				if (p.Length2() < d*d)
					return false;
			}
		}
		return bRet;
	}

	/**
	 * Scales p's offset from the center to length 103. For example, (0, −72.832) becomes (0,
	 * −103).
	 */
	Vector2f GetBaseLinePosition(Vector2f p) { // Note: This modifies p in place, projecting it onto the base line
		p.x -= pocketCenter.x;
		p.y -= pocketCenter.y;
		
		p.Normalize();
		p.x = pocketCenter.x+p.x*baselineRadius;
		p.y = pocketCenter.y+p.y*baselineRadius;
		return p;
	}
	
	/**
	 * Command 2000 puts the last dropped disc back into positioning. Other IDs return false, so
	 * the caller can handle them.
	 */
	boolean HandleCommand(int cmdID) {
		boolean bRet = true;
		switch (cmdID)
		{
		case 2000: // Revert disc to repositioning
		    if (nPickedCoinHistorical != -1) {
		    	SetState(GameState.ePositionStriker);
		    	aCoins[nPickedCoinHistorical].eActive = Coin.Status.RePosition;
		    }
			break;
		default:
			bRet = false;
		}
		return bRet;
	}
	
	/**
	 * Only the two input states show prompts, and only for a human player with prompts enabled.
	 * Every other state clears the action message.
	 */
	void SetState(GameState state) {
		switch (state) {
		case ePositionStriker:
			if (!Settings.hidePrompts && !arrPlayers[nCurPlayer].bComputer) SetStatusMsg(_S(R.string.pos_disc), 0, true);
			break;
		case eShootStriker:
			if (!Settings.hidePrompts && !arrPlayers[nCurPlayer].bComputer) SetStatusMsg(_S(R.string.shoot_stkr), 0, true);
			break;
		default:
			ClearActionMsg();
			break;
		}
		// PreviousState is saved before the switch, and the shoot button is refreshed for the new
		// state.
		this.PreviousState = this.State;
		this.State = state;
		ShowHideShootBtn();
	}
	
	/**
	 * Adds ring points for each team's discs left on the board plus 20 per holed disc. The winner
	 * of the board gains only the difference. The first team to 100 total points wins the game.
	 */
	GameState UpdateScores() {
		int a, j;
		// A disc scores a ring only if it lies fully inside the ring line, so each threshold is
		// (ring radius − r)².
		float c5 = baselineRadius-CrokCoin.radius;
		float c10 = circle10Radius-CrokCoin.radius;
		float c15 = circle15Radius-CrokCoin.radius;
		c5 *= c5; c10 *= c10; c15 *= c15;
		// First, calculate points for the discs left on the board by scoring ring
        for (int i = 0; i < nNumPlayers; ++i) {
        	for (j = 0; j < arrPlayers[i].nCoinCnt; ++j) {
        		a = arrPlayers[i].nCoinsArray[j];
        		// Only discs on the playing surface score. Ditch discs and racked discs add
        		// nothing.
        		if (aCoins[a].eActive == Coin.Status.Active) {
        			float l2 = aCoins[a].pos.sub(pocketCenter).Length2();
        			int nPoints = 0;
        			if (l2 < c15)
        				nPoints = 15;
        			else if (l2 < c10)
        				nPoints = 10;
        			else if (l2 < c5)
        				nPoints = 5;
        			arrTeams[arrPlayers[i].nTeamIdx].nCurPoints += nPoints;
        		}
        	}
        }
        
        // 20 points for each disc in the team's pocketed list
        for (int i = 0; i < nNumTeams; ++i) {
        	// nCoinCnt counts the discs AnalyzeStrokeOutcome put in the team's holed list.
        	arrTeams[i].nCurPoints += 20*arrTeams[i].nCoinCnt;
        }
        
        // For example, 45 against 30 adds 15 to team 0's total, and team 1's total is unchanged.
        int diff = arrTeams[0].nCurPoints-arrTeams[1].nCurPoints;
        if (diff >= 0)
        	arrTeams[0].nTotalPoints += diff;
        else
        	arrTeams[1].nTotalPoints -= diff;
        
        boolean bGameOver = false;
    	String sMsg = null;
        if (arrTeams[0].nTotalPoints >= 100 || arrTeams[1].nTotalPoints >= 100) { // Target set to 100
	        bGameOver = true;
        	// If both teams pass 100 on the same board, team 0 is named the winner.
        	int idx = (arrTeams[0].nTotalPoints >= 100) ? 0:1;
        	if (nNumPlayers == 2) {
        		if (areYouThisPlayer(idx))
        			sMsg = _S(R.string.you_win);
        		else
        			sMsg = new StringBuilder(GetPlayerName(idx)).append(" ").append(_S(R.string.wins)).toString();
        	}
        	else
        		sMsg = new StringBuilder(_S(R.string.team)).append(" ").append(idx+1).append(" ").append(_S(R.string.wins)).toString();
        }
        else if (diff != 0) {
        	int idx = (diff > 0) ? 0:1;
        	if (nNumPlayers == 2) {
        		if (areYouThisPlayer(idx))
        			sMsg = _S(R.string.win_board_by);
        		else
        			sMsg = new StringBuilder(GetPlayerName(idx)).append(" ").append(_S(R.string.wins_board_by)).toString();
            	// Win/loss statistics are recorded only for two-player games against another
            	// opponent.
            	if (GameSelection.opponent != GameSelection.Opponent.Self) {
            		if (areYouThisPlayer(idx))
            			GameSelection.UpdateStats(1, 0, 0);
            		else
            			GameSelection.UpdateStats(0, 1, 0);
            	}
        	}
        	else
        		sMsg = new StringBuilder(_S(R.string.team)).append(" ").append(idx+1).append(" ").append(_S(R.string.wins_board_by)).toString();
        	sMsg = new StringBuilder(sMsg).append(" ").append(Math.abs(diff)).append(" ").append(_S(R.string.points)).toString();
        }
        else
        	sMsg =  _S(R.string.board_draw);
        GameState eGameOver = bGameOver ? GameState.eGameOver : GameState.eBoardOver;
        SetState(eGameOver);
		SetStatusMsg(sMsg, 0);
		return eGameOver;
	}

	/**
	 * Builds a panel label from the player's name and the total points of the team with the same
	 * index.
	 */
	protected String GetPlayerScore(int i) {
    	StringBuilder sb = new StringBuilder();
		String name = GetPlayerName(i);
		int l = name.length();
		if (l > 12) // Abbreviate long names
			sb.append(name.substring(0, 12));
		else
			sb.append(name);
		// The classic layout puts the points on a second line, with the number before the label
		// for index 1 and after it otherwise. The other layout joins them with "~".
		if (Settings.eScorePanelMode == Settings.ScorePanelMode.Classic)
		{
			sb.append("\n");
			if (i == 1) {
				sb.append(arrTeams[i].nTotalPoints).append("  ").append(_S(R.string.points));
			}
			else {
				sb.append(_S(R.string.points)).append("  ").append(arrTeams[i].nTotalPoints);
			}
		}
		else
		{
			sb.append("~");
			sb.append(_S(R.string.points)).append("  ").append(arrTeams[i].nTotalPoints);
		}
		return sb.toString();
	}
	
	/**
	 * The turn icon shows beside player 0 or player 1 only. With other current players, both slots
	 * get −1.
	 */
	protected void UpdateScorePanel() {
		int img1 = -1, img2 = -1;
		if (nCurPlayer == 0)
			img1 = R.drawable.crok_w;
		if (nCurPlayer == 1)
			img2 = R.drawable.crok_b;
	    SetScorePanelText(GetPlayerScore(0), GetPlayerScore(1), img1, img2);
	}

	/**
	 * Fills the collision tables from the restitution e, using 0.92 in network play.
	 */
	void CalculateCollisionCoefs() {
		e = networkPlay ? 0.92f: Settings.restitution;
		// For equal masses, the velocities after a head-on collision are v1' = ((1−e)/2)v1 +
		// ((1+e)/2)v2 and v2' the other way round, which these four entries match. For example,
		// with e 0.92 they are 0.04 and 0.96.
		cccoll[0] = cccoll[3] = (1f-e)/2f;
		cccoll[1] = cccoll[2] = (e+1f)/2f;
		// With e 0.92, these are about −0.042 and 1.042.
		revcccoll[0] = (e-1f)/(e+1f);
		revcccoll[1] = 2f/(e+1f);
		// cscoll[0] = −e is the factor ResolveCoinWallCollision applies to the normal speed in a
		// pillar hit.
		cscoll[0] = -e;
		cscoll[1] = e+1f;
		cscoll[2] = 0f;
		cscoll[3] = 1f;
	}

	/**
	 * Holed discs become Inactive and the count resets. If nothing was holed, nothing changes.
	 */
	protected void ClearPocketedCoins() {
		if (nCoinsPocketed > 0) {
			for (int i = 0; i < MAXCOINS; ++i) {
				if (aCoins[i].eActive == Coin.Status.InPocket) aCoins[i].SetActive(Coin.Status.Inactive);
			}
			nCoinsPocketed = 0;
		}
	}

	/**
	 * Scores the finished stroke, sends fouled discs to the ditch, credits holed discs to their
	 * team and hands over the turn. aCoinsHistorical holds each disc's status and position from
	 * before the stroke.
	 */
	void AnalyzeStrokeOutcome() {
		if (bOpeningShot) {
			bOpeningShot = false;
		}
		if (shotTimedOut)
		{
			StringBuilder msg = new StringBuilder(_S(R.string.failed_execute_shot));
			String name = GetPlayerName(nCurPlayer);
			if (name == "You")
				msg.append(_S(R.string.forfeit_turn));
			else
				msg.append(new StringBuilder(name).append(" ").append(_S(R.string.forfeits_turn)).toString());
			SetStatusMsg(msg.toString(), 1);
		}
		int cashPoints = 0; // Should be Zero
        int i, j, a, startIdx;
        int nActiveOpponent = 0;
        boolean bTouchedOpponentCoin = false;
		// Counts opponent discs that were on the board before the stroke. The scan stops at the
		// first one that moved, so the count is exact only when none moved, though it is above
		// zero whenever any were there.
		if (arrPlayers[nCurPlayer].nTeamIdx == 1)
		{
			startIdx = 0;
		}
		else
		{
			startIdx = MAXCOINS/2;
		}
		for (i = startIdx; i < MAXCOINS/2+startIdx; ++i) 
		{
			if (aCoinsHistorical[i].eActive == Coin.Status.Active) {
				++nActiveOpponent;
				if (!aCoinsHistorical[i].pos.Equals(aCoins[i].pos)) {
					bTouchedOpponentCoin = true;
					break;
				}
			}
		}
		// startIdx now marks the current team's own half, which the rest of the method uses.
		if (arrPlayers[nCurPlayer].nTeamIdx == 0)
		{
			startIdx = 0;
		}
		else
		{
			startIdx = MAXCOINS/2;
		}
		Vector2f vTmp = vector2fFactory.Fetch();
		// Each disc that is on the board, holed, or a timed-out striker is checked here.
		for (i = 0; i < MAXCOINS; ++i) { // Check if pocketed coins should go to marshalling area if shot is marked as a foul
			if (aCoins[i].eActive == Coin.Status.Active || aCoins[i].eActive == Coin.Status.InPocket || (i == strikingCoinIdx && shotTimedOut))
			{
				boolean sendToWell = false;
				// A timed-out striker always goes to the ditch. With no opponent on board, the
				// striker must end within the 15 ring plus half a radius, or it is removed. If it
				// stays, it earns a point.
				if (i == strikingCoinIdx)
				{
					if (shotTimedOut)
						sendToWell = true;
					else if (nActiveOpponent == 0)
					{
						float c15 = circle15Radius+CrokCoin.radius/2f;
						c15 *= c15;
						if (c15 < aCoins[i].pos.sub(pocketCenter).Length2())
						{
							sendToWell = true;
						}
						else
							cashPoints++;
					}
				}
				// A disc goes to the ditch if it touched the baseline, or if it moved when
				// opponents were on board but none was hit.
				if ((((CrokCoin)(aCoins[i])).bTouchedBaseLine)  || ((nActiveOpponent > 0) && !bTouchedOpponentCoin && !aCoinsHistorical[i].pos.Equals(aCoins[i].pos))) {
					// Send it to marshalled well coins
					sendToWell = true;
				}
				if (sendToWell) {
					// Removing an own disc costs a point, and removing an opponent's disc earns
					// one.
					FindNearestWellPlacement(i, vTmp);
					AddMarshalCoin(i, vTmp.x, vTmp.y, Coin.Status.ActiveInWell);
					if (i >= startIdx && i < MAXCOINS/2+startIdx)
						cashPoints--;
					else
						cashPoints++;
				}
				else if (aCoins[i].eActive == Coin.Status.InPocket) {
					// Holed discs go to their color's rack, and the rack position advances so the
					// next one lands one step farther along the diagonal.
					int ti = (i < MAXCOINS/2) ? 0:1;  // 0 is the lower and or left colored coins while 1 is for the other
					AddMarshalCoin(i, arrTeams[ti].CoinRackPos.x, arrTeams[ti].CoinRackPos.y, Coin.Status.Inactive);
					arrTeams[ti].CoinRackPos.addInPlace(arrTeams[ti].CoinRackIncr);
				}
			}
			else if (aCoinsHistorical[i].eActive == Coin.Status.Active && aCoins[i].eActive == Coin.Status.ActiveInWell)
			{
				// Coin knocked into the well during this stroke
				if (i >= startIdx && i < MAXCOINS/2+startIdx)
					cashPoints--;
				else
					cashPoints++;
			}
			((CrokCoin)aCoins[i]).bTouchedBaseLine = false;
		}
		vector2fFactory.Release(1);
		for (i = 0; i < nNumPlayers; ++i) {
        	for (j = 0; j < arrPlayers[i].nCoinCnt; ++j) {
        		a = arrPlayers[i].nCoinsArray[j];
        		// Holed discs join their player's team list, except the shooter's own discs on a
        		// stroke that missed every opponent while some were on board.
        		if (aCoins[a].eActive == Coin.Status.InPocket && !(a >= startIdx && a < MAXCOINS/2+startIdx && nActiveOpponent > 0 && !bTouchedOpponentCoin)) {
					int ti = (arrPlayers[i].nTeamIdx);
        			arrTeams[ti].nCoinsArray[arrTeams[ti].nCoinCnt++] = a;
        			// While the stroke's points are not negative, each of the current player's
        			// credited discs adds one more.
        			if (cashPoints >= 0 && i == nCurPlayer) cashPoints++;
        		}
        	}
        }
        // The hole is emptied before the points are applied and the next turn is set up.
        ClearPocketedCoins();
        UpdateCashValue(cashPoints);
        AssignNextPlayer(false);
	}
		
	/**
	 * Picks a free spot in the ditch on the disc's side of the board. Two diagonals bounding its
	 * quadrant are chosen, a point on the segment between them is taken, moved out to radius 125 −
	 * r, and retried until it overlaps no disc.
	 */
	void FindNearestWellPlacement(int idx, Vector2f outVec) {
		Vector2f pp = vector2fFactory.Fetch();
		Vector2f u = vector2fFactory.Fetch();
		pp.x = aCoins[idx].pos.x-pocketCenter.x;
		pp.y = aCoins[idx].pos.y-pocketCenter.y;
		int i, j = 0;
		Vector2f[] arr = new Vector2f[2];
		// For example, a disc at (10, −100) has dot products 90 with NW and 110 with NE, so the
		// spot lies between those diagonals, on the −y side.
		if (pp.Dot(NW) >= 0) {
			arr[j++] = NW;
		}
		else if (pp.Dot(SE) >= 0) { // NW and SE are opposite directions, so only one of them is taken
			arr[j++] = SE;
		}
		if (pp.Dot(NE) >= 0) {
			arr[j++] = NE;
		}
		else if (pp.Dot(SW) >= 0) {
			arr[j++] = SW;
		}
		
		for (i = 0; i < j; i++) arr[i].addInPlace(pocketCenter);
		
		Vector2f pos = pp;
		boolean bIntersecting;
		float d;
		// In network play, a fixed sequence replaces Math.random, so the spot depends only on the
		// board state.
		boolean bsyncedRandom = networkPlay && gsvrClient != null ? true : false;
		int syncStart = 1;
		float dlen;
		for(;;) {
			if (bsyncedRandom) {
				// The fraction runs 0.37, 0.74, 0.11, 0.48, and so on, repeating after 100 tries.
				dlen = ((syncStart++)*37)%100/100.0f;
			}
			else dlen = (float)Math.random();
			pos.x = arr[0].x+(arr[1].x-arr[0].x)*dlen;
			pos.y = arr[0].y+(arr[1].y-arr[0].y)*dlen;
			u.x = pos.x - pocketCenter.x;
			u.y = pos.y - pocketCenter.y;
			u.Normalize();
			// Moving the point to radius 125 − r keeps the disc just inside the placement circle.
			pos.x = pocketCenter.x+u.x*(outerWallRadius-CrokCoin.radius);
			pos.y = pocketCenter.y+u.y*(outerWallRadius-CrokCoin.radius);
			bIntersecting = false;
			for (i = 0; i < MAXCOINS; ++i)
			{
				if (i == idx) continue;
				d = aCoins[idx].GetRadius() + aCoins[i].GetRadius();
				u.x = aCoins[i].pos.x - pos.x;
				u.y = aCoins[i].pos.y - pos.y;
				if (u.Length2() < d*d)
				{
					bIntersecting = true;
					break;
				}
			}
			if (!bIntersecting) // Position found!
				break;
		}
		outVec.CopyOf(pos);
		vector2fFactory.Release(2);
	}

	/**
	 * One table is shared by every pair, since all discs have the same mass and restitution.
	 */
	protected float[] GetCollisionCoefArray(int o1, int o2) {
		return cccoll;
	}

	protected float[] GetRevCollisionCoefArray(int n1, int n2) {
		return revcccoll;
	}

	/**
	 * The board has no rebound points to report, so callers get a count of 0 and the arrays stay
	 * unchanged.
	 */
	int GetReboundPoints(Vector2f P, Vector2f C, Vector2f[] pReboundPoints, Vector2f[] pReboundNormals, int coinIdx) {
		// Crokinole has no rebound points
		return 0;
	}
}
