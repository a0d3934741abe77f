package com.kb.Carrom3D;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.kb.Carrom3D.GameSelection.GameSelection;
import com.kb.Carrom3D.GameServer.GameServerClient;
import com.kb.Carrom3D.Settings.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Base of every board: the pieces, players and teams, the turn order and game state machine, the
 * stroke simulation that Render(ticks) advances each frame, the computer player's driver, and the
 * messages to the game screen. The defaults hold the carrom behaviour (striker at aCoins[0], queen
 * at 1, white men at 2..10, black men at 11..19); CrokBoard and PoolRegular8Ball override them.
 * Walls and pockets are the board shapes' business: the wall and pocket hooks are empty here.
 */
public abstract class GameBoard
{
	/**
	 * Only the names are used: GameState is never saved, unlike QueenStatus and Coin.Status.
	 */
	enum GameState
	{
		eNone,
		eAssignNextPlayer,
		ePositionStriker,
		eShootStriker,
		eBeginStroke,
		eStrokeStarted,
		eStrokeFinished,
		eContinueBoard,
		eUpdateScores,
		eBoardOver,
		eGameOver,
		eNetworkJoining,
		eNetworkWaitingForPlayer,
		eNetworkSyncBoard,
		eNetworkPlayerActive,
		eAutoPlayBegin,
		eAutoPlayQuery,
		eAutoPlayDisplayPoints,
		eAutoPlayAnimateStroke,
		eReplayAnimateStroke,
		eAnimateBeginStroke
	}

	enum DisplayMode
	{
		NORMAL,
		CUESPIN,
		CUETILT
	}

	enum DPADState
	{
		eUnknown,
		ePositionStriker,
		eShootStriker
	}

	/**
	 * Carrom queen: on the board, pocketed and waiting for the cover stroke, or covered (won) by a
	 * team.
	 */
	enum QueenStatus
	{
		/**
		 * SaveState writes the ordinal, so reordering or inserting values breaks saves already
		 * written.
		 */
		QUEEN_ACTIVE,
		QUEEN_POCKETED,
		QUEEN_COVERED
	}

	static class Team
	{
		int nTotalPoints = 0;		// game points
		int nCurPoints = 0;			// points of the current board
		int framesWon = 0;
		int foulCount = 0;
		int penaltyPoints = 0;		// carrom: dues owed
		/**
		 * -1 while no pocket is called.
		 */
		int calledPocket = -1;
		int inGameCash = 0;
		int nCoinCnt = 0;			// pieces won (on the team's rack)
		/**
		 * Indices of the men won, in the order won. Slot k sits at CoinRackPos + k × CoinRackIncr.
		 */
		int[] nCoinsArray;
		Vector2f CoinRackPos = new Vector2f();
		Vector2f CoinRackIncr = new Vector2f();
	}

	static class Player
	{
		/**
		 * With either end null, PositionStriker does not hold the striker to a baseline.
		 */
		Vector2f StrikerPt1 = null;		// baseline ends
		Vector2f StrikerPt2 = null;
		Vector2f CoinRackPos = new Vector2f();
		Vector2f CoinRackIncr = new Vector2f();
		int nTeamIdx = 0;
		int nCoinCnt = 0;
		int nCoinIdx = -1;
		int[] nCoinsArray;
		boolean bComputer = false;
	}

	/**
	 * A straight wall from Pt1 to Pt2 with its inward unit normal, and optional rounded corners at
	 * its ends. The collision patterns are masks over the direction/quadrant code of a moving
	 * piece.
	 */
	static class Wall
	{
		Vector2f Pt1 = new Vector2f();
		Vector2f Pt2 = new Vector2f();
		Vector2f uNormal = new Vector2f();
		Vector2f cornerCenter1 = new Vector2f();
		Vector2f cornerCenter2 = new Vector2f();
		float cornerRadius1 = 0f;
		float cornerRadius2 = 0f;
		int collisionPattern = 0;
		int collisionPatternPt1 = 0;
		int collisionPatternPt2 = 0;

		Wall()
		{
		}
	}

	/**
	 * A piece moving by itself to posDest (re-spotting, racking, sending to the ditch); it takes
	 * finalStatus when it arrives.
	 */
	static class MarshalInfo
	{
		int idx = -1;
		Vector2f posDest = new Vector2f();
		Vector2f posStart = new Vector2f();
		Coin.Status finalStatus = Coin.Status.Active;
		/**
		 * Fraction 0..1 of MARSHAL_MS elapsed. Arrival happens at 1.
		 */
		float progress = 0f;
	}

	static class OptimumView
	{
		float rotX = 0f;
		float rotY = 0f;
		float eyeZ = 0f;
	}

	/**
	 * Samples the finger speed while the cue is dragged, so that a quick push forward shoots.
	 */
	static class CueStickSampler
	{
		/**
		 * A ring of the last six drag samples; older ones are overwritten.
		 */
		private static final int SAMPLES = 6;
		private final float[] dist = new float[SAMPLES];
		private final long[] time = new long[SAMPLES];
		private int count = 0, next = 0;

		void StartSampling()
		{
			count = next = 0;
		}

		void AddSample(float d)
		{
			dist[next] = d;
			time[next] = SystemClock.uptimeMillis();
			next = (next + 1) % SAMPLES;
			if (count < SAMPLES)
				count++;
		}

		/**
		 * Average speed (units per second) over the kept samples; negative when pushing forward.
		 */
		float GetSpeed()
		{
			if (count < 2)
				return 0f;
			// Oldest and newest kept samples. Example: next = 2, count = 6 gives first = 2, last =
			// 1.
			int first = (next - count + SAMPLES) % SAMPLES, last = (next - 1 + SAMPLES) % SAMPLES;
			long dt = time[last] - time[first];
			float d = 0f;
			for (int i = 0, k = first; i < count; i++, k = (k + 1) % SAMPLES)
				d += dist[k];
			// When all samples share one millisecond, dt is 0 and the speed reads as 0.
			return dt > 0 ? d * 1000f / dt : 0f;
		}
	}

	// Messages to the game screen's alertHandler (besides the boards' own Carrom3DActivity.MSG_*)
	static final int ALERT_STATUS_MSG = 1;		// obj: text, arg1: 0 info / 1 foul, arg2: 1 for an action prompt
	static final int ALERT_CLEAR_MSG = 2;		// arg2: 1 clears only the action prompt
	static final int ALERT_OPEN_CHAT = 3;		// open the chat window (online games)
	static final int ALERT_GAME_MENU = 4;		// open the game menu (the HUD's menu button)
	static final int ALERT_JOIN_ONLINE = 5;		// ask whether to join the players waiting online

	/**
	 * 1000 / 60 ≈ 16.67 ms of real time per simulation frame.
	 */
	private static final float PHYSICS_FRAME_MS = 1000f / 60f;	// one simulation frame (tc = 1)
	/**
	 * Extra frames beyond this are dropped, not carried over: a 200 ms gap counts 12 frames but
	 * plays 4, so a slow device plays the stroke slower.
	 */
	private static final int MAX_STEPS_PER_RENDER = 4;
	/**
	 * Contacts resolved in one frame at most. Any time left after 200 is not simulated.
	 */
	private static final int MAX_SUBSTEPS = 200;
	/**
	 * 3600 frames is one minute at 60 frames per second. After that every piece is stopped and the
	 * stroke ends.
	 */
	private static final int MAX_STROKE_FRAMES = 3600;
	/**
	 * Piece speed per frame = stroke length × 0.16. Example: strokePt 50 units away gives a speed
	 * of 8.
	 */
	private static final float STROKE_VEL_FACTOR = 0.16f;		// stroke length to speed (see the autoplayers)
	private static final float CUE_PULLBACK_MS = 700f;
	private static final float CUE_STRIKE_MS = 120f;
	private static final float MARSHAL_MS = 450f;
	private static final long AUTOPLAY_DELAY_MS = 700;
	private static final long BOARD_OVER_DELAY_MS = 4000;
	private static final long GAME_OVER_DELAY_MS = 6000;
	/**
	 * 90 s to shoot in an online turn; afterwards the stroke is played as timed out.
	 */
	private static final long SHOT_CLOCK_MS = 90000;
	/**
	 * Forward finger speed (density-independent units per second) that counts as a flick.
	 */
	private static final float FLICK_SPEED = 600f;
	private static final int CARROM_MEN = 9;
	private static final int CARROM_GAME_POINTS = 25;
	private static final int CARROM_QUEEN_POINTS = 3;
	/**
	 * The queen's 3 points count only while the winner's game points are under 22.
	 */
	private static final int CARROM_QUEEN_CUTOFF = 22;

	// Shared state set by the renderer and the game screen
	static boolean isLandscape = false;
	static boolean networkPlay = false;
	static GameServerClient gsvrClient = null;
	static Handler alertHandler = null;
	/**
	 * Built once when the class loads and shared by every board.
	 */
	static Mesh cueMesh = GeneralCueGeometry.CreateMesh();

	Carrom3DRenderer renderer = null;
	Context context = null;
	GL10 gl = null;
	GL11 gl11 = null;
	GameSelection.PoolTableShapes tableShape = GameSelection.PoolTableShapes.Regular;

	// Object pools (also read by the renderer and GLView)
	Vector2fFactory vector2fFactory = new Vector2fFactory();
	Vector3fFactory vector3fFactory = new Vector3fFactory();
	MatrixFFactory matrixFFactory = new MatrixFFactory();
	Float4Factory float4Factory = new Float4Factory();

	// Pieces; MAXCOINS is set by the board constructors before Initialize
	int MAXCOINS = 0;
	Coin[] aCoins = null;
	/**
	 * Every piece as BeginStroke found it, for ReplayStroke.
	 */
	Coin[] aCoinsHistorical = null;
	/**
	 * CalculateTrajectory's working set; aCoins points at it while a preview runs.
	 */
	Coin[] aCoinsCopy = null;
	int[] aPocketedOrder = null;
	int nCoinsPocketed = 0;
	MarshalInfo[] arrMI = null;
	int nMarshalCnt = 0;

	// Players, teams and rules state
	Player[] arrPlayers = null;
	Team[] arrTeams = null;
	int nNumPlayers = 2;
	int nNumTeams = 2;
	int nCurPlayer = 0;
	GameState State = GameState.eNone;
	GameState PreviousState = GameState.eNone;
	QueenStatus eQueenStatus = QueenStatus.QUEEN_ACTIVE;
	boolean bOpeningShot = true;
	int nNumBreakShots = 3;
	int nReposCnt = 0;
	int nReposIdx = -1;
	boolean teamsSwapped = false;
	boolean selfPlayer = true;
	boolean isReplay = false;
	boolean shotTimedOut = false;
	long shotBeginTick = 0;
	boolean canConcede = true;
	int boardOverType = 0;
	int ballInHand = 0;
	String rackConfig = "";
	float initOpeningShotAngle = 0f;
	/**
	 * Space left between neighbouring men in the opening rack.
	 */
	float coinGap = 0.1f;
	float STRIKERCIRCLERADIUS = 8f;
	int nPickedCoin = -1;
	int nPickedCoinHistorical = -1;

	// Stroke simulation
	float e = Settings.DEF_restitution;
	float eCush = Settings.DEF_poolCushRest;
	float cushCompression = Settings.DEF_poolCushComprFactor;
	float[] sccoll = new float[4];
	float[] cscoll = new float[4];
	float[] cccoll = new float[4];
	float[] revsccoll = new float[2];
	float[] revcscoll = new float[2];
	float[] revcccoll = new float[2];
	/**
	 * Length of the current frame in simulation frames; always 1 between strokes.
	 */
	float tc = 1f;
	/**
	 * Time to the earliest contact found in the current sub-step. o1 and o2 name the pair; an o2
	 * at or above MAXCOINS is a wall.
	 */
	float tc0 = 0f;
	int o1 = -1, o2 = -1;
	int firstCollIdx = -1;
	int wallCollBits = 0;
	int[] collisions = new int[20];
	int collisionCount = 0;
	Vector3f upVec = new Vector3f(0f, 1f, 0f);

	// Cue and aiming
	Vector2f cueTarget = new Vector2f();
	Vector2f strokePt = new Vector2f();
	boolean bStroke = false;
	boolean cuePicked = false;
	float cueTipOffset = 0f;
	float maxCueTipOffset = 125f;
	float maxCuePower = 1.25f;
	float cueAnimationPct = 1f;
	float cueLength = 200f;
	float cueTipA = 0f, cueTipB = 0f, cueTipC = 0f;
	/**
	 * Tip offsets packed as (side << 8) + height. 128 in each half is the middle of the 26..230
	 * range HandleAimKey keeps.
	 */
	int cueTipAB = (128 << 8) + 128;
	int nTargetCueTipB = 128;
	float fTargetCueTipB = 0f;
	float fCueTilt = 0f;
	int targetCueTilt = 0;
	float cueTiltCos = 1f;
	CueStickSampler cueStickAccel = new CueStickSampler();
	float angleStartX = 0f;
	boolean ballRepositioned = false;
	DisplayMode displayMode = DisplayMode.NORMAL;
	DPADState dpadState = DPADState.eUnknown;
	boolean isPerformingTwoFingerCueSpin = false;
	boolean isZooming = false;

	// Camera
	boolean birdsEyeView = false;
	float birdsEyeViewRot = 0f;
	float camY1 = 4f;
	float camY2 = 0f;
	float portraitTilt = 40f;
	float landscapeTilt = 25f;
	OptimumView optimumView = new OptimumView();
	boolean optimumViewInitialized = false;

	// Computer player and trajectories
	int AIThinking = -1;
	/**
	 * All 16 are allocated in the constructor, so callers copy into them and never replace them.
	 */
	Vector2f[] autoPlayPoints = new Vector2f[16];
	int autoPlayPointCount = 0;
	boolean autoPlayerBlindStroke = false;
	Vector2f autoPlayStrikerPos = new Vector2f();
	Vector2f autoPlayStrokeVec = new Vector2f();
	Vector2f trajStartPos = new Vector2f();
	Vector2f specificTrajPos = new Vector2f();
	boolean checkSpecificTrajPos = false;
	boolean specificTrajPosReached = false;
	boolean strikerWillBePocketed = false;
	boolean collectTrajPts = true;
	int maxTrajFrames = 100;
	int maxTrajWallColls = 2;
	int maxTrajCoinColls = 1;
	int nStrokeCollCoin = -1;

	// Drawing
	int[] textureIDs = new int[8];
	/**
	 * 0 board, 1 frame, 2 cue (InitBoardVBOs). Slot 3 is left to the boards.
	 */
	VBOInfo[] vboInfoArr = new VBOInfo[4];
	int boardTexResID = 0;
	int borderTexResID = 0;
	int borderTexResID2 = 0;
	Quad playerIndicator = null;
	boolean useDefaultPedestal = true;
	boolean useSphericalGamePieces = false;
	boolean displayShowMotionButton = false;

	// Game screen
	View ScorePanelLeft = null;
	boolean userHidScorePanels = false;
	Settings.CollisionVector lastShotAimingLine = Settings.CollisionVector.ObjShort;

	// Frame timing and stroke bookkeeping
	private long lastRenderTicks = 0;
	private long stateEnterTicks = 0;
	private GameState seenState = null;
	private float physicsAccumMs = 0f;
	private int strokeFrames = 0;
	private boolean slowMotion = false;
	private long lastTrajTicks = 0;
	private int nBoardStartPlayer = -1;
	private int nQueenTeam = -1;

	// Trajectory simulation
	private boolean bSimulating = false;
	private int simStrikerIdx = -1;
	private int trajCoinHits = 0, trajWallHits = 0;
	private boolean trajStop = false;
	// What the aim lines show, kept only while collectTrajPts: the striker's path after
	// trajStartPos (each wall or piece it meets, then where it stops), and the place and
	// velocity of the piece it meets first
	private final float[] trajPts = new float[2 * 8];
	private int trajPtCount = 0;
	private final Vector2f trajObjPos = new Vector2f(), trajObjVel = new Vector2f();

	// Score panel and sounds
	private String lastScoreLeft = null, lastScoreRight = null;
	private int lastScoreImg1 = -1, lastScoreImg2 = -1;
	/**
	 * Static: every board shares one SoundManager, and CleanUp releases it for all of them.
	 */
	private static SoundManager sounds = null;

	private final Vector2f tmpPos = new Vector2f();
	/**
	 * Static scratch matrices, shared by all boards; UpdateRollingRotations must not run on two
	 * boards at once.
	 */
	private static final float[] rotTmp = new float[16];
	private static final float[] rotRes = new float[16];

	GameBoard()
	{
		for (int i = 0; i < autoPlayPoints.length; i++)
			autoPlayPoints[i] = new Vector2f();
	}

	// Hooks every board supplies
	abstract String GetGameSvrBoardType();
	abstract void CreateCoins();
	abstract boolean CreateBoardTextures();
	abstract boolean CreateCoinTextures();
	abstract void ReinitCoinVBOs();
	abstract void setupCameraTilts();
	abstract void setCueTipImpactOffset(int tipX, int tipY, boolean aMajor);
	abstract void AssignNextPlayer(boolean bContinuePlayer);
	abstract void ChooseDisplayView();
	abstract void ToBirdsEyeViewCam(boolean animate);
	abstract void FromBirdsEyeViewCam();
	abstract boolean PickCoin(Vector3f rayOrigin, Vector3f rayDirection, float eyeZ);
	abstract void MoveCoin(MotionEvent event, Vector3f rayOrigin, Vector3f rayDirection, float dx, float dy, Vector2fFactory factoryV2F);
	abstract void DropCoin(boolean isTap, float x, float y);
	abstract Vector2f GetBaseLinePosition(Vector2f p);
	abstract int GetReboundPoints(Vector2f P, Vector2f C, Vector2f[] pReboundPoints, Vector2f[] pReboundNormals, int coinIdx);
	abstract boolean ComputeAutoplayerStroke(Vector2f[] positionAndStroke);
	abstract void RenderTableShadows();
	abstract void DrawCoins(boolean collTargetOnly);
	abstract void DrawBallsES2();

	/**
	 * Called by the renderer after the constructor (MAXCOINS set) and after renderer, context and
	 * tableShape are assigned. The subclasses continue after this returns, and end with
	 * ResetGame, which seats the players.
	 */
	boolean Initialize(int nPlayers)
	{
		// At least one player. Two or more players make two teams.
		nNumPlayers = Math.max(1, nPlayers);
		nNumTeams = (nNumPlayers >= 2) ? 2 : 1;

		aCoins = new Coin[MAXCOINS];
		aCoinsHistorical = new Coin[MAXCOINS];
		aCoinsCopy = new Coin[MAXCOINS];
		// Trajectory runs append after the live entries, so room for two strokes is kept
		aPocketedOrder = new int[Math.max(24, 2 * MAXCOINS)];
		// At least one slot, so AddMarshalCoin never meets an empty array.
		arrMI = new MarshalInfo[Math.max(MAXCOINS, 1)];
		nMarshalCnt = 0;
		nCoinsPocketed = 0;

		// Always two player slots, so GetPlayerScore(1) and UpdateScorePanel work even for one
		// player.
		arrPlayers = new Player[Math.max(2, nNumPlayers)];
		for (int i = 0; i < arrPlayers.length; i++)
		{
			Player p = new Player();
			p.nCoinsArray = new int[Math.max(MAXCOINS, 1)];
			// Seats alternate teams: with four players, 0 and 2 are team 0 and 1 and 3 are team 1.
			// EndCarromBoard relies on the partner of seat t being seat t + 2.
			p.nTeamIdx = i % nNumTeams;
			// Against the computer, every seat but 0 is played by it.
			p.bComputer = (GameSelection.opponent == GameSelection.Opponent.Droid && i != 0);
			arrPlayers[i] = p;
		}
		arrTeams = new Team[Math.max(2, nNumTeams)];
		for (int i = 0; i < arrTeams.length; i++)
		{
			arrTeams[i] = new Team();
			arrTeams[i].nCoinsArray = new int[Math.max(MAXCOINS, 1)];
		}
		nCurPlayer = 0;
		nBoardStartPlayer = -1;

		// Board details, walls and markers come before CreateCoins, because pieces may be placed
		// against them. Initialisation fails if any slot is left without a piece.
		if (!InitializeBoardDetails())
			return false;
		InitializeWalls();
		InitializeTableMarkers();
		CreateCoins();
		for (int i = 0; i < MAXCOINS; i++)
		{
			if (aCoins[i] == null)
				return false;
		}
		// Runs after the pieces exist: the coefficients read StrikerCoin.mass and the VBOs need
		// the coin meshes.
		ApplyModifiedSettings();
		return true;
	}

	boolean InitializeBoardDetails() { return true; }

	void InitializeWalls() {}
	void InitializeTableMarkers() {}

	/**
	 * Seats the players (their baselines and teams) and hands the turn on.
	 */
	abstract boolean InitializePlayers();

	/**
	 * Starts a board: clears the per-board bookkeeping (and the game points when bClearPoints),
	 * picks the opening player (the next one when switchPlayers), then seats the players, which
	 * hands the turn to the opening player.
	 */
	boolean ResetGame(boolean bClearPoints, boolean switchPlayers)
	{
		for (int i = 0; i < arrTeams.length; i++)
		{
			Team t = arrTeams[i];
			t.nCurPoints = 0;
			t.nCoinCnt = 0;
			t.foulCount = 0;
			t.penaltyPoints = 0;
			t.calledPocket = -1;
			if (bClearPoints)
			{
				t.nTotalPoints = 0;
				t.framesWon = 0;
				t.inGameCash = 0;
			}
		}
		// The first board of a game always starts with seat 0, since -1 + 1 = 0. Later boards
		// rotate only when switchPlayers is set.
		if (switchPlayers || nBoardStartPlayer < 0)
			nBoardStartPlayer = (nBoardStartPlayer + 1) % nNumPlayers;
		nCurPlayer = nBoardStartPlayer;
		// The team that opens the board plays white
		teamsSwapped = (arrPlayers[nCurPlayer].nTeamIdx == 1);
		nQueenTeam = -1;

		bOpeningShot = true;
		bStroke = false;
		cuePicked = false;
		isReplay = false;
		shotTimedOut = false;
		nMarshalCnt = 0;
		nCoinsPocketed = 0;
		firstCollIdx = -1;
		wallCollBits = 0;
		collisionCount = 0;
		autoPlayPointCount = 0;
		nStrokeCollCoin = -1;
		physicsAccumMs = 0f;
		if (bClearPoints)
			GameSelection.gameStartTime = SystemClock.elapsedRealtime();

		boolean ret = InitializePlayers();
		UpdateScorePanel();
		return ret;
	}

	/**
	 * Carrom opening rack: the queen in the centre, six men around it alternating in colour and
	 * twelve in the outer ring, the whites forming a Y; the whole rack is turned by
	 * initOpeningShotAngle.
	 */
	public void ArrangeForOpeningShot()
	{
		// Needs the queen plus 2 × 9 men after the striker (20 pieces); a smaller set is left as
		// it is.
		if (MAXCOINS < 2 + 2 * CARROM_MEN)
			return;
		// Example with 5.4-unit men: d = 10.9, so the rings sit at 10.9 and 21.8, and the
		// in-between spots at 10.9 × √3 ≈ 18.88.
		float d = 2f * aCoins[1].GetRadius() + coinGap;
		float a0 = initOpeningShotAngle;
		// Whites are taken from 2 upward and blacks from 11 upward.
		int white = 2, black = 2 + CARROM_MEN;

		PlaceRackCoin(1, 0f, 0f);
		for (int k = 0; k < 6; k++)
		{
			boolean w = (k % 2 == 0);
			// Even k gets a white inner man and white radial outer man, and a black man between.
			// Each colour ends with 3 + 3 + 3 = 9, so indices 2..10 and 11..19 are used exactly.
			PlaceRackCoin(w ? white++ : black++, d, a0 + k * 60f);						// inner ring
			PlaceRackCoin(w ? white++ : black++, 2f * d, a0 + k * 60f);				// outer ring, radial
			PlaceRackCoin(w ? black++ : white++, d * Utils.sqrtf(3f), a0 + 30f + k * 60f);	// outer ring, between
		}
	}

	private void PlaceRackCoin(int idx, float dist, float angDeg)
	{
		float rad = Utils.DegToRad(angDeg);
		Coin c = aCoins[idx];
		c.SetPos(dist * Utils.cosf(rad), dist * Utils.sinf(rad));
		c.ClearVel();
		c.SetActive(Coin.Status.Active);
		// A man taken back from the ditch or a pocket is set back at board height.
		c.curBaseY = c.boardBaseY;
	}

	/**
	 * Settings may have changed: physics constants, meshes, board skin.
	 */
	void ApplyModifiedSettings()
	{
		CalculateCollisionCoefs();
		setupCameraTilts();
		if (gl != null)
		{
			ReinitCoinVBOs();
			UpdateBoardSkin();
		}
	}

	/**
	 * Carrom coefficients: striker mass StrikerCoin.mass against men of mass 1. Layout of the
	 * forward arrays: {v1 from v1, v1 from v2, v2 from v1, v2 from v2} along the line of centres;
	 * the reverse arrays give the striking speed from the target's speeds.
	 */
	void CalculateCollisionCoefs()
	{
		// Online, restitution is fixed at 0.92 so that both devices simulate the same stroke.
		e = networkPlay ? 0.92f : Settings.restitution;
		float m1 = StrikerCoin.mass, m2 = 1f;
		FillCollisionCoefs(sccoll, revsccoll, m1, m2);
		// Same pair with the man as the first piece. GetCollisionCoefArray picks by which index is
		// the striker.
		FillCollisionCoefs(cscoll, revcscoll, m2, m1);
		FillCollisionCoefs(cccoll, revcccoll, 1f, 1f);
	}

	private void FillCollisionCoefs(float[] c, float[] rev, float m1, float m2)
	{
		// Example, two men with e = 0.92: c = {0.04, 0.96, 0.96, 0.04}. A head-on hit on a resting
		// man keeps 4% of the speed and passes on 96%.
		c[0] = (m1 - e * m2) / (m1 + m2);
		c[1] = ((e + 1f) * m2) / (m1 + m2);
		c[2] = ((e + 1f) * m1) / (m1 + m2);
		c[3] = (m2 - e * m1) / (m1 + m2);
		rev[0] = (e * m1 - m2) / ((e + 1f) * m1);
		// rev[1] inverts c[2] for a target at rest: v1 = v2' × (m1 + m2) / ((e + 1) × m1). For two
		// men that is 2 / 1.92 ≈ 1.042.
		rev[1] = (m1 + m2) / ((e + 1f) * m1);
	}

	/**
	 * Carrom: the tilt and distance of a seat's view; the board turns it to the seat and may also
	 * place its player indicator.
	 */
	void initOptimumView(int playerID)
	{
		optimumView.rotX = 36.5f;
		optimumView.eyeZ = 540f;
		optimumViewInitialized = true;
	}

	void AssignNextPlayer()
	{
		AssignNextPlayer(true);
	}

	/**
	 * Wraps to 0 after the last seat.
	 */
	int GetNextPlayer() { return (nCurPlayer + 1) % nNumPlayers; }

	/**
	 * Enters the waiting state of the player who has the turn: the network player, the computer,
	 * or the local player. In a game against yourself the turn sets up the optimum view of the
	 * player's seat (initOptimumView), and the overview turns to it; its angles are taken from
	 * the board's +z side, where the renderer's camera starts.
	 */
	void ResumeNextPlayer()
	{
		shotTimedOut = false;
		if (networkPlay)
			SetState(GameState.eNetworkPlayerActive);
		else if (arrPlayers[nCurPlayer].bComputer)
			SetState(GameState.eAutoPlayBegin);
		else
			SetDefaultNextPlayerState();
		if (optimumViewInitialized && birdsEyeView)
		{
			renderer.AnimateCameraTo(0f, camY2, -25f, 0f, camY2, 0f, -1f, -1f, 0f);
			renderer.DisplayOptimumView();
		}
		// Cleared every turn, so only a turn that sets up its seat's view turns the overview.
		optimumViewInitialized = false;
	}

	void SetDefaultNextPlayerState()
	{
		SetState(GameState.ePositionStriker);
		dpadState = DPADState.ePositionStriker;
		nPickedCoin = GetStrikerIndex();
		// The shot clock starts when positioning begins, not when aiming begins.
		shotBeginTick = SystemClock.elapsedRealtime();
		shotTimedOut = false;
	}

	void SetState(GameState state)
	{
		// The prompt depends on the new state, and any other state clears the action prompt.
		switch (state)
		{
		case ePositionStriker:
			if (!Settings.hidePrompts && !arrPlayers[nCurPlayer].bComputer)
				SetStatusMsg(_S(R.string.pos_stkr), 0, true);
			break;
		case eShootStriker:
			if (!Settings.hidePrompts && !arrPlayers[nCurPlayer].bComputer)
				SetStatusMsg(_S(R.string.shoot_stkr), 0, true);
			break;
		default:
			ClearActionMsg();
			break;
		}
		// ShowHideShootBtn reads State, so it must follow this assignment.
		PreviousState = State;
		State = state;
		ShowHideShootBtn();
	}

	GameState UpdateScores() { return State; }

	boolean isSelfPlayer()
	{
		if (networkPlay)
			return areYouThisPlayer(nCurPlayer);
		return nCurPlayer >= 0 && nCurPlayer < arrPlayers.length && !arrPlayers[nCurPlayer].bComputer;
	}

	/**
	 * Whether player idx is the one holding this device (player 0 off line).
	 */
	boolean areYouThisPlayer(int idx)
	{
		if (networkPlay)
			return gsvrClient != null && gsvrClient.myPlayerID == idx;
		// Off line, only a human player 0 counts as this device.
		return idx == 0 && !arrPlayers[0].bComputer;
	}

	int GetStrikerIndex() { return 0; }

	void SetStrikerIndex(int idx) {}

	/**
	 * The striker may be dropped where it overlaps no piece on the board.
	 */
	boolean IsStrikerPosValid()
	{
		int s = GetStrikerIndex();
		// No striker means no valid position.
		if (s < 0)
			return false;
		for (int i = 0; i < MAXCOINS; i++)
		{
			// Only Active pieces block the striker. Pocketed, gliding or in-hand pieces do not.
			if (i == s || aCoins[i].eActive != Coin.Status.Active)
				continue;
			float d = aCoins[s].GetRadius() + aCoins[i].GetRadius();
			float dx = aCoins[i].pos.x - aCoins[s].pos.x, dy = aCoins[i].pos.y - aCoins[s].pos.y;
			// Strict <, so exactly touching counts as valid.
			if (dx * dx + dy * dy < d * d)
				return false;
		}
		return true;
	}

	boolean canMoveStrikerOnOpen() { return true; }

	boolean isLegalObjectAimedAt(int gamePieceIdx) { return true; }

	// Carrom rules
	/**
	 * Carrom: a stroke that pockets one of the player's own men (without a foul) earns another
	 * stroke. Pocketing the striker is a foul that costs a man (a due). The queen must be covered
	 * by pocketing an own man in the same or the next stroke, and only after the first own man
	 * and while the team owes no due; otherwise it goes back to the centre. A board ends when a
	 * team has pocketed all its men with the queen covered; the winner scores the loser's men left
	 * on the board plus the queen, and the first team to 25 wins the game.
	 */
	void AnalyzeStrokeOutcome()
	{
		int striker = GetStrikerIndex();
		int team = arrPlayers[nCurPlayer].nTeamIdx;
		// With one team, the opponent is the team itself.
		int opp = (nNumTeams > 1) ? 1 - team : team;
		boolean strikerPocketed = aCoins[striker].eActive == Coin.Status.InPocket;
		// A timed-out shot is a foul, as is a pocketed striker.
		boolean foul = shotTimedOut || strikerPocketed;
		StringBuilder msg = new StringBuilder();

		if (shotTimedOut)
		{
			String name = GetPlayerName(nCurPlayer);
			msg.append(_S(R.string.failed_execute_shot));
			if (name == "You")
				msg.append(_S(R.string.forfeit_turn));
			else
				msg.append(name).append(" ").append(_S(R.string.forfeits_turn));
		}

		if (bOpeningShot)
		{
			// A break that touches no man is tried again, up to nNumBreakShots times
			if (firstCollIdx < 0)
			{
				nNumBreakShots--;
				// Men pocketed by the failed break are cleared, and the same player breaks again
				// while tries remain and the clock did not run out. After the last failed try the
				// turn passes.
				ClearPocketedCoins();
				if (msg.length() > 0)
					SetStatusMsg(msg.toString(), 1);
				AssignNextPlayer(nNumBreakShots > 0 && !shotTimedOut);
				return;
			}
			// Touching any man ends the opening, even if the stroke is a foul.
			bOpeningShot = false;
		}

		int ownPotted = 0;
		boolean queenPotted = false;
		for (int i = 0; i < MAXCOINS; i++)
		{
			if (i == striker || aCoins[i].eActive != Coin.Status.InPocket)
				continue;
			// Index 1 is the queen; it is judged after all the men.
			if (i == 1)
			{
				queenPotted = true;
				continue;
			}
			if (CarromCoinTeam(i) == team)
			{
				// On a foul, your own men go back to the centre; the opponent's men pocketed in
				// the same stroke still go to the opponent's rack.
				if (foul)
					ReturnCoinToCentre(i);
				else
				{
					RackCarromCoin(team, i);
					ownPotted++;
				}
			}
			else
				RackCarromCoin(opp, i);
		}

		boolean queenAwaitsCover = false;
		// The order of the checks matters: a foul first, then dues owed, then cover in the same
		// stroke, then queen before the first man, and otherwise waiting for cover.
		if (queenPotted)
		{
			if (foul)
			{
				ReturnCoinToCentre(1);
				eQueenStatus = QueenStatus.QUEEN_ACTIVE;
				AppendMsg(msg, R.string.ret_queen);
			}
			else if (arrTeams[team].penaltyPoints > 0)
			{
				ReturnCoinToCentre(1);
				eQueenStatus = QueenStatus.QUEEN_ACTIVE;
				AppendMsg(msg, R.string.queen_sunk_due);
			}
			else if (ownPotted > 0)
			{
				CoverQueen(team);
				AppendMsg(msg, R.string.queen_taken);
			}
			else if (arrTeams[team].nCoinCnt == 0)
			{
				ReturnCoinToCentre(1);
				eQueenStatus = QueenStatus.QUEEN_ACTIVE;
				AppendMsg(msg, R.string.foul_queen_sunk_first);
			}
			else
			{
				eQueenStatus = QueenStatus.QUEEN_POCKETED;
				// Earns the next stroke, in which the cover must come.
				queenAwaitsCover = true;
				AppendMsg(msg, R.string.queen_needs_cover);
			}
		}
		else if (eQueenStatus == QueenStatus.QUEEN_POCKETED)
		{
			if (!foul && ownPotted > 0)
			{
				CoverQueen(team);
				AppendMsg(msg, R.string.queen_taken);
			}
			else
			{
				ReturnCoinToCentre(1);
				eQueenStatus = QueenStatus.QUEEN_ACTIVE;
				AppendMsg(msg, R.string.queen_not_covered);
			}
		}

		if (strikerPocketed)
		{
			// Own men pocketed with the striker were already sent back above. One man from the
			// rack pays for the striker, or a due is recorded when the rack is empty.
			if (ReturnCoinFromRack(team))
				AppendMsg(msg, R.string.foul_stkr_sunk_return_dues);
			else
			{
				arrTeams[team].penaltyPoints++;
				AppendMsg(msg, R.string.foul_stkr_sunk_dues_accrued);
			}
			arrTeams[team].foulCount++;
		}
		else if (!foul && arrTeams[team].penaltyPoints > 0 && arrTeams[team].nCoinCnt > 0)
		{
			while (arrTeams[team].penaltyPoints > 0 && ReturnCoinFromRack(team))
				arrTeams[team].penaltyPoints--;
			AppendMsg(msg, R.string.ret_dues);
		}

		// The last man may only go down once the queen is covered
		for (int t = 0; t < nNumTeams; t++)
		{
			// Applies to both teams: a ninth man of either colour sunk before the queen is covered
			// comes back. When it is the shooter's own, the extra stroke is lost.
			if (arrTeams[t].nCoinCnt >= CARROM_MEN && eQueenStatus != QueenStatus.QUEEN_COVERED)
			{
				ReturnCoinFromRack(t);
				AppendMsg(msg, R.string.ret_men);
				if (t == team)
					ownPotted = 0;
			}
		}

		// Stats count only for the player shown as "You".
		if (!foul && ownPotted > 0 && GetPlayerName(nCurPlayer) == "You")
		{
			if (GameSelection.maxCarromMenPottedInSingleStroke < ownPotted)
				GameSelection.maxCarromMenPottedInSingleStroke = ownPotted;
			GameSelection.totalCarromMenPotted += ownPotted;
		}

		// Men queued to a rack or the centre become Inactive now and take their final status when
		// their glide ends. The striker keeps InPocket.
		ClearPocketedCoins();
		// Cash changes by -1 for a foul, or by the number of own men pocketed.
		UpdateCashValue(foul ? -1 : ownPotted);

		// Sinking the opponent's last man gives the opponent the board, even with one's own last
		int winner = -1;
		for (int t = 0; t < nNumTeams; t++)
		{
			// The opponent wins over the shooter: if both teams reach nine men with the queen
			// covered in one stroke, opp is chosen.
			if (arrTeams[t].nCoinCnt >= CARROM_MEN && eQueenStatus == QueenStatus.QUEEN_COVERED && (winner < 0 || t == opp))
				winner = t;
		}
		if (winner >= 0)
		{
			if (msg.length() > 0)
				SetStatusMsg(msg.toString(), foul ? 1 : 0);
			EndCarromBoard(winner);
			return;
		}

		if (msg.length() > 0)
			SetStatusMsg(msg.toString(), foul ? 1 : 0);
		// Another stroke only for a clean stroke that pocketed an own man or left the queen
		// waiting for cover.
		AssignNextPlayer(!foul && (ownPotted > 0 || queenAwaitsCover));
	}

	private void AppendMsg(StringBuilder msg, int resId)
	{
		if (msg.length() > 0)
			msg.append(" ");
		msg.append(_S(resId));
	}

	/**
	 * Team owning carrom man idx: the whites (2..10) belong to the team that opened the board.
	 */
	private int CarromCoinTeam(int idx)
	{
		// Indices 2..10 are team 0 and 11..19 team 1, swapped when team 1 opened the board.
		int t = (idx < 2 + CARROM_MEN) ? 0 : 1;
		return teamsSwapped ? 1 - t : t;
	}

	private void RackCarromCoin(int team, int idx)
	{
		Team t = arrTeams[team];
		// A full rack takes no more men.
		if (t.nCoinCnt >= t.nCoinsArray.length)
			return;
		t.nCoinsArray[t.nCoinCnt] = idx;
		AddMarshalCoin(idx, t.CoinRackPos.x + t.CoinRackIncr.x * t.nCoinCnt,
				t.CoinRackPos.y + t.CoinRackIncr.y * t.nCoinCnt, Coin.Status.Inactive);
		t.nCoinCnt++;
	}

	/**
	 * The queen goes to the end of the covering team's rack (after its nine men).
	 */
	private void CoverQueen(int team)
	{
		Team t = arrTeams[team];
		eQueenStatus = QueenStatus.QUEEN_COVERED;
		nQueenTeam = team;
		// Slot 9, just past the nine men's slots 0..8.
		AddMarshalCoin(1, t.CoinRackPos.x + t.CoinRackIncr.x * CARROM_MEN,
				t.CoinRackPos.y + t.CoinRackIncr.y * CARROM_MEN, Coin.Status.Inactive);
	}

	private boolean ReturnCoinFromRack(int team)
	{
		Team t = arrTeams[team];
		if (t.nCoinCnt <= 0)
			return false;
		// The last man won is the first returned.
		ReturnCoinToCentre(t.nCoinsArray[--t.nCoinCnt]);
		return true;
	}

	/**
	 * Sends a piece to the free spot nearest the centre, spiralling out from it.
	 */
	private void ReturnCoinToCentre(int idx)
	{
		// Rings are r + 0.5 apart, each with 6 × ring spots and ring 0 the centre alone. For a
		// 5.4-unit man the 20 rings reach out to 19 × 5.9 = 112.1.
		float r = aCoins[idx].GetRadius();
		for (int ring = 0; ring < 20; ring++)
		{
			float dist = ring * (r + 0.5f);
			int steps = (ring == 0) ? 1 : 6 * ring;
			for (int k = 0; k < steps; k++)
			{
				float rad = Utils.PI_2 * k / steps;
				float x = dist * Utils.cosf(rad), y = dist * Utils.sinf(rad);
				if (IsSpotFree(idx, x, y))
				{
					AddMarshalCoin(idx, x, y, Coin.Status.Active);
					return;
				}
			}
		}
		// When no spot is free, the piece goes to the centre even if the centre is taken.
		AddMarshalCoin(idx, 0f, 0f, Coin.Status.Active);
	}

	/**
	 * Whether piece idx could stand at (x, y) without touching an active piece or one on its way
	 * to a spot.
	 */
	boolean IsSpotFree(int idx, float x, float y)
	{
		float r = aCoins[idx].GetRadius();
		for (int i = 0; i < MAXCOINS; i++)
		{
			if (i == idx || aCoins[i].eActive != Coin.Status.Active)
				continue;
			float d = r + aCoins[i].GetRadius();
			float dx = aCoins[i].pos.x - x, dy = aCoins[i].pos.y - y;
			if (dx * dx + dy * dy < d * d)
				return false;
		}
		for (int i = 0; i < nMarshalCnt; i++)
		{
			// Ignores the piece itself, and pieces whose glide ends off the board.
			if (arrMI[i].idx == idx || arrMI[i].finalStatus != Coin.Status.Active)
				continue;
			float d = r + aCoins[arrMI[i].idx].GetRadius();
			float dx = arrMI[i].posDest.x - x, dy = arrMI[i].posDest.y - y;
			if (dx * dx + dy * dy < d * d)
				return false;
		}
		return true;
	}

	/**
	 * Scores the board for the winning team and ends the board, or the game at 25 points.
	 */
	private void EndCarromBoard(int winner)
	{
		int loser = (nNumTeams > 1) ? 1 - winner : winner;
		// The loser's men not won. Example: a loser with 4 men in its rack gives 5 points, plus 3
		// if the winner covered the queen while under 22.
		int points = CARROM_MEN - arrTeams[loser].nCoinCnt;
		if (nQueenTeam == winner && arrTeams[winner].nTotalPoints < CARROM_QUEEN_CUTOFF)
			points += CARROM_QUEEN_POINTS;
		arrTeams[winner].nCurPoints = points;
		arrTeams[winner].nTotalPoints += points;
		arrTeams[winner].framesWon++;

		// Team t's first seat is player t, and its partner (with four players) is seat t + 2.
		boolean you = (nNumPlayers == 2) ? areYouThisPlayer(winner) : areYouThisPlayer(winner) || areYouThisPlayer(winner + 2);
		String name = (nNumPlayers == 2) ? GetPlayerName(winner) : _S(R.string.team) + " " + (winner + 1);
		StringBuilder sb = new StringBuilder();
		if (arrTeams[winner].nTotalPoints >= CARROM_GAME_POINTS)
		{
			sb.append(you ? _S(R.string.you_win) : name + " " + _S(R.string.wins));
			if (GameSelection.opponent != GameSelection.Opponent.Self)
				GameSelection.UpdateStats(you ? 1 : 0, you ? 0 : 1, 0);
			SetState(GameState.eGameOver);
		}
		else
		{
			sb.append(you ? _S(R.string.win_board_by) : name + " " + _S(R.string.wins_board_by));
			sb.append(" ").append(points).append(" ").append(_S(R.string.points));
			SetState(GameState.eBoardOver);
		}
		SetStatusMsg(sb.toString(), 0);
		UpdateScorePanel();
	}

	/**
	 * Pocketed men stay where they fell until the rules move them; the stroke's count is cleared.
	 */
	void ClearPocketedCoins()
	{
		for (int i = 0; i < MAXCOINS; i++)
		{
			// The striker is left InPocket for the turn change to deal with.
			if (i != GetStrikerIndex() && aCoins[i].eActive == Coin.Status.InPocket)
				aCoins[i].SetActive(Coin.Status.Inactive);
		}
		nCoinsPocketed = 0;
	}

	/**
	 * Queues piece idx to glide to (x, y) and take finalStatus there.
	 */
	void AddMarshalCoin(int idx, float x, float y, Coin.Status finalStatus)
	{
		if (idx < 0 || idx >= MAXCOINS)
			return;
		MarshalInfo mi = null;
		// A piece already gliding is retargeted from where it is now, not queued twice.
		for (int i = 0; i < nMarshalCnt; i++)
		{
			if (arrMI[i].idx == idx)
			{
				mi = arrMI[i];
				break;
			}
		}
		if (mi == null)
		{
			// With the queue full, the piece is placed at once.
			if (nMarshalCnt >= arrMI.length)
			{
				aCoins[idx].SetPos(x, y);
				aCoins[idx].SetActive(finalStatus);
				return;
			}
			if (arrMI[nMarshalCnt] == null)
				arrMI[nMarshalCnt] = new MarshalInfo();
			mi = arrMI[nMarshalCnt++];
		}
		Coin c = aCoins[idx];
		mi.idx = idx;
		mi.posStart.CopyOf(c.pos);
		mi.posDest.x = x;
		mi.posDest.y = y;
		mi.finalStatus = finalStatus;
		mi.progress = 0f;
		c.ClearVel();
		// A piece heading into the ditch keeps its current height.
		if (finalStatus != Coin.Status.ActiveInWell)
			c.curBaseY = c.boardBaseY;
	}

	private void AnimateMarshalledCoins(float elapsedMs)
	{
		if (nMarshalCnt == 0)
			return;
		// Example: a 16.7 ms frame moves progress by 16.7 / 450 ≈ 0.037, so a glide takes about 27
		// frames.
		float step = elapsedMs / MARSHAL_MS;
		int n = 0;
		for (int i = 0; i < nMarshalCnt; i++)
		{
			MarshalInfo mi = arrMI[i];
			Coin c = aCoins[mi.idx];
			mi.progress += step;
			// An arrived piece is dropped from the queue; its MarshalInfo stays in the array for
			// reuse.
			if (mi.progress >= 1f)
			{
				c.pos.CopyOf(mi.posDest);
				c.ClearVel();
				c.SetActive(mi.finalStatus);
				if (mi.finalStatus != Coin.Status.ActiveInWell)
					c.curBaseY = c.boardBaseY;
				continue;
			}
			// Smoothstep 3t² − 2t³ eases in and out: t = 0.25 gives 0.156, t = 0.5 gives 0.5.
			float p = mi.progress * mi.progress * (3f - 2f * mi.progress);
			c.pos.x = mi.posStart.x + (mi.posDest.x - mi.posStart.x) * p;
			c.pos.y = mi.posStart.y + (mi.posDest.y - mi.posStart.y) * p;
			// Swapping keeps unfinished entries at the front in order, and moves finished objects
			// behind nMarshalCnt.
			arrMI[i] = arrMI[n];
			arrMI[n++] = mi;
		}
		nMarshalCnt = n;
	}

	String _S(int resId)
	{
		// Without a context every text is empty.
		if (context == null)
			return "";
		return context.getResources().getString(resId);
	}

	/**
	 * "You" (this literal, compared by reference in the boards) for the player on this device.
	 */
	String GetPlayerName(int idx)
	{
		if (areYouThisPlayer(idx))
			return "You";
		if (networkPlay)
		{
			if (gsvrClient != null && gsvrClient.virtualBoard != null && gsvrClient.virtualBoard.players != null &&
					idx >= 0 && idx < gsvrClient.virtualBoard.players.length && gsvrClient.virtualBoard.players[idx] != null &&
					gsvrClient.virtualBoard.players[idx].name != null)
				return gsvrClient.virtualBoard.players[idx].name;
			return _S(R.string.player) + " " + (idx + 1);
		}
		if (idx >= 0 && idx < arrPlayers.length && arrPlayers[idx].bComputer)
			return (nNumPlayers > 2) ? _S(R.string.Computer) + " " + idx : _S(R.string.Computer);
		return _S(R.string.player) + " " + (idx + 1);
	}

	/**
	 * Carrom: player's name and the team's game points.
	 */
	String GetPlayerScore(int i)
	{
		StringBuilder sb = new StringBuilder();
		String name = GetPlayerName(i);
		// Names are cut to 12 characters to fit the panel.
		sb.append(name.length() > 12 ? name.substring(0, 12) : name);
		int points = arrTeams[arrPlayers[i].nTeamIdx].nTotalPoints;
		if (Settings.eScorePanelMode == Settings.ScorePanelMode.Classic)
		{
			sb.append("\n");
			// In the Classic layout the right panel (seat 1) puts the number first, mirroring the
			// left panel.
			if (i == 1)
				sb.append(points).append("  ").append(_S(R.string.points));
			else
				sb.append(_S(R.string.points)).append("  ").append(points);
		}
		else
			sb.append("~").append(_S(R.string.points)).append("  ").append(points);
		return sb.toString();
	}

	/**
	 * Carrom: the side whose turn it is shows the colour of its men.
	 */
	void UpdateScorePanel()
	{
		if (arrPlayers == null)
			return;
		int t = arrPlayers[nCurPlayer].nTeamIdx;
		// White when team 0 plays unswapped, or team 1 plays swapped.
		boolean white = (t == 0) != teamsSwapped;
		int img = white ? R.drawable.carr_w : R.drawable.carr_b;
		// Only the side to play shows its image; -1 hides the other side's.
		SetScorePanelText(GetPlayerScore(0), GetPlayerScore(1), t == 0 ? img : -1, t == 1 ? img : -1);
	}

	void RefreshScorePanel()
	{
		if (lastScoreLeft != null)
			SetScorePanelText(lastScoreLeft, lastScoreRight, lastScoreImg1, lastScoreImg2);
		else
			UpdateScorePanel();
	}

	/**
	 * Shows the two score texts and player images (drawable ids; -1 or -2 hide the image) in
	 * GLView's panels, on the UI thread through alertHandler.
	 */
	void SetScorePanelText(final String left, final String right, final int img1, final int img2)
	{
		// Kept even when nothing can be shown, so RefreshScorePanel can send it again later.
		lastScoreLeft = left;
		lastScoreRight = right;
		lastScoreImg1 = img1;
		lastScoreImg2 = img2;
		final Handler h = alertHandler;
		if (h == null || !(context instanceof Activity))
			return;
		final Activity act = (Activity) context;
		h.post(new Runnable()
		{
			public void run()
			{
				View v = act.findViewById(R.id.glview);
				if (!(v instanceof GLView))
					return;
				GLView glv = (GLView) v;
				// Set on the UI thread, once the view exists.
				ScorePanelLeft = glv.leftPnl;
				glv.leftPnl.setVisibility(userHidScorePanels ? View.GONE : View.VISIBLE);
				// The right panel always follows the left panel's visibility.
				glv.rightPnl.setVisibility(glv.leftPnl.getVisibility());
				SetPanel(glv.textView1, glv.imgPlayer1, left, img1);
				SetPanel(glv.textView2, glv.imgPlayer2, right, img2);
			}
		});
	}

	private static void SetPanel(TextView tv, ImageView iv, String text, int img)
	{
		if (tv != null)
			tv.setText(text == null ? "" : text.replace('~', '\n'));
		if (iv != null)
		{
			// Only a positive resource id shows an image; 0, -1 and -2 hide it.
			if (img > 0)
			{
				iv.setImageResource(img);
				iv.setVisibility(View.VISIBLE);
			}
			else
				iv.setVisibility(View.INVISIBLE);
		}
	}

	void SetStatusMsg(String msg, int type)
	{
		SetStatusMsg(msg, type, false);
	}

	void SetStatusMsg(String msg, int type, boolean isActionMsg)
	{
		if (msg != null)
			SendAlert(ALERT_STATUS_MSG, type, isActionMsg ? 1 : 0, msg);
	}

	void ClearStatusMsg()
	{
		SendAlert(ALERT_CLEAR_MSG, 0, 0, null);
	}

	void ClearActionMsg()
	{
		SendAlert(ALERT_CLEAR_MSG, 0, 1, null);
	}

	static void SendAlert(int what, int arg1, int arg2, Object obj)
	{
		Handler h = alertHandler;
		if (h == null)
			return;
		try
		{
			Message.obtain(h, what, arg1, arg2, obj).sendToTarget();
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Adds the stroke's points (-1 for a foul) to the local player's cash for this game.
	 */
	void UpdateCashValue(int points)
	{
		// No cash for a zero result, for a replay, or for a stroke not played on this device.
		if (points == 0 || isReplay || !isSelfPlayer())
			return;
		arrTeams[arrPlayers[nCurPlayer].nTeamIdx].inGameCash += points;
		GameSelection.GameStats stats = CurrentStats();
		if (stats != null)
			stats.cash += points;
	}

	private static GameSelection.GameStats CurrentStats()
	{
		if (GameSelection.boardType == null)
			return null;
		switch (GameSelection.boardType)
		{
		case SquareCarrom: return GameSelection.statsSquareCarrom;
		case HexCarrom: return GameSelection.statsHexCarrom;
		case RoundCarrom: return GameSelection.statsRoundCarrom;
		case Crokinole: return GameSelection.statsCrokinole;
		case Pool8Ball: return GameSelection.statsPoolUS8;
		case Pool9Ball: return GameSelection.statsPoolUS9;
		case Pool6Ball: return GameSelection.statsPoolUS6;
		case Pool10Ball: return GameSelection.statsPoolUS10;
		case Pool3Ball: return GameSelection.statsPoolUS3;
		case Pool7Ball: return GameSelection.statsPoolUS7;
		case Pool8BallUK: return GameSelection.statsPoolUK8;
		case Snooker: return GameSelection.statsSnooker;
		case Snooker6: return GameSelection.statsSnooker6;
		case Snooker10: return GameSelection.statsSnooker10;
		case SnookerDrill2: return GameSelection.statsSnookerDrill2;
		case PoolDrill: return GameSelection.statsPoolDrill;
		case PoolStraight: return GameSelection.statsPoolStraight;
		case PoolDrill2: return GameSelection.statsPoolDrill2;
		case OnePocket: return GameSelection.statsOnePocket;
		case CaromBilliards: return GameSelection.statsCaromBilliards;
		case CaromBilliardsOneCushion: return GameSelection.statsCaromBilliardsOneCushion;
		case Billiard4Ball: return GameSelection.statsBilliard4Ball;
		case BankPool: return GameSelection.statsBankPool;
		case RotationPool: return GameSelection.statsPoolRotation;
		default: return null;
		}
	}

	String getGameName()
	{
		return (GameSelection.boardType == null) ? "" : GameSelection.boardType.toString();
	}

	String GetCueSpinAndTiltText() { return String.format("%.1f", fCueTilt); }

	void DisplayCueSpinTilt()
	{
		String s = GetCueSpinAndTiltText();
		if (s != null)
			SetStatusMsg(s, 0, true);
	}

	/**
	 * The shoot button shows while the local player aims, unless strokes are only swiped.
	 */
	void ShowHideShootBtn()
	{
		showShootBtn = State == GameState.eShootStriker && isSelfPlayer() && Settings.eShootOption != Settings.ShootOptions.Swipe;
	}

	int GetCueSound() { return IPoolManager.STRIKER_SOUND; }
	int GetCoinCoinSound() { return IPoolManager.COINCOIN_SOUND; }
	int GetCoinWallSound() { return IPoolManager.COIN_SOUND; }
	int GetStrikerWallSound() { return IPoolManager.COIN_SOUND; }

	/** soundId is one of IPoolManager's; volume runs 0..100. */
	void PlaySound(int soundId, int volume)
	{
		// Silent while a trajectory preview runs, since the preview resolves collisions too.
		if (Settings.enableSounds && !bSimulating && sounds != null)
			sounds.playSound(soundId, volume);
	}

	/**
	 * Called by the renderer every frame with the scene shader current and the camera applied:
	 * advances the state machine and the stroke by the time since the last frame, then draws the
	 * board, the pieces and the cue.
	 */
	void Render(long ticks)
	{
		// The first frame advances by 0. Gaps are kept to 0..200 ms, so a pause or clock jump does
		// not throw the pieces far in one frame.
		long elapsed = (lastRenderTicks == 0) ? 0 : ticks - lastRenderTicks;
		lastRenderTicks = ticks;
		if (elapsed < 0)
			elapsed = 0;
		else if (elapsed > 200)
			elapsed = 200;
		if (State != seenState)
		{
			seenState = State;
			// The delays of eAutoPlayBegin, eBoardOver and eGameOver and the replay pull-back
			// count from here.
			stateEnterTicks = ticks;
			// A finished game is not resumed
			if (State == GameState.eGameOver)
				DeleteSavedGame();
			// The board's result stays in the score panel until the next board
			if (State == GameState.eBoardOver || State == GameState.eGameOver)
				UpdateScorePanel();
		}

		// Order matters: TrackTurn snapshots the turn before this frame's step can start a stroke,
		// and TrackStroke sees a stroke started in this frame's step.
		AnimateMarshalledCoins(elapsed);
		TrackTurn();
		AdvanceGame(ticks, elapsed);
		TrackStroke();

		RenderMainElements();
		DrawCoins(false);
		RenderRemainingElements();
		RenderAimLines();
	}

	private void AdvanceGame(long ticks, long elapsed)
	{
		// Online play is watched every frame. Off line, the waiting boards are polled only until
		// network play has ended.
		if (networkPlay && gsvrClient != null)
			MonitorNetworkBoard();
		else if (!networkPlay && Settings.pollOnlinePlayers && !netEnded)
			PollOnlinePlayers();
		switch (State)
		{
		case ePositionStriker:
		case eShootStriker:
			cueAnimationPct = 1f;
			// The shot clock runs only in this device's online turn. A timeout still goes through
			// eBeginStroke, but with no impulse.
			if (networkPlay && selfPlayer && shotBeginTick > 0 && SystemClock.elapsedRealtime() - shotBeginTick > SHOT_CLOCK_MS)
			{
				shotTimedOut = true;
				SetState(GameState.eBeginStroke);
			}
			else if (State == GameState.eShootStriker && bStroke && selfPlayer && ticks - lastTrajTicks >= 100)
			{
				lastTrajTicks = ticks;
				CalculateTrajectory();
			}
			break;

		case eBeginStroke:
			// Waits for gliding pieces to settle. ConfirmBeginStroke lets a board hold the stroke.
			if (nMarshalCnt == 0 && ConfirmBeginStroke())
			{
				cueAnimationPct = 1f;
				SetState(GameState.eAnimateBeginStroke);
			}
			break;

		case eAnimateBeginStroke:
			// The cue goes from 1 to 0 in 120 ms, about 7 frames at 60 frames per second.
			cueAnimationPct -= elapsed / CUE_STRIKE_MS;
			if (cueAnimationPct <= 0f)
			{
				cueAnimationPct = 0f;
				BeginStroke();
			}
			break;

		case eAutoPlayAnimateStroke:
		case eReplayAnimateStroke:
			// The pull-back takes 700 ms, then holds 300 ms: the stroke begins 1000 ms after
			// entering the state.
			cueAnimationPct = Math.min(1f, cueAnimationPct + elapsed / CUE_PULLBACK_MS);
			if (ticks - stateEnterTicks >= (long) CUE_PULLBACK_MS + 300)
				SetState(GameState.eBeginStroke);
			break;

		case eStrokeStarted:
			AdvanceStroke(elapsed);
			break;

		case eAutoPlayBegin:
			// The computer starts 700 ms into its turn, once the pieces have settled.
			if (nMarshalCnt == 0 && ticks - stateEnterTicks >= AUTOPLAY_DELAY_MS)
				PlayAutoStroke();
			break;

		case eAutoPlayQuery:
			{
				Vector2f[] ps = new Vector2f[2];
				// The hint is worked out within one frame; eAutoPlayDisplayPoints then draws the
				// plan.
				NotifyAIThinking();
				ComputeAutoplayerStroke(ps);
				NotifyAIDoneThinking();
				SetState(GameState.eAutoPlayDisplayPoints);
			}
			break;

		case eNetworkJoining:
		case eNetworkWaitingForPlayer:
		case eNetworkSyncBoard:
		case eNetworkPlayerActive:
			cueAnimationPct = 1f;
			AdvanceNetworkPlay();
			break;

		case eUpdateScores:
			// Scored once the pieces taken off on the last shot have come to rest
			if (nMarshalCnt == 0)
				UpdateScores();
			break;

		case eBoardOver:
			// 4 s of showing the result, then the next board opens with the next player. A
			// finished game waits 6 s and clears the points.
			if (ticks - stateEnterTicks >= BOARD_OVER_DELAY_MS)
				ResetGame(false, true);
			break;

		case eGameOver:
			if (ticks - stateEnterTicks >= GAME_OVER_DELAY_MS)
				ResetGame(true, true);
			break;

		default:
			break;
		}
	}

	/**
	 * Runs the simulation in fixed frames (tc = 1, a 60th of a second; slow motion runs fewer of
	 * them) until every piece rests, then hands the result to the rules.
	 */
	private void AdvanceStroke(long elapsed)
	{
		// Slow motion feeds a quarter of the real time.
		physicsAccumMs += elapsed * (slowMotion ? 0.25f : 1f);
		int steps = (int) (physicsAccumMs / PHYSICS_FRAME_MS);
		// Example: 40 ms gives 2 frames (33.3 ms) and carries 6.7 ms to the next render.
		physicsAccumMs -= steps * PHYSICS_FRAME_MS;
		if (steps > MAX_STEPS_PER_RENDER)
			steps = MAX_STEPS_PER_RENDER;
		if (steps == 0)
			return;

		boolean moving = true;
		for (int i = 0; i < steps && moving; i++)
		{
			// Each fixed frame is a whole tc; CalculateTrajectory may leave tc otherwise between
			// renders.
			tc = 1f;
			moving = SimulateFrame();
			UpdateRollingRotations();
			if (++strokeFrames > MAX_STROKE_FRAMES)
			{
				for (int k = 0; k < MAXCOINS; k++)
					aCoins[k].ClearVel();
				moving = false;
			}
		}
		if (!moving)
		{
			bStroke = false;
			cuePicked = false;
			SetState(GameState.eStrokeFinished);
			if (networkPlay && gsvrClient != null && !isReplay)
				gsvrClient.StrokeCompleted();
			// A replayed stroke was judged when it was played.
			if (!isReplay)
				AnalyzeStrokeOutcome();
		}
	}

	/**
	 * One frame of tc: repeatedly find the earliest contact (pieces, then the board's walls),
	 * move everything up to it, resolve it, until the frame's time is used; then apply friction.
	 * Returns true while anything moves.
	 */
	private boolean SimulateFrame()
	{
		float remain = tc;
		Coin s = (bSimulating && simStrikerIdx >= 0) ? aCoins[simStrikerIdx] : null;
		for (int iter = 0; remain > 0f && iter < MAX_SUBSTEPS && !trajStop; iter++)
		{
			tc0 = remain;
			o1 = o2 = -1;
			CheckCoinCoinCollision();
			CheckCoinWallCollision(-1);
			// Keeps the step inside the frame's remaining time.
			if (tc0 < 0f)
				tc0 = 0f;
			else if (tc0 > remain)
				tc0 = remain;
			float step = tc0;
			float sx = 0f, sy = 0f;
			if (s != null)
			{
				// The striker's place before the step, so PassesSpecificPos can test the segment
				// it sweeps.
				sx = s.pos.x;
				sy = s.pos.y;
			}
			// Pieces are moved to the contact before it is resolved, so the velocities change at
			// the moment of touching.
			UpdateCoinPositions(-1);
			if (s != null && checkSpecificTrajPos && PassesSpecificPos(sx, sy, s))
			{
				specificTrajPosReached = true;
				trajStop = true;
			}
			// The first piece must still be in play. An o2 below MAXCOINS is a second piece; an o2
			// at or above it is a wall the board found.
			if (o1 >= 0 && o1 < MAXCOINS && IsInPlay(aCoins[o1]))
			{
				if (o2 >= 0 && o2 < MAXCOINS)
				{
					if (IsInPlay(aCoins[o2]))
						ResolveCoinCoinCollision();
				}
				else if (o2 >= MAXCOINS)
					ResolveWallCollision();
			}
			remain -= step;
		}
		// Friction is applied once per frame, after all contacts.
		return UpdateFrameEndVelocities(-1);
	}

	private static boolean IsInPlay(Coin c)
	{
		return c.eActive == Coin.Status.Active || c.eActive == Coin.Status.ActiveInWell;
	}

	/**
	 * Earliest contact between two pieces in play that approach each other, truncated to a
	 * thousandth as the wall checks do; lowers tc0 and records the pair in o1 < o2.
	 */
	private void CheckCoinCoinCollision()
	{
		int striker = bSimulating ? simStrikerIdx : GetStrikerIndex();
		for (int a = 0; a < MAXCOINS; a++)
		{
			Coin A = aCoins[a];
			if (!IsInPlay(A))
				continue;
			for (int b = a + 1; b < MAXCOINS; b++)
			{
				Coin B = aCoins[b];
				// Only pieces at the same status (both on the board, or both in the well) can
				// meet. Pairs where neither piece moves are skipped.
				if (B.eActive != A.eActive || (!A.isMoving && !B.isMoving))
					continue;
				float dx = A.pos.x - B.pos.x, dy = A.pos.y - B.pos.y;
				float vx = A.vel.x - B.vel.x, vy = A.vel.y - B.vel.y;
				float dv = dx * vx + dy * vy;
				// Pieces moving apart, or sliding past, are not a contact, even when they overlap.
				if (dv >= 0f)
					continue;
				float vv = vx * vx + vy * vy;
				// c = |d|² − D². The contact distance is the striker's whenever either piece is
				// the striker, otherwise a man's: two 5.4-unit men give D² = 116.64.
				float c = dx * dx + dy * dy - getDee2(b == striker ? b : a);
				float t1;
				if (c <= 0f)
					t1 = 0f;
				else
				{
					float disc = dv * dv - vv * c;
					if (disc < 0f)
						continue;
					// Earlier root of |d + v·t|² = D², that is vv·t² + 2·dv·t + c = 0.
					t1 = (-dv - Utils.sqrtf(disc)) / vv;
					// Truncated down to a thousandth (0.4567 becomes 0.456), so the step stops
					// just short of touching.
					t1 = (int) (1000f * t1) * 0.001f;
					if (t1 < 0f)
						t1 = 0f;
				}
				// Strict <, so on a tie the first pair found is kept.
				if (t1 < tc0)
				{
					tc0 = t1;
					o1 = a;
					o2 = b;
				}
			}
		}
	}

	/**
	 * Exchanges the normal components of the two velocities with the pair's coefficients.
	 */
	private void ResolveCoinCoinCollision()
	{
		Coin A = aCoins[o1], B = aCoins[o2];
		// n is the unit vector from A to B; only the components along it change, and the sideways
		// parts are kept.
		float nx = B.pos.x - A.pos.x, ny = B.pos.y - A.pos.y;
		float len = Utils.sqrtf(nx * nx + ny * ny);
		// Coincident centres give no direction, and the pieces are left as they are.
		if (len == 0f)
			return;
		nx /= len;
		ny /= len;
		float v1 = A.vel.x * nx + A.vel.y * ny, v2 = B.vel.x * nx + B.vel.y * ny;
		float[] c = GetCollisionCoefArray(o1, o2);
		// Example with two men, e = 0.92, v1 = 10, v2 = 0: A's normal speed becomes 0.4 and B's
		// becomes 9.6.
		float d1 = c[0] * v1 + c[1] * v2 - v1, d2 = c[2] * v1 + c[3] * v2 - v2;
		A.vel.x += d1 * nx;
		A.vel.y += d1 * ny;
		B.vel.x += d2 * nx;
		B.vel.y += d2 * ny;
		A.isMoving = B.isMoving = true;
		A.isSlipping = B.isSlipping = true;
		A.impact = B.impact = true;

		int s = bSimulating ? simStrikerIdx : GetStrikerIndex();
		// The first piece the striker touches is fixed for the rest of the stroke. The break, the
		// rules and nStrokeCollCoin read it.
		if (firstCollIdx < 0)
		{
			if (o1 == s)
				firstCollIdx = o2;
			else if (o2 == s)
				firstCollIdx = o1;
		}
		TrackCoinCollisions();
		if (bSimulating)
		{
			if ((o1 == s || o2 == s) && collectTrajPts)
				AddTrajPt(aCoins[s].pos);
			// The preview stops once the striker has hit maxTrajCoinColls pieces; walls stop it
			// only after more than maxTrajWallColls.
			if ((o1 == s || o2 == s) && ++trajCoinHits >= maxTrajCoinColls)
				trajStop = true;
		}
		else
			PlaySound(GetCoinCoinSound(), ImpactVolume(v1 - v2));
	}

	private void ResolveWallCollision()
	{
		int idx = o1;
		int s = bSimulating ? simStrikerIdx : GetStrikerIndex();
		// Speed before the bounce, for the sound.
		float speed = aCoins[idx].vel.Length();
		// Bit 31 marks that the striker met a wall before any piece.
		if (idx == s && firstCollIdx < 0)
			wallCollBits |= 0x80000000;
		// Bits 0..30 mark pieces 0..30 meeting a wall; higher indices leave no bit.
		if (idx < 31)
			wallCollBits |= 1 << idx;
		ResolveCoinWallCollision();
		if (bSimulating)
		{
			if (idx == s && collectTrajPts)
				AddTrajPt(aCoins[idx].pos);
			if (idx == s && ++trajWallHits > maxTrajWallColls)
				trajStop = true;
		}
		else
			PlaySound(idx == s ? GetStrikerWallSound() : GetCoinWallSound(), ImpactVolume(speed));
	}

	private static int ImpactVolume(float speed)
	{
		// Example: speed 5 gives volume 40. Results are kept in 10..100.
		return (int) Math.max(10f, Math.min(100f, Math.abs(speed) * 8f));
	}

	/**
	 * Contact distance squared of piece idx with an ordinary piece: striker and man for the
	 * striker, two men otherwise.
	 */
	float getDee2(int idx)
	{
		float r1 = aCoins[idx].GetRadius(), r2 = r1;
		int s = GetStrikerIndex();
		if (idx == s && MAXCOINS > 1)
			r2 = aCoins[(s == MAXCOINS - 1) ? 0 : MAXCOINS - 1].GetRadius();
		return (r1 + r2) * (r1 + r2);
	}

	float[] GetCollisionCoefArray(int o1, int o2)
	{
		int s = GetStrikerIndex();
		return (o1 == s) ? sccoll : ((o2 == s) ? cscoll : cccoll);
	}

	float[] GetRevCollisionCoefArray(int n1, int n2)
	{
		int s = GetStrikerIndex();
		return (n1 == s) ? revsccoll : ((n2 == s) ? revcscoll : revcccoll);
	}

	void TrackCoinCollisions() {}

	/**
	 * Walls belong to the board shapes; none here.
	 */
	void CheckCoinWallCollision(int coinIdx) {}

	void ResolveCoinWallCollision() {}

	/**
	 * Moves the moving pieces (all when coinIdx < 0) to the end of the current sub-step.
	 */
	abstract void UpdateCoinPositions(int coinIdx);

	/**
	 * Sliding friction: each moving piece loses GetFriction() * tc of speed. Returns true while
	 * anything moves.
	 */
	boolean UpdateFrameEndVelocities(int coinIdx)
	{
		boolean ret = false;
		int from = (coinIdx < 0) ? 0 : coinIdx, to = (coinIdx < 0) ? MAXCOINS : coinIdx + 1;
		for (int i = from; i < to; i++)
		{
			Coin c = aCoins[i];
			// Reset for every piece in range, moving or not.
			c.tframeRemain = -1f;
			if (!IsInPlay(c) || !c.isMoving)
				continue;
			// Speed drops by friction × tc each frame; a piece slower than that stops outright.
			float v = c.vel.Length(), f = c.GetFriction() * tc;
			if (v > f)
			{
				c.vel.Shrink(f, v);
				ret = true;
			}
			else
				c.ClearVel();
		}
		return ret;
	}

	/**
	 * Turns the pieces by their angular velocity (rolling balls).
	 */
	private void UpdateRollingRotations()
	{
		for (int i = 0; i < MAXCOINS; i++)
		{
			Coin c = aCoins[i];
			float w = c.angVel.Length();
			if (w == 0f || !IsInPlay(c))
				continue;
			// Turns by |ω| × tc radians about ω's unit axis. The new turn is multiplied on the
			// left of the existing one.
			Matrix.setRotateM(rotTmp, 0, Utils.RadToDeg(w * tc), c.angVel.x / w, c.angVel.y / w, c.angVel.z / w);
			Matrix.multiplyMM(rotRes, 0, rotTmp, 0, c.curRotMatrix, 0);
			System.arraycopy(rotRes, 0, c.curRotMatrix, 0, 16);
		}
	}

	boolean ConfirmBeginStroke() { return true; }

	/**
	 * Starts the stroke of the picked piece: snapshots the pieces, clears the stroke's
	 * bookkeeping, applies the cue and enters eStrokeStarted.
	 */
	void BeginStroke()
	{
		int idx = (nPickedCoin >= 0) ? nPickedCoin : GetStrikerIndex();
		// No valid piece to strike: back to positioning.
		if (idx < 0 || idx >= MAXCOINS)
		{
			SetDefaultNextPlayerState();
			return;
		}
		nPickedCoin = idx;
		// Aimed as the player's stroke is while aiming, whoever plays it (the computer, a remote
		// player, a replay): the boards keep their aiming state there (crokinole's disc has not
		// yet left its baseline)
		CalculateTrajectory();
		// Must come before the impulse, since it may rebuild strokePt for both sides.
		SendNetworkStroke(idx);
		// The pieces are snapshotted where the stroke finds them; ReplayStroke restores them from
		// this.
		for (int i = 0; i < MAXCOINS; i++)
			aCoinsHistorical[i].CopyOf(aCoins[i]);

		wallCollBits = 0;
		collisionCount = 0;
		firstCollIdx = -1;
		nCoinsPocketed = 0;
		o1 = o2 = -1;
		autoPlayPointCount = 0;
		nStrokeCollCoin = -1;
		physicsAccumMs = 0f;
		strokeFrames = 0;
		tc = 1f;

		float len = strokePt.sub(aCoins[idx].pos).Length();
		ApplyCueImpulse(idx);
		// No cue sound for a timed-out or empty stroke.
		if (!shotTimedOut && bStroke)
			PlaySound(GetCueSound(), ImpactVolume(len * STROKE_VEL_FACTOR));
		dpadState = DPADState.eUnknown;
		SetState(GameState.eStrokeStarted);
	}

	/**
	 * Carrom and crokinole: the piece leaves towards strokePt with a speed proportional to the
	 * stroke length; nothing moves after a timeout or without a stroke.
	 */
	void ApplyCueImpulse(int pickedCoin)
	{
		Coin c = aCoins[pickedCoin];
		if (!shotTimedOut && bStroke)
		{
			// Speed is the stroke vector × 0.16: a 50-unit pull gives 8 per frame.
			c.vel.x = (strokePt.x - c.pos.x) * STROKE_VEL_FACTOR;
			c.vel.y = (strokePt.y - c.pos.y) * STROKE_VEL_FACTOR;
			// A zero-length stroke leaves the piece at rest.
			c.isMoving = !c.vel.IsZeroVector();
		}
		else
			c.ClearVel();
	}

	// The computer player
	/**
	 * Asks the board for a stroke (up to three tries while it would pocket the striker), places
	 * the striker and lets the cue animation play it.
	 */
	private void PlayAutoStroke()
	{
		Vector2f[] ps = new Vector2f[2];
		boolean found = false;
		NotifyAIThinking();
		// Up to three strokes are asked for. When all of them pocket the striker, the third is
		// played.
		for (int attempt = 0; attempt < 3; attempt++)
		{
			ps[0] = ps[1] = null;
			// A stroke counts only with both the striker position and the stroke vector.
			found = ComputeAutoplayerStroke(ps) && ps[0] != null && ps[1] != null;
			if (!found)
				break;
			autoPlayStrikerPos.CopyOf(ps[0]);
			autoPlayStrokeVec.CopyOf(ps[1]);
			if (!CheckIfStrikerWillBePocketed())
				break;
		}
		NotifyAIDoneThinking();

		int idx = GetStrikerIndex();
		if (!found || idx < 0)
		{
			OnAutoPlayFailed();
			return;
		}
		Coin s = aCoins[idx];
		s.pos.CopyOf(autoPlayStrikerPos);
		s.ClearVel();
		s.SetActive(Coin.Status.Active);
		s.curBaseY = s.boardBaseY;
		nPickedCoin = idx;
		selfPlayer = isSelfPlayer();
		// The stroke point is the striker position plus the stroke vector.
		strokePt = autoPlayStrikerPos.add(autoPlayStrokeVec);
		bStroke = true;
		cuePicked = false;
		// The cue animates its pull-back from 0.
		cueAnimationPct = 0f;
		SetState(GameState.eAutoPlayAnimateStroke);
	}

	void NotifyAIThinking() {}

	void NotifyAIDoneThinking() {}

	void OnAutoPlayFailed()
	{
		SetDefaultNextPlayerState();
	}

	/**
	 * The hint: while the local player positions or aims, the computer works out its stroke
	 * (eAutoPlayQuery) and its plan is drawn (eAutoPlayDisplayPoints); asking again goes back.
	 */
	void QueryAutoPlay()
	{
		autoPlayPointCount = 0;
		// A second press goes back to the state saved by the first.
		if (State == GameState.eAutoPlayDisplayPoints)
			SetState(hintReturnState);
		else if ((State == GameState.ePositionStriker || State == GameState.eShootStriker) && selfPlayer && !networkPlay)
		{
			hintReturnState = State;
			SetState(GameState.eAutoPlayQuery);
		}
	}

	boolean CheckIfStrikerWillBePocketed() { return false; }

	/**
	 * Initial speed to cover from..to under constant friction and arrive with finalVel.
	 */
	float MinRequiredInitVel(Vector2f from, Vector2f to, float finalVel, float friction)
	{
		float dx = to.x - from.x, dy = to.y - from.y;
		// v0² = vf² + 2·f·d. Example: vf = 0, f = 0.05, d = 100 gives v0 = √10 ≈ 3.16.
		return Utils.sqrtf(finalVel * finalVel + 2f * friction * Utils.sqrtf(dx * dx + dy * dy));
	}

	/**
	 * Pre-collision speed of the striking piece that gives the resting target postVel along the
	 * line of centres.
	 */
	float PreCollStrikingVel(float postVel, int strikingIdx, int targetIdx)
	{
		// Uses rev[1], which holds for a resting target: for two men with e = 0.92, about 1.042 ×
		// postVel.
		return GetRevCollisionCoefArray(strikingIdx, targetIdx)[1] * postVel;
	}

	/**
	 * Speed along travelDir whose projection on collAxis is velAlongAxis (both unit vectors).
	 */
	float CalcIncidentVelFromProjection(float velAlongAxis, Vector2f collAxis, Vector2f travelDir)
	{
		float cos = collAxis.Dot(travelDir);
		// The cosine is kept at least 0.1, so grazing or backward angles ask at most 10 × the
		// speed.
		if (cos < 0.1f)
			cos = 0.1f;
		return velAlongAxis / cos;
	}

	/**
	 * Where the striking piece's centre must be when it touches the target at C to send it
	 * towards P.
	 */
	Vector2f StrikingCoinPreCollContactPos(float rStriking, float rTarget, Vector2f P, Vector2f C)
	{
		Vector2f u = C.sub(P);
		u.Normalize();
		// The point lies on the line P→C extended past C, rStriking + rTarget beyond it: 10.8
		// units for two 5.4-unit men.
		return C.add(u.mul(rStriking + rTarget));
	}

	/**
	 * Turns and scales the stroke a little by the skill setting.
	 */
	void IntroduceAutoPlayerError(Vector2f strokeVector)
	{
		if (Settings.eAPSkillLevel == Settings.APSkill.AP_FLAWLESS)
			return;
		float sk = Settings.eAPSkillLevel.getSkillF();
		// The aim turns by up to ±0.5 × skill degrees and the length changes by up to ±2% × skill.
		strokeVector.Rotate2DInPlace(Utils.DegToRad((2f * (float) Math.random() - 1f) * 0.5f * sk));
		strokeVector.mulInPlace(1f + (2f * (float) Math.random() - 1f) * 0.02f * sk);
	}

	/**
	 * Segments AB and CD: 0 when they cross (the point goes to out), 1 when parallel, 2
	 * otherwise.
	 */
	int LinesIntersect(Vector2f A, Vector2f B, Vector2f C, Vector2f D, Vector2f out)
	{
		float rx = B.x - A.x, ry = B.y - A.y, sx = D.x - C.x, sy = D.y - C.y;
		float denom = rx * sy - ry * sx;
		// Parallel or collinear segments (|denom| < 1e-6) count as not crossing.
		if (Math.abs(denom) < 1e-6f)
			return 1;
		float qx = C.x - A.x, qy = C.y - A.y;
		float t = (qx * sy - qy * sx) / denom, u = (qx * ry - qy * rx) / denom;
		// t runs along AB and u along CD; the endpoints themselves count as crossing.
		if (t < 0f || t > 1f || u < 0f || u > 1f)
			return 2;
		out.x = A.x + rx * t;
		out.y = A.y + ry * t;
		return 0;
	}

	/**
	 * Intersection of a ray with the plane n.P = D; false when parallel or behind.
	 */
	boolean GetRayPlaneIntersection(Vector3f rayOrigin, Vector3f rayDirection, Vector3f planeNormal, float D, Vector3f outP)
	{
		float denom = planeNormal.Dot(rayDirection);
		if (Math.abs(denom) < 1e-6f)
			return false;
		float t = (D - planeNormal.Dot(rayOrigin)) / denom;
		// Points behind the ray's origin are rejected.
		if (t < 0f)
			return false;
		outP.x = rayOrigin.x + rayDirection.x * t;
		outP.y = rayOrigin.y + rayDirection.y * t;
		outP.z = rayOrigin.z + rayDirection.z * t;
		return true;
	}

	void SetTrajectoryConfig(int maxFrames, int maxWallColls, int maxCoinColls)
	{
		maxTrajFrames = maxFrames;
		maxTrajWallColls = maxWallColls;
		maxTrajCoinColls = maxCoinColls;
	}

	/**
	 * Plays the aimed stroke (nPickedCoin towards strokePt, only while bStroke) on copies of the
	 * pieces until the striker has hit maxTrajCoinColls pieces, more than maxTrajWallColls walls,
	 * or maxTrajFrames frames pass. Sets nStrokeCollCoin (first piece hit), strikerWillBePocketed
	 * and specificTrajPosReached, and while collectTrajPts the aim lines' trajectory (trajStartPos
	 * and the path); collisions/collisionCount hold the contacts.
	 */
	void CalculateTrajectory()
	{
		nStrokeCollCoin = -1;
		strikerWillBePocketed = false;
		specificTrajPosReached = false;
		int s = (nPickedCoin >= 0) ? nPickedCoin : GetStrikerIndex();
		// Nothing to preview without a stroke. A preview never starts from inside another.
		if (!bStroke || s < 0 || s >= MAXCOINS || bSimulating)
			return;
		if (collectTrajPts)
		{
			trajStartPos.CopyOf(aCoins[s].pos);
			trajPtCount = 0;
		}

		Coin[] live = aCoins;
		// The preview overwrites these; they are put back in finally. collisions and
		// collisionCount keep the preview's contacts.
		int savedPocketed = nCoinsPocketed, savedWallBits = wallCollBits, savedFirst = firstCollIdx;
		int savedO1 = o1, savedO2 = o2;
		float savedTc = tc, savedTc0 = tc0;
		for (int i = 0; i < MAXCOINS; i++)
		{
			Coin c = aCoinsCopy[i];
			c.CopyOf(live[i]);
			// Spin, contact and pocket-fall state are cleared on the copies, so the preview starts
			// from rest.
			c.angVel.clear();
			c.lastContactVel.clear();
			c.isSlipping = c.impact = false;
			c.fallingInPocket = 0;
		}
		// The struck piece is on the table when the stroke is played, even while still in hand
		aCoinsCopy[s].SetActive(Coin.Status.Active);
		// From here every method that reads aCoins works on the copies. The finally block switches
		// back even if the preview throws.
		aCoins = aCoinsCopy;
		bSimulating = true;
		simStrikerIdx = s;
		trajCoinHits = trajWallHits = 0;
		trajStop = false;
		collisionCount = 0;
		firstCollIdx = -1;
		wallCollBits = 0;
		try
		{
			tc = 1f;
			ApplyCueImpulse(s);
			for (int frame = 0; frame < maxTrajFrames && !trajStop; frame++)
			{
				tc = 1f;
				boolean moving = SimulateFrame();
				// A pocketed striker ends the preview.
				if (aCoins[s].eActive == Coin.Status.InPocket)
				{
					strikerWillBePocketed = true;
					break;
				}
				if (!moving)
					break;
			}
			nStrokeCollCoin = firstCollIdx;
			if (collectTrajPts)
			{
				// The last point is where the striker ends.
				AddTrajPt(aCoins[s].pos);
				trajObjVel.Clear();
				if (firstCollIdx >= 0)
				{
					trajObjPos.CopyOf(aCoins[firstCollIdx].pos);
					trajObjVel.CopyOf(aCoins[firstCollIdx].vel);
				}
			}
		}
		finally
		{
			aCoins = live;
			bSimulating = false;
			trajStop = false;
			nCoinsPocketed = savedPocketed;
			wallCollBits = savedWallBits;
			firstCollIdx = savedFirst;
			o1 = savedO1;
			o2 = savedO2;
			tc = savedTc;
			tc0 = savedTc0;
		}
	}

	private void AddTrajPt(Vector2f p)
	{
		// Points beyond the 8 slots are dropped.
		if (trajPtCount >= trajPts.length / 2)
			return;
		trajPts[2 * trajPtCount] = p.x;
		trajPts[2 * trajPtCount + 1] = p.y;
		trajPtCount++;
	}

	private boolean PassesSpecificPos(float x0, float y0, Coin c)
	{
		// Tolerance is a quarter of the radius: 1.35 units for a 5.4-unit piece.
		float tol = 0.25f * c.GetRadius();
		float dx = c.pos.x - x0, dy = c.pos.y - y0;
		float px = specificTrajPos.x - x0, py = specificTrajPos.y - y0;
		float l2 = dx * dx + dy * dy;
		// Nearest point of the step's segment to the target. A zero-length step uses its start.
		float t = (l2 > 0f) ? Math.max(0f, Math.min(1f, (px * dx + py * dy) / l2)) : 0f;
		float ex = px - dx * t, ey = py - dy * t;
		return ex * ex + ey * ey <= tol * tol;
	}

	void setCueTilt(int tilt16, boolean target)
	{
		// 65535 is 90 degrees: 32768 gives 45.0 degrees.
		fCueTilt = tilt16 * 90f / 65535f;
		cueTiltCos = Utils.cosf(Utils.DegToRad(fCueTilt));
		if (target)
			targetCueTilt = tilt16;
	}

	void setCueTiltF(float degrees, boolean target)
	{
		// Truncates: 45 degrees gives 32767.
		setCueTilt((int) (65535f * degrees / 90f), target);
	}

	/**
	 * Tilt (16 bits, 90 degrees = 65535) in the high half and the packed tip offsets in the low
	 * half.
	 */
	int getCueSpinAndTilt()
	{
		// Tilt in bits 16..31, tip offsets in bits 0..15. ApplyNetworkAim unpacks the tilt with
		// >>> so it stays 0..65535.
		return ((int) (fCueTilt * 65535f / 90f) << 16) | (cueTipAB & 0xFFFF);
	}

	/**
	 * Where the cue tip meets the ball: the tip offsets cueTipA (side), cueTipB (height) and depth
	 * cueTipC, with the cue raised by fCueTilt along strikeDir3D.
	 */
	void GetRelativeCueTipImpactPoint(Vector3f out, Vector3f strikeDir3D, Vector2f ballPos, float ballCentreY)
	{
		float th = Utils.DegToRad(fCueTilt);
		float ct = Utils.cosf(th), st = Utils.sinf(th);
		float along = -cueTipC * ct + cueTipB * st;
		// cueTipA lies along (−z, x), at right angles to the stroke in the table plane.
		out.x = ballPos.x + strikeDir3D.x * along - strikeDir3D.z * cueTipA;
		out.y = ballCentreY + cueTipC * st + cueTipB * ct;
		out.z = ballPos.y + strikeDir3D.z * along + strikeDir3D.x * cueTipA;
	}

	/**
	 * The local player drags the picked cue: pulling back sets the power; with swipe shots a
	 * quick push forward shoots.
	 */
	boolean PrepareShootStriker(Coin striker, float radius, float dx, float dy, Vector3f rayOrigin, Vector3f rayDirection)
	{
		// Touch pixels are converted to density-independent units.
		float scale = (renderer != null && renderer.fContentScaleFactor > 0f) ? 1f / renderer.fContentScaleFactor : 1f;
		float d = dy * scale;
		// Flicks count only with non-elastic shots, outside shoot-button mode.
		if (!Settings.elasticShots && Settings.eShootOption != Settings.ShootOptions.ShootButton)
		{
			cueStickAccel.AddSample(d);
			// A forward drag (d < 0) with the cue already pulled back, averaging faster than 600
			// units per second forward over the kept samples, shoots.
			if (d < 0f && cueTipOffset > 0f && cueStickAccel.GetSpeed() < -FLICK_SPEED)
			{
				bStroke = true;
				cuePicked = false;
				SetState(GameState.eBeginStroke);
				return true;
			}
		}
		// Half the drag goes into the pull-back, kept in 0..125: a 40-unit pull back adds 20.
		cueTipOffset = Math.max(0f, Math.min(maxCueTipOffset, cueTipOffset + 0.5f * d));
		bStroke = cueTipOffset > 0f;
		return true;
	}

	/**
	 * Picks the cue stick where it lies: the piece and the stick drawn back from it against the
	 * aim, within the reach a piece of the given radius is picked at; not in front of the piece.
	 */
	boolean TryPickCueStick(int strikerIdx, float radius, float eyeZ, Vector3f rayOrigin, Vector3f rayDirection)
	{
		// A ray parallel to the board cannot meet the picking plane.
		if (strikerIdx < 0 || strikerIdx >= MAXCOINS || rayDirection.y == 0f)
			return false;
		Coin c = aCoins[strikerIdx];
		// The reach grows with eye distance: eyeZ 540 and radius 5.4 give 19.44.
		float snap = (eyeZ / 150f) * radius;
		// The ray is cut at the piece's centre height.
		float t = (c.boardBaseY + c.centerOffset - rayOrigin.y) / rayDirection.y;
		// Touch point relative to the piece, in board coordinates (world z is board y).
		Vector2f q = new Vector2f(rayOrigin.x + rayDirection.x * t - c.pos.x, rayOrigin.z + rayDirection.z * t - c.pos.y);
		Vector2f aim = cueTarget.sub(c.pos);
		if (!aim.IsZeroVector())
			aim = aim.UnitVector().Rotate2D(Utils.DegToRad(birdsEyeView ? birdsEyeViewRot : renderer.fCameraRotY));
		float along = q.Dot(aim);
		// A touch more than a radius ahead of the piece misses. Behind it, the distance is
		// measured to the stick's line; beside it, to the piece's centre.
		if (along > radius || q.sub(aim.mul(Math.min(0f, along))).Length() > snap)
			return false;
		cuePicked = true;
		nPickedCoin = strikerIdx;
		return true;
	}

	private float RayDistance2(Coin c, Vector3f rayOrigin, Vector3f rayDirection)
	{
		// |o × dir|² is the squared distance to the ray's line only when rayDirection has unit
		// length.
		float ox = c.pos.x - rayOrigin.x, oy = c.boardBaseY + c.centerOffset - rayOrigin.y, oz = c.pos.y - rayOrigin.z;
		float cx = oy * rayDirection.z - oz * rayDirection.y;
		float cy = oz * rayDirection.x - ox * rayDirection.z;
		float cz = ox * rayDirection.y - oy * rayDirection.x;
		return cx * cx + cy * cy + cz * cz;
	}

	/**
	 * Picks the striker, or during the opening any man (to turn the rack).
	 */
	boolean TryPickGamePiece(Vector3f rayOrigin, Vector3f rayDirection, float eyeZ)
	{
		int s = GetStrikerIndex(), best = -1;
		float bestD2 = Float.MAX_VALUE, scale = eyeZ / 150f;
		for (int i = 0; i < MAXCOINS; i++)
		{
			Coin c = aCoins[i];
			// The striker can be picked unless the opening forbids moving it. Other pieces only
			// during the opening, and only while Active.
			if (i == s ? (bOpeningShot && !canMoveStrikerOnOpen()) : !(bOpeningShot && c.eActive == Coin.Status.Active))
				continue;
			float d2 = RayDistance2(c, rayOrigin, rayDirection), snap = scale * c.GetRadius();
			if (d2 <= snap * snap && d2 < bestD2)
			{
				bestD2 = d2;
				best = i;
			}
		}
		if (best < 0)
			return false;
		nPickedCoin = best;
		if (best == s)
			aCoins[best].curBaseY = aCoins[best].boardBaseY;
		else
		{
			Vector3f n = new Vector3f(0f, 1f, 0f), P = new Vector3f();
			if (GetRayPlaneIntersection(rayOrigin, rayDirection, n, aCoins[best].boardBaseY, P))
				angleStartX = P.x;
		}
		return true;
	}

	/**
	 * Moves the picked striker to the board point P, kept on the player's baseline.
	 */
	void PositionStriker(Vector3f P)
	{
		int idx = (nPickedCoin >= 0) ? nPickedCoin : GetStrikerIndex();
		if (idx < 0 || idx >= MAXCOINS)
			return;
		tmpPos.x = P.x;
		// World z is board y.
		tmpPos.y = P.z;
		Player pl = arrPlayers[nCurPlayer];
		if (pl.StrikerPt1 != null && pl.StrikerPt2 != null)
		{
			float sx = pl.StrikerPt2.x - pl.StrikerPt1.x, sy = pl.StrikerPt2.y - pl.StrikerPt1.y;
			float l2 = sx * sx + sy * sy;
			if (l2 > 0f)
			{
				// Projected onto the baseline and held to its ends: t = 1.3 becomes Pt2.
				float t = ((tmpPos.x - pl.StrikerPt1.x) * sx + (tmpPos.y - pl.StrikerPt1.y) * sy) / l2;
				t = Math.max(0f, Math.min(1f, t));
				tmpPos.x = pl.StrikerPt1.x + sx * t;
				tmpPos.y = pl.StrikerPt1.y + sy * t;
			}
		}
		Vector2f p = GetBaseLinePosition(tmpPos);
		Coin c = aCoins[idx];
		c.pos.CopyOf(p);
		c.ClearVel();
		c.curBaseY = c.boardBaseY;
		// RePosition until the player drops it.
		c.SetActive(Coin.Status.RePosition);
		bStroke = false;
	}

	/**
	 * The local player takes the striker back in hand.
	 */
	void RevertCueToReposition()
	{
		int idx = GetStrikerIndex();
		if (State != GameState.eShootStriker || !isSelfPlayer() || idx < 0)
			return;
		aCoins[idx].SetActive(Coin.Status.RePosition);
		nPickedCoin = idx;
		nReposIdx = idx;
		// Counts each time the striker is taken back; SaveState keeps the count.
		nReposCnt++;
		bStroke = false;
		cuePicked = false;
		cueTipOffset = 0f;
		SetState(GameState.ePositionStriker);
		dpadState = DPADState.ePositionStriker;
	}

	/**
	 * The overview and back. In the overview the aim turns with birdsEyeViewRot instead of the
	 * camera, so it starts from the camera's turn and the player view comes back at it.
	 */
	void ToggleBirdsEyeView()
	{
		birdsEyeView = !birdsEyeView;
		if (birdsEyeView)
		{
			birdsEyeViewRot = renderer.fCameraRotY;
			ToBirdsEyeViewCam(true);
		}
		else
			FromBirdsEyeViewCam();
	}

	void ToggleSlowMotion()
	{
		if (networkPlay)
		{
			SetStatusMsg(_S(R.string.slomo_no_switch), 0, true);
			return;
		}
		slowMotion = !slowMotion;
		SetStatusMsg(_S(slowMotion ? R.string.slomo_enabled : R.string.slomo_disabled), 0, true);
	}

	void SetNextCameraTarget() {}

	void SetNormalDisplayMode()
	{
		displayMode = DisplayMode.NORMAL;
	}

	boolean IsPerformingTwoFingerCueSpin() { return isPerformingTwoFingerCueSpin; }

	/**
	 * Keys of the local player. Back goes to HandleBackKey and H to the hint. While positioning,
	 * the D-pad moves the striker (HandleKeyPadPositioning) and enter, centre or period put it
	 * down; while aiming, up and down set the pull-back, left and right turn the camera and the
	 * aim with it (the aim itself in the overview), and period, enter or centre shoot
	 * (HandleShootKeyCode, which also takes L and I for the tilt and spin editors, whose values
	 * the D-pad then changes). Tab, 0 and 1 go to HandleKeyCodeTab (called ball and pocket), R
	 * to HandleKeyCodeRearrange during the opening. Keys left unhandled turn the camera.
	 */
	public boolean HandleKeyDown(int keyCode, KeyEvent event, Vector2fFactory factoryV2F)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return HandleBackKey();
		// Apart from back, keys are ignored when the turn isn't this device's.
		if (!selfPlayer)
			return false;
		if (keyCode == KeyEvent.KEYCODE_H)
		{
			QueryAutoPlay();
			return true;
		}
		if (State != GameState.ePositionStriker && State != GameState.eShootStriker)
			return false;
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_TAB:
		case KeyEvent.KEYCODE_0:
		case KeyEvent.KEYCODE_1:
			return HandleKeyCodeTab(keyCode);
		case KeyEvent.KEYCODE_R:
			// Rearranging is only possible during the opening.
			return bOpeningShot && HandleKeyCodeRearrange();
		default:
			break;
		}
		if (State == GameState.ePositionStriker)
		{
			if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_PERIOD)
			{
				nPickedCoin = GetStrikerIndex();
				DropCoin(false, 0f, 0f);
				return true;
			}
			return HandleKeyPadPositioning(keyCode, event);
		}
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_PERIOD:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			return HandleShootKeyCode(KeyEvent.KEYCODE_PERIOD);
		case KeyEvent.KEYCODE_L:
		case KeyEvent.KEYCODE_I:
			return HandleShootKeyCode(keyCode);
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return HandleAimKey(keyCode, event);
		default:
			return false;
		}
	}

	/**
	 * D-pad while aiming: in the tilt editor up and down tilt the cue a degree (0 to 80), in the
	 * spin editor the keys move the tip's contact point; otherwise down pulls the cue back and up
	 * eases it, and left and right turn the aim in the overview (elsewhere the camera turns).
	 */
	private boolean HandleAimKey(int keyCode, KeyEvent event)
	{
		boolean vertical = (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN);
		int sign = (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) ? 1 : -1;
		// A held key steps faster: repeat count 4 gives 5 steps.
		float steps = 1f + event.getRepeatCount();
		switch (displayMode)
		{
		case CUETILT:
			if (!vertical)
				return false;
			// One degree per press whatever the repeat count, kept in 0..80. 80 degrees is 58253.
			setCueTilt((int) (65535f * Math.max(0f, Math.min(80f, fCueTilt + sign)) / 90f), true);
			DisplayCueSpinTilt();
			return true;
		case CUESPIN:
			// Steps of 8, side from cueTipAB's high byte and height from nTargetCueTipB, both kept
			// in 26..230 around the centre 128.
			int a = (cueTipAB >> 8) + (vertical ? 0 : 8 * sign), b = nTargetCueTipB + (vertical ? 8 * sign : 0);
			setCueTipImpactOffset(Math.max(26, Math.min(230, a)), Math.max(26, Math.min(230, b)), !vertical);
			DisplayCueSpinTilt();
			return true;
		default:
			if (!vertical)
			{
				if (!birdsEyeView)
					return false;
				birdsEyeViewRot += sign * steps;
				return true;
			}
			// Down (sign −1) pulls back by 2 per step; up eases it.
			cueTipOffset = Math.max(0f, Math.min(maxCueTipOffset, cueTipOffset - sign * 2f * steps));
			bStroke = cueTipOffset > 0f;
			cuePicked = false;
			return true;
		}
	}

	boolean HandleShootKeyCode(int keyCode)
	{
		if ((keyCode == KeyEvent.KEYCODE_PERIOD || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) && bStroke)
		{
			dpadState = DPADState.eUnknown;
			nPickedCoin = GetStrikerIndex();
			SetState(GameState.eBeginStroke);
			return true;
		}
		return false;
	}

	/**
	 * Carrom and crokinole: left and right slide the striker along the baseline, as the player
	 * sees it.
	 */
	boolean HandleKeyPadPositioning(int keyCode, KeyEvent event)
	{
		if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT)
			return false;
		float amt = 1f + event.getRepeatCount();
		// Left moves by a negative amount, as seen from the camera.
		MoveStrikerSideways(keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -amt : amt);
		return true;
	}

	private void MoveStrikerSideways(float amt)
	{
		int idx = GetStrikerIndex();
		if (idx < 0)
			return;
		Coin c = aCoins[idx];
		// The camera's right in board coordinates: the renderer's pitch axis turned by the
		// camera's turn.
		Vector2f right = vector2fFactory.FetchInit(renderer.pitchAxis.x, renderer.pitchAxis.z);
		right.Rotate2DInPlace(Utils.DegToRad(renderer.fCameraRotY));
		Vector3f P = vector3fFactory.FetchInit(c.pos.x + right.x * amt, c.boardBaseY, c.pos.y + right.y * amt);
		nPickedCoin = idx;
		PositionStriker(P);
		// Each factory is released once for the one vector fetched from it.
		vector3fFactory.Release(1);
		vector2fFactory.Release(1);
	}

	boolean HandleKeyCodeTab(int keyCode) { return false; }

	/**
	 * Carrom: turns the opening rack by five degrees.
	 */
	boolean HandleKeyCodeRearrange()
	{
		initOpeningShotAngle += 5f;
		if (networkPlay && gsvrClient != null)
			gsvrClient.ArrangeForOpeningShot(initOpeningShotAngle);
		ArrangeForOpeningShot();
		return true;
	}

	/**
	 * While aiming, back takes the striker in hand again.
	 */
	boolean HandleBackKey()
	{
		if (State != GameState.eShootStriker || !selfPlayer)
			return false;
		renderer.AddUserCommand(UserCommandType.RevertToReposition);
		return true;
	}

	boolean HandleTrackballEvent(MotionEvent event, Vector2fFactory factoryV2F)
	{
		if (State == GameState.ePositionStriker && selfPlayer)
			return HandleTrackBallPositioning(event, GetStrikerIndex());
		return false;
	}

	/**
	 * Carrom and crokinole: the trackball slides the striker along the baseline.
	 */
	boolean HandleTrackBallPositioning(MotionEvent event, int pickedCoin)
	{
		// Ten board units per unit of trackball x.
		MoveStrikerSideways(10f * event.getX());
		return true;
	}

	// HUD elements, in screen pixels from the bottom left (touches come from the top left)
	static final int HUD_SHOOT = 0, HUD_ZOOM = 1, HUD_AIMBAR = 2, HUD_BIRDSEYE = 3, HUD_HINT = 4, HUD_UNDO = 5,
			HUD_REDO = 6, HUD_REPLAY = 7, HUD_SLOWMO = 8, HUD_ACTION = 9, HUD_SPIN = 10, HUD_TILT = 11, HUD_MENU = 12,
			HUD_EXTRAS = 13, HUD_COUNT = 14;
	private static final float[][] HUD_COLORS = {
		{ 0.9f, 0.2f, 0.1f }, { 0.6f, 0.6f, 0.6f }, { 0.9f, 0.8f, 0.2f }, { 0.2f, 0.5f, 0.9f },
		{ 0.2f, 0.8f, 0.3f }, { 0.8f, 0.5f, 0.1f }, { 0.6f, 0.4f, 0.1f }, { 0.5f, 0.3f, 0.8f },
		{ 0.3f, 0.8f, 0.8f }, { 0.9f, 0.3f, 0.6f }, { 1f, 1f, 1f }, { 0.7f, 0.7f, 0.4f }, { 0.4f, 0.4f, 0.4f },
		{ 0.6f, 0.4f, 0.3f } };
	final HUDObject[] huds = new HUDObject[HUD_COUNT];
	{
		for (int i = 0; i < HUD_COUNT; i++)
			huds[i] = new HUDObject();
	}
	private int hudTouched = -1, hudHighlight = -1;
	private boolean showShootBtn = false;
	private boolean toolsPanelVisible = true;
	float hudAlpha = 0.4f;
	private GameState hintReturnState = GameState.ePositionStriker;

	/**
	 * Lays the HUD out for the surface: the shoot button bottom right with the zoom strip above
	 * it, the tools (the menu and extras buttons on top) in a column on the left, and the
	 * overview's aiming bar along the bottom. The Unified controls layout puts the column beside
	 * the shoot button and the aiming bar on the left; only the Transparent one lets the table
	 * show through the controls.
	 */
	void InitHUDs()
	{
		float w = renderer.clientWidth, h = renderer.clientHeight;
		float m = 8f * renderer.fContentScaleFactor, b = 48f * renderer.fContentScaleFactor;
		// Tool button size for the 11 buttons of the column. Example: h = 720 and scale 1 give
		// (712 / 11) − 8 ≈ 56.7, so t is capped at 48.
		float t = Math.min(b, (h - m) / (HUD_COUNT - HUD_BIRDSEYE) - m);
		boolean unified = (Settings.eGameControlsLayout == Settings.GameControlsLayout.Unified);
		// The shoot button is a 1.5b square: 72 px at scale 1.
		huds[HUD_SHOOT].SetPosBottomUp(w - 1.5f * b - m, m, 1.5f * b, 1.5f * b, 0f, false);
		huds[HUD_ZOOM].SetPosBottomUp(w - b - m, 1.5f * b + 3f * m, b, 0.4f * h, 0f, false);
		huds[HUD_AIMBAR].SetPosBottomUp(unified ? m : 0.2f * w, m, 0.55f * w, 0.6f * b, 0f, false);
		for (int i = HUD_BIRDSEYE; i < HUD_COUNT; i++)
			huds[i].SetPosBottomUp(unified ? w - 1.5f * b - 2f * m - t : m, m + (i - HUD_BIRDSEYE) * (t + m), t, t, 0f, false);
		// Only the Transparent layout is see-through; the touched element always draws at 0.8.
		hudAlpha = (Settings.eGameControlsLayout == Settings.GameControlsLayout.Transparent) ? 0.4f : 1f;
		ShowHideShootBtn();
	}

	boolean IsHUDVisible(int id)
	{
		boolean aiming = (State == GameState.eShootStriker && selfPlayer);
		switch (id)
		{
		case HUD_SHOOT: return showShootBtn;
		case HUD_ZOOM: return toolsPanelVisible && Settings.showZoomButton;
		// Menu and extras ignore toolsPanelVisible, so the extras button can bring the panel back.
		case HUD_MENU: return Settings.showMenuButton;
		case HUD_EXTRAS: return Settings.showExtrasButton;
		case HUD_AIMBAR: return birdsEyeView && aiming;
		case HUD_ACTION: return CanShowActionButton();
		case HUD_SPIN:
		case HUD_TILT: return toolsPanelVisible && useSphericalGamePieces && aiming;
		case HUD_SLOWMO: return toolsPanelVisible && displayShowMotionButton;
		case HUD_UNDO: return toolsPanelVisible && undoState != null && !networkPlay;
		case HUD_REDO: return toolsPanelVisible && redoState != null && !networkPlay;
		case HUD_REPLAY: return toolsPanelVisible && Settings.showReplayButton && canReplay && !networkPlay;
		case HUD_HINT: return toolsPanelVisible && !networkPlay;
		default: return toolsPanelVisible;
		}
	}

	private int HUDAt(float x, float y)
	{
		// Touches count y from the top, the HUD from the bottom.
		float gy = renderer.clientHeight - y;
		for (int i = 0; i < HUD_COUNT; i++)
		{
			HUDObject o = huds[i];
			// On overlap, the visible element with the lowest id wins.
			if (IsHUDVisible(i) && x >= o.xpos && x <= o.xpos + o.width && gy >= o.ypos && gy <= o.ypos + o.height)
				return i;
		}
		return -1;
	}

	/**
	 * A touch going down on a HUD element takes it (the zoom strip zooms while held); going up on
	 * the element it started on presses it. Returns true when the touch belongs to the HUD.
	 */
	boolean HUDHitTest(float x, float y, boolean isUp)
	{
		int hit = HUDAt(x, y);
		if (!isUp)
		{
			hudTouched = hudHighlight = hit;
			isZooming = (hit == HUD_ZOOM);
			return hit >= 0;
		}
		int touched = hudTouched;
		hudTouched = hudHighlight = -1;
		isZooming = false;
		if (touched < 0)
			return false;
		if (hit == touched)
			HUDButtonPressed(touched);
		return true;
	}

	/**
	 * Board commands go through the renderer's queue, to run where the board is drawn.
	 */
	private void HUDButtonPressed(int id)
	{
		switch (id)
		{
		case HUD_SHOOT:
			if (State == GameState.eShootStriker && selfPlayer)
				HandleShootKeyCode(KeyEvent.KEYCODE_PERIOD);
			break;
		case HUD_BIRDSEYE: renderer.AddUserCommand(UserCommandType.ToggleBirdsEyeView); break;
		case HUD_HINT: QueryAutoPlay(); break;
		case HUD_UNDO: renderer.AddUserCommand(UserCommandType.UndoStroke); break;
		case HUD_REDO: renderer.AddUserCommand(UserCommandType.RedoStroke); break;
		case HUD_REPLAY: renderer.AddUserCommand(UserCommandType.ReplayStroke); break;
		case HUD_SLOWMO: renderer.AddUserCommand(UserCommandType.ToggleSlowMotion); break;
		case HUD_ACTION: ActionButtonPressed(); break;
		case HUD_SPIN: HandleShootKeyCode(KeyEvent.KEYCODE_I); break;
		case HUD_TILT: HandleShootKeyCode(KeyEvent.KEYCODE_L); break;
		case HUD_MENU: SendAlert(ALERT_GAME_MENU, 0, 0, null); break;
		case HUD_EXTRAS: renderer.AddUserCommand(UserCommandType.ToggleToolsPnl); break;
		default: break;
		}
	}

	void TestHUDHighlight(float x, float y)
	{
		hudHighlight = (hudTouched >= 0 && HUDAt(x, y) == hudTouched) ? hudTouched : -1;
	}

	boolean AimingBarWasTouched() { return hudTouched == HUD_AIMBAR; }

	boolean ShootButtonWasTouched() { return hudTouched == HUD_SHOOT; }

	void ToggleToolsPnl()
	{
		toolsPanelVisible = !toolsPanelVisible;
	}

	boolean CanShowActionButton() { return false; }

	void ActionButtonPressed() {}

	void NominateBall() {}

	void CallSafety() {}

	/**
	 * The floor shadow, the pedestal, the playing surface and the frame (the frame's pass also
	 * draws the piece shadows and the cue).
	 */
	void RenderMainElements()
	{
		if (Settings.showShadows && Settings.showScenery)
			RenderTableShadows();
		if (useDefaultPedestal)
			Pedestal.Render(gl);
		RenderBoard();
		RenderBorder(Settings.showShadows);
	}

	void RenderBoard() {}

	void RenderBorder(boolean renderShadow) {}

	void RenderRemainingElements() {}

	/**
	 * The HUD as flat translucent quads (the scene shader with uColor 0 and the colour in
	 * uColor2); the touched element shows brighter, and the shoot button fills with the cue's
	 * pull-back.
	 */
	void RenderOverlays(long ticks)
	{
		// Client-side arrays are used, so no buffer may stay bound.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glUniform4f(Shaders.sceneShader.colorUniform, 0f, 0f, 0f, 0f);
		for (int i = 0; i < HUD_COUNT; i++)
		{
			if (!IsHUDVisible(i))
				continue;
			float[] c = HUD_COLORS[i];
			DrawOverlay(huds[i].verts, 4, 2, GLES20.GL_TRIANGLE_STRIP, c[0], c[1], c[2], (i == hudHighlight) ? 0.8f : hudAlpha);
		}
		if (showShootBtn && cueTipOffset > 0f)
		{
			HUDObject o = huds[HUD_SHOOT];
			float[] v = overlayVerts;
			v[0] = v[4] = o.xpos;
			v[1] = v[3] = o.ypos;
			v[2] = v[6] = o.xpos + o.width;
			// The strip's corners go bottom-left, bottom-right, top-left, top-right. The top rises
			// with the pull-back: 62.5 of 125 fills half.
			v[5] = v[7] = o.ypos + o.height * Math.min(1f, cueTipOffset / maxCueTipOffset);
			DrawOverlay(v, 4, 2, GLES20.GL_TRIANGLE_STRIP, 1f, 0.9f, 0.2f, 0.6f);
		}
		GLES20.glUniform4f(Shaders.sceneShader.color2Uniform, 0f, 0f, 0f, 0f);
		// The neutral uniform values the scene shader is left with for later draws.
		GLES20.glUniform4f(Shaders.sceneShader.colorUniform, 1f, 1f, 1f, 1f);
		GLES20.glDisable(GLES20.GL_BLEND);
	}

	/**
	 * Boards with a 3D pass of their own after the HUD (the pool's target-ball inset).
	 */
	void Render3DOverlays(long ticks) {}

	/**
	 * Lines just above the board, drawn with every board's pieces: the computer's plan while the
	 * hint shows, and while the local player aims, the striker's path (the whole path to its
	 * first contact, or its first 20 units for the short cue lines) and the struck piece's way on
	 * (20 units, 60 for the long object line).
	 */
	private void RenderAimLines()
	{
		int s = (nPickedCoin >= 0) ? nPickedCoin : GetStrikerIndex();
		if (s < 0)
			return;
		Settings.CollisionVector cv = Settings.eCollisionVector;
		float[] v = overlayVerts;
		// 0.3 above the piece's base, so the lines clear the surface.
		float y = aCoins[s].boardBaseY + 0.3f;
		int n = 0;
		Shaders.SetSceneMatrixUniforms();
		if (State == GameState.eAutoPlayDisplayPoints)
		{
			for (int i = 0; i < autoPlayPointCount && i < autoPlayPoints.length; i++)
				n = PutPoint(v, n, autoPlayPoints[i].x, y, autoPlayPoints[i].y);
			DrawOverlay(v, n, 3, GLES20.GL_LINE_STRIP, 1f, 1f, 1f, 1f);
		}
		else if (State == GameState.eShootStriker && bStroke && selfPlayer && cv != Settings.CollisionVector.None)
		{
			float x0 = trajStartPos.x, z0 = trajStartPos.y;
			// Short cue lines cover 20 units of path; the others the whole path.
			float left = (cv == Settings.CollisionVector.CueShort || cv == Settings.CollisionVector.CueObjShort) ? 20f : Float.MAX_VALUE;
			n = PutPoint(v, n, x0, y, z0);
			for (int i = 0; i < trajPtCount && left > 0f; i++)
			{
				float dx = trajPts[2 * i] - x0, dz = trajPts[2 * i + 1] - z0, d = Utils.sqrtf(dx * dx + dz * dz);
				// The last segment is cut to the length left: with 20 left and a 30-unit segment,
				// it ends two-thirds along.
				float f = (d > left) ? left / d : 1f;
				left -= d;
				x0 += dx * f;
				z0 += dz * f;
				n = PutPoint(v, n, x0, y, z0);
			}
			DrawOverlay(v, n, 3, GLES20.GL_LINE_STRIP, 1f, 1f, 1f, 1f);
			if (cv != Settings.CollisionVector.CueShort && cv != Settings.CollisionVector.CueLong && !trajObjVel.IsZeroVector())
			{
				// The object line is a fixed 20 or 60 units, whatever the speed.
				float len = ((cv == Settings.CollisionVector.ObjLong) ? 60f : 20f) / trajObjVel.Length();
				n = PutPoint(v, 0, trajObjPos.x, y, trajObjPos.y);
				n = PutPoint(v, n, trajObjPos.x + trajObjVel.x * len, y, trajObjPos.y + trajObjVel.y * len);
				DrawOverlay(v, n, 3, GLES20.GL_LINES, 1f, 1f, 1f, 1f);
			}
		}
	}

	private final float[] overlayVerts = new float[3 * 16];
	private FloatBuffer overlayBuf = null;

	private static int PutPoint(float[] v, int n, float x, float y, float z)
	{
		v[3 * n] = x;
		v[3 * n + 1] = y;
		v[3 * n + 2] = z;
		return n + 1;
	}

	/**
	 * Draws n vertices of size components (the texture coordinates are not used) in one flat
	 * colour.
	 */
	private void DrawOverlay(float[] v, int n, int size, int mode, float r, float g, float b, float a)
	{
		if (n < 2)
			return;
		// Sized once to overlayVerts (48 floats), so n × size must stay within 48.
		if (overlayBuf == null)
			overlayBuf = ByteBuffer.allocateDirect(overlayVerts.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		overlayBuf.clear();
		overlayBuf.put(v, 0, n * size);
		overlayBuf.position(0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		GLES20.glUniform4f(Shaders.sceneShader.colorUniform, 0f, 0f, 0f, 0f);
		GLES20.glUniform4f(Shaders.sceneShader.color2Uniform, r, g, b, a);
		GLES20.glVertexAttribPointer(Shaders.sceneShader.vertexPositionAttribute, size, GLES20.GL_FLOAT, false, 0, overlayBuf);
		// The texture attribute only needs valid data, so it reads the same buffer.
		GLES20.glVertexAttribPointer(Shaders.sceneShader.textureCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, overlayBuf);
		GLES20.glDrawArrays(mode, 0, n);
		GLES20.glUniform4f(Shaders.sceneShader.color2Uniform, 0f, 0f, 0f, 0f);
		GLES20.glUniform4f(Shaders.sceneShader.colorUniform, 1f, 1f, 1f, 1f);
	}

	/**
	 * Darkens the surface under every piece in play with the shadow quad; the caller binds the
	 * shadow texture and sets its texTransform.
	 */
	void RenderShadowsES2()
	{
		Mesh m = Coin.coinShadowQuadMesh;
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		GLES20.glVertexAttribPointer(Shaders.sceneShader.vertexPositionAttribute, 3, GLES20.GL_FLOAT, false, 0, m.verticesBuf);
		GLES20.glVertexAttribPointer(Shaders.sceneShader.textureCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, m.texCoordsBuf);
		GLES20.glUniform4f(Shaders.sceneShader.colorUniform, 1f, 1f, 1f, 1f);
		// With depth writes off, overlapping shadows do not block one another.
		GLES20.glDepthMask(false);
		GLES20.glEnable(GLES20.GL_BLEND);
		// Multiplies the surface colour by the shadow texture, so shadows only darken.
		GLES20.glBlendFunc(GLES20.GL_DST_COLOR, GLES20.GL_ZERO);
		for (int i = 0; i < MAXCOINS; i++)
		{
			Coin c = aCoins[i];
			if (c.eActive != Coin.Status.Active && c.eActive != Coin.Status.RePosition &&
					c.eActive != Coin.Status.ActiveInWell && c.eActive != Coin.Status.PlaceOnBoardValidated)
				continue;
			// Example: radius 5.4 and shadowOffset 3 give a 6.9 half-size, shifted 0.6 in x and z
			// and lifted 0.1.
			float size = c.GetRadius() + 0.5f * c.shadowOffset;
			Shaders.pushModelView();
			MatrixF.translateM(Shaders.mvMatrix.f, c.pos.x + 0.2f * c.shadowOffset, c.curBaseY + 0.1f, c.pos.y + 0.2f * c.shadowOffset);
			MatrixF.scaleM(Shaders.mvMatrix.f, size, 1f, size);
			Shaders.SetSceneMatrixUniforms();
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
			Shaders.popModelView();
		}
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glDepthMask(true);
		Shaders.SetSceneMatrixUniforms();
	}

	/**
	 * Draws a board mesh with the scene shader, from the VBO vboInfoArr[vboIdx] when there is one;
	 * the caller binds the texture and sets colour and texTransform.
	 */
	void RenderComponentES2(Mesh mesh, int vboIdx, boolean useTexture, boolean useColors)
	{
		if (mesh == null)
			return;
		VBOInfo v = (Settings.useVBOs && vboIdx >= 0 && vboIdx < vboInfoArr.length) ? vboInfoArr[vboIdx] : null;
		if (v != null)
		{
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, v.VBOs[0]);
			// One buffer holds vertices, texture coordinates and indices, at VBOInfo's offsets.
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, v.VBOs[0]);
			GLES20.glVertexAttribPointer(Shaders.sceneShader.vertexPositionAttribute, 3, GLES20.GL_FLOAT, false, 0, v.offV());
			GLES20.glVertexAttribPointer(Shaders.sceneShader.textureCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, v.offT());
			// 16-bit indices limit a mesh to 65536 vertices.
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, mesh.numFaces * 3, GLES20.GL_UNSIGNED_SHORT, v.offF());
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		}
		else
		{
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
			GLES20.glVertexAttribPointer(Shaders.sceneShader.vertexPositionAttribute, 3, GLES20.GL_FLOAT, false, 0, mesh.verticesBuf);
			if (mesh.texCoordsBuf != null)
				GLES20.glVertexAttribPointer(Shaders.sceneShader.textureCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, mesh.texCoordsBuf);
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, mesh.numFaces * 3, GLES20.GL_UNSIGNED_SHORT, mesh.facesBuf);
		}
	}

	public void InitGL(GL10 gl, Context context)
	{
		this.gl = gl;
		this.gl11 = (gl instanceof GL11) ? (GL11) gl : null;
		this.context = context;
		// VBOs of the previous context are dropped before new ones are made.
		UninitVBOs();
		InitVBOs();
		// The sound manager is created once and shared by all boards until CleanUp releases it.
		if (sounds == null)
		{
			sounds = new SoundManager(context.getApplicationContext());
			sounds.init();
		}
	}

	void InitVBOs() {}

	/**
	 * Board and frame VBOs, and the cue's.
	 */
	void InitBoardVBOs(Mesh meshBoard, Mesh meshBorder)
	{
		// Without VBO support, or with VBOs off, the meshes are drawn from client arrays.
		if (renderer == null || !renderer.supportsVBOs || !Settings.useVBOs)
			return;
		vboInfoArr[0] = VBOInfo.CreateVBOInfo(gl11, meshBoard);
		vboInfoArr[1] = VBOInfo.CreateVBOInfo(gl11, meshBorder);
		vboInfoArr[2] = VBOInfo.CreateVBOInfo(gl11, cueMesh);
	}

	void UninitVBOs()
	{
		for (int i = 0; i < vboInfoArr.length; i++)
		{
			if (vboInfoArr[i] != null)
				vboInfoArr[i].UninitVBOs(gl11);
			vboInfoArr[i] = null;
		}
	}

	void ToggleVBOs()
	{
		Settings.useVBOs = !Settings.useVBOs;
		UninitVBOs();
		InitVBOs();
		ReinitCoinVBOs();
	}

	void CreateTextures()
	{
		CreateBoardTextures();
		CreateCoinTextures();
	}

	void CleanupTextures()
	{
		for (int i = 0; i < textureIDs.length; i++)
		{
			if (textureIDs[i] != 0)
			{
				GLES20.glDeleteTextures(1, textureIDs, i);
				textureIDs[i] = 0;
			}
		}
		CleanupCoinTextures();
	}

	void CleanupCoinTextures()
	{
		// Coin textures are static and shared by every board.
		if (Coin.coinTexCount > 0)
			GLES20.glDeleteTextures(Coin.coinTexCount, Coin.coinTexIDs, 0);
		for (int i = 0; i < Coin.coinTexIDs.length; i++)
			Coin.coinTexIDs[i] = 0;
		Coin.coinTexCount = 0;
	}

	/**
	 * Reloads the board textures after the skin resource ids changed.
	 */
	void ApplyBoardSkin()
	{
		if (gl == null)
			return;
		for (int i : new int[] { 0, 1, 5 })
		{
			if (textureIDs[i] != 0)
			{
				GLES20.glDeleteTextures(1, textureIDs, i);
				textureIDs[i] = 0;
			}
		}
		CreateBoardTextures();
	}

	void UpdateBoardSkin() {}

	void RotateTableBorders() {}

	void RotateTableColors() {}

	void SetTableColor(int color) {}

	void HideTableColorPicker() {}

	boolean CanRotateCoinTextures() { return false; }

	void RotateCoinTextures() {}

	void ChangeTableSize(int n) {}

	void SwitchScenery()
	{
		Settings.Scenery[] all = Settings.Scenery.values();
		Settings.eScenery = all[(Settings.eScenery.ordinal() + 1) % all.length];
		if (gl != null && renderer != null)
		{
			SkyBox.Cleanup(gl);
			SkyBox.CreateTexture(gl, context, renderer.supportsCubeMap, renderer.supportsVBOs);
		}
	}

	void CleanUp()
	{
		UninitVBOs();
		if (gl != null)
			CleanupTextures();
		if (sounds != null)
		{
			sounds.release();
			sounds = null;
		}
	}

	void OnResume()
	{
		RefreshScorePanel();
	}

	/*
	 * Saved game, undo, redo and replay. The board is snapshotted (SaveState) on the first frame
	 * at rest in each turn; that snapshot is saved to a file for ResumeGame, and the one of the
	 * turn in which the last stroke was played is what UndoStroke goes back to. A replay plays
	 * the last stroke again from that turn's state with the pieces of aCoinsHistorical (where
	 * BeginStroke found them), and then puts the board back as it was.
	 */
	private static final int SAVE_VERSION = 1;
	private byte[] turnState = null, undoState = null, redoState = null, replayTurnState = null, replayReturnState = null;
	private boolean turnSnapshotDue = true, strokeSeen = false, replaying = false, canReplay = false;
	private int replayPicked = -1, replayStriker = -1, replayCueTipAB = 0;
	private boolean replayTimedOut = false;
	private final Vector2f replayStrokePt = new Vector2f();
	private final float[] replayCue = new float[6];	// cueTipOffset, fCueTilt, cueTiltCos, cueTipA, cueTipB, cueTipC

	/**
	 * Before the frame's game step: a finished replay gives the board back, and the first frame
	 * at rest in a turn takes the turn's snapshot and saves it.
	 */
	private void TrackTurn()
	{
		if (replaying)
		{
			// A replay ends once nothing glides and no stroke is under way.
			if (nMarshalCnt == 0 && !IsStrokeInProgress())
				EndReplay();
			return;
		}
		if (State == GameState.eBoardOver || State == GameState.eGameOver)
			turnSnapshotDue = true;
		else if (turnSnapshotDue && nMarshalCnt == 0 &&
				(State == GameState.ePositionStriker || State == GameState.eShootStriker || State == GameState.eAutoPlayBegin))
		{
			// One snapshot per turn, on the first frame at rest waiting for a stroke.
			turnSnapshotDue = false;
			turnState = SaveState();
			if (Settings.resumeLastSession && !networkPlay)
				WriteSavedGame(turnState);
		}
	}

	/**
	 * After the frame's game step: a stroke that has just started is kept for replay, and its
	 * turn's snapshot becomes the one undo goes back to.
	 */
	private void TrackStroke()
	{
		if (State != GameState.eStrokeStarted)
		{
			strokeSeen = false;
			return;
		}
		// Each stroke is recorded once. Replays record nothing.
		if (strokeSeen || replaying)
			return;
		strokeSeen = true;
		// The next turn gets its own snapshot.
		turnSnapshotDue = true;
		replayTurnState = turnState;
		// Undo goes back to the user's own strokes, not the computer's
		if (!arrPlayers[nCurPlayer].bComputer)
		{
			undoState = turnState;
			redoState = null;
		}
		canReplay = true;
		// Everything ReplayStroke needs to strike again as this stroke did.
		replayPicked = nPickedCoin;
		replayStriker = GetStrikerIndex();
		replayStrokePt.CopyOf(strokePt);
		replayTimedOut = shotTimedOut;
		replayCueTipAB = cueTipAB;
		replayCue[0] = cueTipOffset;
		replayCue[1] = fCueTilt;
		replayCue[2] = cueTiltCos;
		replayCue[3] = cueTipA;
		replayCue[4] = cueTipB;
		replayCue[5] = cueTipC;
	}

	private boolean IsStrokeInProgress()
	{
		switch (State)
		{
		case eBeginStroke:
		case eAnimateBeginStroke:
		case eAutoPlayAnimateStroke:
		case eReplayAnimateStroke:
		case eStrokeStarted:
		case eAutoPlayQuery:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Undo, redo and replay wait for a turn at rest (or a drill's finished stroke), and are not
	 * offered online.
	 */
	private boolean IsAtRest()
	{
		if (replaying || networkPlay || nMarshalCnt != 0)
			return false;
		switch (State)
		{
		case ePositionStriker:
		case eShootStriker:
		case eAutoPlayBegin:
		case eStrokeFinished:
			return true;
		default:
			return false;
		}
	}

	/**
	 * The board as bytes: the set-up it belongs to, the turn and rules state, the teams' and
	 * players' pieces, the cue, every piece's place, then the board's own SaveGameExtra.
	 */
	private byte[] SaveState()
	{
		// Everything must fit in 8192 bytes; a put past the end throws. Carrom uses 96 header
		// bytes plus 80 per piece (1600 for 20 pieces), plus the racks.
		ByteBuffer bb = ByteBuffer.allocate(8192);
		// The first four ints name the set-up; RestoreState compares them before touching
		// anything.
		bb.putInt(SAVE_VERSION);
		bb.putInt(MAXCOINS);
		bb.putInt(nNumPlayers);
		bb.putInt(GameSelection.opponent.ordinal());
		bb.putInt(nCurPlayer);
		bb.putInt(nBoardStartPlayer);
		bb.putInt(bOpeningShot ? 1 : 0);
		bb.putInt(nNumBreakShots);
		bb.putInt(eQueenStatus.ordinal());
		bb.putInt(nQueenTeam);
		bb.putInt(teamsSwapped ? 1 : 0);
		bb.putInt(ballInHand);
		bb.putInt(nReposCnt);
		bb.putInt(GetStrikerIndex());
		bb.putFloat(initOpeningShotAngle);
		bb.putFloat(fCueTilt);
		bb.putFloat(cueTiltCos);
		bb.putInt(targetCueTilt);
		bb.putFloat(cueTipA);
		bb.putFloat(cueTipB);
		bb.putFloat(cueTipC);
		bb.putInt(cueTipAB);
		bb.putInt(nTargetCueTipB);
		bb.putFloat(fTargetCueTipB);
		for (Team t : arrTeams)
		{
			bb.putInt(t.nTotalPoints);
			bb.putInt(t.nCurPoints);
			bb.putInt(t.framesWon);
			bb.putInt(t.foulCount);
			bb.putInt(t.penaltyPoints);
			bb.putInt(t.calledPocket);
			bb.putInt(t.inGameCash);
			bb.putInt(t.nCoinCnt);
			// Only the used part of each array is written.
			for (int k = 0; k < t.nCoinCnt; k++)
				bb.putInt(t.nCoinsArray[k]);
		}
		for (Player p : arrPlayers)
		{
			bb.putInt(p.nCoinIdx);
			bb.putInt(p.nCoinCnt);
			for (int k = 0; k < p.nCoinCnt; k++)
				bb.putInt(p.nCoinsArray[k]);
		}
		for (int i = 0; i < MAXCOINS; i++)
		{
			Coin c = aCoins[i];
			bb.putFloat(c.pos.x);
			bb.putFloat(c.pos.y);
			bb.putFloat(c.curBaseY);
			// Ordinal: reordering Coin.Status breaks saves already written.
			bb.putInt(c.eActive.ordinal());
			for (int k = 0; k < 16; k++)
				bb.putFloat(c.curRotMatrix[k]);
		}
		SaveGameExtra(bb);
		// Trimmed to the bytes written.
		byte[] data = new byte[bb.position()];
		bb.flip();
		bb.get(data);
		return data;
	}

	/**
	 * Puts back a board SaveState wrote; false, with the board untouched, when it belongs to
	 * another set-up. A save that can't be read whole starts a new game.
	 */
	private boolean RestoreState(byte[] data)
	{
		ByteBuffer bb = ByteBuffer.wrap(data);
		// 16 bytes is exactly the four set-up ints. A mismatch leaves the board untouched.
		if (data.length < 16 || bb.getInt() != SAVE_VERSION || bb.getInt() != MAXCOINS || bb.getInt() != nNumPlayers ||
				bb.getInt() != GameSelection.opponent.ordinal())
			return false;
		try
		{
			nCurPlayer = bb.getInt();
			nBoardStartPlayer = bb.getInt();
			bOpeningShot = (bb.getInt() == 1);
			nNumBreakShots = bb.getInt();
			// An out-of-range ordinal throws, which is caught below.
			eQueenStatus = QueenStatus.values()[bb.getInt()];
			nQueenTeam = bb.getInt();
			teamsSwapped = (bb.getInt() == 1);
			ballInHand = bb.getInt();
			nReposCnt = bb.getInt();
			SetStrikerIndex(bb.getInt());
			initOpeningShotAngle = bb.getFloat();
			fCueTilt = bb.getFloat();
			cueTiltCos = bb.getFloat();
			targetCueTilt = bb.getInt();
			cueTipA = bb.getFloat();
			cueTipB = bb.getFloat();
			cueTipC = bb.getFloat();
			cueTipAB = bb.getInt();
			nTargetCueTipB = bb.getInt();
			fTargetCueTipB = bb.getFloat();
			for (Team t : arrTeams)
			{
				t.nTotalPoints = bb.getInt();
				t.nCurPoints = bb.getInt();
				t.framesWon = bb.getInt();
				t.foulCount = bb.getInt();
				t.penaltyPoints = bb.getInt();
				t.calledPocket = bb.getInt();
				t.inGameCash = bb.getInt();
				t.nCoinCnt = bb.getInt();
				for (int k = 0; k < t.nCoinCnt; k++)
					t.nCoinsArray[k] = bb.getInt();
			}
			for (Player p : arrPlayers)
			{
				p.nCoinIdx = bb.getInt();
				p.nCoinCnt = bb.getInt();
				for (int k = 0; k < p.nCoinCnt; k++)
					p.nCoinsArray[k] = bb.getInt();
			}
			for (int i = 0; i < MAXCOINS; i++)
			{
				Coin c = aCoins[i];
				c.pos.x = bb.getFloat();
				c.pos.y = bb.getFloat();
				c.curBaseY = bb.getFloat();
				c.eActive = Coin.Status.values()[bb.getInt()];
				for (int k = 0; k < 16; k++)
					c.curRotMatrix[k] = bb.getFloat();
				// A snapshot is taken at rest, so motion and contact state start cleared.
				c.ClearVel();
				c.angVel.clear();
				c.lastContactVel.clear();
				c.isSlipping = c.impact = false;
				c.fallingInPocket = 0;
			}
			LoadGameExtra(bb);
		}
		catch (Exception ex)
		{
			// The fields read before the failure are already overwritten; the reset is what leaves
			// the board consistent.
			ResetGame(true, true);
			return false;
		}
		// Pieces that were gliding stay where they were saved.
		nMarshalCnt = 0;
		return true;
	}

	/**
	 * Boards with more to keep (called balls, the rack, ...) write it after the base data and
	 * read it back in the same order.
	 */
	protected void SaveGameExtra(ByteBuffer bb) {}

	protected void LoadGameExtra(ByteBuffer bb) throws Exception {}

	/**
	 * Hands the restored board's turn to its player, without the turn-start work of
	 * AssignNextPlayer (which would take a fresh disc or move the striker).
	 */
	private void ResumeTurn()
	{
		nMarshalCnt = 0;
		bStroke = false;
		cuePicked = false;
		cueTipOffset = 0f;
		isReplay = false;
		autoPlayPointCount = 0;
		cueTarget.x = cueTarget.y = 0f;
		SetNormalDisplayMode();
		selfPlayer = isSelfPlayer();
		SetNextCameraTarget();
		ResumeNextPlayer();
		ChooseDisplayView();
		UpdateScorePanel();
	}

	private void RestoreTurn(byte[] data)
	{
		if (!RestoreState(data))
			return;
		ResumeTurn();
		// The restored board becomes the turn's snapshot, so it is not taken again.
		turnState = data;
		turnSnapshotDue = false;
		if (Settings.resumeLastSession && !networkPlay)
			WriteSavedGame(data);
	}

	private String SavedGameName()
	{
		// One save file per board type.
		return "savedgame_" + GetGameSvrBoardType() + ".dat";
	}

	private void WriteSavedGame(byte[] data)
	{
		if (context == null)
			return;
		try
		{
			OutputStream os = context.openFileOutput(SavedGameName(), Context.MODE_PRIVATE);
			os.write(data);
			os.close();
		}
		catch (Exception ex)
		{
		}
	}

	private byte[] ReadSavedGame()
	{
		if (context == null)
			return null;
		try
		{
			InputStream is = context.openFileInput(SavedGameName());
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = is.read(buf)) > 0; )
				bos.write(buf, 0, n);
			is.close();
			return bos.toByteArray();
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	private void DeleteSavedGame()
	{
		if (context != null)
			context.deleteFile(SavedGameName());
	}

	/**
	 * Brings back the board saved at the start of the last turn played on this board type (the
	 * renderer asks when Settings.resumeLastSession is on); a save from another set-up (players,
	 * opponent) is ignored.
	 */
	void ResumeGame()
	{
		if (networkPlay)
			return;
		byte[] data = ReadSavedGame();
		if (data == null || !RestoreState(data))
			return;
		ResumeTurn();
		turnState = data;
		turnSnapshotDue = false;
		// Undo, redo and replay do not carry across sessions.
		undoState = redoState = null;
		canReplay = false;
	}

	/**
	 * Goes back to the start of the turn in which the last stroke was played; RedoStroke returns
	 * to the board as it was when undone.
	 */
	void UndoStroke()
	{
		if (undoState == null || !IsAtRest())
			return;
		byte[] data = undoState;
		// Redo goes back to the board as it is now.
		redoState = SaveState();
		undoState = null;
		// The undone stroke's result is gone, so there is nothing to replay.
		canReplay = false;
		RestoreTurn(data);
	}

	void RedoStroke()
	{
		if (redoState == null || !IsAtRest())
			return;
		byte[] data = redoState;
		// Undo goes back to the turn that undo reached.
		undoState = turnState;
		redoState = null;
		canReplay = true;
		RestoreTurn(data);
	}

	/**
	 * Plays the last stroke again: the board goes back to its turn, the pieces to where the
	 * stroke found them, and the cue strikes as it did (the cue follows strokePt, so the player's
	 * aim can't change it); when everything rests the board is put back as it was before the
	 * replay.
	 */
	void ReplayStroke()
	{
		if (!canReplay || !IsAtRest())
			return;
		// Where the board returns after the replay.
		replayReturnState = SaveState();
		if (replayTurnState != null)
			RestoreState(replayTurnState);
		for (int i = 0; i < MAXCOINS; i++)
		{
			Coin c = aCoins[i];
			c.CopyOf(aCoinsHistorical[i]);
			c.ClearVel();
			c.angVel.clear();
			c.lastContactVel.clear();
			c.isSlipping = c.impact = false;
			c.fallingInPocket = 0;
		}
		nMarshalCnt = 0;
		SetStrikerIndex(replayStriker);
		nPickedCoin = replayPicked;
		strokePt.CopyOf(replayStrokePt);
		shotTimedOut = replayTimedOut;
		cueTipAB = replayCueTipAB;
		cueTipOffset = replayCue[0];
		fCueTilt = replayCue[1];
		cueTiltCos = replayCue[2];
		cueTipA = replayCue[3];
		cueTipB = replayCue[4];
		cueTipC = replayCue[5];
		bStroke = true;
		cuePicked = false;
		// Not this device's turn, so input and aim lines stay off.
		selfPlayer = false;
		isReplay = true;
		// isReplay keeps the rules, cash and network away from the stroke. replaying keeps
		// TrackTurn and TrackStroke from snapshotting.
		replaying = true;
		cueAnimationPct = 0f;
		SetState(GameState.eReplayAnimateStroke);
	}

	private void EndReplay()
	{
		replaying = false;
		byte[] data = replayReturnState;
		replayReturnState = null;
		if (RestoreState(data))
			ResumeTurn();
	}

	// Network play
	private static final int NET_PEEK_MS = 5000;		// waiting on a public board or off line: count the waiting boards
	/**
	 * heartBeat is the age in seconds of the opponent's last request.
	 */
	private static final int NET_INACTIVE_SECS = 60;	// the opponent's last request is older: inactive

	boolean netSynced = false;					// the opponent joined and this board took the board's state
	private int netStrokeCount = 0;				// strokes of the virtual board made or replayed here
	private boolean netPassTurn = false;		// this side shot: it passes the turn once both sides completed
	private float netAimX, netAimY, netAimVX, netAimVY, netAimPower;	// the last aim seen; a newer one is the opponent aiming
	private float netOpeningAngle = 0f;
	private int netCalledObjects = 0;
	private String netRackConfig = "";
	private boolean netConceding = false;		// this side conceded the frame
	private boolean netFrameConceded = false;	// the conceded frame was ended here
	private boolean netBoardLeft = false;
	private boolean netOppInactive = false;
	private boolean netNoResponse = false;
	private boolean netEnded = false;			// this board left network play: it joins no more
	private boolean netPlayersWaiting = false;	// off line: the user was told of players waiting online

	/**
	 * Joins the game server's board when a network game starts: the private board named in the
	 * selection, or a public board of this type; the rack goes with the join (the creator's rack
	 * is the board's).
	 */
	void JoinNetworkPlayer()
	{
		if (gsvrClient == null)
			gsvrClient = new GameServerClient(Settings.pollInterval);
		netSynced = netPassTurn = netConceding = netFrameConceded = netBoardLeft = false;
		// An empty board id asks for a public board.
		gsvrClient.JoinVirtualBoard(GameSelection.joinPvt ? GameSelection.privateBoardId : "", GetGameSvrBoardType(),
				GameSelection.yourName, rackConfig);
		SetState(GameState.eNetworkJoining);
	}

	/**
	 * Nothing to do here: a friend's invitation would name a private board, but the social
	 * stand-in never logs in, so no invitation arrives and nothing issues JoinFacebookGame. A game
	 * that FBActivity starts joins its private board as any private network game does.
	 */
	void JoinOnlineGameWithFacebookFriend() {}

	/**
	 * J with players waiting online: an offline game asks whether to leave it and join them.
	 */
	void ShowJoinNetworkAlert()
	{
		if (!networkPlay)
			SendAlert(ALERT_JOIN_ONLINE, 0, 0, null);
	}

	/**
	 * With the game-server setting on, an offline game looks for players waiting online; the
	 * user is told when some are.
	 */
	private void PollOnlinePlayers()
	{
		if (gsvrClient == null)
			gsvrClient = new GameServerClient(Settings.pollInterval);
		if (gsvrClient.boardsAvailable > 0 && !netPlayersWaiting)
			SetStatusMsg(_S(R.string.msg_online), 0);
		netPlayersWaiting = gsvrClient.boardsAvailable > 0;
		if (gsvrClient.okToPollOnlinePlayers(NET_PEEK_MS))
			gsvrClient.PeekAvailableBoards(GetGameSvrBoardType());
	}

	/**
	 * Key C: the chat window, when the chat setting allows chat in this game.
	 */
	void OpenChatWindow()
	{
		if (!networkPlay || gsvrClient == null)
			return;
		if (ChatAllowed())
			SendAlert(ALERT_OPEN_CHAT, 0, 0, null);
		else
			SetStatusMsg(_S(R.string.chat_disabled_msg), 0);
	}

	/**
	 * The chat setting: off, in private games only, or in all games.
	 */
	static boolean ChatAllowed()
	{
		return Settings.eOnlineChat == Settings.OnlineChat.All
				|| (Settings.eOnlineChat == Settings.OnlineChat.Private && GameSelection.joinPvt);
	}

	/**
	 * The network states: joining (the first turn of a network game joins, with the client that
	 * an offline game polled with, if one is left), waiting for the opponent while counting the
	 * other waiting boards, taking the board's state, and the turns.
	 */
	void AdvanceNetworkPlay()
	{
		// The first turn of a network game, or a lost client, joins again, unless network play has
		// ended.
		if (gsvrClient == null || (!netSynced && gsvrClient.myBoardID.length() == 0 && State == GameState.eNetworkPlayerActive))
		{
			if (!netEnded)
				JoinNetworkPlayer();
			return;
		}
		GameServerClient.VirtualBoard vb = gsvrClient.virtualBoard;
		switch (State)
		{
		case eNetworkJoining:
			if (gsvrClient.syncState == GameServerClient.SyncState.JoinedBoard)
				SetState(GameState.eNetworkWaitingForPlayer);
			else if (gsvrClient.syncState == GameServerClient.SyncState.FailedToJoin)
			{
				SetStatusMsg(_S(R.string.network_unavail), 1);
				SetState(GameState.eNone);
			}
			break;
		case eNetworkWaitingForPlayer:
			// The second player has arrived. While waiting on a public board, the other waiting
			// boards are counted.
			if (vb != null && vb.numPlayers > 1)
				SetState(GameState.eNetworkSyncBoard);
			else if (!GameSelection.joinPvt && gsvrClient.okToPollOnlinePlayers(NET_PEEK_MS))
				gsvrClient.PeekAvailableBoards(GetGameSvrBoardType());
			break;
		case eNetworkSyncBoard:
			SyncNetworkBoard(vb);
			break;
		default:
			NetworkPlayerActive(vb);
			break;
		}
	}

	/**
	 * Both players are on the board: take its rack, opening angle and called objects, tell it
	 * whether this side chats, and seat the players by their ids.
	 */
	private void SyncNetworkBoard(GameServerClient.VirtualBoard vb)
	{
		netSynced = true;
		// Strokes already on the board are not replayed here.
		netStrokeCount = vb.strokeCount;
		// Noted now, so the board's current aim isn't taken for a new one.
		NoteNetworkAim(vb);
		netOpeningAngle = vb.openingAngleOffset;
		netCalledObjects = vb.calledObjects;
		netRackConfig = vb.rackConfig;
		if (vb.rackConfig.length() > 0 && !vb.rackConfig.equals(rackConfig))
			SyncRackConfig(vb.rackConfig);
		gsvrClient.EnableChat(ChatAllowed());
		selfPlayer = isSelfPlayer();
		ChooseDisplayView();
		UpdateScorePanel();
		SetState(GameState.eNetworkPlayerActive);
	}

	/**
	 * A turn of a network game. The side that shot passes the turn (the player its rules chose)
	 * once both sides completed the stroke; the opponent's aim shows until its stroke arrives and
	 * is replayed; this side plays once the board gives it the turn.
	 */
	private void NetworkPlayerActive(GameServerClient.VirtualBoard vb)
	{
		if (vb == null || !netSynced)
			return;
		if (netPassTurn)
		{
			// Waits until the board holds this side's stroke and every side has completed it. Then
			// the next player chosen by this side's rules is named.
			if (vb.strokeCount != netStrokeCount || !vb.HasStrokeCompletedForAll())
				return;
			netPassTurn = false;
			gsvrClient.SetNextPlayer(nCurPlayer);
		}
		// The board has strokes this side hasn't played yet.
		if (vb.strokeCount > netStrokeCount)
			PlayNetworkStroke(vb);
		else if (isSelfPlayer())
		{
			// The board must give this device the turn; a conceded frame starts no turn.
			if (vb.curPlayerID == gsvrClient.myPlayerID && vb.status != GameServerClient.BoardStatus.FrameConceded)
			{
				selfPlayer = true;
				SetDefaultNextPlayerState();
			}
		}
		else
			MirrorNetworkAim(vb);
	}

	/**
	 * The opponent's stroke, as the board holds it, played here with the cue's animation.
	 */
	private void PlayNetworkStroke(GameServerClient.VirtualBoard vb)
	{
		// Counted before playing, so the stroke isn't played twice.
		netStrokeCount = vb.strokeCount;
		UpdateNetworkCalledObjects(vb);
		ApplyNetworkOpeningAngle(vb);
		ApplyNetworkAim(vb);
		int idx = GetStrikerIndex();
		// Negative power marks a timed-out stroke; the striker then stays as it is.
		shotTimedOut = vb.strokePower < 0f;
		if (!shotTimedOut)
			aCoins[idx].SetActive(Coin.Status.Active);
		nPickedCoin = idx;
		cuePicked = false;
		cueAnimationPct = 0f;
		SetState(GameState.eReplayAnimateStroke);
	}

	/**
	 * While the opponent aims: its rack, called objects, opening angle and aim as they change.
	 */
	private void MirrorNetworkAim(GameServerClient.VirtualBoard vb)
	{
		if (!vb.rackConfig.equals(netRackConfig))
		{
			netRackConfig = vb.rackConfig;
			// During the opening the opponent's rack is applied; later it is only remembered.
			if (bOpeningShot)
				SyncRackConfig(netRackConfig);
			else
				rackConfig = netRackConfig;
		}
		UpdateNetworkCalledObjects(vb);
		ApplyNetworkOpeningAngle(vb);
		// Any change of place, direction or power counts as a new aim.
		if (vb.strikerPos.x != netAimX || vb.strikerPos.y != netAimY || vb.strokeDir.x != netAimVX ||
				vb.strokeDir.y != netAimVY || vb.strokePower != netAimPower)
			ApplyNetworkAim(vb);
	}

	private void UpdateNetworkCalledObjects(GameServerClient.VirtualBoard vb)
	{
		if (vb.calledObjects != netCalledObjects)
		{
			netCalledObjects = vb.calledObjects;
			UpdateCalledObjects(netCalledObjects);
		}
	}

	/**
	 * The opponent turned the opening arrangement: the rack turns the same here (a pool rack
	 * keeps its balls' order).
	 */
	private void ApplyNetworkOpeningAngle(GameServerClient.VirtualBoard vb)
	{
		if (vb.openingAngleOffset == netOpeningAngle)
			return;
		netOpeningAngle = vb.openingAngleOffset;
		if (bOpeningShot && initOpeningShotAngle != netOpeningAngle)
		{
			// ArrangeForOpeningShot resets the rack, so the rack's order is applied again
			// afterwards.
			String rack = rackConfig;
			initOpeningShotAngle = netOpeningAngle;
			ArrangeForOpeningShot();
			if (rack.length() > 0)
				SyncRackConfig(rack);
		}
	}

	/**
	 * The opponent's aim: the striker or cue ball where it is placed, the stroke point rebuilt
	 * from the stroke vector, and the cue's spin and tilt.
	 */
	private void ApplyNetworkAim(GameServerClient.VirtualBoard vb)
	{
		NoteNetworkAim(vb);
		Coin c = aCoins[GetStrikerIndex()];
		c.pos.x = vb.strikerPos.x;
		c.pos.y = vb.strikerPos.y;
		c.ClearVel();
		c.curBaseY = c.boardBaseY;
		strokePt.x = c.pos.x + vb.strokeDir.x;
		strokePt.y = c.pos.y + vb.strokeDir.y;
		// Power above 0 means the cue is pulled back.
		bStroke = vb.strokePower > 0f;
		// >>> keeps the 16-bit tilt 0..65535 even when the packed int is negative.
		setCueTilt((vb.cueSpin >>> 16) & 0xFFFF, true);
		setCueTipImpactOffset((vb.cueSpin >> 8) & 0xFF, vb.cueSpin & 0xFF, true);
	}

	private void NoteNetworkAim(GameServerClient.VirtualBoard vb)
	{
		netAimX = vb.strikerPos.x;
		netAimY = vb.strikerPos.y;
		netAimVX = vb.strokeDir.x;
		netAimVY = vb.strokeDir.y;
		netAimPower = vb.strokePower;
	}

	/**
	 * This side's stroke goes to the board (power -1 when the shot clock ran out). The stroke
	 * point is rebuilt from the vector sent, as the opponent rebuilds it, so that both sides play
	 * the same stroke.
	 */
	void SendNetworkStroke(int idx)
	{
		if (!networkPlay || gsvrClient == null || isReplay || !isSelfPlayer())
			return;
		Coin c = aCoins[idx];
		float vx = strokePt.x - c.pos.x, vy = strokePt.y - c.pos.y;
		strokePt.x = c.pos.x + vx;
		strokePt.y = c.pos.y + vy;
		netAimX = c.pos.x;
		netAimY = c.pos.y;
		netAimVX = vx;
		netAimVY = vy;
		// −1 for a timed-out shot, 1 for a stroke, 0 for none.
		netAimPower = shotTimedOut ? -1f : (bStroke ? 1f : 0f);
		netOpeningAngle = initOpeningShotAngle;
		gsvrClient.PositionAndShootStriker(c.pos.x, c.pos.y, vx, vy, initOpeningShotAngle, netAimPower,
				getCueSpinAndTilt(), GetCalledObjects(), true);
		// Counted here, so the stroke isn't replayed when the board returns it.
		netStrokeCount++;
		netPassTurn = true;
	}

	/**
	 * Every frame of a joined network game: the opponent leaving or conceding, chat notices, an
	 * inactive opponent and a lost connection.
	 */
	void MonitorNetworkBoard()
	{
		GameServerClient.VirtualBoard vb = gsvrClient.virtualBoard;
		if (vb == null || !netSynced || netBoardLeft)
			return;
		// Two players online: the opponent's id is the other one.
		int opp = 1 - gsvrClient.myPlayerID;
		switch (vb.status)
		{
		case BoardAbandoned:
		case InviteRejected:
			netBoardLeft = true;
			SetStatusMsg(GetPlayerName(opp) + ": " + _S(R.string.stats_aban), 1);
			SetState(GameState.eNone);
			return;
		case FrameConceded:
			// Each conceded frame is handled once.
			if (!netFrameConceded)
				EndConcededFrame(vb);
			break;
		case NoSvrResponse:
			// The message is shown once, until a normal status comes back.
			if (!netNoResponse)
				SetStatusMsg(_S(R.string.network_unavail), 1);
			netNoResponse = true;
			break;
		default:
			// A normal status after a conceded frame allows conceding again.
			if (netFrameConceded && vb.status != GameServerClient.BoardStatus.Unknown)
				netFrameConceded = netConceding = false;
			netNoResponse = false;
			break;
		}

		if (Settings.notifyChatAvailability)
		{
			Settings.notifyChatAvailability = false;
			gsvrClient.EnableChat(ChatAllowed());
		}
		if (!ChatFragment.chatWindowOpen && gsvrClient.chatToastCnt < gsvrClient.chatMsgCount)
		{
			gsvrClient.chatToastCnt = gsvrClient.chatMsgCount;
			GameServerClient.ChatMsg m = gsvrClient.GetLastChatMsg();
			if (m != null && ChatAllowed())
				SetStatusMsg(m.from + ": " + m.msg, 0);
		}

		if (opp >= 0 && opp < vb.players.length && vb.players[opp].heartBeat > NET_INACTIVE_SECS)
		{
			if (!netOppInactive)
				SetStatusMsg(_S(R.string.opp_inactive_msg), 1);
			netOppInactive = true;
		}
		else
			netOppInactive = false;
	}

	/**
	 * A conceded frame goes to the other side. The winner acknowledges it with the opener of the
	 * next frame, which both sides start after the board-over pause.
	 */
	private void EndConcededFrame(GameServerClient.VirtualBoard vb)
	{
		netFrameConceded = true;
		netPassTurn = false;
		netStrokeCount = vb.strokeCount;
		// The conceding side loses.
		int winner = netConceding ? 1 - gsvrClient.myPlayerID : gsvrClient.myPlayerID;
		arrTeams[arrPlayers[winner].nTeamIdx].framesWon++;
		String msg = _S(R.string.frm_conceded_msg);
		if (!netConceding)
		{
			msg += " " + _S(R.string.you_win_frame);
			// The winner names the next frame's opener: the player after this frame's opener.
			gsvrClient.AcknowledgeConceding((nBoardStartPlayer + 1) % nNumPlayers);
		}
		SetStatusMsg(msg, 0);
		SetState(GameState.eBoardOver);
	}

	/**
	 * Leaving a network game, or the screen going away, abandons the board held (a game the
	 * opponent joined counts as forfeited where leaving has a penalty) and stops the client for
	 * good: the board joins no more.
	 */
	void EndNetworkPlay()
	{
		// Set first, so neither the joining nor the offline polling starts again.
		netEnded = true;
		if (gsvrClient != null)
		{
			// Leaving costs a loss only once the opponent has joined.
			if (netSynced && !netBoardLeft && HasPenaltyForNetworkExit())
				GameSelection.UpdateStats(0, 0, 1);
			if (gsvrClient.myBoardID.length() > 0)
				GameServerClient.AbandonBoardAsync(gsvrClient.myBoardID, Integer.toString(gsvrClient.myPlayerID));
			gsvrClient.TerminateThread();
			gsvrClient = null;
		}
		netSynced = false;
	}

	/**
	 * The local player gives up: the game goes to the other side (online, the frame).
	 */
	void ConcedeGame()
	{
		if (networkPlay)
		{
			if (gsvrClient != null && netSynced && !netConceding)
			{
				// Conceding is sent once per frame; the result arrives as FrameConceded.
				netConceding = true;
				gsvrClient.ConcedeFrame();
			}
			return;
		}
		if (!canConcede)
			return;
		if (GameSelection.opponent != GameSelection.Opponent.Self)
			GameSelection.UpdateStats(0, 0, 1);
		SetStatusMsg(_S(R.string.game_conceded), 0);
		SetState(GameState.eGameOver);
		DeleteSavedGame();	// not resumed, even if no frame shows the end
	}

	boolean HasPenaltyForNetworkExit() { return true; }

	int GetCalledObjects() { return 0; }

	void UpdateCalledObjects(int calledObjects) {}

	void SyncRackConfig(String rackConfig) {}
}
