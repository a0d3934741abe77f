/*
 * Runs an 8-ball pool table on top of GameBoard. It builds the wall, pocket and spot layout for
 * rectangular and hexagonal tables at several scales, racks the balls, and lets the player place
 * the cue ball and aim by touch, trackball or keys. For shots it supplies the physics overrides:
 * cue impulse, the wall and corner contact search and response, end-of-frame friction, and the
 * position update with pocket capture. AnalyzeStrokeOutcome then applies the fouls, group
 * assignment (tableOpen), ball in hand and winner rules, and hands the turn on through
 * AssignNextPlayer. Computer turns come from ComputeAutoplayerStroke, which escalates from direct
 * pots to harder shot types and adds skill-based error. The shared state is aCoins (index 0 is the
 * cue ball), walls, pockets, tableOpen, breakingShot, nextLegalBall and State; drawing uses
 * GLES20, with the balls taken from one 4 by 4 texture atlas.
 */
package com.kb.Carrom3D;
import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.kb.Carrom3D.GameSelection.GameSelection;
import com.kb.Carrom3D.Settings.Settings;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Holds sixteen balls (MAXCOINS): the cue ball at cueBallIdx and object balls 1 to 15. Balls 1 to
 * 7 form one group, 9 to 15 the other, and 8 stands alone; the targeting, legality and scoring
 * code below relies on that split.
 */
public class PoolRegular8Ball extends GameBoard 
{
	/**
	 * Packed 0xRRGGBB cloth colours, in the same 24-bit layout that SetTableColor and
	 * CreateBoardTextures split into curClothColor; the entries carry no alpha byte.
	 */
	final static int tableClothColors[] = 
		{
			0x16B250, 0x66A5B2, 0xD5937F, 0x7DCC7F, 0xCC7D81, 0xA3B082,
			0x997F99, 0x33D019, 0x66A5B2, 0x808080, 0x708DB2, 0x5B6D97,
			0x1A4059, 0x22B044, 0x167AB2, 0xB2162F, 0x75AEC6, 0xB5C4F0, 
			0x6D6F80, 0x8C466C, 0xF21A33, 0x66001A, 0xF8F8F8, 0x1A4D1A,
			0x00B366, 0x33CCFF, 0xFF3333, 0xE6E680
			};


	/**
	 * Each lighting material gives ambient, diffuse and specular RGBA plus shininess. The table
	 * and cushion sets differ only in intensity, and railPocketMaterial and pedestalMaterial hold
	 * identical values.
	 */
	static MaterialProperties tableMaterial = new MaterialProperties(
			new float[] { 0.03f, 0.3f, 0.03f, 1.0f },	// ambient
			new float[] { 0.06f, 0.5f, 0.06f, 1.0f },	// diffuse
			new float[] { 0.09f, 0.7f, 0.09f, 1.0f },	// specular
			0.04f);										// shininess

	static MaterialProperties cushionMaterial = new MaterialProperties(
			new float[] { 0.02f, 0.2f, 0.02f, 1.0f },	// ambient
			new float[] { 0.05f, 0.35f, 0.05f, 1.0f },	// diffuse
			new float[] { 0.08f, 0.5f, 0.08f, 1.0f },	// specular
			0.04f);										// shininess

	static MaterialProperties railSideMaterial = new MaterialProperties(
			new float[] { 0.5f, 0.3f, 0.05f, 1.0f },	// ambient
			new float[] { 0.6f, 0.4f, 0.1f, 1.0f },	// diffuse
			new float[] { 0.8f, 0.75f, 0.6f, 1.0f },	// specular
			0.5f);										// shininess

	static MaterialProperties railPocketMaterial = new MaterialProperties(
			new float[] { 0.4f, 0.3f, 0.0f, 1.0f },	// ambient
			new float[] { 0.5f, 0.4f, 0.0f, 1.0f },	// diffuse
			new float[] { 0.7f, 0.5f, 0.0f, 1.0f },	// specular
			0.12f);										// shininess

	static MaterialProperties pedestalMaterial = new MaterialProperties(
			new float[] { 0.4f, 0.3f, 0.0f, 1.0f },	// ambient
			new float[] { 0.5f, 0.4f, 0.0f, 1.0f },	// diffuse
			new float[] { 0.7f, 0.5f, 0.0f, 1.0f },	// specular
			0.12f);										// shininess

	/**
	 * These meshes are shared by every instance and replaced by whichever wall initializer ran
	 * last. InitVBOs uploads table, cushion, rail and cue into vboInfoArr slots 0 to 3, the slot
	 * numbers RenderBoardES2, RenderBorder and RenderCueStick pass to RenderComponentES2. A mesh
	 * change therefore needs UninitVBOs and InitVBOs afterwards, as ChangeTableSize does.
	 */
	static Mesh tableMesh = null;
	static Mesh cushionMesh = null;
	static Mesh railMesh = null;
	static Mesh cueMesh = null;
	/**
	 * Built once at class load. RenderPointers draws it over the called pocket and, raised and
	 * flattened, over the called ball.
	 */
	static Mesh pocketPointer = PoolPocketPointer.CreateMesh();
	
	/**
	 * Float.MIN_VALUE marks that no camera pitch is saved. DropCoin stores the current pitch when
	 * the spin close-up opens; a second tap or HandleShootKeyCode restores that pitch and puts the
	 * marker back.
	 */
	protected float oldCameraPitch = Float.MIN_VALUE;

	/**
	 * State QueryAutoPlay returns to when the auto-play points are dismissed. It records whether
	 * the player was placing the cue ball or shooting when the query began.
	 */
	GameState autoPlayReturnState = GameState.ePositionStriker;

	// Center of the holes
	Vector2f[] pockets = new Vector2f[6];
	// The actual positions of the walls
	Wall[] walls = new Wall[24];
	/**
	 * Selects the rounded-corner layouts instead of the sharp ones in InitializeWalls, for both
	 * table shapes.
	 */
	boolean useRoundedCushions = false;
	
	/**
	 * One entry per pocket: the unit normal of the vector from the table centre to that pocket.
	 * Each wall initializer fills it after shifting the pocket for table scale.
	 */
	Vector2f[] pointerTiltAxis = new Vector2f[6];

	/**
	 * Squared capture distance. Every initializer sets 10.5 squared (110.25), so
	 * UpdateCoinPositions pockets a ball whose centre comes within 10.5 units of its region's
	 * pocket centre.
	 */
	float fallOffPocketDist2 = 0.0f;

	// temporary point location of corner collision
	Vector2f cornerCollPt = new Vector2f();

	/**
	 * The wall initializers only ever assign x, so both spots lie on the long axis at y 0. The
	 * head spot is on the negative x side, where the cue ball starts; the foot spot is on the
	 * positive side, where the rack apex goes.
	 */
	Vector2f headSpot = new Vector2f(0.0f, 0.0f);
	Vector2f footSpot = new Vector2f(0.0f, 0.0f);

	// 1 = normal table size
	float tableScale = 1.0f;
	/**
	 * Size of the D and baulk-line quads, 40 units times tableScale. RenderBoardES2 scales the
	 * unit marker geometry by this value.
	 */
	float dMrkrScale = 40.0f;
	boolean showDMark = false;
	boolean showBaulk = false;

	/**
	 * Bit mask of balls that may be struck first, bit i standing for ball i. SetNextCameraTarget
	 * and ResetGame write it, and isLegalObjectAimedAt reads it.
	 */
	int nextLegalBall = 0;
	/**
	 * Written and read back by SaveGameExtra and LoadGameExtra.
	 */
	int nextBall = -1;
	// For determining whether the balls are open, and if not which ones are his
	// 0 => table open, 1 => first player on solids, 2 => first player on stripes
	int tableOpen = 0;
	/**
	 * True until AnalyzeStrokeOutcome finishes the first stroke of a frame. While it is set: the
	 * break fouls apply, a foul gives ball in hand of kind 1 rather than 2, the auto-player plays
	 * a randomised break, and its aim error is cut to a quarter.
	 */
	boolean breakingShot = true;
	
	/**
	 * Called pocket and called ball, -1 when none. RenderPointers draws a marker for each one that
	 * is set, and both are saved with the game.
	 */
	protected int calledPocket = -1;
	protected int calledBall = -1;

	/**
	 * Candidates written by TryPickCalledBall and TryPickCalledPocket. They change only when a
	 * pick succeeds, so a miss leaves the previous value in place.
	 */
	protected int tryCalledPocket = -1;
	protected int tryCalledBall = -1;
	
	/**
	 * Cue ball index. TryPickCalledBall and ComputeAutoplayerStroke also read aCoins[0] directly
	 * as the cue ball, so this index and those reads must agree.
	 */
	protected int cueBallIdx = 0;
	/**
	 * Table point the camera turns toward: the first ball of the shooter's group still on the
	 * table, the 8 ball once the group is gone, or the foot spot on the opening shot.
	 */
	protected Vector2f nextCameraTarget= new Vector2f();
	/**
	 * Read by CanShowActionButton to decide whether the action button is offered; ResetGame clears
	 * all three flags.
	 */
	protected boolean canCallPushOut = false;
	protected boolean canForceOpponentToShoot = false;
	protected boolean confirming = false;

	Mesh tableMarkers = null;
	/**
	 * Current cloth colour as RGBA floats from 0 to 1. RenderBoardES2 tints cloth and cushions
	 * with it, and DrawCoinsES2 passes it to the ball shader as clothColorUniform.
	 */
	float[] curClothColor = { 0.2f, 0.9f, 0.1f, 1.0f };
	int curClothIdx = 0;
	
	/**
	 * Fixes per-table constants: 16 balls, cue length 208, ground at -128, and tableScale from the
	 * chosen shape. The three rectangular scales are n/7.5 for n of 8, 9 and 7 (1.0666667, 1.2,
	 * 0.93333334), the same formula ChangeTableSize uses. Hexagonal keeps 1.0.
	 */
	PoolRegular8Ball()
	{
		super();

		// Every Wall object must exist before any wall initializer runs, because those methods
		// assign fields of walls[i] rather than creating the walls.
		for (int i = 0; i < walls.length; ++i) walls[i] = new Wall();
		
		textureIDs[0] = textureIDs[1] = textureIDs[2] = 0;
		MAXCOINS = 16;
		useDefaultPedestal = false;
		
		SkyBox.groundZ = -128.0f;
		cueLength = 208.0f;
		
		// Ball in hand of kind 1 keeps the cue ball at or behind headSpot.x in
		// GetBaseLinePosition. AnalyzeStrokeOutcome sets kind 2 after non-break fouls, which lifts
		// that limit.
		ballInHand = 1;

		boardOverType = 1;
		
		maxCueTipOffset = 125.0f;
		maxCuePower = 1.25f;
		
		tableShape = GameSelection.tableShape;

		switch (tableShape)
		{
		case Regular8:
			tableScale = 1.0666667f;
			dMrkrScale = 40.0f * tableScale;
			break;

		case Regular9:
			tableScale = 1.2f;
			dMrkrScale = 40.0f * tableScale;
			break;

		case Regular:
			tableScale = 0.93333334f;
			dMrkrScale = 40.0f * tableScale;
			break;

		default:
			break;
		}
	}

	/**
	 * Appends H only for the hexagonal table, so Pool8BallV18 becomes Pool8BallV18H there and
	 * stays unchanged for every rectangular size.
	 */
	String GetGameSvrBoardType(String boardType)
	{
		switch (tableShape)
		{
		case Hexagonal:
			boardType += "H";
			break;

		default:
			break;
		}

		return boardType;
	}
	
	@Override
	String GetGameSvrBoardType()
	{
		return GetGameSvrBoardType("Pool8BallV18");
	}
	
	/**
	 * Localised label shown beside framesWon in GetPlayerScore.
	 */
	String GetGameName()
	{
		return _S(R.string.stats_games);
	}
	
	/**
	 * Runs the base setup, computes the collision coefficients before ResetGame racks the balls,
	 * and returns the reset result. A failed base setup returns false before any of these steps.
	 */
	@Override
	public boolean Initialize(int nPlayers)
	{
		if (!super.Initialize(nPlayers))
		{
			return false;
		}
		
		CalculateCollisionCoefs();
		
		boolean reset = ResetGame(true, true);
				
		useSphericalGamePieces = true;
		return reset;
	}

	/**
	 * Portrait tilt is 30 or 40 degrees depending on the slender flag. In landscape every shape
	 * uses 15 unless slender; then the larger Regular8 and Regular9 tables get 12 and 11, and
	 * Hexagonal and the rest get 13.
	 */
	@Override
	protected void setupCameraTilts()
	{		
		portraitTilt = Settings.slender ? 30.0f : 40.0f;
		switch (tableShape)
		{
		case Hexagonal:
			landscapeTilt = Settings.slender ? 13.0f : 15.0f;
			break;

		case Regular8:
			landscapeTilt = Settings.slender ? 12.0f : 15.0f;
			break;

		case Regular9:
			landscapeTilt = Settings.slender ? 11.0f : 15.0f;
			break;
			
		default:
			landscapeTilt = Settings.slender ? 13.0f : 15.0f;
			break;
		}		
		
	}

	/**
	 * Consumes the back key only while the cue ball is in hand and the state is shooting; it then
	 * queues a revert so the ball can be placed again. Otherwise it returns false so the key falls
	 * through to other handling.
	 */
	@Override
	boolean HandleBackKey()
	{
		if (ballInHand == 0 || State != GameState.eShootStriker)
		{
			return false;	
		}
		
		renderer.AddUserCommand(UserCommandType.RevertToReposition);
		return true;
	}

	@Override
	void RevertCueToReposition()
	{
		super.RevertCueToReposition();
		SetStatusMsg(_S(R.string.revert_cue_repos), 0, false);		
	}

	/**
	 * Adds a suffix per shape so each table size keeps its own game name; for example, Regular8
	 * yields the base name plus _S8.
	 */
	@Override
	protected String getGameName()
	{
		String gameName = super.getGameName();
		
		switch (tableShape)
		{
		case Regular:
			gameName += "_S";
			break;

		case Regular8:
			gameName += "_S8";
			break;

		case Regular9:
			gameName += "_S9";
			break;

		case Hexagonal:
			gameName += "_H";
			break;

		default:
			break;
		}
		
		return gameName;
	}
	
	/**
	 * Re-racks from a rack string, which must be at least 15 characters of A to Z only. Its first
	 * 15 letters give ball indexes (letter minus A), laid row by row from the apex. Row i holds
	 * i+1 balls at x footSpot.x + xincr*i and y yincr*(2j-i), so slot 4 (row 2, j 1) is the centre
	 * of the rack. A null, short or non-letter string leaves rackConfig and the balls untouched.
	 */
	@Override
	void SyncRackConfig(String rackConfig)
	{
		if (rackConfig != null && rackConfig.length() >= 15 &&
			rackConfig.matches("[A-Z]*"))
		{
			this.rackConfig = rackConfig;
			float xc = this.footSpot.x;
			float yincr = PoolBall.radius + coinGap;
			// Rows are sqrt(3)*yincr apart while balls in a row are 2*yincr apart. A ball and its
			// diagonal neighbour are then sqrt(3y² + y²) = 2y apart, so every neighbouring pair
			// keeps the same gap.
			float xincr = Utils.sqrtf(3.0f) * yincr;
			
			for (int i = 0, k = 0; i < 5; ++i)
			{
				for (int j = 0; j <= i; ++j, ++k)
				{
					int a = rackConfig.charAt(k) - 'A';
					aCoins[a].SetPos(xc + xincr * i, yincr * (2 * j - i));
				}
			}
		}
	}
	
	@Override
	protected boolean HandleKeyCodeRearrange()
	{
		return true;
	}
	
	@Override
	protected void SetNormalDisplayMode()
	{
		displayMode = DisplayMode.NORMAL;		
	}
	
	@Override
	protected boolean HandleShootKeyCode(int keyCode)
	{
		boolean ret = true;
		int resetView = 0;
		
		if (displayMode == DisplayMode.CUESPIN) resetView = 1;
		
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_L: 
			if (displayMode == DisplayMode.CUETILT)
			{
				displayMode = DisplayMode.NORMAL; 
			}
			else
			{
				displayMode = DisplayMode.CUETILT;
			}
			break;

		case KeyEvent.KEYCODE_I: 
			if (displayMode == DisplayMode.CUESPIN)
			{
				displayMode = DisplayMode.NORMAL;				
			}
			else
			{
				displayMode = DisplayMode.CUESPIN;
				resetView = 2;
			}
			break;
			
			
		case KeyEvent.KEYCODE_PERIOD:
			// Starting the stroke picks the cue ball, clears the auto-play points and d-pad mode,
			// and moves to eBeginStroke.
			if (bStroke)
			{
				displayMode = DisplayMode.NORMAL;
				autoPlayPointCount = 0;				
				dpadState = DPADState.eUnknown;
				nPickedCoin = GetStrikerIndex();
				SetState(GameState.eBeginStroke);
			}
			else
			{				
				ret = false;
			}
			break;

		default:
			break;
		}

		// restore the camera pitch saved before the cue view was changed
		if (resetView != 2 && oldCameraPitch != Float.MIN_VALUE)
		{
			// Returns the camera to the normal aiming distance (440 or 390 times tableScale) at
			// the pitch saved before the close-up.
			renderer.AnimateCameraTo(
					this.cueTarget.x, camY1, this.cueTarget.y, 
					this.trajStartPos.x, camY1, this.trajStartPos.y, 
					(isLandscape ? 440.0f : 390.0f) * tableScale, 
					oldCameraPitch, 
					renderer.fCameraRotY);

			oldCameraPitch = Float.MIN_VALUE;
		}
		
		return ret;
	}
		
	@Override
	protected int GetStrikerIndex()
	{
		return cueBallIdx;
	}
	
	/**
	 * Racks a new frame. The cue ball goes to the head spot and the 8 ball to the centre of the
	 * triangle. One random solid (1 to 6) and one random stripe (9 to 14) take the two back
	 * corners, and the other twelve balls are shuffled into the remaining slots. The layout is
	 * recorded in rackConfig as 15 letters (ball index plus A per slot). Every ball then gets zero
	 * linear and angular velocity, Active status, its board height and a common orientation.
	 */
	@Override
	public void ArrangeForOpeningShot()
	{
		bOpeningShot = true;
		breakingShot = true;

		float xc = footSpot.x;
		float yincr = PoolBall.radius + coinGap;
		float xincr = Utils.sqrtf(3.0f) * yincr;

		List<Integer> available = new ArrayList<Integer>();
		// Math.random() stays below 1, so base1 is 1 to 6 and base2 is 9 to 14.
		int base1 = ((int) (Math.random() * 6)) + 1;
		int base2 = ((int) (Math.random() * 6)) + 9;
		
		for (int i = 1; i < MAXCOINS; ++i)
		{
			if (i == base1 || i == base2 || i == 8) continue;
			available.add(new Integer(i));
		}
		
		aCoins[cueBallIdx].pos.x = headSpot.x;
		aCoins[cueBallIdx].pos.y = 0;

		// The back corners of row 4 sit at x xc + 4*xincr and y ±4*yincr. base1 at +4*yincr fills
		// slot 14 (j 4) and base2 at -4*yincr fills slot 10 (j 0), matching the letters written
		// into sz below.
		aCoins[base1].pos.x = aCoins[base2].pos.x = xc + xincr * 4.0f;
		aCoins[base1].pos.y = yincr * 4.0f;
		aCoins[base2].pos.y = -aCoins[base1].pos.y;
		aCoins[8].pos.x = xc + xincr * 2.0f;
		aCoins[8].pos.y = 0.0f;

		char[] sz = new char[15];
		sz[4] = (char) (8 + 'A');
		sz[10] = (char) (base2 + 'A');
		sz[14] = (char) (base1 + 'A');
		
		// k counts every triangle slot, including the three pre-filled ones the loop skips, so
		// sz[k] stays aligned with the row and column being placed.
		for (int i = 0, k = -1; i < 5; ++i)
		{
			for (int j = 0; j <= i; ++j)
			{
				++k;
				if (i == 2 && j == 1) continue;
				if (i == 4 && (j == 0 || j == 4)) continue;
				int idx = ((int) (Math.random() * available.size()));
				// Keeps the index inside the list even if the product ever reached the list size.
				if (idx == available.size()) --idx;
				int a = available.remove(idx).intValue();
				
				sz[k] = (char) (a + 'A');
				aCoins[a].SetPos(xc + xincr * i, yincr * (2 * j - i));
			}
		}

		// Fifteen-letter rack record, in the format SaveGameExtra writes and SyncRackConfig reads.
		rackConfig = String.copyValueOf(sz);
		
		// One shared orientation, 135 degrees about z then 90 about y, copied into every ball. The
		// fetched matrix goes back to the factory through the Release(1) below.
		final MatrixF tmpM1 = matrixFFactory.Fetch();
		Matrix.setIdentityM(tmpM1.f, 0);
		Matrix.rotateM(tmpM1.f, 0, 135.0f, 0, 0, 1);
		Matrix.rotateM(tmpM1.f, 0, 90.0f, 0, 1, 0);
		
		for (int i = 0; i < MAXCOINS; ++i)
		{
			aCoins[i].ClearVel();
			aCoins[i].angVel.clear();			
			aCoins[i].SetActive(Coin.Status.Active);
			aCoins[i].curBaseY = aCoins[i].boardBaseY;
			System.arraycopy(tmpM1.f, 0, aCoins[i].curRotMatrix, 0, 16);
		}
		
		matrixFFactory.Release(1);
	}
	
	/**
	 * Shows a placement or shooting prompt only for a human on the current turn with prompts
	 * enabled, and clears the action message for every other state. PreviousState is saved before
	 * State changes, so ShowHideShootBtn already sees the new state.
	 */
	@Override
	void SetState(GameBoard.GameState state)
	{
		switch(state)
		{
			case ePositionStriker:
				if (!Settings.hidePrompts && !arrPlayers[nCurPlayer].bComputer)
				{
					SetStatusMsg(_S(R.string.place_cue), 0, true);
				}
				break;
	
			case eShootStriker:
				if (!Settings.hidePrompts && !arrPlayers[nCurPlayer].bComputer)
				{
					SetStatusMsg(_S(R.string.shoot_stkr), 0, true);
				}
				break;
				
			default:
				ClearActionMsg();
				break;
		}
				
		PreviousState = State;
		State = state;
		ShowHideShootBtn();
	}
		
	/* pairs of (back along the shot line, sideways) offsets tried for a ball in hand */
	protected final int[] ballInHandOffsets =
		{
			40, 0,
			40, -10,
			40, 10,
			40, -30,
			40, 30,

			20, 0,
			20, -10,
			20, 10,

			60, 0,
			60, -20,
			60, 20,
			60, -40,
			60, 40,

			12, 0
		};

	// Pool-specific handling of ball and table textures, board skins, camera placement,
	// turn setup and score text, plus touch positioning of the cue ball.
	@Override
	void CalculateCollisionCoefs()
	{
		e = networkPlay ? 0.92f : Settings.restitution;		// network play uses a fixed restitution
		
		// These are the one-dimensional collision factors with restitution e: for striker speed v1
		// and target speed v2, v1' = c0*v1 + c1*v2 and v2' = c2*v1 + c3*v2. sccoll is the cue ball
		// striking an object ball, cscoll the reverse, and cccoll two equal masses. With e 0.92
		// the equal-mass factors are 0.04 and 0.96, close to a plain exchange of speeds.
		float m1 = PoolBall.cuemass, m2 = PoolBall.mass;
		sccoll[0] = (m1 - e * m2 ) / (m1 + m2);
		sccoll[1] = ((e + 1) * m2 ) / (m1 + m2);
		sccoll[2] = ((e + 1) * m1 ) / (m1 + m2);
		sccoll[3] = (m2 - e * m1 ) / (m1 + m2);
		// revsccoll[1] is (m1+m2)/((e+1)*m1), the striker speed needed per unit of speed given to
		// a resting target. For equal masses revcccoll[1] is 2/(e+1), which is 1.0417 when e is
		// 0.92.
		revsccoll[0] = (e * m1 - m2) / ((e + 1) * m1);
		revsccoll[1] = (m1 + m2) / ((e + 1) * m1);
		
		m1 = PoolBall.mass;
		m2 = PoolBall.cuemass;
		cscoll[0] = (m1 - e * m2 ) / (m1 + m2);
		cscoll[1] = ((e + 1) * m2 ) / (m1 + m2);
		cscoll[2] = ((e + 1) * m1 ) / (m1 + m2);
		cscoll[3] = (m2 - e * m1 ) / (m1 + m2);
		revcscoll[0] = (e * m1 - m2) / ((e + 1) * m1);
		revcscoll[1] = (m1 + m2) / ((e + 1) * m1);

		cccoll[0] = cccoll[3] = (1 - e) / 2;
		cccoll[1] = cccoll[2] = (e + 1) / 2;
		revcccoll[0] = (e - 1) / (e + 1);
		revcccoll[1] = 2 / (e + 1);
	}
	
	/**
	 * Refreshes the cloth colour from settings (for example 0x336699 becomes 0.2, 0.4, 0.6), then
	 * loads the board, border and marker textures into slots 0, 1 and 5. A zero resource id skips
	 * its texture and counts as success. The && chain stops at the first load that fails and
	 * returns false.
	 */
	@Override
	protected boolean CreateBoardTextures()
	{									
		curClothColor[0] = ((Settings.poolTableColor >>> 16) & 0xFF) / 255.0f; 
		curClothColor[1] = ((Settings.poolTableColor >>> 8) & 0xFF) / 255.0f; 
		curClothColor[2] = ((Settings.poolTableColor) & 0xFF) / 255.0f; 
		curClothColor[3] = 1.0f;

		return (boardTexResID == 0 || Texture2D.CreateTexture(gl, context, boardTexResID, textureIDs, 0)) &&
			   (borderTexResID == 0 || Texture2D.CreateTexture(gl, context, borderTexResID, textureIDs, 1)) &&
			   (borderTexResID2 == 0 || Texture2D.CreateTexture(gl, context, borderTexResID2, textureIDs, 5, 2));
	}	
	
	/**
	 * Loads one atlas for every ball, chosen by the ball texture setting; Default and any style
	 * not listed fall back to poolballs0. DrawBallsES2 picks each ball's 4 by 4 cell through the
	 * texture transform, so coinTexCount stays 1.
	 */
	@Override
	boolean CreateCoinTextures()
	{
		CleanupCoinTextures();
		
		int texID = R.drawable.poolballs0;
		
		switch (Settings.ePoolBallTexture) {
		case Fancy3:
			texID = R.drawable.poolballs3;
			break;
		case Fancy4:
			texID = R.drawable.poolballs4;
			break;
		case Fancy5:
			texID = R.drawable.poolballs5;
			break;			
		case Fancy6:
			texID = R.drawable.poolballs6;
			break;
		case Fancy7:
			texID = R.drawable.poolballs7;
			break;
		case Fancy8:
			texID = R.drawable.poolballs8;
			break;
		case Fancy9:
			texID = R.drawable.poolballs9;
			break;
		case Fancy10:
			texID = R.drawable.poolballs10;
			break;
		case Fancy11:
			texID = R.drawable.poolballs11;
			break;
		case Fancy12:
			texID = R.drawable.poolballs12;
			break;
		case Fancy13:
			texID = R.drawable.poolballs13;
			break;
		case Default:
			break;
		}
		
		Texture2D.CreateTexture(gl, context, texID, Coin.coinTexIDs, 0, 0);
		 
		Coin.coinTexCount = 1;           
                
		return true;
	}

	@Override
	boolean CanRotateCoinTextures() {
		return true;
	}
	
	/**
	 * Advances the ball style Fancy3, Fancy4 … Fancy13, Default, and back to Fancy3; any other
	 * value restarts at Fancy3. The atlas is rebuilt at once so the next frame shows the new
	 * style.
	 */
	@Override
	void RotateCoinTextures()
	{
		switch (Settings.ePoolBallTexture) {
		case Fancy3:
			Settings.ePoolBallTexture = Settings.BallTexture.Fancy4;
			break;
		case Fancy4:
			Settings.ePoolBallTexture = Settings.BallTexture.Fancy5;
			break;
		case Fancy5:
			Settings.ePoolBallTexture = Settings.BallTexture.Fancy6;
			break;			
		case Fancy6:
			Settings.ePoolBallTexture = Settings.BallTexture.Fancy7;
			break;
		case Fancy7:
			Settings.ePoolBallTexture = Settings.BallTexture.Fancy8;
			break;
		case Fancy8:
			Settings.ePoolBallTexture = Settings.BallTexture.Fancy9;
			break;
		case Fancy9:
			Settings.ePoolBallTexture = Settings.BallTexture.Fancy10;
			break;
		case Fancy10:
			Settings.ePoolBallTexture = Settings.BallTexture.Fancy11;
			break;
		case Fancy11:
			Settings.ePoolBallTexture = Settings.BallTexture.Fancy12;
			break;
		case Fancy12:
			Settings.ePoolBallTexture = Settings.BallTexture.Fancy13;
			break;
		case Fancy13:
			Settings.ePoolBallTexture = Settings.BallTexture.Default;
			break;
		case Default:
			Settings.ePoolBallTexture = Settings.BallTexture.Fancy3;
			break;
		default:
			Settings.ePoolBallTexture = Settings.BallTexture.Fancy3;

		}
		
		CreateCoinTextures();
	}

	/**
	 * Border settings 0, 1 and 2 select the first three border textures; 3 and any other value use
	 * pool_border4. RotateTableBorders applies the same mapping.
	 */
	@Override
	boolean InitializeBoardDetails() {
		boardTexResID = R.drawable.pool_table;
		
		switch (Settings.poolTableBorder) {
		case 0:
			borderTexResID = R.drawable.pool_border;
			break;
		case 1:
			borderTexResID = R.drawable.pool_border2;
			break;
		case 2:
			borderTexResID = R.drawable.pool_border3;
			break;		
		default: // Default, same as 3
			borderTexResID = R.drawable.pool_border4;
			break;
		}
		
		borderTexResID2 = R.drawable.dmarker_mm;
		
		return true;
	}
		
	/**
	 * Sets the preferred view to 30 degrees pitch and 90 degrees yaw at distance 510, whatever the
	 * player id.
	 */
	@Override
	void initOptimumView(int playerID) {
		optimumView.rotX = 30;
		optimumView.rotY = 90;
		optimumView.eyeZ = 510;		
		optimumViewInitialized = true;
	}
		
	/**
	 * Posts the hide request to alertHandler instead of touching the view here, so the picker
	 * changes on the handler's thread. A failure to send is ignored.
	 */
	@Override
	protected void HideTableColorPicker()
	{
		Message msg = Message.obtain();
        if (msg != null) {
            try {
            	msg.what = Carrom3DActivity.MSG_HIDE_COLOR_PICKER;
            	msg.setTarget(alertHandler);
             	msg.sendToTarget();              
            } catch (Exception e) {
            }
        }
	}
	
	/**
	 * Ignores a colour whose low 24 bits are zero. Otherwise it unpacks the RGB bytes (0x336699
	 * gives 0.2, 0.4, 0.6), drops any alpha byte, and stores the colour in settings.
	 */
	@Override
	protected void SetTableColor(int color) {
		if ((color & 0xFFFFFF) != 0)
		{
			curClothColor[0] = ((color >>> 16) & 0xFF) / 255.0f; 
			curClothColor[1] = ((color >>> 8) & 0xFF) / 255.0f; 
			curClothColor[2] = (color & 0xFF) / 255.0f; 
			curClothColor[3] = 1.0f;
			
			Settings.poolTableColor = color;
		}		
	}
	
	/**
	 * Opens the colour picker through alertHandler rather than stepping through a fixed list.
	 */
	@Override
	void RotateTableColors()
	{
		Message msg = Message.obtain();
        if (msg != null) {
            try {
            	msg.what = Carrom3DActivity.MSG_SHOW_COLOR_PICKER;
            	msg.setTarget(alertHandler);
             	msg.sendToTarget();              
            } catch (Exception e) {
            }
        }		
	}
	
	/**
	 * Steps the border setting 0, 1, 2, 3 and wraps back to 0, also resetting any out-of-range
	 * value, then rebuilds the skin with the new texture.
	 */
	@Override
	void RotateTableBorders()
	{
		int curTexID = Settings.poolTableBorder;	
				
		++curTexID;
		
		if (curTexID < 0 || curTexID >= 4)
			curTexID = 0;
		
		Settings.poolTableBorder = curTexID;
		
		switch (curTexID) {
		case 0:
			borderTexResID = R.drawable.pool_border;
			break;
		case 1:
			borderTexResID = R.drawable.pool_border2;
			break;	
		case 2:
			borderTexResID = R.drawable.pool_border3;
			break;		
		default: // Default, same as 3
			borderTexResID = R.drawable.pool_border4;
			break;
		}

        ApplyBoardSkin();// Reset skin
	}
	
	@Override
	void UpdateBoardSkin()
	{
		ApplyBoardSkin();
	}

	/**
	 * Uploads the table, cushion, rail and cue meshes and the ball buffers, but only when the
	 * renderer supports buffers and the setting allows them.
	 */
	@Override
	void InitVBOs() {
		if (renderer.supportsVBOs && Settings.useVBOs) {
			vboInfoArr[0] = VBOInfo.CreateVBOInfo(gl11, tableMesh); 
			vboInfoArr[1] = VBOInfo.CreateVBOInfo(gl11, cushionMesh); 
			vboInfoArr[2] = VBOInfo.CreateVBOInfo(gl11, railMesh); 
			vboInfoArr[3] = VBOInfo.CreateVBOInfo(gl11, cueMesh);
            
			PoolBall.InitVBOs(gl11);
		}
	}
					
	/**
	 * Ball buffers are released before the base class releases its own.
	 */
	@Override
	void UninitVBOs()
	{
		PoolBall.UninitVBOs(gl11);	
		
		super.UninitVBOs();
	}
		
	/**
	 * Always frees the ball buffers, and rebuilds them only when buffers are supported and
	 * enabled.
	 */
	@Override
	void ReinitCoinVBOs() {
		PoolBall.UninitVBOs(gl11);
		
		if (renderer.supportsVBOs && Settings.useVBOs)
			PoolBall.InitVBOs(gl11);		
	}
	
	@Override
	public void InitGL(GL10 gl, Context context) {								
		super.InitGL(gl, context);
	}
	
	/**
	 * Prepares a new frame: one break shot, ball in hand behind the head line, open table, every
	 * object ball legal, both team scores zeroed, and no called ball or pocket. rackConfig is kept
	 * before ArrangeForOpeningShot replaces it, so a network game with a virtual board can replay
	 * the previous layout and both sides rack alike. The base reset runs last.
	 */
	@Override
	boolean ResetGame(boolean bClearPoints, boolean switchPlayers) {
		 
		nNumBreakShots = 1; 						// one break shot
		
		nReposCnt = 0;								// no repositions yet
		nReposIdx = -1;
		ballInHand = 1;
		tableOpen = 0;
		// 0xFFFE sets bits 1 to 15, so every object ball is a legal first contact and bit 0 (the
		// cue ball) is not.
		nextLegalBall = 0xFFFE;
		String tmpRack = rackConfig;
		ArrangeForOpeningShot();	
		if (networkPlay)
			if (gsvrClient != null && gsvrClient.virtualBoard != null)			
				SyncRackConfig(tmpRack);
		
		Team team = arrTeams[0];
		team = arrTeams[1];
		team.nTotalPoints = 0;
		team = arrTeams[0];
		team.nTotalPoints = 0;
				
		canCallPushOut = false;
		canForceOpponentToShoot = false;
		confirming = false;
		
		calledPocket = -1;
		calledBall = -1;
				
		breakingShot = true;

		return super.ResetGame(bClearPoints, switchPlayers);
	}
	
	/**
	 * Turn handover. It picks the next player unless the shooter continues. While break shots
	 * remain it prompts the break; once they are used it clears the opening flag and the prompt.
	 * It resets the aim target, tip offset, tilt and tip position, then lets ResumeNextPlayer
	 * choose the input state. The camera moves unless the free view is kept.
	 */
	@Override
	void AssignNextPlayer(boolean bContinuePlayer) {
		
		isReplay = false;

		SetState(GameState.eAssignNextPlayer);

		if (!bContinuePlayer)
			nCurPlayer = GetNextPlayer();
		
		selfPlayer = isSelfPlayer();
		        
		if (bOpeningShot)
        {
			if (GetPlayerName(nCurPlayer) == "You") {
        	   GameSelection.opponentPlayed = false;
			} else {
				GameSelection.opponentPlayed = true;
			}
        	
        	if (nNumBreakShots > 0)
        	{
        		String s = GetPlayerName(nCurPlayer) + " " + _S(R.string.play_break);
        		SetStatusMsg(s, 0);
        	}
        	else
        	{
        		bOpeningShot = false;
        		ClearStatusMsg();
        	} 
        }
        else
        {
        	if (GetPlayerName(nCurPlayer) != "You") {
				GameSelection.opponentPlayed = true;
			}
        }
        
        // The aim target is reset to the table centre before SetNextCameraTarget picks the ball
        // the camera turns toward.
        cueTarget.y = 0; cueTarget.x = 0;                
        SetNextCameraTarget();
        
        cueTipOffset = 0;                

        cuePicked = false;
        // Tilt 2 and tip 128,128 give a level, centred cue at each turn; 128 is the centre of the
        // 0 to 255 tip scale in setCueTipImpactOffset.
        setCueTiltF(2.0f, true);
        setCueTipImpactOffset(128, 128, true);                                       
                
        ResumeNextPlayer();

        if (!birdsEyeView || Settings.resetFreeViewCamera) 
        	ChooseDisplayView();

		UpdateScorePanel();                
	}
	
	/**
	 * For the local shooter the camera sits behind the cue ball looking at cueTarget, 440
	 * (landscape) or 390 (portrait) units times tableScale away, turned toward the next target.
	 * For other players it looks from the foot spot to the centre, 200 units further back, or 250
	 * on the hexagonal table.
	 */
	@Override
	void ChooseDisplayView()      
	{            
		selfPlayer = isSelfPlayer();
		
        if (birdsEyeView)            
           	ToBirdsEyeViewCam(true);            
        else            
        {         
        	float dt = isLandscape ? landscapeTilt : portraitTilt;
        	float d2Src = isLandscape ? 440.0f : 390.0f;
        	if (selfPlayer)          		                     
        		renderer.AnimateCameraTo(cueTarget.x, camY1, cueTarget.y, aCoins[cueBallIdx].pos.x, camY1, aCoins[cueBallIdx].pos.y, tableScale * d2Src, dt, GetCameraTargetRotationAngle());                 
        	else        		
        		renderer.AnimateCameraTo(footSpot.x, camY2, footSpot.y, 0.0f, camY2, 0.0f, tableScale * (tableShape == GameSelection.PoolTableShapes.Hexagonal ? (d2Src + 250.0f) : (d2Src + 200.0f)), dt, 0.0f);        		           	
        }            
	}
	
	/**
	 * Signed angle in degrees, seen from the cue ball, between the direction to the table centre
	 * and the direction to nextCameraTarget. The dot product is clamped to [-1, 1] so rounding
	 * cannot push acos out of range, and the cross product's sign gives the turn direction. A NaN,
	 * as from a zero-length direction, becomes 0. Example: cue ball at (-100, 0) and target at
	 * (65, 0) give the same direction (1, 0) and an angle of 0.
	 */
	protected float GetCameraTargetRotationAngle() {		

		Vector2f dir1 = vector2fFactory.FetchInit(0.0f, 0.0f);
		Vector2f dir2 = vector2fFactory.FetchInit(nextCameraTarget.x, nextCameraTarget.y);

		dir1.subInPlace(aCoins[cueBallIdx].pos);
		dir1.Normalize();
		dir2.subInPlace(aCoins[cueBallIdx].pos);
		dir2.Normalize();	
		float rotatedAngle = Utils.RadToDeg(Utils.acosf(Math.max(-1, Math.min(1, dir1.Dot(dir2)))));
		if (dir1.Cross(dir2) > 0.0f)
			rotatedAngle = -rotatedAngle;

		vector2fFactory.Release(2);
		
		if (Float.isNaN(rotatedAngle))
			rotatedAngle = 0;
				            	
		return rotatedAngle;
	}
		
	/**
	 * Picks the shooter's group from tableOpen (1: player 0 on solids; 2: player 0 on stripes) and
	 * finds its first Active ball, falling back to the 8 ball when none is left. The legal mask
	 * becomes 0xFFFE on an open table, 256 for the 8 ball alone, 254 for balls 1 to 7, or
	 * 65535-256-255 = 65024 for balls 9 to 15. The opening shot aims at the foot spot with every
	 * ball legal.
	 */
	@Override
	protected void SetNextCameraTarget() {
		if (!(bOpeningShot))
		{
		   int i, fball = 1, nballs = 7;
		   if ((tableOpen == 1 && nCurPlayer == 0) || (tableOpen == 2 && nCurPlayer == 1))
		   {
			   fball = 1;
			   nballs = 7;
		   }
		   else if ((tableOpen == 1 && nCurPlayer == 1) || (tableOpen == 2 && nCurPlayer == 0))
		   {
			   fball = 9;
			   nballs = 7;
		   }
		   else if (tableOpen == 0)
		   {
			   fball = 1;
			   nballs = 15;
		   }
		   
		   // first ball of the group still on the table, or the 8 ball if none is left
		   for (i=0;i<nballs && aCoins[fball].eActive != Coin.Status.Active;++i, ++fball);
		   if (i >= nballs)
			   fball = 8;
		   
		   // bit mask of the balls that may legally be hit first
		   if (tableOpen == 0)		   
			   nextLegalBall = 0xFFFE;		   
		   else if (fball == 8)
			   nextLegalBall = 256;
		   else if (fball < 8)		   
			   nextLegalBall = 255 - 1;
		   else		   
			   nextLegalBall = 65535 - 256 - 255;
		  		  
		   nextCameraTarget.CopyOf(aCoins[fball].pos);		   
		}
		else
		{
		   nextLegalBall = 0xFFFE;
		   nextCameraTarget.CopyOf(footSpot);
		}		
	}	
	
	/**
	 * True when nothing is aimed at (negative index), when the mask is negative, or when the aimed
	 * ball's bit is set. With the solids mask 254, ball 9 tests 512 & 254 = 0 and is illegal.
	 */
	@Override
	boolean isLegalObjectAimedAt(int gamePieceIdx) {
		return gamePieceIdx < 0 || nextLegalBall < 0 || (nextLegalBall & (1 << gamePieceIdx)) != 0;
	}

	/**
	 * Overhead view from the foot spot toward the centre at the shape's tilt. The animated move
	 * backs off 200 units beyond the normal distance (250 on the hexagonal table); the instant
	 * move uses 200 for both shapes.
	 */
	@Override
	void ToBirdsEyeViewCam(boolean animate) {
		float dt = isLandscape ? landscapeTilt : portraitTilt;
        float d2Src = isLandscape ? 440.0f : 390.0f;
		if (animate)
			renderer.AnimateCameraTo(footSpot.x, camY2, footSpot.y, 0.0f, camY2, 0.0f, (tableShape == GameSelection.PoolTableShapes.Hexagonal ? (d2Src + 250.0f) : (d2Src + 200.0f)) * tableScale, dt, 0.0f);
		else
			renderer.MoveCameraTo(gl, footSpot.x, camY2, footSpot.y, 0.0f, camY2, 0.0f, (200f + d2Src) * tableScale, dt, 0.0f);
	}
	
	/**
	 * Returns from the overhead view to the aiming view behind the cue ball, keeping the overhead
	 * yaw.
	 */
	@Override
	void FromBirdsEyeViewCam() {
		float dt = isLandscape ? landscapeTilt : portraitTilt;
        float d2Src = isLandscape ? 440.0f : 390.0f;
		renderer.AnimateCameraTo(cueTarget.x, camY1, cueTarget.y, aCoins[cueBallIdx].pos.x, camY1, aCoins[cueBallIdx].pos.y, tableScale * d2Src, dt, birdsEyeViewRot);
	}	
	
	/**
	 * SetDefaultNextPlayerState runs first, so the cue ball status, picked ball and shot timer are
	 * set on every path; a network turn or a computer player then overrides the state.
	 * firstCollIdx is cleared so the next stroke counts as hitting nothing until a contact is
	 * recorded.
	 */
	@Override
	void ResumeNextPlayer() {		                        
		shotTimedOut = false;
		
		SetDefaultNextPlayerState();
		
		if (networkPlay)			
			SetState(GameState.eNetworkPlayerActive);			
		else if ((arrPlayers[nCurPlayer]).bComputer)
			SetState(GameState.eAutoPlayBegin);								
		else			
			SetDefaultNextPlayerState();		

		firstCollIdx = -1;		
	}
	
	/**
	 * The opening shot starts in placement; any other turn starts in shooting. A cue ball left in
	 * RePosition after a foul or scratch goes to the head spot and placement is forced. Otherwise
	 * its status follows the state: Active when shooting, RePosition when placing. Only the
	 * shooting state picks the cue ball, and the shot timer starts here.
	 */
	@Override
	void SetDefaultNextPlayerState() {
		if (bOpeningShot)
        {
			SetState(GameState.ePositionStriker);
			dpadState = DPADState.ePositionStriker;
        } else {       	
        	SetState(GameState.eShootStriker);
        	dpadState = DPADState.eShootStriker;
        }
		
		if (aCoins[cueBallIdx].eActive == Coin.Status.RePosition) {
			SpotCueBall();
			SetState(GameState.ePositionStriker);
			dpadState = DPADState.ePositionStriker;
		} else {
			aCoins[cueBallIdx].eActive = (State == GameState.eShootStriker ? Coin.Status.Active : Coin.Status.RePosition);
		}
		
		nPickedCoin = (State == GameState.eShootStriker ? cueBallIdx : -1);
        shotBeginTick = SystemClock.elapsedRealtime();
        shotTimedOut = false;	
	}
	
	/**
	 * Puts the cue ball on the head spot at board height; its status is left to the caller.
	 */
	void SpotCueBall() {
		aCoins[cueBallIdx].pos.x = headSpot.x;
		aCoins[cueBallIdx].pos.y = headSpot.y;
		aCoins[cueBallIdx].curBaseY = aCoins[cueBallIdx].boardBaseY;	
	}		
		
	@Override
	protected String GetCueSpinAndTiltText() {
		// Tip offsets are shown in ball radii, so 0.50 means half a radius off centre; the
		// contact point shows only where the display settings ask for it.
		if (!Settings.showCueContactImage)
			return super.GetCueSpinAndTiltText();
		return String.format("%.1f   [%.2f, %.2f]", fCueTilt, cueTipA / PoolBall.radius, cueTipB / PoolBall.radius);
	}
	
	/**
	 * The name is cut to its first 12 characters. Classic mode writes three lines, and player 1's
	 * text puts numbers before labels so it mirrors player 0's. The other mode packs points and
	 * frames onto one line after a ~ separator.
	 */
	@Override
	protected String GetPlayerScore(int i) {
		StringBuilder sb = new StringBuilder();
		
		String pname = GetPlayerName(i);
		int l = pname.length();
		if (l > 12)
			sb.append(pname.substring(0, 12));
		else
			sb.append(pname);
		
		if (Settings.eScorePanelMode == Settings.ScorePanelMode.Classic) {
			sb.append("\n");		
			if (i == 1)
				sb.append(arrTeams[i].nTotalPoints).append("  ").append(_S(R.string.points));
			else
				sb.append(_S(R.string.points)).append("  ").append(arrTeams[i].nTotalPoints);		
		
			sb.append("\n");
			if (i == 1)
				sb.append(arrTeams[i].framesWon).append("  ").append(GetGameName());
		    else
		    	sb.append(GetGameName()).append("  ").append(arrTeams[i].framesWon);
		} else {
			sb.append("~");
			sb.append("Pts ").append(arrTeams[i].nTotalPoints);					
			sb.append("  ").append(GetGameName()).append(" ").append(arrTeams[i].framesWon);
		}
				
		return sb.toString();
	}
	
	/**
	 * AIThinking holds the thinking player's index (-1 when none), and the score panel is
	 * refreshed to show it.
	 */
	@Override
	void NotifyAIThinking() {
		AIThinking = nCurPlayer;
		UpdateScorePanel();
	}
	
	@Override
	void NotifyAIDoneThinking() {
		AIThinking = -1;
		UpdateScorePanel();
	}
	
	/**
	 * Falls back to manual play: shooting if the cue ball is on the table, placement otherwise.
	 */
	@Override
	void OnAutoPlayFailed() {
		if (aCoins[cueBallIdx].eActive == Coin.Status.Active) {
			SetState(GameBoard.GameState.eShootStriker);
		} else {
			SetState(GameBoard.GameState.ePositionStriker);
		}
	}
	
	/**
	 * Pool sounds for ball-ball, cushion and cue contacts; the cue ball and object balls share the
	 * cushion sound.
	 */
	@Override
	int GetCoinCoinSound() {
		return IPoolManager.POOL_BALL_BALL_SOUND; 
	}

	@Override
	int GetCoinWallSound() {
		return IPoolManager.POOL_CUSHION_SOUND; 
	}

	@Override
	int GetStrikerWallSound() {
		return IPoolManager.POOL_CUSHION_SOUND; 
	}

	@Override
	int GetCueSound() {
		return IPoolManager.POOL_CUE_SOUND; 
	}
	
	/**
	 * Moves the cue ball by trackball deltas: raw y times 5 along the camera's look direction on
	 * the table, raw x times 5 along its pitch axis, both rotated by the camera yaw. The result is
	 * clamped by GetBaseLinePosition. The ball is Active only where it overlaps no other ball, and
	 * RePosition otherwise.
	 */
	@Override
	boolean HandleTrackBallPositioning(MotionEvent event, int pickedCoin) {
		float x = event.getRawX();
		float y = event.getRawY();
		Vector2f dirV = renderer.vector2fFactoryUI.FetchInit(renderer.lookAt.x, renderer.lookAt.z);
		Vector2f dirH = renderer.vector2fFactoryUI.FetchInit(renderer.pitchAxis.x, renderer.pitchAxis.z);
    	
		dirV.mulInPlace(-y * 5);
		dirH.mulInPlace(x * 5);
		dirV.addInPlace(dirH);
		dirV.Rotate2DInPlace(Utils.DegToRad(renderer.fCameraRotY));
		
		aCoins[cueBallIdx].pos.addInPlace(dirV);
		
		aCoins[cueBallIdx].pos = GetBaseLinePosition(aCoins[cueBallIdx].pos);
		
		aCoins[cueBallIdx].eActive = IsStrikerPosValid() ? Coin.Status.Active : Coin.Status.RePosition; 
	
		renderer.vector2fFactoryUI.Release(2);
		
		return true;
	}	

	/**
	 * Each arrow press moves the cue ball 2 units plus 3 per repeat, so the fourth repeat moves
	 * 14. Left and right move along the camera's pitch axis, up and down along its look direction,
	 * both rotated by camera yaw. The one fetched vector is released; non-arrow keys return false.
	 */
	@Override boolean HandleKeyPadPositioning(int keyCode, KeyEvent event) {
		boolean bRet = false;
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
				|| keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			bStroke = false;
			Vector2f tmp;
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
				
				tmp.mulInPlace(-amt);
			}
			tmp.Rotate2DInPlace(Utils.DegToRad(renderer.fCameraRotY));
			aCoins[cueBallIdx].pos.addInPlace(tmp);
			aCoins[cueBallIdx].pos = GetBaseLinePosition(aCoins[cueBallIdx].pos);
			aCoins[cueBallIdx].eActive = IsStrikerPosValid()?Coin.Status.Active:Coin.Status.RePosition;
			renderer.vector2fFactoryUI.Release(1);
			bRet = true;
		}
		
		return bRet;
	}
	
	
	/**
	 * Tests the ray against the cue ball alone (the loop covers just cueBallIdx). |OB × dir|² is
	 * the squared distance from the ball centre to the ray when rayDirection has unit length. It
	 * is compared with a snap radius of one ball radius times eyeZ/150, so a camera at eyeZ 300
	 * accepts touches within two radii.
	 */
	@Override
	protected boolean TryPickGamePiece(Vector3f rayOrigin, Vector3f rayDirection, float eyeZ) {
		boolean ret = false;
		float D = aCoins[cueBallIdx].boardBaseY + aCoins[cueBallIdx].centerOffset;
		Vector3f P = renderer.vector3fFactoryUI.Fetch();
		Vector3f OB = renderer.vector3fFactoryUI.Fetch();
		float scale = eyeZ / 150.0f;
		for (int i=cueBallIdx; i<=cueBallIdx; ++i) {
			OB.x = aCoins[i].pos.x - rayOrigin.x;
			OB.y = D - rayOrigin.y;
			OB.z = aCoins[i].pos.y - rayOrigin.z;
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
	
	/**
	 * While placing, a touch must land on the cue ball. While shooting, it picks the cue stick
	 * and, unless the shoot button or elastic shots are in use, starts sampling the cue
	 * acceleration.
	 */
	@Override
        boolean PickCoin(Vector3f rayOrigin, Vector3f rayDirection, float eyeZ) {
		boolean picked = false;
		if (State == GameState.ePositionStriker
				|| State == GameState.eShootStriker) {
			cuePicked = false;
			if (State == GameState.eShootStriker) {
				picked = TryPickCueStick(cueBallIdx, PoolBall.radius, eyeZ, rayOrigin, rayDirection);
				if (Settings.eShootOption != Settings.ShootOptions.ShootButton && Settings.elasticShots == false) {
					cueStickAccel.StartSampling();
				}
			}
			else {
				picked = TryPickGamePiece(rayOrigin, rayDirection, eyeZ);
			}
		}
		
		return picked;
	}
	
	/**
	 * On a drag during placement, the cue ball follows where the ray meets the horizontal plane
	 * (normal (0,1,0), D 4); 3D x and z become table x and y, clamped by GetBaseLinePosition.
	 * While shooting with the cue picked, PrepareShootStriker updates the stroke. A valid change
	 * is sent through gsvrClient when it accepts a request.
	 */
	@Override
	void MoveCoin(MotionEvent event, Vector3f rayOrigin, Vector3f rayDirection, float dx, float dy, Vector2fFactory factoryV2F) {
		if (State == GameState.ePositionStriker
				|| State == GameState.eShootStriker) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				boolean valid = false;
				if (nPickedCoin == cueBallIdx && State == GameState.ePositionStriker) {
					{
						Vector3f planeNormal = renderer.vector3fFactoryUI.FetchInit(0.0f, 1.0f, 0.0f);
						float D = 4.0f;
						Vector3f P = renderer.vector3fFactoryUI.Fetch();
						if (GetRayPlaneIntersection(rayOrigin, rayDirection, planeNormal, D, P)) {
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
						valid = PrepareShootStriker(aCoins[cueBallIdx], PoolBall.radius, dx, dy, rayOrigin, rayDirection);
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
	
	/**
	 * On release, a valid placement switches to shooting, activates the cue ball and sets
	 * ballRepositioned so RenderCueStick re-aims the camera. While shooting in spin mode outside
	 * the overhead view, a tap toggles a close-up at pitch 10 and distance 120 or 90, saving the
	 * pitch; the next tap restores it. With elastic shots, an armed stroke starts on release.
	 * Releasing anything else clears the pick and the stroke.
	 */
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
				nStrokeCollCoin = -1;
				nPickedCoin = -1;
				bStroke = false;
			}			
		}
	}
	
	/**
	 * The cue ball position is invalid when it overlaps any other Active ball, that is, when
	 * centres are closer than the sum of the radii. Inactive and pocketed balls are ignored.
	 */
	@Override
	protected boolean IsStrikerPosValid() {
		boolean bRet = true;
		for (int i=0; i<MAXCOINS; ++i) {
			if (i == cueBallIdx || aCoins[i].eActive != Coin.Status.Active)
				continue;
			
			float d = aCoins[cueBallIdx].GetRadius() + aCoins[i].GetRadius();
			Vector2f p = aCoins[i].pos.sub(aCoins[cueBallIdx].pos);
			if (p.Length2() < d * d)
				return false;
		}
			
		return bRet;
	}
	
	int NumPockets() {return 6;}

	/**
	 * For each of the six main cushions, shifts the wall one ball radius along its normal (the
	 * line the ball centre touches). It then solves for the point on that line where a ball from C
	 * rebounds toward P, with the normal speed scaled by eCush instead of a mirror bounce.
	 * Cushions with C and P on opposite sides are skipped, and only points between the shifted end
	 * points are kept. It returns how many were stored, at most six, so the arrays need six slots.
	 */
	@Override
	int GetReboundPoints(Vector2f P, Vector2f C, Vector2f pReboundPoints[], Vector2f pReboundNormals[], int coinIndex) {
		int cnt = 0;
		for (int i=0; i<6; ++i) {
			Vector2f P1 = walls[i].Pt1.add(walls[i].uNormal.mul(PoolBall.radius));
			Vector2f P2 = walls[i].Pt2.add(walls[i].uNormal.mul(PoolBall.radius));
			Vector2f S = P2.sub(P1).UnitVector();
			float D = P.sub(C).Dot(S);
			float E = P.sub(P1).Cross(S);
			float F = P1.sub(C).Cross(S);
			if (E * F >= 0.0f)
				continue;
	
			float K = (eCush * F - E) / (eCush * D);
			float G = P1.y * S.x - P1.x * S.y;
			
			pReboundPoints[cnt] = new Vector2f();
			pReboundNormals[cnt] = new Vector2f();
			pReboundPoints[cnt].x = (S.x * (G - C.y * S.x + C.x * S.y + (C.x * S.x + C.y * S.y) * K) - K * G * S.y) / K;
			pReboundPoints[cnt].y = (pReboundPoints[cnt].x * S.y + G)/S.x;
			pReboundNormals[cnt].x = walls[i].uNormal.x;
			pReboundNormals[cnt].y = walls[i].uNormal.y;
			
			float L = pReboundPoints[cnt].sub(P1).Dot(S);
			if (L > 0.0f && L*L < P2.sub(P1).Length2()) {
				++cnt;
			}
		}
		
		return cnt;
	}
	
	/**
	 * Creates three parallel sets of 16 balls (live, historical, copy). Ball i gets the Coin.Type
	 * i places after PoolCue, so the enum must list the pool ball types consecutively from there.
	 * Ball statics and buffers are refreshed first.
	 */
	@Override
	void CreateCoins() {
		nPickedCoin = -1;
		PoolBall.InitStatics(networkPlay);
		if (renderer.supportsVBOs && Settings.useVBOs) {
			ReinitCoinVBOs();
		}
		int typeIdx = Coin.Type.PoolCue.ordinal();
		for (int i=0; i<MAXCOINS; ++i) {
			Coin.Type type = Coin.Type.values()[typeIdx + i];
			aCoins[i] = new PoolBall(type);
			aCoinsHistorical[i] = new PoolBall(type);
			aCoinsCopy[i] = new PoolBall(type);
		}
	}

	/**
	 * Network games use fixed restitution 0.92, cushion restitution 0.75 and compression 0.1, so
	 * their physics does not depend on each player's local settings. Ball statics are refreshed
	 * before the base class applies the rest.
	 */
	@Override
	public void ApplyModifiedSettings() {
		e = (networkPlay==true)?0.92f:Settings.restitution;
		eCush = (networkPlay==true)?0.75f:Settings.poolCushRest;
		cushCompression = (networkPlay==true)?0.1f:Settings.poolCushComprFactor;
		PoolBall.InitStatics(networkPlay);
		super.ApplyModifiedSettings();
	}
	
	/**
	 * Toggles the auto-play hint. While points are shown it returns to the saved state; from
	 * placing or shooting it saves that state and asks for a query. Exceptions are swallowed.
	 */
	@Override void QueryAutoPlay() {
		try {
			autoPlayPointCount = 0;
			if (State == GameState.eAutoPlayDisplayPoints) {
				SetState(autoPlayReturnState);
			}
			else if (State == GameState.ePositionStriker || State == GameState.eShootStriker) {
				autoPlayReturnState = State;
				SetState(GameState.eAutoPlayQuery);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Clamps p in place and returns the same object. On rectangular tables the centre is bounded
	 * by the cushions less the margin r. The code picks the end or side rail by whether |x/y| is
	 * at least 2, and scales the other coordinate so the point stays on its ray from the centre.
	 * On hexagonal tables it walks the six edges of the inner hexagon and moves p to where the
	 * centre-to-p segment crosses one. With ball in hand of kind 1, x is also limited to
	 * headSpot.x.
	 */
	@Override
	Vector2f GetBaseLinePosition(Vector2f p) {
		// Ball radius plus a 0.2 margin, so a clamped ball stays just clear of the cushion line.
		float r = PoolBall.radius + 0.2f;
		float dz = 0.0f;
		float dx = 0.0f;
		
		if (tableShape == GameSelection.PoolTableShapes.Hexagonal) {
			if (ballInHand == 1 && p.x > headSpot.x)
				p.x = headSpot.x;

			float costhk = Utils.cos30;
			float costhw = Utils.cos60;
			float sinthw = Utils.sin60;
	
			dx = 191.2f * (tableScale-1.0f) * costhk;
			// Distance from the centre to each inner-hexagon vertex: the scaled x of walls[4] plus
			// dx, less r, divided by cos30. P1 starts at the top vertex, and each step rotates it
			// by 60 degrees.
			float surfRadius = ((walls[4].Pt1.x+dx) - r)/costhk;
			Vector2f P1 = new Vector2f(0.0f, surfRadius);
			Vector2f P2 = new Vector2f();
			Vector2f C = new Vector2f(0.0f, 0.0f);
			Vector2f Q = new Vector2f();
			// Walk the six hexagon edges and clamp p to the one its ray from the centre crosses
			for (int i=0; i<6; ++i) {
				P2.x = costhw * P1.x - sinthw * P1.y;
				P2.y = sinthw * P1.x + costhw * P1.y;
				int ret = LinesIntersect(C, p, P1, P2, Q);
				if (ret == 0) {
					// p lies beyond this edge, so it is replaced by the crossing point. If that
					// point is past the head line, x is pinned and the edge is crossed again from
					// (headSpot.x, 0), so the ball ends on the cushion behind the line.
					p.CopyOf(Q);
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
			// Scaled tables grow by 200*(tableScale-1) in half-length and half that in half-width;
			// at 1.2 the bounds become ±(240 - r) by ±(120 - r).
			if (tableScale != 1.0f) {
				dx = 200.0f * (tableScale-1.0f);
				dz = dx/2.0f;
			}
			float xmin = -200.0f - dx + r;
			float xmax = 200.0f + dx - r;
			float ymin = -100.0f - dz + r;
			float ymax = 100.0f + dz - r;
			
			// At scale 1, p (300, 60) has |x/y| of 5, so x becomes xmax and y becomes 60*xmax/300,
			// keeping the direction from the centre. With y 0 the ratio is infinite and the
			// end-rail branch runs. At (0, 0) the ratio is NaN, the side-rail branch runs, and
			// nothing moves.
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
	
	/**
	 * True when a ball the size of the cue ball can travel from P1 to P2 without touching another
	 * ball (the cue ball and coinIdx are ignored) or a side-pocket jaw point. Balls are tested as
	 * a capsule: the ends use the touching distance less 0.05 so resting contact passes, and the
	 * middle uses the perpendicular distance. During a blind stroke every path counts as free.
	 */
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
		u.x = u.x / lenP1P2;
		u.y = u.y / lenP1P2;
		float rcro = rC + rO;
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
			if (p1odotu < 0.0f || p1odotu > lenP1P2)
				continue;
			if (Math.abs(P1O.Cross(u)) <= rcro) {
				ret = false;
				break;
			}
		}
		
		// Wall end points with |x| below 50 are the side-pocket jaws of walls 0 to 5; a path
		// passing within one radius of one is blocked.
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
	
	/**
	 * Aim points a little inside the pocket mouths. On rectangular tables each non-zero coordinate
	 * moves toward the centre by 3r/1.414 (about 2.12 radii), so side pockets move only in y. On
	 * the hexagonal table each pocket is pulled radially toward the centre by 1.5 times that
	 * distance.
	 */
	Vector2f[] GetOffsetPocketPositions() {
		Vector2f[] tmpPockets = new Vector2f[6];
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

	/**
	 * Picks the Active object ball whose centre is nearest the touch ray, within twice the usual
	 * snap radius (2*eyeZ/150 radii), and stores it in tryCalledBall. The cue ball is never a
	 * candidate.
	 */
	protected boolean TryPickCalledBall(Vector3f rayOrigin, Vector3f rayDirection, float eyeZ) {
		boolean ret = false;
		float D = aCoins[0].boardBaseY + aCoins[0].centerOffset;
		Vector3f P = renderer.vector3fFactoryUI.Fetch();
		Vector3f OB = renderer.vector3fFactoryUI.Fetch();
		float scale = 2.0f * eyeZ / 150.0f;
		float nearestD2 = Float.MAX_VALUE;
		
		for (int i=1; i<MAXCOINS; ++i) {
			if (aCoins[i].eActive == Coin.Status.Active) {
				OB.x = aCoins[i].pos.x - rayOrigin.x;
				OB.y = D - rayOrigin.y;
				OB.z = aCoins[i].pos.y - rayOrigin.z;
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

	/**
	 * Runs the same ray test against the six pocket centres with a fixed 18-unit threshold scaled
	 * by eyeZ/150; the nearest pocket within reach goes to tryCalledPocket.
	 */
	protected boolean TryPickCalledPocket(Vector3f rayOrigin, Vector3f rayDirection, float eyeZ) {
		boolean ret = false;
		float D = aCoins[cueBallIdx].boardBaseY + aCoins[cueBallIdx].centerOffset;
		Vector3f P = renderer.vector3fFactoryUI.Fetch();
		Vector3f OB = renderer.vector3fFactoryUI.Fetch();
		float scale = eyeZ / 150.0f;
		float pickThreshold = 18.0f;
		float nearestDist2 = Float.MAX_VALUE;
		
		for (int i=0; i<pockets.length; ++i) {
			OB.x = pockets[i].x - rayOrigin.x;
			OB.y = D - rayOrigin.y;
			OB.z = pockets[i].y - rayOrigin.z;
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

	/**
	 * Plans the computer's shot: positionAndStroke[0] receives the cue ball spot, [1] the stroke
	 * vector, and autoPlayPoints the planned path for display. Breaks and blind strokes are played
	 * from the head spot at the foot spot. Otherwise, for each legal object ball (nearest
	 * reachable first) and each pocket (nearest first), it works backward from the pocket to the
	 * cue ball. Each time nothing is found it widens the search as described at the escalation
	 * step below. The result always gets the skill-based aim error.
	 */
	@Override
	boolean ComputeAutoplayerStroke(Vector2f[] positionAndStroke) {
		final Vector2f S1 = aCoins[cueBallIdx].pos.Clone();
		// Mean of rolling and slipping friction, used in every speed-over-distance estimate below.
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
			// Break or fallback. The cue ball starts near the head spot (random ±40 in x and ±60
			// in y on a break), clamped by GetBaseLinePosition. It is struck toward the foot spot,
			// jittered ±2 in y on a break, with a stroke of 1.2 to 2.2 times that distance.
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
			// tableOpen 1 puts player 0 on solids (from ball 1) and 2 puts player 0 on stripes
			// (from 9); an open table searches all fifteen balls from 1.
			if ((tableOpen == 1 && nCurPlayer == 0) || (tableOpen == 2 && nCurPlayer == 1)) {
				ballStartIdx = 1;
			} else if ((tableOpen == 1 && nCurPlayer == 1) || (tableOpen == 2 && nCurPlayer == 0)) {
				ballStartIdx = 9;
			} else if (tableOpen == 0) {
				ballStartIdx = 1;
				n = 15;
			}

			// If none of the group is still Active, the only target is the 8 ball, which is then
			// no longer skipped.
			for (int i = 0; i < n; i++) {
				if (aCoins[ballStartIdx + i].eActive == Coin.Status.Active)
					break;
				if (i == n - 1) {
					ballStartIdx = 8;
					n = 1;
					ballIgnoreIdx = -1;
				}
			}

			// Squared centre distance at which two balls touch, used to reject cue ball spots that
			// overlap a ball.
			final float dee2 = (2*PoolBall.radius) * (2*PoolBall.radius);
			float angOfIncidence = 45f, angOfIncidenceMin = 45f, angOfIncidenceMax = 60f;
			boolean useIntermediateBall = false;
			boolean useObjectBallWallRebound = false;
			boolean useCueBallWallRebound = false;
			boolean ignorePockets = false;
			while (true) {
			// minCosineAng is the cosine of the current cut limit, 0.707 at 45 degrees; a contact
			// counts only when the cue ball's approach lies within that limit.
			float minCosineAng = Utils.cosf(Utils.DegToRad(angOfIncidence));
			for(int i = 0, objBallBits = 0; i < n; i++) {
				int j;
				// Candidates are visited nearest first by distance from the cue ball, among those
				// with a clear path, with objBallBits marking the ones already tried. With the cue
				// ball in hand, a single candidate, or a blind stroke, they go in index order
				// instead.
				if (!autoPlayerBlindStroke && n > 1 && aCoins[cueBallIdx].eActive != Coin.Status.RePosition) {
					/* check the nearest object ball from the cue ball */
					int ballNearest = -1;
					float distNearest2 = 1e20f;
					for(int k = ballStartIdx; k < ballStartIdx + n; k++) {
						if (k == ballIgnoreIdx)	continue;
						if (aCoins[k].eActive != Coin.Status.Active)	continue;
						if (((1 << k) & objBallBits) != 0)	continue;
						final float d2 = aCoins[0].pos.sub(aCoins[k].pos).Length2();
						if (d2 < distNearest2 && IsCoinPathObstacleFree(aCoins[0].pos, aCoins[k].pos, k)) {
							distNearest2 = d2;
							ballNearest = k;
						}
					}
					if (ballNearest == -1) {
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
				// Blind stroke at this candidate: straight at its centre from the current cue ball
				// spot, with 25% to 50% of maxCuePower*maxCueTipOffset.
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
				// Tries pockets from nearest to farthest, with pocketBits marking those used;
				// leaving this loop without a pocket moves on to the next ball.
				checkPocketsAgain: while(true) {
					autoPlayPointCount = 0;

					/* check the nearest pocket */
					int pocketNearest = -1;
					float distNearest2 = 1e20f;
					for(int k = 0; k < NumPockets(); k++) {
						if (((1 << k) & pocketBits) != 0)	continue;
						final float d2 = tmpPockets[k].sub(aCoins[j].pos).Length2();
						// A pocket counts only with a clear path from the ball, unless pockets are
						// being ignored or the ball is meant to reach it off a cushion.
						if (d2 < distNearest2 && (ignorePockets || useObjectBallWallRebound || IsCoinPathObstacleFree(aCoins[j].pos, tmpPockets[k], j))) {
							distNearest2 = d2;
							pocketNearest = k;
						}
					}
					if (pocketNearest == -1)
						break;
					pocketBits |= (1 << pocketNearest);

					Vector2f P = tmpPockets[pocketNearest].Clone();
					// Random speed of 4 to 7 wanted at the pocket; speeds are worked backward
					// along the path from this value.
					float finalTargetVel = 4 + 3 * (float)Math.random();
					int targetBall = j;
					autoPlayPoints[autoPlayPointCount] = P;

					/* reverse rebounds, point (P) to contact point (C)*/
					int nCurPoint = -1, numPoints;
					final Vector2f P_R = P;		/* end of the trajectory (P), kept for the reverse rebound calcn */
					final float finalTargetVel_R = finalTargetVel;
					numPoints = GetReboundPoints(P_R, aCoins[targetBall].pos, reboundPoints, reboundNormals, targetBall);

					while (true) {
						// Object-ball cushion mode. It takes the next rebound point at least 8
						// radii from the ball (64 r² squared) with clear legs to it and on to the
						// pocket, and works out the speed needed after the bounce. It then undoes
						// the bounce by dividing the normal component by -eCush: a normal part of
						// +0.75 with eCush 0.75 must have been -1.0 before. P and the wanted speed
						// then move to the rebound point.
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
							// No usable rebound point is left, so the next pocket is tried.
							if (nCurPoint >= numPoints)	/* no rebounds */
								break;
						}

						Vector2f C_I = null, P_I = null;
						final float finalTargetVel_I = finalTargetVel;
						final int targetBall_I = targetBall;
						long ballBits = 0;

						// Combination mode starts from the contact point on the target ball that
						// sends it to P. C_I and P_I hold that step, so each intermediate
						// candidate is measured against it.
						if (!useObjectBallWallRebound && useIntermediateBall) {
							C_I = StrikingCoinPreCollContactPos(PoolBall.radius, PoolBall.radius, P, aCoins[targetBall].pos);
							P_I = P;
						}
						while (true) {
							// Chooses the untried ball of the group whose line to C_I is
							// straightest within the cut limit (largest dot product). With none
							// left, the pocket is abandoned; a blocked path moves on to the next
							// candidate. Speeds then chain backward: what the target needs, what
							// the striking ball must carry along the line of centres, its speed
							// before the cut, and its starting speed. That starting speed becomes
							// the speed the cue ball must deliver.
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
									if (OCdotCP >= minCosineAng && OCdotCP > mostAcuteVal) {
										/* ball will collide */
										mostAcuteBall = k;
										mostAcuteVal = OCdotCP;
									}
								}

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

							// Cue-ball cushion mode. It takes the first rebound point between the
							// cue ball and C whose approach to C stays within the cut limit
							// (unless pockets are ignored) and whose two legs are clear. It undoes
							// that bounce as in the object-ball case, plays at a fixed 80% of full
							// power, and refines the cue ball's line with CheckActualTrajectory.
							if (useCueBallWallRebound) {
								autoPlayPointCount++;
								final Vector2f B = S1;
								int nCurPoint1 = -1, numPoints1;
								numPoints1 = GetReboundPoints(C, B, strikerReboundPoints, strikerReboundNormals, 0);

								while(true) {
									if (++nCurPoint1 >= numPoints1)	break;

									final Vector2f RC = C.sub(strikerReboundPoints[nCurPoint1]).UnitVector();
									final Vector2f CP = P.sub(C).UnitVector();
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
								// Without ball in hand only the current cue ball spot is tried.
								// With it, each pair in ballInHandOffsets places the ball that far
								// back along the shot line and sideways: (40, -10) gives C - 40*CP
								// - 10*CPNormal, clamped by GetBaseLinePosition.
								int curPair = 0, pairs = 1;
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
									// A spot is accepted when the cut is within the limit (or
									// pockets are ignored), it overlaps no Active object ball, and
									// the path to C is clear.
									if (ignorePockets || S2CdotCP >= minCosineAng) {
										int k = 1;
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
											// For a plain direct pot, simulates the object ball to
											// find the angle that actually reaches the pocket,
											// rotates C about the ball centre by that angle, and
											// recomputes both directions.
											if (!useCueBallWallRebound && !useIntermediateBall && !ignorePockets) {
												final Vector2f startVec = CP.mul(minInitVel);
												final float ang = CheckActualTrajectory(startVec, targetBall, P_R);
												if (ang != 0) {
													C.sub(aCoins[targetBall].pos).Rotate2DInPlace(ang).add(aCoins[targetBall].pos, C);
													S2C = C.sub(S2).UnitVector();
													CP = P.sub(C).UnitVector();
												}
											}
											// Speed chain for the cue ball: the object ball's
											// needed start speed, the cue ball speed along the
											// line of centres that gives it, the larger speed
											// before the cut, and the start speed over the
											// distance from S2 to C.
											final float preCollStrikeVelAlongCollAxis = PreCollStrikingVel(minInitVel, cueBallIdx, targetBall);
											final float preCollIncidentVel = CalcIncidentVelFromProjection(preCollStrikeVelAlongCollAxis, CP, S2C);
											final float initStrikerVel = MinRequiredInitVel(C, S2, preCollIncidentVel, friction);

											tmp1 = S2;
											autoPlayPointCount++;
											autoPlayPoints[autoPlayPointCount++] = S2;
											if (autoPlayPointCount == 2) {
												positionAndStroke[1] = S2C.mul(maxCuePower * maxCueTipOffset * 0.75f);
												positionAndStroke[0] = tmp1;
												break checkAutoPlayer;
											}
											// With ball in hand the stroke uses a fixed 65% of
											// full power. Otherwise it is scaled from the computed
											// start speed divided by 0.16 (0.10 for blind
											// strokes).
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

				// Escalation when a pass finds nothing. The cut limit first rises from 45 to 65
				// degrees. Then combination shots, object-ball cushion shots and cue-ball cushion
				// shots are each tried, starting again at 45 degrees. Next come plain shots at 85
				// degrees, then 85 degrees with pocket paths ignored, then blind strokes at each
				// candidate. If even those find nothing, the outer loop restarts with the blind
				// flag set, which plays the break-style shot.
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
					autoPlayerBlindStroke = true;
					continue checkAutoPlayer;
				}
			}
		}	//checkAutoPlayer

		// Every planned stroke, whichever branch produced it, gets the skill-based error before it
		// is returned.
		IntroduceAutoPlayerError(positionAndStroke[1]);
		return true;
	}

	/**
	 * Caps the stroke length at 160 and rotates the stroke by a random error in degrees. The
	 * spread is (0.05 + 0.8*skill)² times (0.4 + len²/160²), quartered on a break. A minimum nudge
	 * of 0.01 degrees (0.001 at flawless skill) is added away from zero. For getSkillF() of 0.5
	 * and a full-length stroke: 0.45² = 0.2025, times 1.4, gives up to ±0.28 degrees.
	 */
	protected void IntroduceAutoPlayerError(Vector2f strokeVector) {
		float len2 = strokeVector.Length2();
		if (len2 > 160f * 160f) {
			len2 = 160f * 160f;
			strokeVector.Normalize().mulInPlace(160f);
		}

		/* Now introduce some error factor depending on skill level */
		float skillFactor = 0.05f + 0.8f * Settings.eAPSkillLevel.getSkillF();
		skillFactor *= skillFactor;

		if (bOpeningShot || breakingShot)
			skillFactor *= 0.25f;

		final float factorMult;
		if (Settings.eAPSkillLevel != Settings.APSkill.AP_FLAWLESS)
			factorMult = 0.01f;
		else
			factorMult = 0.001f;

		float delta0 = (2*(float)Math.random() - 1)*skillFactor*(0.4f + len2/(160f * 160f));
		strokeVector.Rotate2DInPlace(Utils.DegToRad(delta0 + (delta0 < 0 ? -factorMult : factorMult)));
	}

	/**
	 * Simulates the planned auto-player stroke from autoPlayStrikerPos with short limits (400
	 * frames, 4 cushion and 4 ball contacts) and returns strikerWillBePocketed, cleared
	 * beforehand. The cue ball position, picked ball, collision-vector setting and limits are
	 * restored after the try block, so they come back even when the simulation throws.
	 */
	@Override
	protected boolean CheckIfStrikerWillBePocketed() {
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

    /**
     * Searches for a stroke angle whose simulated path for ballIdx reaches targetPos. Angles
     * alternate around the start (0, +0.2, -0.2, +0.4, -0.4 degrees and so on, up to 20). The
     * search uses a centred tip first, then side english either way, then a lower tip. On success
     * startVector is overwritten with the rotated vector and the angle in radians is returned;
     * otherwise 0, the same value returned when the unrotated stroke already works. The simulation
     * settings are restored at the end, but the cue tip keeps the last setting tried.
     */
    protected float CheckActualTrajectory(
			final Vector2f startVector,
			final int ballIdx,
			final Vector2f targetPos
			)
    {
    	float retAng = 0;

    	final Vector2f tmpVec1 = new Vector2f();
    	final Vector2f startPos = aCoins[ballIdx].pos.Clone();

    	int oldPickedCoin = nPickedCoin;
    	nPickedCoin = ballIdx;
    	
    	Settings.CollisionVector oldCollisionVectorSettings = Settings.eCurrentCollisionVector; 
    	Settings.eCurrentCollisionVector = Settings.CollisionVector.ObjShort;	

    	collectTrajPts = false;		
    	int oldMaxTrajFrames = maxTrajFrames;
    	maxTrajFrames = 100;	
    	checkSpecificTrajPos = true;
    	specificTrajPosReached = false;
    	specificTrajPos.CopyOf(targetPos);

    	// First try without english, then with side english either way, and finally with a lower tip offset
loop:
    	for(int useEnglish = 0; ; useEnglish++)
    	{
			// Settings 1 and 2 move the tip sideways to 68 and 188, keeping x; setting 3 lowers
			// the tip to 80 with aMajor false; setting 0 is centred.
			switch(useEnglish)
			{
			case 1:
				try
				{
		    		setCueTipImpactOffset(68, 128, true);
					break;
				}
				catch(Exception e) {break loop;}
				
			case 2:
				try
				{
		    		setCueTipImpactOffset(188, 128, true);
					break;
				}
				catch(Exception e) {break loop;}
				
			case 3:
				try
				{
		    		setCueTipImpactOffset(128, 80, false);
					break;
				}
				catch(Exception e) {break loop;}
				
			default:
				try
				{
		    		setCueTipImpactOffset(128, 128, true);
		    		break;
				}
				catch(Exception e) {break loop;}
			}

    		try
    		{
	    		// Search for an angle at which the trajectory reaches the target position
	    		final float theta = Utils.DegToRad(20.0f);
	    		final float angIncr = Utils.DegToRad(0.2f);
	    		float ang = 0;

	    		for(int i = 0; ; i++)
	    		{
	    			// Past 20 degrees the next tip setting is tried; after the fourth setting the
	    			// search gives up.
	    			if(ang > theta)
	    			{
	    				if(useEnglish < 3)
	    				{
	    					continue loop;
	    				}
	    				else break loop;
	    			}

	    			ang += (((i & 1) == 0) ? -1.0f : 1.0f) * i * angIncr;

	    			tmpVec1.CopyOf(startVector);
	    			tmpVec1.Rotate2DInPlace(ang);
	    			
	    			PositionCueStickObstacleFree(tmpVec1.UnitVector());    			
	    			strokePt = startPos.add(tmpVec1);

	    			bStroke = true;
	    			CalculateTrajectory();
	    			bStroke = false;

	    			if(specificTrajPosReached)
	    			{
	    				startVector.CopyOf(tmpVec1);
	    				retAng = ang;
	    				break loop;
	    			}
	    		}
    		}
    		catch(Exception e) {}

    		break;
    	}

    	checkSpecificTrajPos = false;
    	specificTrajPosReached = false;
    	maxTrajFrames = oldMaxTrajFrames;
    	collectTrajPts = true;
    	nPickedCoin = oldPickedCoin; 
    	Settings.eCurrentCollisionVector = oldCollisionVectorSettings;

    	return(retAng);
    } 

    /**
     * While aiming, when the predicted path hits a ball, draws that ball alone in a corner inset.
     */
    @Override
    void Render3DOverlays(long ticks)
    {
    	if((State == GameState.eShootStriker) && bStroke && (nStrokeCollCoin >= 0))
    	{
    		DrawCoins(true);
    	}
    }

    /**
     * Balls live in a 4 by 4 atlas: ball idx uses column idx % 4 and row idx / 4, so ball 9
     * samples the quarter-size cell offset by (0.25, 0.5).
     */
    void ApplyBallTextureTransformES2(int idx)
    {
    	final float sIncr = 1.0f/4.0f;
    	final float tIncr = 1.0f/4.0f;

    	GLES20.glUniform4f(
    			Shaders.gamePieceShader.texTransformUniform,
    			sIncr,
    			tIncr,
    			(float)(idx % 4) * sIncr,
    			(float)(idx / 4) * tIncr
    			);
    }

    /**
     * Draws ball idx in a small viewport at the top left, below the score panel when it is
     * visible. The side is 80/854 of the larger screen dimension, and the viewport is widened
     * along the long axis to keep the aspect ratio. On 1920 by 1080 the side is 179, widened to
     * 318 and shifted left by 69 to stay centred. Depth test, model view, viewport and light
     * direction are restored afterwards.
     */
    void DrawTargetBallES2(int idx)
    {
    	int minSize = Math.max(renderer.clientHeight, renderer.clientWidth)*80/854;
    	int h = minSize;
    	int w = minSize;

        if(renderer.clientHeight > renderer.clientWidth)
        {
        	h = (renderer.clientHeight * minSize)/renderer.clientWidth; 
        }
        else
        {
        	w = (renderer.clientWidth * minSize)/renderer.clientHeight; 
        }

        final int targetY =
        		(int)((float)renderer.clientHeight - ((ScorePanelLeft != null) && (ScorePanelLeft.getVisibility() == View.VISIBLE) ?
        				(float)ScorePanelLeft.getHeight() 
        				:
        				userHidScorePanels ? 32.0f*renderer.fContentScaleFactor : 0.0f)-5.0f*renderer.fContentScaleFactor);

        GLES20.glViewport(-(w-minSize)/2, targetY - (h+minSize)/2, w, h);
        
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        Shaders.pushModelView();
    	MatrixF.setIdentityM(Shaders.mvMatrix.f);

        float eY = 10.f;
    	float eZ = 20.f;

        // For wide insets the eye moves back by the aspect ratio, so the ball keeps its size in
        // the widened viewport.
        if (w > h)
        {						
        	eY = (float)w*eY/(float)h;
            eZ = (float)w*eZ/(float)h;
        }

        Shaders.gluLookAt(0.0f, eY, eZ, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);

    	// lightPos and adjustedLightPos are the same array, so the eye-space direction overwrites
    	// the input before it is sent.
    	float[] lightPos = float4Factory.FetchInit(500.0f,500.0f,-2000.0f, 0.0f);
    	float[] adjustedLightPos = lightPos;
        Shaders.computeEyeSpaceLightDirection(lightPos, adjustedLightPos); 
        GLES20.glUniform3fv(Shaders.gamePieceShader.lightingDirectionUniform, 1, adjustedLightPos, 0);

        ApplyBallTextureTransformES2(idx);

        MatrixF.scaleM(Shaders.mvMatrix.f, -1.0f, 1.0f, 1.0f);

    	Shaders.SetGamePieceMatrixUniforms();

    	GLES20.glUniform1f(Shaders.gamePieceShader.darkenUniform, 1.0f);
    	
    	aCoins[idx].Render(gl);

        float4Factory.Release(1);

        Shaders.popModelView();
    
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);

        GLES20.glViewport(0, 0, renderer.clientWidth, renderer.clientHeight);

        Shaders.computeEyeSpaceLightDirection(Settings.lightPosDefault, Shaders.adjustedLightDir);
        GLES20.glUniform3fv(Shaders.gamePieceShader.lightingDirectionUniform, 1, Shaders.adjustedLightDir, 0);
    }

    /**
     * Switches from the scene shader to the ball shader and back. Scene attributes are disabled
     * before the switch and re-enabled after it. The environment map goes on unit 1 (none for the
     * inset or at low quality) and the atlas on unit 0. Vertices come from the ball VBO when there
     * is one, otherwise from the client buffer. Either only the collision-target inset or every
     * ball is drawn.
     */
    void DrawCoinsES2(boolean collTargetOnly) {

    	GLES20.glDisableVertexAttribArray(Shaders.sceneShader.vertexPositionAttribute);
    	GLES20.glDisableVertexAttribArray(Shaders.sceneShader.textureCoordAttribute);

    	GLES20.glUseProgram(Shaders.gamePieceShader.program);
        GLES20.glEnableVertexAttribArray(Shaders.gamePieceShader.vertexPositionAttribute);

        // The cloth colour uniforms are set only when the shader exposes a table-normal uniform.
        if(Shaders.gamePieceShader.tableNormalUniform != -1)
        {
            GLES20.glUniform3fv(Shaders.gamePieceShader.tableNormalUniform, 1, Shaders.adjustedTableNormal, 0);
            GLES20.glUniform3fv(Shaders.gamePieceShader.clothColorUniform, 1, curClothColor, 0);
        }

        if(Shaders.gamePieceShader.samplerCubeMapUniform != -1)
        {
        	GLES20.glUniform1i(Shaders.gamePieceShader.samplerCubeMapUniform, 1); // tu 1
        }

        GLES20.glUniform1i(Shaders.gamePieceShader.samplerUniform, 0); // tu 0

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, collTargetOnly ? 0 :
        	Settings.eGamePieceRenderQuality != Settings.GamePieceRenderQuality.Low ? 
        			SkyBox.envLightsTextureID
        			:
        			0);

        final boolean useVBOs = Settings.useVBOs && (PoolBall.vboInfo != null);

        if(useVBOs)
        {
	        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, PoolBall.vboInfo.VBOs[0]);
	        GLES20.glVertexAttribPointer(Shaders.gamePieceShader.vertexPositionAttribute,
	        		3, GLES20.GL_FLOAT, false, 0, PoolBall.vboInfo.offV());
        }
        else
        {
        	GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	        GLES20.glVertexAttribPointer(Shaders.gamePieceShader.vertexPositionAttribute,
	        		3, GLES20.GL_FLOAT, false, 0, PoolBall.mesh.verticesBuf);
        }

        // Ball texture on tu 0, picked per ball through the texture transform
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0); // tu 0

        // The cue ball's textureIdx selects the atlas bound for every ball, since coinTexCount is
        // 1.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, Coin.coinTexIDs[aCoins[cueBallIdx].textureIdx]);

        if(collTargetOnly)
        {        
        	final int collIdx = nStrokeCollCoin;
        	if(collIdx != cueBallIdx)
        	{
        		DrawTargetBallES2(collIdx);
        	}
        }
        else
        {   
        	Shaders.computeEyeSpaceLightBoxVectors(Settings.lightPosDefault, Settings.lightBoxXAxis, Settings.lightBoxYAxis);
       		GLES20.glUniform3fv(Shaders.gamePieceShader.lightingDirectionUniform, 1, Shaders.adjustedLightDir, 0);

       		if(Shaders.gamePieceShader.lightBoxXAxisUniform != -1)
       		{
       			GLES20.glUniform3fv(Shaders.gamePieceShader.lightBoxXAxisUniform, 1, Shaders.adjustedLightBoxXAxis, 0);
       			GLES20.glUniform3fv(Shaders.gamePieceShader.lightBoxYAxisUniform, 1, Shaders.adjustedLightBoxYAxis, 0);
       		}

    		if(useVBOs)
    		{
    			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, PoolBall.vboInfo.VBOs[0]);
    		}

        	DrawBallsES2();
        }

    	// Restore the scene shader's vertex state
    	GLES20.glDisableVertexAttribArray(Shaders.gamePieceShader.vertexPositionAttribute);

    	GLES20.glUseProgram(Shaders.sceneShader.program);
    	GLES20.glEnableVertexAttribArray(Shaders.sceneShader.vertexPositionAttribute);
    	GLES20.glEnableVertexAttribArray(Shaders.sceneShader.textureCoordAttribute);
    }

    @Override
    protected void RenderRemainingElements()
    {
	    RenderPointers();
    }

	@Override
	void DrawCoins(boolean collTargetOnly) {
		DrawCoinsES2(collTargetOnly);
	}	

	/**
	 * The cue ball uses either the full first atlas cell (training cue ball) or a patch at 1/64
	 * scale near that cell's corner. Each object ball i then gets its own cell from column i % 4
	 * and row i / 4.
	 */
	protected void DrawBallsES2()
	{
        final float sIncr = 1.0f/4.0f;
        final float tIncr = 1.0f/4.0f;

        final float tIncr0 = 0.25f/16.0f;
        
        if(Settings.trainingCueBall)
        {
            GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, sIncr, tIncr, 0, 0);
        }
        else
        {
            GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, tIncr0, tIncr0, tIncr0, tIncr0);
        }
    	
    	// Cue ball
        aCoins[cueBallIdx].Render(gl, false, true);

    	for(int i = 1; i < MAXCOINS; i++)
    	{
            GLES20.glUniform4f(
            		Shaders.gamePieceShader.texTransformUniform,
            		sIncr,
            		tIncr,
            		(float)(i % 4) * sIncr,
            		(float)(i / 4) * tIncr
            		);
            aCoins[i].Render(gl, false, true);
    	}
	}

    /**
     * Writes a two-point line into the shared meshGPQA vertex buffer, from the impact point back
     * along the cue by the drawn pull-back, turned and tilted like the cue. It draws the line in
     * the second colour, then resets both colours.
     */
    protected void RenderCueImpactIndicator(final Vector3f J, float ang)
    {
        FloatBuffer fbV = Mesh.meshGPQA.verticesBuf;

    	fbV.put(0, 0.f);
    	fbV.put(1, 0.f);
    	fbV.put(2, 0.f);

    	fbV.put(3, -cueTipOffset*cueAnimationPct);
    	fbV.put(4, 0.f);
    	fbV.put(5, 0.f);

        GLES20.glLineWidth(1.0f);

		GLES20.glUniform4f(Shaders.sceneShader.colorUniform, 0.0f, 0.0f, 0.0f, 0.0f);
		GLES20.glUniform4f(Shaders.sceneShader.color2Uniform, 0.3f, 0.6f, 0.9f, 1.0f);

    	Shaders.pushModelView();

    	MatrixF.translateM(Shaders.mvMatrix.f, J.x, J.y, J.z);
        Matrix.rotateM(Shaders.mvMatrix.f, 0, ang, 0.0f, 1.0f, 0.0f);
        Matrix.rotateM(Shaders.mvMatrix.f, 0, -fCueTilt, 0.0f, 0.0f, 1.0f);
        
    	Shaders.SetSceneMatrixUniforms();

    	GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        GLES20.glVertexAttribPointer(Shaders.sceneShader.vertexPositionAttribute,
        		3, GLES20.GL_FLOAT, false, 0, fbV);
        GLES20.glDisableVertexAttribArray(Shaders.sceneShader.textureCoordAttribute);

        GLES20.glDrawArrays(GLES20.GL_LINES, 0, 2);

        GLES20.glEnableVertexAttribArray(Shaders.sceneShader.textureCoordAttribute);
    	Shaders.popModelView();

        GLES20.glUniform4f(Shaders.sceneShader.colorUniform, 1.0f, 1.0f, 1.0f, 1.0f);
        GLES20.glUniform4f(Shaders.sceneShader.color2Uniform, 0.0f, 0.0f, 0.0f, 0.0f);
    }
	
	/**
	 * Adjusts tip height and tilt so the cue clears the rails and balls behind the cue ball. The
	 * ideal cue runs back its full length from a tip point offset sideways by cueTipA. The
	 * obstruction needing the steepest climb wins: a rail counts as 3.5 high, a ball by its
	 * enlarged height at the cue's side offset. With no obstruction the tip is only kept within
	 * limits and very low tips force a minimum tilt; otherwise the tip is raised and the tilt set
	 * to pass over. Tip changes are written with target false, keeping the player's chosen height.
	 */
	protected void PositionCueStickObstacleFree(final Vector2f strikeDir)
	{
		final Vector2f tmp1 = vector2fFactory.FetchInit(-strikeDir.y, strikeDir.x);
		final Vector2f tmp2 = vector2fFactory.Fetch();
		final Vector2f tmp3 = vector2fFactory.Fetch();
		final Vector2f tmp4 = vector2fFactory.Fetch();
		
		final float R_square = PoolBall.radius * PoolBall.radius;
		final float R_with_offset_square = (PoolBall.radius + 1.5f) * (PoolBall.radius + 1.5f);
		final float len = cueTipOffset + cueLength;
		final float clearance2 = (3.0f + PoolBall.radius) * (3.0f + PoolBall.radius);

		// Tip of ideal cue
		tmp1.mulInPlace(cueTipA);	
	    // R is the half-width of the ball's cross-section at side offset cueTipA, so the tip point
	    // lies on the ball surface.
	    float R = Utils.sqrtf(R_square - tmp1.Length2());
		tmp1.addInPlace(aCoins[cueBallIdx].pos);
		strikeDir.mul(-(R + len), tmp2).addInPlace(tmp1);						// End point of ideal cue
		float R_dash2 = 3.5f*3.5f;
		float D2;
		if(tableShape == GameSelection.PoolTableShapes.Hexagonal)
		{
			D2 = getDistance2ToRailObstructionHex(tmp1, tmp2);	
		}
		else
		{
			D2 = getDistance2ToRailObstruction(tmp1, tmp2);
		}
		float slope2 = (D2 == 0.0f) ? 0.0f : (R_dash2 / D2);

		for(int i = 0; i < MAXCOINS; i++)
		{
			final Coin coin = aCoins[i];

			if((cueBallIdx == i) || (coin.eActive != Coin.Status.Active))
			{
				continue;
			}

			coin.pos.sub(tmp1, tmp3);

			final float OP = -tmp3.Dot(strikeDir);
			// Only balls alongside the cue's length count, from just in front of the tip point
			// back to the butt; balls more than r+3 off the line are skipped below.
			if((OP <= -PoolBall.radius) || (OP >= len + R))		// Skip balls that are not alongside the cue
			{
				continue;
			}

			strikeDir.mul(-OP, tmp4);
			tmp3.subInPlace(tmp4);
			float CP2 = tmp3.Length2();

			if(CP2 >= clearance2)
			{
				continue;
			}

			// Squared half-height of the ball, enlarged by 1.5, at the cue's sideways offset, over
			// the squared distance along the cue; a larger ratio demands a steeper cue.
			float tmpR_dash2 = R_with_offset_square - CP2;
			float tmpD2 = OP*OP;
			float tmpSlope2 = tmpR_dash2 / tmpD2;

			if(tmpSlope2 <= slope2)
			{
				continue;
			}

			slope2 = tmpSlope2;
			R_dash2 = tmpR_dash2;
			D2 = tmpD2;
		}

		// slope2 stays 0 only when neither a rail crossing nor a nearby ball was found.
		if(slope2 == 0.0f)
		{
			// Head-on, use the ideal cue tip

        	{
        		// Very low tips need a minimum tilt. Below -72 on the centred scale, tilt is at
        		// least (-bTip-72)*400/30, so a target of 40 (bTip -88) asks for 213.
        		int bTip = nTargetCueTipB - 128;
        		if(bTip < -72)
        		{
        			final int tiltMin = (-bTip-72)*400/30;
        			if(targetCueTilt < tiltMin)
        			{
        				setCueTilt(tiltMin, false);
        			}
        		}       		
        	}

			final float Bmin = -R * cueTiltCos;
			cueTipB = (fTargetCueTipB < Bmin) ? Bmin : fTargetCueTipB;
	    	// A radius of 0.796875 r equals 102/128 r, the limit setCueTipImpactOffset applies. A
	    	// tip beyond it keeps cueTipA and pulls cueTipB back onto that circle.
	    	final float englishLimit2 = 0.796875f*(0.796875f * R_square);
       		cueTipB = (cueTipA*cueTipA + cueTipB*cueTipB > englishLimit2) ? (cueTipB < 0.0f ? -1.0f : 1.0f) * Utils.sqrtf(englishLimit2 - cueTipA*cueTipA) : cueTipB;			 
        	final float f_128_by_rad = 128.0f/PoolBall.radius;
			setCueTipImpactOffset((int)(cueTipA*f_128_by_rad)+128, (int)(cueTipB*f_128_by_rad)+128, true, false);
		}		
		else
		{
			final float R_dash = Utils.sqrtf(R_dash2);
			final float D = Utils.sqrtf(D2);
			final float slope = R_dash / D;

			float B_headon;

			if(slope <= 0.1736482f)			// Approx 80deg
			{
				B_headon = R*slope;
			}
			else
			{
				float sin_theta2 = ((R_dash - 0.1736482f*D)/R);
				sin_theta2 = sin_theta2 > 1.0f ? 1.0f : sin_theta2;
				float theta2 = 0.174533f + Utils.asinf(sin_theta2);
				B_headon = R*Utils.sinf(theta2);
			}

			final float D1 = D*R / (R + R_dash);
			final float R_by_cos_theta_min = R*1.0154270f;
			final float Bmin = (D1 < R_by_cos_theta_min) ? (5.671282f*(R_by_cos_theta_min - R)) : -R*Utils.sqrtf(1.0f - R*R/(D1*D1));

			cueTipB = fTargetCueTipB + B_headon;
			cueTipB = (cueTipB < Bmin) ? Bmin : cueTipB;
	    	final float englishLimit2 = 0.796875f*(0.796875f * R_square);
       		cueTipB = (cueTipA*cueTipA + cueTipB*cueTipB > englishLimit2) ? (cueTipB < 0.0f ? -1.0f : 1.0f) * Utils.sqrtf(englishLimit2 - cueTipA*cueTipA) : cueTipB;			 

			// Now find corresponding cue elevation/tilt
			float D3 = D - Utils.sqrtf(R*R - cueTipB*cueTipB);
			float one_by_D4 = 1.0f/Utils.sqrtf(D3*D3 + cueTipB*cueTipB);
			

			float alpha = Utils.asinf(cueTipB*one_by_D4); 
			float sin_beta = Math.min(1.0f, R_dash*one_by_D4);
			float beta = Utils.asinf(sin_beta); 
			// The minimum tilt is the angle needed to clear the obstruction (beta) less the angle
			// already given by the tip height (alpha), plus a margin of 0.0048 radians.
			float fTiltMin = beta-alpha + 0.0048f;

			if(fTiltMin < 0)
			{
				fTiltMin = 0;
			}
			else if(fTiltMin > 1.3962634f)
			{
				fTiltMin = 1.3962634f;
			}

			// The tilt, clamped between 0 and 1.3962634 radians, is converted to the 0 to 65535
			// scale where 65535 stands for π/2; 0.3927 radians becomes 16383.
			final int tiltMin = ((int)((65535.0f * fTiltMin)/1.5707964f)) & 0xffff;

			setCueTilt(targetCueTilt < tiltMin ? tiltMin : targetCueTilt, false);

        	final float f_128_by_rad = 128.0f/PoolBall.radius;
			setCueTipImpactOffset((int)(cueTipA*f_128_by_rad)+128, (int)(cueTipB*f_128_by_rad)+128, true, false);
		}		

		vector2fFactory.Release(4);
	}

	/**
	 * Squared distance from C to where the cue line toward cueEndPt crosses the rail rectangle
	 * ±(200*scale+2) by ±(100*scale+2), or 0 when the end stays inside. The end rails at ±xLim are
	 * tried first; the side rails are used when there is no end-rail crossing or it falls beyond
	 * the corners. At scale 1, C (150, 0) and end (260, 20) cross x 202 at y 9.45, giving 52² +
	 * 9.45² ≈ 2793.
	 */
	protected float getDistance2ToRailObstruction(final Vector2f C, final Vector2f cueEndPt)
	{
		float x = 0.0f;
		float y = 0.0f;

		final float xLim = 200.0f*tableScale + 2.0f;
		final float yLim = 100.0f*tableScale + 2.0f;

		if((cueEndPt.x <= -xLim) || (cueEndPt.x >= xLim))
		{
			x = (cueEndPt.x <= 0.0f) ? -xLim : xLim;
			y = C.y + (cueEndPt.y - C.y) * (x - C.x)/(cueEndPt.x - C.x); 
		}

		if(((cueEndPt.y <= -yLim) || (cueEndPt.y >= yLim)) && ((y == 0.0f) || (y < -yLim) || (y > yLim)))
		{
			y = (cueEndPt.y <= 0.0f) ? -yLim : yLim;
			x = C.x + (cueEndPt.x - C.x) * (y - C.y)/(cueEndPt.y - C.y);			
		}

		if(x != 0.0f)
		{
			x -= C.x;
			y -= C.y;

			return(x*x + y*y);
		}
       
		return(0.0f);
	}

	/**
	 * Hexagonal version: segment tests against the six edges of a hexagon of radius
	 * (walls[4].Pt1.x + dx)/cos30 + 2. The flag bits select which edges can be crossed, given the
	 * signs of C, the end point and the direction. The first crossing within both segments gives
	 * the squared distance (ta times |CP|, squared); otherwise the result is 0.
	 */
	protected float getDistance2ToRailObstructionHex(final Vector2f C, final Vector2f cueEndPt)
	{
        float D2 = 0.0f;
        
     	float dx = (191.2f*(tableScale - 1.0f))*Utils.cos30;
    	float wallRadius = (walls[4].Pt1.x + dx) / Utils.cos30 + 2.0f;

        final Vector2f P1 = vector2fFactory.FetchInit(0, wallRadius);
        final Vector2f P2 = vector2fFactory.Fetch();
        final Vector2f CP = vector2fFactory.Fetch();
        final Vector2f P1P2 = vector2fFactory.Fetch();
        final Vector2f CP1 = vector2fFactory.Fetch();

        cueEndPt.sub(C,CP);

		int flags = 0x3f;

		if((C.x < 0.0f) && (cueEndPt.x < 0.0f))
		{
			flags = 0x07;
		}
		else if((C.x > 0.0f) && (cueEndPt.x > 0.0f))
		{
			flags = 0x38;
		}

		if((C.y < 0.0f) && (cueEndPt.y < 0.0f))
		{
        	flags &= 0x1e;
		}
		else if((C.y > 0.0f) && (cueEndPt.y > 0.0f))
		{
			flags &= 0x33;
		}


		if(CP.y < 0.0f)
		{
			if(CP.x > 0.0f)
			{
	        	flags &= 0x3c;
			}
			else if(CP.x < 0.0f)
			{
	        	flags &= 0x0f;
			}
		}
		else if(CP.y > 0.0f)
		{
			if(CP.x > 0.0f)
			{
	        	flags &= 0x39;
			}
			else if(CP.x < 0.0f)
			{
	        	flags &= 0x27;
			}
		}

        for(int i = 0; i < 6; i++)
 		{
			P2.x = P1.x*Utils.cos60 - P1.y*Utils.sin60;
			P2.y = P1.x*Utils.sin60 + P1.y*Utils.cos60;

 			// Edge i runs from the vertex rotated i times by 60 degrees to the next vertex, and
 			// flag bit i enables its test.
 			if((flags & (1 << i)) != 0)
 			{
				P2.sub(P1,P1P2);	
				P1.sub(C,CP1);
	
		        float denom = P1P2.Cross(CP);
	
		        // A zero denominator means the edge and the cue line are parallel, so that edge is
		        // skipped.
		        if(denom == 0.0f)
		        {
		          continue;
		        }
	
		        float ta = P1P2.Cross(CP1) / denom;
				float tb = CP.Cross(CP1) / denom;

				boolean ba = (ta >= 0.0f) && (ta <= 1.0f);
				ba = ba && ((tb >= 0.0f) && (tb <= 1.0f));

				if(ba)
				{
		        	CP.mulInPlace(ta);
		        	D2 = CP.Length2(); 
			        break;
				}
 			}
		    P1.CopyOf(P2);
 		}

        vector2fFactory.Release(5);

        return(D2);
	}	

	/**
	 * Requires calledPocket to be a valid index. Draws the pointer mesh at that pocket, at table
	 * height, with the state RenderPointers sets up.
	 */
	protected void RenderPocketPointer() {
		Shaders.pushModelView();	  
	    MatrixF.translateM(Shaders.mvMatrix.f, pockets[calledPocket].x, 0.0f, pockets[calledPocket].y);
	    Shaders.SetSceneMatrixUniforms();
	    GLES20.glDrawElements(GLES20.GL_TRIANGLES, pocketPointer.numFaces * 3, GLES20.GL_UNSIGNED_SHORT, pocketPointer.facesBuf);   
	    Shaders.popModelView();
	}
	/**
	 * Binds the table texture and pointer mesh with alpha blending, then draws a pale blue pointer
	 * over the called pocket and a yellow one over the called ball, lifted to 15 and squashed to
	 * 0.6 height. Blending is turned off and the colour set back to white afterwards.
	 */
	protected void RenderPointers() {
		if(calledPocket >= 0 || (calledBall >= 0 && calledBall < MAXCOINS)) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIDs[0]);
		    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		    GLES20.glVertexAttribPointer(Shaders.sceneShader.vertexPositionAttribute, 3, GLES20.GL_FLOAT, false, 0, pocketPointer.verticesBuf);
		    GLES20.glVertexAttribPointer(Shaders.sceneShader.textureCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, pocketPointer.texCoordsBuf);      
		    GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 62f/1024f, 62f/512f, 961f/1024f, 1f/512f);
		    GLES20.glEnable(GLES20.GL_BLEND);
		    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		    if(calledPocket >= 0) {
		    	GLES20.glUniform4f(Shaders.sceneShader.colorUniform, 0.9f, 0.9f, 1.0f, 0.8f);
		    	RenderPocketPointer();
		    }
		    if(calledBall >= 0) {
			    GLES20.glUniform4f(Shaders.sceneShader.colorUniform, 1.0f, 1.0f, 0.0f, 0.8f);
			    Shaders.pushModelView();
			    MatrixF.translateM(Shaders.mvMatrix.f, aCoins[calledBall].pos.x, 15.0f, aCoins[calledBall].pos.y);
			    MatrixF.scaleM(Shaders.mvMatrix.f, 1.0f, 0.6f, 1.0f);
			    Shaders.SetSceneMatrixUniforms();
			    GLES20.glDrawElements(GLES20.GL_TRIANGLES, pocketPointer.numFaces * 3, GLES20.GL_UNSIGNED_SHORT, pocketPointer.facesBuf);
			    Shaders.popModelView();
		    }
		    GLES20.glDisable(GLES20.GL_BLEND);
		    GLES20.glUniform4f(Shaders.sceneShader.colorUniform, 1.0f, 1.0f, 1.0f, 1.0f);
		}       
	}

	/**
	 * Draw order: the tinted cloth; then, with depth test and depth writes off, the spot markers,
	 * the D and the baulk line; then shadows, cushions in the cloth colour, and the cue. The baulk
	 * line also shows while a kind-1 ball in hand waits to be placed. InitializeTableMarkers must
	 * have built tableMarkers before this runs.
	 */
	void RenderBoardES2() {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIDs[0]);
		GLES20.glUniform4f(Shaders.sceneShader.colorUniform, curClothColor[0], curClothColor[1], 
    			curClothColor[2], curClothColor[3]);
    	RenderComponentES2(tableMesh, 0, true, false);
    	boolean baulk = (showBaulk || (ballInHand == 1 && aCoins[cueBallIdx].eActive == Coin.Status.RePosition));
    	if(showDMark || baulk || CanShowTableMarkers()) {
    		GLES20.glUniform4f(Shaders.sceneShader.colorUniform, 1.0f, 1.0f, 1.0f, 1.0f);
        	GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
      		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
      		GLES20.glVertexAttribPointer(Shaders.sceneShader.vertexPositionAttribute, 3, GLES20.GL_FLOAT, false, 0, tableMarkers.verticesBuf);
      		GLES20.glVertexAttribPointer(Shaders.sceneShader.textureCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, tableMarkers.texCoordsBuf);   
        	GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        	GLES20.glDepthMask(false);
        	GLES20.glEnable(GLES20.GL_BLEND);
        	if(CanShowTableMarkers()) {
	        	GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	    	  	Shaders.SetSceneMatrixUniforms();
	        	RenderTableMarkers();
        	}
      		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIDs[5]);
      		// ONE_MINUS_DST_COLOR, ONE blending adds src*(1-dst) to the cloth, so the D and baulk
      		// textures only brighten what is beneath them.
      		GLES20.glBlendFunc(GLES20.GL_ONE_MINUS_DST_COLOR, GLES20.GL_ONE);
      		Shaders.pushModelView();
      		MatrixF.translateM(Shaders.mvMatrix.f, headSpot.x, 4f, 0f);      	
      		MatrixF.scaleM(Shaders.mvMatrix.f, dMrkrScale, 1f, dMrkrScale);
      		Shaders.SetSceneMatrixUniforms();
      		if(showDMark) {      		
      			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 6); // Render D to mark the head spot
      			if(tableShape == GameSelection.PoolTableShapes.Hexagonal) {
      				// On the hexagonal table the baulk line drawn next is stretched 1.25 times
      				// along z, but only when the D was drawn first.
      				MatrixF.scaleM(Shaders.mvMatrix.f, 1f, 1f, 1.25f);      	
      				Shaders.SetSceneMatrixUniforms();
      			}
      		}
      		if(baulk) {
      			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 6, 4); // Render Baulk Line
      		}
      		Shaders.popModelView();
      		GLES20.glDisable(GLES20.GL_BLEND);
        	GLES20.glDepthMask(true);
      		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
      		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIDs[0]);
    	}    	
 		if(Settings.showShadows) {
 			if(Settings.eScenery == Settings.Scenery.Office || Settings.eScenery == Settings.Scenery.Outdoor)
 				GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 32f/512f, 116f/512f, 480f/512f, 140f/512f);
 			else
 				GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 63f/512f, 126f/512f, 897f/1024f, 385f/512f);
        	RenderShadowsES2();
    	}
		Shaders.SetSceneMatrixUniforms();        
		GLES20.glUniform4f(Shaders.sceneShader.colorUniform, curClothColor[0], curClothColor[1], 
			    			curClothColor[2], curClothColor[3]);        
        GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 319f/512f, 62f/512f, 1f/1024f, 321f/512f);
        RenderComponentES2(cushionMesh, 1, true, false);
        GLES20.glUniform4f(Shaders.sceneShader.colorUniform, 1.0f, 1.0f, 1.0f, 1.0f);
        
        RenderCueStick();
	}
	
	@Override
	public void RenderBoard() {
		RenderBoardES2();
	}
	/**
	 * Darkens the ground under the table by multiplying it with the shadow texture (DST_COLOR,
	 * ZERO). The quad sits at ground height, sized 340 by 170, or 240 by 240 for the hexagon,
	 * times tableScale.
	 */
	@Override
	void RenderTableShadows() {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIDs[0]);
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthMask(false);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_DST_COLOR, GLES20.GL_ZERO);    		
		// Render Shadows
		GLES20.glUniform4f(Shaders.sceneShader.colorUniform, 1.0f, 1.0f, 1.0f, 1.0f);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		GLES20.glVertexAttribPointer(Shaders.sceneShader.vertexPositionAttribute, 3, GLES20.GL_FLOAT, false, 0, Coin.coinShadowQuadMesh.verticesBuf);
		GLES20.glVertexAttribPointer(Shaders.sceneShader.textureCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, Coin.coinShadowQuadMesh.texCoordsBuf);
	    Shaders.pushModelView();
	    float baseScaleLength, baseScaleWidth;    
	    
	    if(tableShape == GameSelection.PoolTableShapes.Hexagonal) {
	    	baseScaleLength = 240f;
	    	baseScaleWidth = 240f;	// table width
	    	GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 62f/1024f, 62f/512f, 961f/1024f, 257f/512f);
	    } else {
	    	baseScaleLength = 340f;
	    	baseScaleWidth = 170f;	// table width
	    	GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 88f/1024f, 128f/512f, 804f/1024f, 384f/512f);
	    }
	    MatrixF.translateM(Shaders.mvMatrix.f, 0.0f, SkyBox.groundZ , 0.0f);
	    MatrixF.scaleM(Shaders.mvMatrix.f, tableScale * baseScaleLength, 0.0f, tableScale * baseScaleWidth);
	    Shaders.SetSceneMatrixUniforms();
	  	GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	  	Shaders.popModelView();
	  	Shaders.SetSceneMatrixUniforms();
	  	GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 1.0f, 1.0f, 0.0f, 0.0f);
	  	
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glDepthMask(true);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
	}
	
	/**
	 * Draws the cue behind the cue ball while shooting, or during the stroke-animation states
	 * while a stroke is armed. For the local player the direction points from the cue ball to
	 * cueTarget, turned by the camera yaw. For others it comes from strokePt, whose distance
	 * divided by maxCuePower gives the pull-back. While dragging, the local player writes strokePt
	 * back as cue ball + maxCuePower*cueTipOffset*direction: with maxCuePower 1.25, a pull-back of
	 * 40 puts strokePt 50 away, and the other side recovers 40.
	 */
	protected void RenderCueStick() {
		boolean cueVisible = false;
		// the cue is shown only in some game states
		switch(State) {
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
			break;
		}
		// render the pool cue
		if(cueVisible && aCoins[cueBallIdx].eActive == Coin.Status.Active) {
			Vector2f xAxis = vector2fFactory.FetchInit(1, 0);
			Vector2f strikeDir = vector2fFactory.Fetch();
			Vector2f tmp2 = vector2fFactory.Fetch();		
			if(selfPlayer == false) { 
				strokePt.sub(aCoins[cueBallIdx].pos, strikeDir);
				cueTipOffset = (float)strikeDir.Length();
				if(cueTipOffset > 0)
					strikeDir.mulInPlace(1f / cueTipOffset); 
				cueTipOffset = cueTipOffset / maxCuePower;
			} else {
				cueTarget.sub(aCoins[cueBallIdx].pos, strikeDir);
				strikeDir.Normalize();
			}
			
			tmp2.CopyOf(strikeDir);
			if(selfPlayer) {
				tmp2.Rotate2DInPlace(Utils.DegToRad(birdsEyeView ? birdsEyeViewRot : renderer.fCameraRotY));
			}
			
			// clean up the trajectory if any obstacles present
			if(selfPlayer || (!isReplay && arrPlayers[nCurPlayer].bComputer)) 
				PositionCueStickObstacleFree(tmp2);
			
			Vector3f strikeDir3D = vector3fFactory.FetchInit(tmp2.x, 0, tmp2.y);
			Vector3f	tipImpact = vector3fFactory.Fetch();
			// tip of the cue
			GetRelativeCueTipImpactPoint(tipImpact, strikeDir3D, aCoins[cueBallIdx].pos, aCoins[cueBallIdx].boardBaseY + PoolBall.radius);
			// Angle about the vertical axis from +x to the stroke direction, signed by the cross
			// product. The camera yaw is taken off for the local player because that direction was
			// rotated by it.
			float ang = Utils.RadToDeg(Utils.acosf(Math.max(-1, Math.min(1, xAxis.Dot(strikeDir)))));
			if(xAxis.Cross(strikeDir) < 0)
				ang = -ang;
			if(selfPlayer)
				ang -= (birdsEyeView ? birdsEyeViewRot : renderer.fCameraRotY); 
			if(cueTipOffset > 0 && Settings.eCurrentCollisionVector != Settings.CollisionVector.None)
				RenderCueImpactIndicator(tipImpact, ang);
	  		GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 1.0f, 1.0f, 0.0f, 0.0f);
	  		Shaders.pushModelView();    	 		
	  		MatrixF.translateM(Shaders.mvMatrix.f, tipImpact.x, tipImpact.y, tipImpact.z);
	  		Matrix.rotateM(Shaders.mvMatrix.f, 0, ang, 0, 1, 0);
	  		Matrix.rotateM(Shaders.mvMatrix.f, 0, -fCueTilt, 0, 0, 1);
	  		MatrixF.translateM(Shaders.mvMatrix.f, -cueTipOffset * cueAnimationPct, 0f, 0f);
	  		Shaders.SetSceneMatrixUniforms();
	  		RenderComponentES2(cueMesh, 3, true, false);
	    	Shaders.popModelView();	    		    		
	    	vector3fFactory.Release(2);
	    	
	    	
	  		if(selfPlayer) {
	  			// After a reposition the camera turns once to the new cue ball spot;
	  			// ballRepositioned is cleared below in any case.
	  			if(ballRepositioned && !birdsEyeView)
	  				renderer.AnimateCameraTo(cueTarget.x, camY1, cueTarget.y, aCoins[cueBallIdx].pos.x, camY1, aCoins[cueBallIdx].pos.y, 
	  					isLandscape ? 440 : 390, -1f, GetCameraTargetRotationAngle());
	    		
	    		if(bStroke) {
	    			strikeDir.Rotate2DInPlace(Utils.DegToRad(birdsEyeView ? birdsEyeViewRot : renderer.fCameraRotY));
	    			try {
	    				strokePt.x = aCoins[cueBallIdx].pos.x + maxCuePower * cueTipOffset * strikeDir.x; // update the stroke point
	    				strokePt.y = aCoins[cueBallIdx].pos.y + maxCuePower * cueTipOffset * strikeDir.y;
	    			} catch(Exception e) {
	    				nStrokeCollCoin = -1;
	    			}
					if(networkPlay && gsvrClient != null && gsvrClient.okToSendRequest()) {
						gsvrClient.PositionAndShootStriker(aCoins[nPickedCoin].pos.x, aCoins[nPickedCoin].pos.y,
							strokePt.x - aCoins[nPickedCoin].pos.x, strokePt.y - aCoins[nPickedCoin].pos.y,
							initOpeningShotAngle, bStroke ? 1f : 0f, getCueSpinAndTilt(), GetCalledObjects(), false);
					}    			
	    		}
	    	}
			ballRepositioned = false;		  		  		
			vector2fFactory.Release(3);    	
		}
		GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 1.0f, 1.0f, 0.0f, 0.0f);
	}

	@Override
	public void RenderBorder(boolean renderShadow) {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIDs[1]);
   		GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 1.0f, 1.0f, 0.0f, 0.0f);
			
		Shaders.SetSceneMatrixUniforms();
		RenderComponentES2(railMesh, 2, true, false);
	}
	
	/**
	 * Assigns players to teams round-robin: two players on two teams get teams 0 and 1, and four
	 * players get 0, 1, 0, 1.
	 */
	@Override
	public boolean InitializePlayers() {
        int j = 0;
        for(int i = 0; i < nNumPlayers; i++) {        	
        	arrPlayers[i].nTeamIdx = j;
         	j = (j + 1); 
         	if(j >= nNumTeams)
         		j = 0;
        }
        AssignNextPlayer();		
		return true;
	}
	
	/**
	 * Finds the earliest cushion or corner contact inside the current step tc0, for one moving
	 * ball or for all of them. It lowers tc0, stores the ball in o1, and stores the contact in o2
	 * as MAXCOINS plus the wall index, or as MAXCOINS plus walls.length plus 2*wall (+1 for the
	 * Pt2 corner). With 16 balls and 24 walls, wall 3 is 19 and its Pt2 corner is 47.
	 */
	@Override
	public void CheckCoinWallCollision(int coinIdx) {
		int i, startIdx, endIdx;
		int coin;
		Vector2f vTmp = vector2fFactory.Fetch();
		Vector2f vTmp2 = vector2fFactory.Fetch();
		boolean hasUnitV;
		Vector2f unitV = vector2fFactory.Fetch();
		int collPattern;
		float t1, pnorm, vnorm;
		startIdx = (coinIdx < 0 ? 0 : coinIdx);
        endIdx = (coinIdx < 0 ? MAXCOINS: coinIdx + 1);
		for(coin = startIdx; coin < endIdx; coin++) {
			if(aCoins[coin].eActive != Coin.Status.Active || !aCoins[coin].isMoving)
				continue;
			// Pattern index from four signs: vel.x ≥ 0 adds 1, vel.y ≥ 0 adds 2, pos.x ≥ 0 adds 4,
			// pos.y ≥ 0 adds 8. For velocity (-3, 2) at (50, -20) it is 6, so only walls whose
			// pattern has bit 6 (value 64) are tested.
			collPattern = ((aCoins[coin].vel.x >= 0) ? 1 : 0) + ((aCoins[coin].vel.y >= 0) ? 2 : 0)
					+ ((aCoins[coin].pos.x >= 0) ? 4 : 0) + ((aCoins[coin].pos.y >= 0) ? 8 : 0);		
			collPattern = 1 << collPattern; // we need to bit OR the walls that may collide with the direction of motion
			hasUnitV = false;   	
			int numWalls = walls.length;
			for(i = 0; i < numWalls; i++) 
			{
				if((walls[i].collisionPattern & collPattern) != 0)
				{
					vnorm = aCoins[coin].vel.Dot(walls[i].uNormal);
					// Only motion into the wall counts. The contact time is the gap from the ball
					// to the wall line less a radius, over the closing speed, truncated toward
					// zero to a multiple of 0.001.
					if(vnorm < 0) { // going towards the wall
						// subtract small pt of ball colliding on a wall
						walls[i].Pt1.sub(aCoins[coin].pos, vTmp);
						pnorm = vTmp.Dot(walls[i].uNormal) + PoolBall.radius;
						t1 = pnorm / vnorm;
						t1 = (int)(1000 * t1) * 0.001f;
						if(t1 >= 0 && t1 < tc0) {
							// we have a point on the adjusted wall, now check whether its on the line				
							vTmp.x = aCoins[coin].pos.x + aCoins[coin].vel.x * t1 - walls[i].uNormal.x * PoolBall.radius;
							vTmp.y = aCoins[coin].pos.y + aCoins[coin].vel.y * t1 - walls[i].uNormal.y * PoolBall.radius;
							walls[i].Pt2.sub(walls[i].Pt1, vTmp2);
							vTmp.subInPlace(walls[i].Pt1);
							// The contact point must project inside the segment, positive from Pt1
							// and not past its length; hits beyond the ends are left to the corner
							// checks.
							if(vTmp2.Dot(vTmp) > 0 ) { // within the wall, not collided with the boundary
								if(vTmp2.Length2() > vTmp.Length2()) {
									tc0 = t1;
									o1 = coin;
									o2 = MAXCOINS + i; // o2 holds the wall index offset by the number of coins
								}
							}
						}
					}
				}
				// Only the six main cushions carry corner circles; walls 6 to 23 have zero corner
				// patterns.
				if(i < 6) { // Check for collision of rounded corners
					// Corner collision check on pt1 of wall
					if((walls[i].collisionPatternPt1 & collPattern) != 0) {
						if(!hasUnitV) {
							aCoins[coin].vel.UnitVector(unitV);
							hasUnitV = true;
						}
						CheckWallRoundedCornerCollision(coin, unitV, walls[i].cornerCenter1, walls[i].cornerRadius1,
							i * 2, vTmp, vTmp2);
					}
					// Corner collision check on pt2 of wall
					if((walls[i].collisionPatternPt2 & collPattern) != 0) {
						if(!hasUnitV) {
							aCoins[coin].vel.UnitVector(unitV);
							hasUnitV = true;
						}
						CheckWallRoundedCornerCollision(coin, unitV, walls[i].cornerCenter2, walls[i].cornerRadius2,
							i * 2 + 1, vTmp, vTmp2);
					}
				}	  			
			}	
		}		
		vector2fFactory.Release(3);		
	}
	
	/**
	 * Ray-circle test with the corner radius enlarged by the ball radius. The distance to the
	 * first crossing along the unit direction is d·u - sqrt(od² - oq²), turned into time by the
	 * speed along u and truncated as in the wall test. A hit earlier than tc0 replaces the pending
	 * contact and stores the ball centre at contact in cornerCollPt for ResolveCoinWallCollision.
	 * A corner radius of 0 makes the wall end act as a point.
	 */
	protected void CheckWallRoundedCornerCollision(int ballIdx, Vector2f unitV, Vector2f cornerCenter, float cornerRadius,
		int cornerIdx, Vector2f tmp2, Vector2f tmp) {
		float od, oq, rootTerm;
		cornerCenter.sub(aCoins[ballIdx].pos, tmp2);
		oq = tmp2.Cross(unitV);
		od = cornerRadius + PoolBall.radius;
		rootTerm = od * od - oq * oq;
		if(rootTerm <= 0)
			return; // no intersection between line and circle
		unitV.mul(tmp2.Dot(unitV) - Utils.sqrtf(rootTerm), tmp);
		float t1 = tmp.Dot(unitV) / aCoins[ballIdx].vel.Dot(unitV);
		t1 = (int)(1000 * t1) * 0.001f;
		if(t1 < 0 || t1 >= tc0) return;
		tc0 = t1;
		o1 = ballIdx;
		o2 = MAXCOINS + walls.length + cornerIdx;
		aCoins[ballIdx].pos.add(tmp, cornerCollPt); // store the intersection point
	}
	
	/**
	 * Applies the contact found by CheckCoinWallCollision. o2 is decoded back to a wall or corner;
	 * the normal is the wall normal or the direction from the corner centre to the ball. The ball
	 * first loses the cushCompression fraction of its speed, its normal speed is reversed with
	 * eCush plus a compression term, and friction at the contact changes velocity and spin.
	 * Example with normal (0, 1), velocity (0, -10), compression 0.1, eCush 0.75: speed 9, rebound
	 * -15.75, compression term 0.675, final velocity (0, 7.425).
	 */
	@Override
	public void ResolveCoinWallCollision() {
		Vector2f tmp1 = vector2fFactory.Fetch();
		Vector2f tmp2 = vector2fFactory.Fetch();		
		Vector3f tmp3 = vector3fFactory.Fetch();
		Vector3f tmp4 = vector3fFactory.Fetch();
		Vector3f N = vector3fFactory.Fetch();
		float vnorm, vrebound;
		// Removes the ball offset so o2 indexes walls first, then corners.
		o2 -= MAXCOINS;
		aCoins[o1].vel.mulInPlace(1.0f - cushCompression);
        if(o2 < walls.length) 
        {
        	vnorm = aCoins[o1].vel.Dot(walls[o2].uNormal); // reverse the direction of motion perpendicular to the wall          	
        	vrebound = vnorm * (1 + eCush);
        	walls[o2].uNormal.mul(vrebound, tmp1);
        	
        	// cushion compression
        	aCoins[o1].vel.mul(-cushCompression * 0.75f, tmp2);
        	tmp1.subInPlace(tmp2);

        	// keep a copy of the velocity in tmp2
        	tmp2.CopyOf(aCoins[o1].vel);
        	aCoins[o1].vel.subInPlace(tmp1);
        	walls[o2].uNormal.mul(vnorm, tmp1); // velocity component along the normal
        	N.x = walls[o2].uNormal.x;
        	N.y = 0;
        	N.z = walls[o2].uNormal.y;
        }
        else 		
        {
        	o2 -= walls.length;
        	int wallIdx = o2 / 2;
        	if(o2 % 2 == 0) {
        		cornerCollPt.sub(walls[wallIdx].cornerCenter1, tmp1);
        	} else {
        		cornerCollPt.sub(walls[wallIdx].cornerCenter2, tmp1);
        	}
        	tmp1.Normalize();
        	N.x = tmp1.x;
        	N.y = 0;
        	N.z = tmp1.y;
        	vnorm = aCoins[o1].vel.Dot(tmp1);
        	vrebound = vnorm * (1 + eCush);
        	tmp1.mulInPlace(vrebound);
			// cushion compression
			aCoins[o1].vel.mul(-cushCompression * 0.75f, tmp2);
			tmp1.subInPlace(tmp2);
			tmp2.CopyOf(aCoins[o1].vel);
			aCoins[o1].vel.subInPlace(tmp1);
			tmp1.x = N.x * vnorm; // normal velocity from the collision
			tmp1.y = N.z * vnorm;
        }
				
        // Contact friction. The contact-point velocity is the spin part plus 0.28 of the
        // tangential velocity. If it is non-zero, an impulse of mu*vrebound opposing it, held to
        // at most 0.9 of its size, is added to the velocity, with a matching change to the spin.
        float mu = 0.8f * PoolBall.slipFric;
        tmp2.subInPlace(tmp1); //vt		
		// calculate the velocity component of the contact point in for direction of Cross(w1, N)	
		aCoins[o1].angVel.Cross(tmp3, N).mulInPlace(-PoolBall.radius);
		tmp3.x += tmp2.x * 0.28f;
		tmp3.z += tmp2.y * 0.28f;
		// direction of vC cross N to get the tangent t at the splitting plane
		float vc_len2 = tmp3.Length2();
		if(vc_len2 > 0) { // only split if there is relative velocity at the contact point			
			vc_len2 = Utils.sqrtf(vc_len2);
			tmp3.mulInPlace(1.0f / vc_len2); // vContact unit vector
			vc_len2 *= 0.9f;
			float f1 = mu * vrebound;			
			if(f1 < -vc_len2)
				f1 = -vc_len2;
			aCoins[o1].vel.x += tmp3.x * f1;
			aCoins[o1].vel.y += tmp3.z * f1;
			// reduce waV
			tmp3.Cross(tmp4, N).mulInPlace(2.5f * f1 / PoolBall.radius);
			aCoins[o1].angVel.addInPlace(tmp4);			
		}  
		// Marks the ball slipping and in impact, so the next frame-end update rebuilds rolling
		// from the new velocity and spin.
		aCoins[o1].isSlipping = true;
        aCoins[o1].impact = true;		// indicate that a collision took place
        vector2fFactory.Release(2);
        vector3fFactory.Release(3);				
	}

	/*
	 * 8-ball pool game board: cue tip offset, cue impulse and ball friction and
	 * rolling updates, pocket detection, the foul and win rules for each stroke,
	 * re-spotting balls, and the score panel.
	 */
    @Override
    boolean IsPerformingTwoFingerCueSpin()
    {
        return isPerformingTwoFingerCueSpin ;
    }

    @Override
    protected void setCueTipImpactOffset (int tipX, int tipY, boolean aMajor) // tipX and tipY are integers from 0 to 255
    {
        setCueTipImpactOffset (tipX, tipY, aMajor, true) ;
    }

    /**
     * Maps 0 to 255 tip coordinates (128 is centre) onto the ball. Offsets beyond 102 of 128 are
     * pulled back onto that circle by changing y (aMajor) or x: +90, +80 gives 14500, over 10404,
     * so with aMajor y becomes sqrt(2304) = 48. cueTipAB packs x in the high byte and y in the low
     * byte. cueTipA and cueTipB are world offsets in steps of r/128, and cueTipC is the depth to
     * the surface. Only calls with target true store the wanted height.
     */
    protected void setCueTipImpactOffset (int tipX, int tipY, boolean aMajor, boolean target) // tipX and tipY are integers from 0 to 255
    {
        float r = PoolBall.radius ;

        tipX = (tipX & 0xFF) - 128 ; // centre the offsets around 0
        tipY = (tipY & 0xFF) - 128 ; // maximum _magnitude_ value = 128

        float l = 102.0f * 102.0f ; // squared maximum distance of the tip from the ball centre
        float tmp = tipX * tipX + tipY * tipY ;
        if (tmp > l) {
            // adjust to get within allowed range
            if (aMajor)
                tipY = (tipY >= 0 ? +1 : -1) * (int)Utils.sqrtf (l - tipX * tipX) ;
            else
                tipX = (tipX >= 0 ? +1 : -1) * (int)Utils.sqrtf (l - tipY * tipY) ;
        }
        cueTipAB = ((tipX + 128) << 8) + tipY + 128 ;

        float r_by_128 = r * (1.0f/128) ;
        cueTipA = tipX * r_by_128 ;
        cueTipB = tipY * r_by_128 ;

        cueTipC = Utils.sqrtf (r * r - cueTipA * cueTipA - cueTipB * cueTipB) ;

        if (target) {
            nTargetCueTipB = tipY + 128 ;
            fTargetCueTipB = cueTipB ;
        }
    }


    /*######################################################################
     * Apply cue impulse to coin
     ######################################################################*/
    @Override
    protected void ApplyCueImpulse (int pickedCoin)
    {
        // Turns the stroke into linear and angular velocity when there is a stroke vector, no
        // timeout and an armed stroke; otherwise the ball is stopped. The stroke is tilted down by
        // fCueTilt. J is the contact offset built from cueTipA (side), cueTipC (back) and cueTipB
        // (up), then negated. The speed is 2*|S1|/(1.33333 + 2.5*x2/r²), scaled by 0.17 on a
        // 16-ball break, 0.16 on a smaller break and 0.11 otherwise. A centred level hit (x2 0)
        // gives 1.5*|S1|, so a 100-unit stroke yields 150*0.11 = 16.5. Spin is S1 × J times
        // 2.5*V/r².
        Coin coin = aCoins [pickedCoin] ;

        Vector3f S = vector3fFactory.FetchInit (strokePt.x - coin.pos.x, 0, strokePt.y - coin.pos.y) ;
        Vector3f S1 = vector3fFactory.Fetch(), J = vector3fFactory.Fetch() ;
        float slen = S.Length() ;
        if (slen != 0 && !shotTimedOut && bStroke)
        {
            float theta = Utils.DegToRad (fCueTilt) ;

            // set up angular velocity, and translational velocity by impulse method
            S1.x = S.x ;
            S1.y = -slen * Utils.tanf (theta) ;
            S1.z = S.z ;
            S.mulInPlace (1.0f / slen) ;
            float s1len = S1.Length() ;
            S1.mulInPlace (1.0f / s1len) ; // normalize new approach S1 vector

            S.Cross (J, upVec) ;
            J.mulInPlace (cueTipA).addInPlace (S.mulInPlace (-cueTipC)) ;
            upVec.mul (S, cueTipB) ;
            J.addInPlace (S) ;
            J.mulInPlace (-1) ;

            float _x = PoolBall.radius * PoolBall.radius ;
            float x2 = cueTipB * Utils.cosf (theta) - cueTipC * Utils.sinf (theta) ;
            x2 = cueTipA * cueTipA + x2 * x2 ;
            float V =  (2.0f * s1len) / (1.33333f + 2.5f * x2/_x) ;
            V *= (bOpeningShot ? (MAXCOINS > 10 ? 0.17f : 0.16f) : 0.11f) ;

            // set the translational component of velocity
            coin.vel.x = S1.x * V ;
            coin.vel.y = S1.z * V ;

            // and the angular component
            S1.Cross (coin.angVel, J).mulInPlace (2.5f * V / _x) ;

            coin.isMoving = true ;
            coin.isSlipping = true ;
            coin.impact = true ;
        }
        else // shot was aborted: the coin should be stationary
        {
            coin.vel.Clear() ;
            coin.angVel.clear() ;
            coin.isMoving = false ;
        }

        vector3fFactory.Release (3) ; // don't forget to release the 3 created vectors
    }


    /*######################################################################
     * Update coin velocities at end of each frame
     ######################################################################*/
    @Override
    boolean UpdateFrameEndVelocities (int coinIdx) // returns "true" if any coin in the set of coins is still in motion, else "false"
    {
        // Per ball, all balls when coinIdx is negative. While a ball is slipping, friction on the
        // contact velocity moves spin and speed toward rolling. Once it rolls, speed drops by
        // friction*tc with the rolling spin rebuilt from velocity, and the ball stops when its
        // speed is not above PoolBall.friction. Side spin decays by 0.008*tc and snaps to zero
        // inside that band.
        boolean ret = false ;
        float fv2_2 = PoolBall.friction * PoolBall.friction ;
        float onebyrad = 1.0f / PoolBall.radius ;

        Coin coin ;
        Vector3f vel = vector3fFactory.Fetch(), vc = vector3fFactory.Fetch(), tmp = vector3fFactory.Fetch() ;

        int x0 = coinIdx < 0 ? 0 : coinIdx ;
        int x1 = coinIdx < 0 ? MAXCOINS : (coinIdx+1) ;
        for (int coinNo=x0; coinNo<x1; coinNo++)
        {
            coin = aCoins [coinNo] ;

            coin.tframeRemain = -1.0f ;

            if (coin.eActive ==  Coin.Status.Active || coin.eActive ==  Coin.Status.ActiveInWell)
            {
                if (coin.isSlipping) // if this coin is spinning to get traction with the baseboard
                {
                    // get the velocity of the balls surface, relative to the board
                    vel.set (coin.vel.x, 0, coin.vel.y) ;
                    coin.angVel.Cross (vc, upVec).mulInPlace (-PoolBall.radius).addInPlace (vel) ;

                    float vlen2 = vc.Length2() ;
                    // Slipping ends when the contact velocity is tiny, or when its direction has
                    // turned against last frame's (non-positive dot), which means it passed
                    // through zero. The impact frame is exempt because a cue or cushion hit has
                    // just changed the velocity.
                    if (vlen2 < 1e-5f || (!coin.impact && coin.lastContactVel.Dot (vc) <= 0)) {
                        coin.isSlipping = false ; // no more slipping
                        coin.lastContactVel.clear() ;
                    }
                    else {
                        ret = true ;

                        vlen2 = Utils.sqrtf (vlen2) ;
                        vc.mulInPlace (1.0f / vlen2) ;

                        coin.lastContactVel.CopyOf (vc) ; // store the direction of contact velocity

                        // The friction step scales with contact speed, capped at speed 1, and
                        // never exceeds that speed; reaching the cap ends the slip.
                        float f1 = PoolBall.slipFric * Math.min (1.0f, vlen2) ;
                        if (f1 > vlen2) {
                            f1 = vlen2 ;
                            coin.isSlipping = false ; // no more slipping
                        }
                        f1 = -f1 ; // want opposite direction

                        vc.Cross (tmp, upVec).mulInPlace (2.5f * f1 / PoolBall.radius) ; // multiply by 2.5f for solid sphere
                        coin.angVel.addInPlace (tmp.mulInPlace (tc)) ;

                        vc.mul (tmp, f1) ;
                        coin.vel.x += tmp.x * tc ;
                        coin.vel.y += tmp.z * tc ;
                    }
                    coin.impact = false ; // no longer in impact frame
                }

                // apply baseboard frictional deceleration to the coin. 
                if (!coin.isSlipping && coin.isMoving) {
                    coin.angVel.x = coin.angVel.z = 0 ; // rolling components are rebuilt from the velocity below
                    float vlen2 = coin.vel.Length2() ;
                    if (vlen2 > fv2_2) {
                        ret = true ;
                        float vlen = Utils.sqrtf (vlen2) ;
                        float f = PoolBall.friction * tc ;
                        coin.vel.Shrink (f, vlen) ; // linear velocity decrement by board friction
                        coin.angVel.x = coin.vel.y * onebyrad ;
                        coin.angVel.z = -coin.vel.x * onebyrad ;
                    }
                    else
                        coin.ClearVel() ;
                }

                // apply frictional deceleration to sideway spin
                float f = 0.008f * tc ;
                if (coin.angVel.y >= f) {
                    coin.angVel.y -= f ;
                    ret = true ;
                }
                else if (coin.angVel.y <= -f) {
                    coin.angVel.y += f ;
                    ret = true ;
                }
                else
                    coin.angVel.y = 0 ;
            }
        }

        vector3fFactory.Release (3) ; // don't forget to release the 3 created vectors
        return ret ;
    }

    //******************************************************************
    @Override
    float getDee2 (int idx) { return PoolBall.dee2 ; }
    //******************************************************************

    @Override
    public void UpdateCoinPositions (int coinIdx)
    {
        // Moves each Active moving ball by vel*tc0, then checks only the pocket for its region: x
        // below -50 selects pocket 1 or 2, above 50 pocket 5 or 4, otherwise side pocket 0 or 3,
        // top or bottom by y. At scale 1 a ball at (203.7, 104.9) checks pocket 5 at (206.5,
        // 106.5): 2.8² + 1.6² = 10.4 < 110.25, so it falls. pocketVector keeps its offset to the
        // pocket centre, and its index joins up to 24 pocketed entries. Sounds play only when the
        // call covers every ball.
        int x0 = coinIdx < 0 ? 0 : coinIdx ;
        int x1 = coinIdx < 0 ? MAXCOINS : (coinIdx+1) ;

        for (int coinNo=x0; coinNo<x1; coinNo++)
        {
            if (aCoins [coinNo].eActive == Coin.Status.Active && aCoins [coinNo].isMoving)
            {
                float nx = aCoins [coinNo].pos.x + aCoins [coinNo].vel.x * tc0 ;
                float ny = aCoins [coinNo].pos.y + aCoins [coinNo].vel.y * tc0 ;

                aCoins [coinNo].pos.x = nx ;
                aCoins [coinNo].pos.y = ny ;

                // pick the nearest pocket from the region of the table the coin is in
                int xa = (int)nx ;
                int ya = (int)ny ;
                int k ;
                if (xa < -50)
                    k = ya > 0 ? 1 : 2 ;
                else if (xa > 50)
                    k = ya > 0 ? 5 : 4 ;
                else
                    k = ya > 0 ? 0 : 3 ;
                float dx = pockets [k].x - aCoins [coinNo].pos.x ;
                float dy = pockets [k].y - aCoins [coinNo].pos.y ;
                float d2 = dx * dx + dy * dy ;

                if (d2 < fallOffPocketDist2)
                {
                    aCoins [coinNo].SetActive (Coin.Status.InPocket) ;
                    aCoins [coinNo].fallingInPocket = 1 ;

                    aCoins [coinNo].pocketCenter.CopyOf (pockets [k]) ;

                    pockets [k].sub (aCoins [coinNo].pos, aCoins [coinNo].pocketVector) ;

                    if (nCoinsPocketed < 24)
                        aPocketedOrder [nCoinsPocketed++] = coinNo ;

                    if (coinIdx < 0) {
                        PlaySound (getBallPocketSound(), 100) ;
                        if (coinNo == cueBallIdx)
                            PlaySound (101, 100) ;
                    }
                }
            }
        }
    }

    int getBallPocketSound() { return IPoolManager.POOL_POCKET_SOUND ; }


    /**
     * Judges the finished stroke. A timeout forfeits the turn with ball in hand. Otherwise it
     * counts balls still on the table and pocketed, per group, then applies fouls: scratch and no
     * contact always; on the break a flagged rail contact or fewer than four rails without a pot;
     * later a wrong first contact, or no pot and no rail. A pocketed 8 ends the frame, won by the
     * shooter unless the stroke fouled. Points, group assignment, ball in hand, stats and the next
     * turn follow.
     */
    @Override
    void AnalyzeStrokeOutcome()
    {
        // If the shot timed out, the player forfeits the turn.
        if (shotTimedOut)
        {
            StringBuilder msg = new StringBuilder (_S (R.string.failed_execute_shot)) ;
            String name = GetPlayerName (nCurPlayer) ;
            if (name == "You")
                msg.append (_S (R.string.forfeit_turn)) ;
            else
                msg.append (name).append (" ").append (_S (R.string.forfeits_turn)) ;

            SetStatusMsg (msg.toString(), 1) ;
            aCoins [cueBallIdx].SetActive (Coin.Status.RePosition) ;
            // Kind 1 ball in hand (behind the head line) after a break timeout, kind 2 (anywhere)
            // otherwise.
            ballInHand = breakingShot ? 1 : 2 ;    // inhand for break, otherwise can be anywhere on table 
            AssignNextPlayer (false) ;
            return ;
        }


        GameState nextState = GameState.eContinueBoard ;
        // Let's analyse the state of the coins on the board to determine further action to take
        if (bOpeningShot && nNumBreakShots > 0) {
            // Each stroke of the opening uses up one of the remaining break shots.
            --nNumBreakShots ;
        }

        boolean bCueBallSunk = aCoins [cueBallIdx].eActive == Coin.Status.InPocket, ball8Pocketed = aCoins [8].eActive == Coin.Status.InPocket, bPlayAgain = false ;
        StringBuilder msg = new StringBuilder() ;
        int lowestActiveBall = -1, lowestPottedBall = -1, activeBallCount = 0, activeSolidBallCount = 0, activeStripedBallCount = 0, pottedBallCount = 0 ;
        boolean foul = false ;
        int pointsSolid = 0, pointsStriped = 0 ;

        // The counts run only when something was hit, so after a miss the lowest indexes stay -1
        // and the counts stay 0.
        if (firstCollIdx != -1) {   // -1 means we failed to hit anything
            for (int i=1; i<MAXCOINS; ++i) {
                if (aCoins [i].eActive == Coin.Status.Active) {
                    if (lowestActiveBall == -1)
                        lowestActiveBall = i ;
                    ++activeBallCount ;
                    if (i < 8)
                        ++activeSolidBallCount ;
                    else if (i > 8)
                        ++activeStripedBallCount ;
                }
                if (aCoins [i].eActive == Coin.Status.InPocket) {
                    if (lowestPottedBall == -1)
                        lowestPottedBall = i ;
                    ++pottedBallCount ;
                    if (i < 8)
                        ++pointsSolid ;
                    else if (i > 8)
                        ++pointsStriped ;
                }
            }
        }
        if (bCueBallSunk)
        {
            foul = true ;
            msg.append (_S (R.string.foul_scratch)) ;
        }

        if (firstCollIdx == -1) { // means we failed to hit anything
            foul = true ;
            msg.append (_S (R.string.foul_fail_strike)) ;
        }

        if (breakingShot) {
            // On the break, a set top bit of wallCollBits is a foul by itself. Otherwise, with
            // nothing pocketed, the set bits 1 to 30 are counted and fewer than four is a foul:
            // 0b10110 counts bits 1, 2 and 4, three contacts, so it fouls. A legal pot on the
            // break keeps the turn.
            if ((wallCollBits & 0x80000000) != 0) {
                foul = true ;
                msg.append (_S (R.string.foul_cue_rail_rack)) ;
            }
            else if (lowestPottedBall == -1) { // failed to pot any ball
                int cnt = 0 ;
                wallCollBits &= 0x7FFFFFFE ; // ignore the top bit and bit 0
                while (wallCollBits != 0) { // count how many rail contacts
                    if ((wallCollBits & 0x0001) != 0) {
                        if (++cnt >= 4)
                            break ;
                    }
                    wallCollBits >>= 1 ;
                }
                if (cnt < 4) { // didn't make the required four rail contacts
                    foul = true ;
                    msg.append (_S (R.string.foul_four_rail)) ;
                }
            }
            else {
                if (!foul)
                    bPlayAgain = true ; // pocketed something legally
            }
            // An 8 pocketed on the break is respotted rather than ending the frame.
            if (ball8Pocketed) {
                msg.append (_S (R.string.respot_8)) ;
                ReSpot8Ball() ;
            }
        }
        else { // Not breaking shot
            // let's determine the type of foul that was made
            boolean b1 = (tableOpen == 1 && nCurPlayer == 1 && firstCollIdx <= 7), // second player on stripes first struck a solid
                    b2 = (tableOpen == 1 && nCurPlayer == 0 && firstCollIdx >= 9), // first player on solids first struck a stripe
                    b3 = (tableOpen == 2 && nCurPlayer == 1 && firstCollIdx >= 9), // second player on solids first struck a stripe
                    b4 = (tableOpen == 2 && nCurPlayer == 0 && firstCollIdx <= 7), // first player on stripes first struck a solid
                    b5 = tableOpen == 1 && firstCollIdx == 8 &&
                        ((nCurPlayer == 0 && activeSolidBallCount > 0) || (nCurPlayer == 1 && activeStripedBallCount > 0)),                // 8-ball struck first while own group still on the table
                    b6 = tableOpen == 2 && firstCollIdx == 8 &&
                        ((nCurPlayer == 1 && activeSolidBallCount > 0) || (nCurPlayer == 0 && activeStripedBallCount > 0)) ;               // 8-ball struck first while own group still on the table

            if (b1 || b2 || b3 || b4 || b5 || b6) {
                foul = true ;
                msg.append (_S (R.string.foul_first_legal)) ;
            }

            // After contact, a stroke with no pot and no rail contact at all (low 31 bits clear)
            // is a foul.
            if (lowestPottedBall == -1 && (wallCollBits & 0x7FFFFFFF) == 0) {
                foul = true ;
                msg.append (_S (R.string.foul_one_rail2)) ;
            }

            // let's determine whether the game is already over - someone pocketed the 8 ball.
            int winner = -1 ;
            if (ball8Pocketed) {
                boolean b7 = (tableOpen == 1 && (nCurPlayer == 0 && activeSolidBallCount > 0 || nCurPlayer == 1 && activeStripedBallCount > 0)),    // sinking 8 while own group still on the table
                        b8 = (tableOpen == 2 && (nCurPlayer == 1 && activeSolidBallCount > 0 || nCurPlayer == 0 && activeStripedBallCount > 0)) ;   // sinking 8 while own group still on the table
                // Pocketing the 8 is illegal on an open table, while the shooter's group is still
                // on the table, or together with another ball. Any foul in the stroke then hands
                // the frame to the opponent; otherwise the shooter wins.
                if (tableOpen == 0 || b7 || b8 || pottedBallCount > 1) {
                    foul = true ;
                    msg.append (_S (R.string.foul_8_illegal)) ;
                }

                if (foul) // a foul while sinking the 8 loses the frame
                    winner = 1 - nCurPlayer ;
                else
                    winner = nCurPlayer ;
            }

            // The winner gets 3 points. When the frame was won through the opponent's foul, the
            // winner also gets 10 on an open table, or else the balls of the winner's group still
            // on the table plus those pocketed in this stroke.
            if (winner != -1) {
                // first up, cash out points for winner
                arrTeams [arrPlayers [winner].nTeamIdx].nTotalPoints += 3 ;

                if (winner != nCurPlayer) {
                    if (tableOpen == 0)
                        arrTeams [arrPlayers [winner].nTeamIdx].nTotalPoints += 10 ;
                    else if ((tableOpen == 1 && winner == 0) || (tableOpen == 2 && winner == 1)) // winner plays solids
                        arrTeams [arrPlayers [winner].nTeamIdx].nTotalPoints += activeSolidBallCount + pointsSolid ;
                    else if ((tableOpen == 1 && winner == 1) || (tableOpen == 2 && winner == 0)) // winner plays stripes
                        arrTeams [arrPlayers [winner].nTeamIdx].nTotalPoints += activeStripedBallCount + pointsStriped ;
                }

                // Personal stats change only when the opponent is not Self.
                arrTeams [arrPlayers [winner].nTeamIdx].framesWon++ ;
                nextState = GameState.eBoardOver ; // game over - for this frame
                String name =GetPlayerName (winner) ;
                if (name == "You") {
                    msg.append (_S (R.string.you_win)) ;
                    if (GameSelection.opponent != GameSelection.Opponent.Self)
                        GameSelection.UpdateStats (1, 0, 0) ;
                }
                else {
                    msg.append (name).append (" ").append (_S (R.string.wins)) ;
                    if (GameSelection.opponent != GameSelection.Opponent.Self)
                        GameSelection.UpdateStats (0, 1, 0) ;
                }
            }
            else if (lowestPottedBall != -1) { // game continues
                // Are we entitled to "play again"?
                if (!foul) {
                    // On an open table the lowest pocketed ball decides the groups. If player 1
                    // pockets ball 11, then nCurPlayer 1 with lowest ≥ 9 gives tableOpen 1: player
                    // 0 on solids, player 1 on stripes.
                    if (tableOpen == 0) {
                        bPlayAgain = true ;
                        if ((nCurPlayer == 0 && lowestPottedBall <= 7) || (nCurPlayer == 1 && lowestPottedBall >= 9)) // first legal pot decides the groups
                            tableOpen = 1 ; // first player on solids
                        else if ((nCurPlayer == 1 && lowestPottedBall <= 7) || (nCurPlayer == 0 && lowestPottedBall >= 9))
                            tableOpen = 2 ; // first player on stripes
                    }
                    else {
                        // Once groups are set, the shooter continues only after pocketing a ball
                        // of their own group.
                        boolean b9 = (tableOpen==1 && ((nCurPlayer == 0 && pointsSolid > 0) || (nCurPlayer == 1 && pointsStriped > 0))), b10 = (tableOpen==2 && ((nCurPlayer == 1 && pointsSolid > 0) || (nCurPlayer == 0 && pointsStriped > 0))) ;
                        if (b9 || b10)
                            bPlayAgain = true ;
                    }
                }
                // Pocketed balls score for their group's owner. A fouling shooter is not credited
                // for their own group's pots, while the opponent's group pots still count for the
                // opponent.
                if (tableOpen != 0) {
                    if (tableOpen == 1) {
                        if (nCurPlayer == 1 || !foul) // p1=0->solids, p2=1->stripes
                            arrTeams [arrPlayers [0].nTeamIdx].nTotalPoints += pointsSolid ;
                        if (nCurPlayer == 0 || !foul)
                           arrTeams[arrPlayers[1].nTeamIdx].nTotalPoints += pointsStriped ;
                    }
                    else if (tableOpen == 2) {
                        if (nCurPlayer == 0 || !foul) // p1 -> stripes, p2 -> solids
                            arrTeams[arrPlayers[1].nTeamIdx].nTotalPoints += pointsSolid ;
                        if (nCurPlayer == 1 || !foul)
                            arrTeams[arrPlayers[0].nTeamIdx].nTotalPoints += pointsStriped ;
                    }
                }
            }
        }

        // The status text omits the final character of the joined message.
        if (msg.length() > 0)
            SetStatusMsg (msg.substring (0, msg.length()-1), foul ? 1 : 0) ;

        // A foul that does not end the frame gives the next player ball in hand: behind the head
        // line after a break, anywhere later.
        if (nextState == GameState.eContinueBoard && foul) {
            aCoins [cueBallIdx] .SetActive (Coin.Status.RePosition) ;
            ballInHand = breakingShot ? 1 : 2 ; // inhand for break, otherwise can be anywhere on table 
        }

        bOpeningShot = false ; // disable force break
        breakingShot = false ; // now is regular shot

        // Stats must read nCoinsPocketed before ClearPocketedCoins below resets it.
        if (!foul && nCoinsPocketed > 0 && GetPlayerName (nCurPlayer) == "You") {
            if (GameSelection.maxBallsPottedInSingleStroke < nCoinsPocketed)
                GameSelection.maxBallsPottedInSingleStroke = nCoinsPocketed ;
            GameSelection.totalBallsPotted += nCoinsPocketed ;
        }

        // we can now safely erase marshal for the potted coins
        ClearPocketedCoins() ;

        // The cash value is -1 on a foul; otherwise it is the count of the shooter's group
        // pocketed this stroke, which is 0 while the table is open.
        int cashPoints = foul ? -1 : 0 ;
        if (!foul) {
            if ((tableOpen == 1 && nCurPlayer == 0) || (tableOpen == 2 && nCurPlayer == 1))
                cashPoints = pointsSolid ;
            else if ((tableOpen == 2 && nCurPlayer == 0) || (tableOpen == 1 && nCurPlayer == 1))
                cashPoints = pointsStriped ;
        }
        UpdateCashValue (cashPoints) ;

        if (nextState == GameState.eContinueBoard)
            AssignNextPlayer (bPlayAgain) ;
        else
            SetState (nextState) ;
    }

    /**
     * Searches along y = 0 from xStart, stepping one radius in x until no Active ball lies within
     * PoolBall.dee2 of the spot, and wraps to x 0 at 2*footSpot.x - r. The ball is then placed
     * through AddMarshalCoin.
     */
    void ReSpotBall (int coinIdx, float xStart)
    {
        float x = xStart, y = 0 ;

        boolean clear ;
        do {
            // first ensure that the spot is clear
            clear = true ;
            for (int i=0; i<MAXCOINS; i++) {
                if (aCoins [i] .eActive == Coin.Status.Active) {
                    float dx = aCoins [i] .pos.x - x ;
                    float dy = aCoins [i] .pos.y - y ;
                    float d2 = dx * dx + dy * dy ;
                    if (d2 < PoolBall.dee2) {
                        clear = false ;
                        break ;
                    }
                }
            }
            if (clear) {
                // place coin at this spot
                aCoins [coinIdx] .curBaseY = aCoins [coinIdx] .boardBaseY ;
                aCoins [coinIdx] .eActive = Coin.Status.Active ;
                AddMarshalCoin (coinIdx, x, y, Coin.Status.Active) ;
            }
            else {
                x += PoolBall.radius ;
                if (x >= 2.0f * footSpot.x - PoolBall.radius)
                    x = 0 ;
            }
        } while (!clear) ;
    }

    /**
     * Starts at the rack's centre row, footSpot.x + 2*sqrt(3)*(r + gap), where
     * ArrangeForOpeningShot puts the 8.
     */
    void ReSpot8Ball()
    {
        ReSpotBall (8, footSpot.x + 2.0f * Utils.sqrtf (3.0f) * (PoolBall.radius + coinGap)) ;
    }

    /**
     * Shows a group icon only beside the current player: snkr_col while the table is open,
     * otherwise solids or stripes according to tableOpen. The other panel gets -1.
     */
    @Override
    protected void UpdateScorePanel()
    {
        int img1 = R.drawable.snkr_col, img2 = img1 ;

        if (tableOpen == 1) {
            img1 = R.drawable.pool_sol ;
            img2 = R.drawable.pool_stp ;
        }
        else if (tableOpen == 2) {
            img1 = R.drawable.pool_stp ;
            img2 = R.drawable.pool_sol ;
        }

        String s1 = GetPlayerScore (0) ;
        String s2 = GetPlayerScore (1) ;
        SetScorePanelText (s1, s2, (nCurPlayer == 0 ? img1 : -1), (nCurPlayer == 1 ? img2 : -1)) ;
    }

	/**
	 * A pocketed cue ball returns to RePosition for ball in hand, and pocketed object balls become
	 * Inactive. The count is reset only when something was pocketed.
	 */
	@Override
	protected void ClearPocketedCoins() {
		if (aCoins[cueBallIdx].eActive == Coin.Status.InPocket) {
			aCoins[cueBallIdx].SetActive(Coin.Status.RePosition);
		}
		if (nCoinsPocketed > 0) {
			for (int i = 1; i < MAXCOINS; i++) {
				if (aCoins[i].eActive == Coin.Status.InPocket) {
					aCoins[i].SetActive(Coin.Status.Inactive);
				}
			}

			nCoinsPocketed = 0;
		}
	}

	/**
	 * Hexagonal layout with rounded corners: six main cushions (0 to 5) with corner circles of
	 * radius 15, twelve jaw walls (6 to 17) and six mouth-closing walls (18 to 23). For table
	 * scale, points within 100 of the vertical axis move outward in y by 2*expHex2 and all others
	 * by (expHex, expHex2), which keeps every pocket on one circle. At 1.2 the shifts are (33.12,
	 * 19.12) and 38.24, so each pocket sits at radius 229.44 instead of 191.2.
	 */
	protected void InitializeRoundedHexWalls() {
		float expHex = 0; // x offset of the corner pockets and cushions when the table is scaled
		float expHex2 = 0; // y offset of the corner pockets and cushions (doubled for the middle ones)
		if (tableScale != 1) {
			expHex = 191.2f * (tableScale - 1) * Utils.cos30;
			expHex2 = 191.2f * (tableScale - 1) * Utils.sin30;
		}
		walls[0].Pt1 = new Vector2f(-16.801f, 170.3f);
		walls[0].Pt2 = new Vector2f(-139.084f, 99.7f);
		walls[1].Pt1 = new Vector2f(-155.885f, 70.6f);
		walls[1].Pt2 = new Vector2f(-155.885f, -70.6f);
		walls[2].Pt1 = new Vector2f(-139.084f, -99.7f);
		walls[2].Pt2 = new Vector2f(-16.801f, -170.3f);
		walls[3].Pt1 = new Vector2f(16.801f, -170.3f);
		walls[3].Pt2 = new Vector2f(139.084f, -99.7f);
		walls[4].Pt1 = new Vector2f(155.885f, -70.6f);
		walls[4].Pt2 = new Vector2f(155.885f, 70.6f);
		walls[5].Pt1 = new Vector2f(139.084f, 99.7f);
		walls[5].Pt2 = new Vector2f(16.801f, 170.3f);
		float Xref = 5.811f, Yref = 200.774f;
		float Xref1 = 170.970f, Yref1 = 105.419f;
		float Xref2 = 176.781f, Yref2 = 95.355f;
		walls[6].Pt1 = new Vector2f(-Xref, Yref);
		walls[6].Pt2 = new Vector2f(-10.199f, 178.188f);

		walls[7].Pt1 = new Vector2f(-149.216f, 97.927f);
		walls[7].Pt2 = new Vector2f(-Xref1, Yref1);
		walls[8].Pt1 = new Vector2f(-Xref2, Yref2);
		walls[8].Pt2 = new Vector2f(-159.415f, +80.261f);

		walls[9].Pt1 = new Vector2f(-159.415f, -80.261f);
		walls[9].Pt2 = new Vector2f(-Xref2, -Yref2);
		walls[10].Pt1 = new Vector2f(-Xref1, -Yref1);
		walls[10].Pt2 = new Vector2f(-149.216f, -97.927f);

		walls[11].Pt1 = new Vector2f(-10.199f, -178.188f);
		walls[11].Pt2 = new Vector2f(-Xref, -Yref);

		walls[12].Pt1 = new Vector2f(Xref, -Yref);
		walls[12].Pt2 = new Vector2f(10.199f, -178.188f);

		walls[13].Pt1 = new Vector2f(149.216f, -97.927f);
		walls[13].Pt2 = new Vector2f(Xref1, -Yref1);

		walls[14].Pt1 = new Vector2f(Xref2, -Yref2);
		walls[14].Pt2 = new Vector2f(159.415f, -80.261f);

		walls[15].Pt1 = new Vector2f(159.415f, 80.261f);
		walls[15].Pt2 = new Vector2f(Xref2, Yref2);

		walls[16].Pt1 = new Vector2f(Xref1, Yref1);
		walls[16].Pt2 = new Vector2f(149.216f, 97.927f);

		walls[17].Pt1 = new Vector2f(10.199f, 178.188f);
		walls[17].Pt2 = new Vector2f(Xref, Yref);
		walls[18].Pt1 = new Vector2f(Xref, Yref);
		walls[18].Pt2 = new Vector2f(-Xref, Yref);

		walls[19].Pt1 = new Vector2f(-Xref1, Yref1);
		walls[19].Pt2 = new Vector2f(-Xref2, Yref2);
		walls[20].Pt1 = new Vector2f(-Xref2, -Yref2);
		walls[20].Pt2 = new Vector2f(-Xref1, -Yref1);
		walls[21].Pt1 = new Vector2f(-Xref, -Yref);
		walls[21].Pt2 = new Vector2f(Xref, -Yref);

		walls[22].Pt1 = new Vector2f(Xref1, -Yref1);
		walls[22].Pt2 = new Vector2f(Xref2, -Yref2);
		walls[23].Pt1 = new Vector2f(Xref2, Yref2);
		walls[23].Pt2 = new Vector2f(Xref1, Yref1);

		// Bit n set means CheckCoinWallCollision tests this wall when its sign-pattern index is n.
		walls[0].collisionPattern = 23812;
		walls[1].collisionPattern = 1285;// binary:000010100000101;
		walls[2].collisionPattern = 343;// binary: 101010111;
		walls[3].collisionPattern = 8378;
		walls[4].collisionPattern = 41120;// binary: 1010000010100000;
		walls[5].collisionPattern = 60032;// binary:1110101010000000;
		walls[6].collisionPattern = 24320;// binary:101111100000000;
		walls[7].collisionPattern = 3584;// binary:000111000000000;
		walls[8].collisionPattern = 1792;// binary:000011100000000;
		walls[9].collisionPattern = 13;// binary:  1101; 
		walls[10].collisionPattern = 11;// binary: 1011;
		walls[11].collisionPattern = 95;// binary: 1011111;
		walls[12].collisionPattern = 250;// binary: 11111010;
		walls[13].collisionPattern = 112;// binary: 1110000;
		walls[14].collisionPattern = 224;// binary: 11100000;
		walls[15].collisionPattern = 45056;// binary:1011000000000000;
		walls[16].collisionPattern = 53248;// binary:1101000000000000;
		walls[17].collisionPattern = 64000;// binary:1111101000000000;
		walls[18].collisionPattern = 52224;// binary:1100110000000000;
		walls[19].collisionPattern = 3328;// binary:110100000000;
		walls[20].collisionPattern = 7;// binary:111;
		walls[21].collisionPattern = 51;// binary:110011; 
		walls[22].collisionPattern = 176;// binary:10110000;
		walls[23].collisionPattern = 57344;// 0b1110000000000000; 

		walls[0].collisionPatternPt1 = 23808;
		walls[0].collisionPatternPt2 = 3840;// binary:000111100000000;
		walls[1].collisionPatternPt1 = 1796;
		walls[1].collisionPatternPt2 = 269;// binary: 100001101;    0,2,3,8
		walls[2].collisionPatternPt1 = 15;// binary:    1111;
		walls[2].collisionPatternPt2 = 87;// binary: 1010111;
		walls[3].collisionPatternPt1 = 186;// binary:  10111010;  1,3-5,7
		walls[3].collisionPatternPt2 = 240;// binary:  11110000;  4-7
		walls[4].collisionPatternPt1 = 8416;// binary: 0010000011100000; 5,6,7, 13
		walls[4].collisionPatternPt2 = 45184;
		walls[5].collisionPatternPt1 = 61440;// binary: 1111 0000 0000 0000 
		walls[5].collisionPatternPt2 = 59904;

		walls[0].cornerCenter1 = new Vector2f(-24.301f, 183.291f);
		walls[0].cornerCenter2 = new Vector2f(-146.584f, 112.691f);
		walls[0].cornerRadius2 = walls[0].cornerRadius1 = 15;
		walls[1].cornerCenter1 = new Vector2f(-170.885f, 70.6f);
		walls[1].cornerCenter2 = new Vector2f(-170.885f, -70.6f);
		walls[1].cornerRadius2 = walls[1].cornerRadius1 = 15;
		walls[2].cornerCenter1 = new Vector2f(-146.584f, -112.691f);
		walls[2].cornerCenter2 = new Vector2f(-24.301f, -183.291f);
		walls[2].cornerRadius2 = walls[2].cornerRadius1 = 15;
		walls[3].cornerCenter1 = new Vector2f(24.301f, -183.291f);
		walls[3].cornerCenter2 = new Vector2f(146.584f, -112.691f);
		walls[3].cornerRadius2 = walls[3].cornerRadius1 = 15;
		walls[4].cornerCenter1 = new Vector2f(170.885f, -70.6f);
		walls[4].cornerCenter2 = new Vector2f(170.885f, 70.6f);
		walls[4].cornerRadius2 = walls[4].cornerRadius1 = 15;
		walls[5].cornerCenter1 = new Vector2f(146.584f, 112.691f);
		walls[5].cornerCenter2 = new Vector2f(24.301f, 183.291f);
		walls[5].cornerRadius2 = walls[5].cornerRadius1 = 15;

		// Walls 6 to 23 get no corner checks and a zero-radius corner.
		for (int i = 6; i < walls.length; i++) {
			walls[i].collisionPatternPt1 = 0;
			walls[i].collisionPatternPt2 = 0;
			walls[i].cornerCenter1 = walls[i].cornerCenter2 = new Vector2f();
			walls[i].cornerRadius2 = walls[i].cornerRadius1 = 0;
		}

		// Points near the middle pockets move along y only (twice as far); the others move outward in x and y.
		for (int i = 0; i < walls.length; i++) {
			// Each point moves by a rule based only on its own coordinates, so points that
			// coincide before the shift still coincide after it.
			if (walls[i].Pt1.x > -100 && walls[i].Pt1.x < 100)
				walls[i].Pt1.y += walls[i].Pt1.y < 0 ? -expHex2 * 2 : expHex2 * 2;
			else {
				walls[i].Pt1.x += walls[i].Pt1.x < -100 ? -expHex : expHex;
				walls[i].Pt1.y += walls[i].Pt1.y < 0 ? -expHex2 : expHex2;
			}
			if (walls[i].Pt2.x > -100 && walls[i].Pt2.x < 100)
				walls[i].Pt2.y += walls[i].Pt2.y < 0 ? -expHex2 * 2 : expHex2 * 2;
			else {
				walls[i].Pt2.x += walls[i].Pt2.x < -100 ? -expHex : expHex;
				walls[i].Pt2.y += walls[i].Pt2.y < 0 ? -expHex2 : expHex2;
			}

			if (i < 6) {
				if (walls[i].cornerCenter1.x > -100 && walls[i].cornerCenter1.x < 100)
					walls[i].cornerCenter1.y += walls[i].cornerCenter1.y < 0 ? -expHex2 * 2 : expHex2 * 2;
				else {
					walls[i].cornerCenter1.x += walls[i].cornerCenter1.x < -100 ? -expHex : expHex;
					walls[i].cornerCenter1.y += walls[i].cornerCenter1.y < 0 ? -expHex2 : expHex2;
				}

				if (walls[i].cornerCenter2.x > -100 && walls[i].cornerCenter2.x < 100)
					walls[i].cornerCenter2.y += walls[i].cornerCenter2.y < 0 ? -expHex2 * 2 : expHex2 * 2;
				else {
					walls[i].cornerCenter2.x += walls[i].cornerCenter2.x < -100 ? -expHex : expHex;
					walls[i].cornerCenter2.y += walls[i].cornerCenter2.y < 0 ? -expHex2 : expHex2;
				}
			}

		}

		pockets[0] = new Vector2f(0, 191.2f);
		pockets[1] = new Vector2f(-165.584f, 95.6f);
		pockets[2] = new Vector2f(-165.584f, -95.6f);
		pockets[3] = new Vector2f(0, -191.2f);
		pockets[4] = new Vector2f(165.584f, -95.6f);
		pockets[5] = new Vector2f(165.584f, 95.6f);

		for (int i = 0; i < 6; i++) {
			if (pockets[i].x > -100 && pockets[i].x < 100)
				pockets[i].y += pockets[i].y < 0 ? -expHex2 * 2 : expHex2 * 2;
			else {
				pockets[i].x += pockets[i].x < -100 ? -expHex : expHex;
				pockets[i].y += pockets[i].y < 0 ? -expHex2 : expHex2;
			}

			Vector2f pocketVec = vector2fFactory.FetchInit(pockets[i].x, pockets[i].y); // direction towards pockets[i]
			pointerTiltAxis[i] = new Vector2f();// perpendicular to the direction above
			pocketVec.UnitNormal(pointerTiltAxis[i]);
			vector2fFactory.Release(1);
		}

		fallOffPocketDist2 = 10.5f;
		fallOffPocketDist2 *= fallOffPocketDist2;

		// Normals come from Pt2 - Pt1, so the point order decides which side faces the balls.
		// CheckCoinWallCollision treats vel·normal < 0 as approaching, so swapping Pt1 and Pt2
		// would turn a cushion around.
		for (int i = 0; i < walls.length; i++) {
			walls[i].uNormal = walls[i].Pt2.sub(walls[i].Pt1).UnitNormal();
		}

		// Spots move out in proportion to the scaled walls[4].Pt1.x. At 1.2 that value is 189.0,
		// so the foot spot moves from 65 to 65 + 65*33.12/189.0 ≈ 76.4, and the head spot from
		// -100 to about -117.5.
		footSpot.x = 65 + (65 * expHex) / walls[4].Pt1.x;
		headSpot.x = -100 - (100 * expHex) / walls[4].Pt1.x;

		tableMesh = PoolHexTableHiresGeometry.CreateMesh(expHex, expHex2);
		cushionMesh = PoolHexRoundedCushionGeometry.CreateMesh(expHex, expHex2);
		railMesh = PoolHexRailHiresGeometry.CreateMesh(expHex, expHex2);
		cueMesh = PoolRegularCueHiresGeometry.CreateMesh();
	}

	// Hexagonal table setup for PoolRegular8Ball: places the walls, corner cushions and pockets,
	// shifts them by the table scale, computes wall normals and spots, and builds the table,
	// cushion, rail and cue meshes.
// Walls
// The hexagonal table consists of 6 main walls, 12 angled corner transitions
// and 6 short corner segments closing each corner.
// The pockets are stored in the same order as the main walls.
protected void InitializeHexWalls()
{
	// walls 0..5 represent the main hexagon walls
	// walls 6..17 represent angled corner transitions
	// walls 18..23 close the corners between the transitions

	// p.Pt1 = wall start point, relative to the table center
	// p.Pt2 = wall end point
	// p.uNormal = unit normal of the wall direction
	// p.cornerCenter1 / p.cornerCenter2 = corner centers, with radius 0
	// p.collisionPattern = 16 bit pattern representing the sector boundaries for collision detection.
	//
	float addx = 0.0f, addy = 0.0f;

	// handle table scale
	if (tableScale != 1.0f)
	{
		// Same scale offsets as the rounded layout: 191.2*(tableScale-1) split by cos30 and sin30.
		addx = (float) (191.2f * (tableScale - 1.0f) * Utils.cos30);
		addy = (float) (191.2f * (tableScale - 1.0f) * Utils.sin30);
	}

	// main walls - these must end up relative to the center of the table
	walls[0].Pt1 = new Vector2f( -10.595f, 173.883f );
	walls[0].Pt2 = new Vector2f( -145.29f, 96.117f );
	walls[1].Pt1 = new Vector2f( -155.885f, 77.766f );
	walls[1].Pt2 = new Vector2f( -155.885f, -77.766f );
	walls[2].Pt1 = new Vector2f( -145.29f, -96.117f );
	walls[2].Pt2 = new Vector2f( -10.595f, -173.883f );
	walls[3].Pt1 = new Vector2f( 10.595f, -173.883f );
	walls[3].Pt2 = new Vector2f( 145.29f, -96.117f );
	walls[4].Pt1 = new Vector2f( 155.885f, -77.766f );
	walls[4].Pt2 = new Vector2f( 155.885f, 77.766f );
	walls[5].Pt1 = new Vector2f( 145.29f, 96.117f );
	walls[5].Pt2 = new Vector2f( 10.595f, 173.883f );

	float x1 = 5.811f, y1 = 200.774f, x2 = 170.970f, y2 = 105.419f, x3 = 176.781f, y3 = 95.355f;

	// corner walls
	walls[6].Pt1 = new Vector2f( -x1, y1 );
	// Jaw walls begin and end at the main walls' end points. Each pair holds equal coordinates and
	// so receives equal shifts below.
	walls[6].Pt2 = new Vector2f( walls[0].Pt1 );
	walls[7].Pt1 = new Vector2f( walls[0].Pt2 );
	walls[7].Pt2 = new Vector2f( -x2, y2 );
	walls[8].Pt1 = new Vector2f( -x3, y3 );
	walls[8].Pt2 = new Vector2f( walls[1].Pt1 );
	walls[9].Pt1 = new Vector2f( walls[1].Pt2 );
	walls[9].Pt2 = new Vector2f( -x3, -y3 );
	walls[10].Pt1 = new Vector2f( -x2, -y2 );
	walls[10].Pt2 = new Vector2f( walls[2].Pt1 );
	walls[11].Pt1 = new Vector2f( walls[2].Pt2 );
	walls[11].Pt2 = new Vector2f( -x1, -y1 );
	walls[12].Pt1 = new Vector2f( x1, -y1 );
	walls[12].Pt2 = new Vector2f( walls[3].Pt1 );
	walls[13].Pt1 = new Vector2f( walls[3].Pt2 );
 	walls[13].Pt2 = new Vector2f( x2, -y2 );
	walls[14].Pt1 = new Vector2f( x3, -y3 );
 	walls[14].Pt2 = new Vector2f( walls[4].Pt1 );
	walls[15].Pt1 = new Vector2f( walls[4].Pt2 );
 	walls[15].Pt2 = new Vector2f( x3, y3 );
	walls[16].Pt1 = new Vector2f( x2, y2 );
 	walls[16].Pt2 = new Vector2f( walls[5].Pt1 );
	walls[17].Pt1 = new Vector2f( walls[5].Pt2 );
 	walls[17].Pt2 = new Vector2f( x1, y1 );

	// corners
	walls[18].Pt1 = new Vector2f( x1, y1 );
	walls[18].Pt2 = new Vector2f( -x1, y1  );
	walls[19].Pt1 = new Vector2f( -x2, y2  );
	walls[19].Pt2 = new Vector2f( -x3, y3  );
	walls[20].Pt1 = new Vector2f( -x3, -y3  );
	walls[20].Pt2 = new Vector2f( -x2, -y2  );
	walls[21].Pt1 = new Vector2f( -x1, -y1  );
	walls[21].Pt2 = new Vector2f( x1, -y1  );
	walls[22].Pt1 = new Vector2f( x2, -y2  );
	walls[22].Pt2 = new Vector2f( x3, -y3  );
	walls[23].Pt1 = new Vector2f( x3,  y3  );
	walls[23].Pt2 = new Vector2f( x2, y2 );

	walls[0].collisionPattern = 0x5D04;
	walls[1].collisionPattern = 0x0505;
	walls[2].collisionPattern = 0x0157;
	walls[3].collisionPattern = 0x20BA;
	walls[4].collisionPattern = 0xA0A0;
	walls[5].collisionPattern = 0xEA80;

	walls[6].collisionPattern = 0x5F00;
	walls[7].collisionPattern = 0x0E00;
	walls[8].collisionPattern = 0x0700;
	walls[9].collisionPattern = 0x000D;
	walls[10].collisionPattern = 0x000B;
	walls[11].collisionPattern = 0x005F;
	walls[12].collisionPattern = 0x00FA;
	walls[13].collisionPattern = 0x0070;
	walls[14].collisionPattern = 0x00E0;
	walls[15].collisionPattern = 0xB000;
	walls[16].collisionPattern = 0xD000;
	walls[17].collisionPattern = 0xFA00;

	walls[18].collisionPattern = 0xCC00;
	walls[19].collisionPattern = 0x0D00;
	walls[20].collisionPattern = 0x0007;
	walls[21].collisionPattern = 0x0033;
	walls[22].collisionPattern = 0x00B0;
	walls[23].collisionPattern = 0xE000;

	walls[0].collisionPatternPt1 = 0x5D00;
	walls[0].collisionPatternPt2 = 0x0F00;
	walls[1].collisionPatternPt1 = 0x0704;
	walls[1].collisionPatternPt2 = 0x010D;
	walls[2].collisionPatternPt1 = 0x000F;
	walls[2].collisionPatternPt2 = 0x0057;
	walls[3].collisionPatternPt1 = 0x00BA;
	walls[3].collisionPatternPt2 = 0x00F0;
	walls[4].collisionPatternPt1 = 0x20E0;
	walls[4].collisionPatternPt2 = 0xB080;
	walls[5].collisionPatternPt1 = 0xF000;
	walls[5].collisionPatternPt2 = 0xEA00;

	// corner centers of the main walls sit on their end points
	for (int i = 0; i < 6; i++)
	{
		// Radius-0 corners on the main walls' end points turn each end into a point contact.
		walls[i].cornerCenter1 = walls[i].Pt1.Clone();
		walls[i].cornerCenter2 = walls[i].Pt2.Clone();
		walls[i].cornerRadius1 = walls[i].cornerRadius2 = 0.0f;
	}

	for (int i = 6; i < walls.length; i++)
	{
		walls[i].collisionPatternPt1 = 0;
		walls[i].collisionPatternPt2 = 0;
		walls[i].cornerCenter1 = walls[i].cornerCenter2 = new Vector2f();
		walls[i].cornerRadius1 = walls[i].cornerRadius2 = 0.0f;
	}

	// Insert offsets to adapt for scaled table size
	for (int i = 0; i < walls.length; i++)
	{
		// table scaling
		if (walls[i].Pt1.x > -100 && walls[i].Pt1.x < 100)
			walls[i].Pt1.y += 2 * (walls[i].Pt1.y < 0 ? -addy : addy);
		else
		{
			walls[i].Pt1.x += ( walls[i].Pt1.x < -100 ? -addx : addx );
			walls[i].Pt1.y += ( walls[i].Pt1.y < 0 ? -addy : addy );
		}
		if (walls[i].Pt2.x > -100 && walls[i].Pt2.x < 100)
			walls[i].Pt2.y += 2 * (walls[i].Pt2.y < 0 ? -addy : addy);
		else
		{
			walls[i].Pt2.x += ( walls[i].Pt2.x < -100 ? -addx : addx );
			walls[i].Pt2.y += ( walls[i].Pt2.y < 0 ? -addy : addy );
		}
		if (i < 6)
		{
			if (walls[i].cornerCenter1.x > -100 && walls[i].cornerCenter1.x < 100)
				walls[i].cornerCenter1.y += 2 * (walls[i].cornerCenter1.y < 0 ? -addy : addy);
			else
			{
				walls[i].cornerCenter1.x += ( walls[i].cornerCenter1.x < -100 ? -addx : addx );
				walls[i].cornerCenter1.y += ( walls[i].cornerCenter1.y < 0 ? -addy : addy );
			}
			if (walls[i].cornerCenter2.x > -100 && walls[i].cornerCenter2.x < 100)
				walls[i].cornerCenter2.y += 2 * (walls[i].cornerCenter2.y < 0 ? -addy : addy);
			else
			{
				walls[i].cornerCenter2.x += ( walls[i].cornerCenter2.x < -100 ? -addx : addx );
				walls[i].cornerCenter2.y += ( walls[i].cornerCenter2.y < 0 ? -addy : addy );
			}
		}
	}
	
	// pockets
	pockets[0] = new Vector2f( 0.0f, 191.200f );
	pockets[1] = new Vector2f( -165.584f, 95.600f );
	pockets[2] = new Vector2f( -165.584f, -95.600f );
	pockets[3] = new Vector2f( 0.0f, -191.200f );
	pockets[4] = new Vector2f( 165.584f, -95.600f );
	pockets[5] = new Vector2f( 165.584f, 95.600f );

	for (int i = 0; i < 6; i++)
	{
		// table scaling
		if (pockets[i].x > -100 && pockets[i].x < 100)
			pockets[i].y += 2 * (pockets[i].y < 0 ? -addy : addy);
		else
		{
			pockets[i].x += ( pockets[i].x < -100 ? -addx : addx );
			pockets[i].y += ( pockets[i].y < 0 ? -addy : addy );
		}

		Vector2f unitvec = vector2fFactory.FetchInit(pockets[i].x, pockets[i].y);

		pointerTiltAxis[i] = new Vector2f();
		unitvec.UnitNormal(pointerTiltAxis[i]);

		vector2fFactory.Release(1);
	}

	fallOffPocketDist2 = 10.5f;
	fallOffPocketDist2 *= fallOffPocketDist2;
	
	for (int i = 0; i < walls.length; i++)
		walls[i].uNormal = walls[i].Pt2.sub(walls[i].Pt1).UnitNormal();
	
	// walls[4].Pt1.x starts at 155.885 here too, so at scale 1.2 the foot spot is 65 +
	// 65*33.12/189.0 ≈ 76.4.
	float coffset = addx; // horizontal offset from the table scale

	// initialize default head and foot spots
	footSpot.x = +65 + 65 * coffset/walls[4].Pt1.x;
	headSpot.x = -100 - 100*coffset/walls[4].Pt1.x;
	
	tableMesh = PoolHexTableHiresGeometry.CreateMesh(addx, addy);
	cushionMesh = PoolHexSharpCushionGeometry.CreateMesh(addx, addy);
	railMesh = PoolHexRailHiresGeometry.CreateMesh(addx, addy);
	cueMesh = PoolRegularCueHiresGeometry.CreateMesh();
}; // InitializeHexWalls

	/**
	 * Lays out the snooker-style rounded table: wall endpoints, corner arcs,
	 * pocket positions, and builds the table, cushion, rail and cue meshes.
	 * The layout is stretched outward when tableScale differs from 1.
	 */
	protected void InitializeRoundedWallsSnooker() {
		// Rectangular layout with pocket jaws. x values beyond ±100 shift out by
		// 200*(tableScale-1), and y values shift away from the axis by half that; corner centres
		// on y = 0 stay put. At 1.2 the corner pocket (206.5, 106.5) moves to (246.5, 126.5), the
		// side pocket to (0, 132.7), the foot spot to 120 and the head spot to -125.
		float shiftTableX = 0.0f;
		float shiftTableY = 0.0f;

		if (tableScale != 1.0f) {
			shiftTableX = 200.0f * (tableScale-1.0f);
			shiftTableY = shiftTableX / 2.0f;
		}

		walls[0].Pt1 = new Vector2f(-17.5f,    100.0f);
		walls[0].Pt2 = new Vector2f(-180.5f,   100.0f);
	 	
		walls[1].Pt1 = new Vector2f(-200.0f,   80.5f);
		walls[1].Pt2 = new Vector2f(-200.0f,   -80.5f);

		walls[2].Pt1 = new Vector2f(-180.5f,   -100.0f);
		walls[2].Pt2 = new Vector2f(-17.5f,    -100.0f);
	 	
		walls[3].Pt1 = new Vector2f(17.5f,     -100.0f);
		walls[3].Pt2 = new Vector2f(180.5f,    -100.0f);

		walls[4].Pt1 = new Vector2f(200.0f,    -80.5f);
		walls[4].Pt2 = new Vector2f(200.0f,    80.5f);

		walls[5].Pt1 = new Vector2f(180.5f,    100.0f);
		walls[5].Pt2 = new Vector2f(17.5f,     100.0f);

		// Pocket jaw points, mirrored into each quadrant
		float cnr0X = 0.0f;
		float cnr0Y = 146.244f;
		float cnr1X = 206.182f;
		float cnr1Y = 117.156f;
		float cnr2X = 217.006f;
		float cnr2Y = 106.245f;

		walls[6].Pt1 = new Vector2f(cnr0X, cnr0Y);
		walls[6].Pt2 = new Vector2f(-9.786f, 105.875f);

		walls[7].Pt1 = new Vector2f(-192.093f, 104.236f);
		walls[7].Pt2 = new Vector2f(-cnr1X, cnr1Y);

		walls[8].Pt1 = new Vector2f(-cnr2X, cnr2Y);
		walls[8].Pt2 = new Vector2f(-204.236f, 92.093f);

		walls[9].Pt1 = new Vector2f(-204.236f, -92.093f);
		walls[9].Pt2 = new Vector2f(-cnr2X, -cnr2Y);

		walls[10].Pt1 = new Vector2f(-cnr1X, -cnr1Y);
		walls[10].Pt2 = new Vector2f(-192.093f, -104.236f);

		walls[11].Pt1 = new Vector2f(-9.786f, -105.875f);
		walls[11].Pt2 = new Vector2f(cnr0X, -cnr0Y);

		walls[12].Pt1 = new Vector2f(cnr0X, -cnr0Y);
		walls[12].Pt2 = new Vector2f(9.786f, -105.875f);
		
		walls[13].Pt1 = new Vector2f(192.093f, -104.236f);
		walls[13].Pt2 = new Vector2f(cnr1X, -cnr1Y);
		
		walls[14].Pt1 = new Vector2f(cnr2X, -cnr2Y);
		walls[14].Pt2 = new Vector2f(204.236f, -92.093f);

		walls[15].Pt1 = new Vector2f(204.236f,                92.093f);
		walls[15].Pt2 = new Vector2f(cnr2X,                   cnr2Y);

		walls[16].Pt1 = new Vector2f(cnr1X, cnr1Y);
		walls[16].Pt2 = new Vector2f(192.093f, 104.236f);

		walls[17].Pt1 = new Vector2f(9.786f, 105.875f);
		walls[17].Pt2 = new Vector2f(cnr0X, cnr0Y);

		walls[18].Pt1 = new Vector2f(-cnr1X, cnr1Y);
		walls[18].Pt2 = new Vector2f(-cnr2X, cnr2Y);

		walls[19].Pt1 = new Vector2f(-cnr2X, -cnr2Y);
		walls[19].Pt2 = new Vector2f(-cnr1X, -cnr1Y);

		walls[20].Pt1 = new Vector2f(cnr1X, -cnr1Y);
		walls[20].Pt2 = new Vector2f(cnr2X, -cnr2Y);
		
		walls[21].Pt1 = new Vector2f(cnr2X, cnr2Y);
		walls[21].Pt2 = new Vector2f(cnr1X, cnr1Y);
		
		// Walls 22 and 23 are zero-length with pattern 0, so the collision search never tests
		// them.
		walls[22].Pt1 = new Vector2f();
		walls[22].Pt2 = new Vector2f(); 

		walls[23].Pt1 = new Vector2f();
		walls[23].Pt2 = new Vector2f(); 

		walls[0].collisionPattern = 0x4c4c;
		walls[1].collisionPattern = 0x0505;
		walls[2].collisionPattern = 0x1313;
		walls[3].collisionPattern = 0x3232;
		walls[4].collisionPattern = 0xa0a0;
		walls[5].collisionPattern = 0xc8c8;
		walls[6].collisionPattern = 0x5f4c;
		walls[7].collisionPattern = 0x0e0c;
		walls[8].collisionPattern = 0x0704;
		walls[9].collisionPattern = 0x010d;
		walls[10].collisionPattern =0x030b;
		walls[11].collisionPattern =0x135f;
		walls[12].collisionPattern =0x32fa;
		walls[13].collisionPattern =0x3070;
		walls[14].collisionPattern =0x20e0;
		walls[15].collisionPattern =0xb080;
		walls[16].collisionPattern =0xd0c0;
		walls[17].collisionPattern =0xfac8;
		walls[18].collisionPattern =0x0d00;
		walls[19].collisionPattern =0x0007;
		walls[20].collisionPattern =0x00b0;
		walls[21].collisionPattern =0xe000;
		walls[22].collisionPattern =0x0000;
		walls[23].collisionPattern =0x0000;

		walls[0].collisionPatternPt1 = 0x5d5d;
		walls[0].collisionPatternPt2 = 0x0e0c;

		walls[1].collisionPatternPt1 = 0x0704;
		walls[1].collisionPatternPt2 = 0x010d;

		walls[2].collisionPatternPt1 = 0x030b;
		walls[2].collisionPatternPt2 = 0x5757;

		walls[3].collisionPatternPt1 = 0xbaba;
		walls[3].collisionPatternPt2 = 0x3070;

		walls[4].collisionPatternPt1 = 0x20e0;
		walls[4].collisionPatternPt2 = 0xb080;

		walls[5].collisionPatternPt1 = 0xd0c0;
		walls[5].collisionPatternPt2 = 0xeaea;

		// Side-pocket corners use radius 8 and the others 18. Each centre sits one radius beyond
		// the wall end, outside the play area.
		walls[0].cornerCenter1 = new Vector2f(-17.5f, 108.0f);
		walls[0].cornerRadius1 = 8.0f;
		walls[0].cornerCenter2 = new Vector2f(-180.5f, 118.0f);
		walls[0].cornerRadius2 = 18.0f;

		walls[1].cornerCenter1 = new Vector2f(-218.0f, 80.5f);
		walls[1].cornerRadius1 = 18.0f;
		walls[1].cornerCenter2 = new Vector2f(-218.0f, -80.5f);
		walls[1].cornerRadius2 = 18.0f;

		walls[2].cornerCenter1 = new Vector2f(-180.5f, -118.0f);
		walls[2].cornerRadius1 = 18.0f;
		walls[2].cornerCenter2 = new Vector2f(-17.5f, -108.0f);
		walls[2].cornerRadius2 = 8.0f;

		walls[3].cornerCenter1 = new Vector2f(17.5f, -108.0f);
		walls[3].cornerRadius1 = 8.0f;
		walls[3].cornerCenter2 = new Vector2f(180.5f, -118.0f);
		walls[3].cornerRadius2 = 18.0f;

		walls[4].cornerCenter1 = new Vector2f(218.0f, -80.5f);
		walls[4].cornerRadius1 = 18.0f;
		walls[4].cornerCenter2 = new Vector2f(218.0f, 80.5f);
		walls[4].cornerRadius2 = 18.0f;

		walls[5].cornerCenter1 = new Vector2f(180.5f, 118.0f);
		walls[5].cornerRadius1 = 18.0f;
		walls[5].cornerCenter2 = new Vector2f(17.5f, 108.0f);
		walls[5].cornerRadius2 = 8.0f;

		for (int i = 6; i < walls.length; ++ i) {
			walls[i].collisionPatternPt1 = 0;
			walls[i].collisionPatternPt2 = 0;
			walls[i].cornerCenter2 = walls[i].cornerCenter1 = new Vector2f();
			walls[i].cornerRadius2 = 0.0f;
			walls[i].cornerRadius1 = 0.0f;
		}

		for (int i = 0; i < walls.length; ++ i) {
			if (walls[i].Pt1.x < -100.0f) {
				walls[i].Pt1.x = walls[i].Pt1.x - shiftTableX;
			} else if (walls[i].Pt1.x > 100.0f) {
				walls[i].Pt1.x = walls[i].Pt1.x + shiftTableX;
			}
			if (walls[i].Pt1.y < 0.0f) {
				walls[i].Pt1.y = walls[i].Pt1.y - shiftTableY;
			} else {
				walls[i].Pt1.y = walls[i].Pt1.y + shiftTableY;
			}

			if (walls[i].cornerCenter1.x < -100.0f) {
				walls[i].cornerCenter1.x = walls[i].cornerCenter1.x - shiftTableX;
			} else if (walls[i].cornerCenter1.x > 100.0f) {
				walls[i].cornerCenter1.x = walls[i].cornerCenter1.x + shiftTableX;
			}
			if (walls[i].cornerCenter1.y < 0.0f) {
				walls[i].cornerCenter1.y = walls[i].cornerCenter1.y - shiftTableY;
			} else if (walls[i].cornerCenter1.y > 0.0f) {
				walls[i].cornerCenter1.y = walls[i].cornerCenter1.y + shiftTableY;
			}


			if (walls[i].Pt2.x < -100.0f) {
				walls[i].Pt2.x = walls[i].Pt2.x - shiftTableX;
			} else if (walls[i].Pt2.x > 100.0f) {
				walls[i].Pt2.x = walls[i].Pt2.x + shiftTableX;
			}
			if (walls[i].Pt2.y < 0.0f) {
				walls[i].Pt2.y = walls[i].Pt2.y - shiftTableY;
			} else {
				walls[i].Pt2.y = walls[i].Pt2.y + shiftTableY;
			}

			if (walls[i].cornerCenter2.x < -100.0f) {
				walls[i].cornerCenter2.x = walls[i].cornerCenter2.x - shiftTableX;
			} else if (walls[i].cornerCenter2.x > 100.0f) {
				walls[i].cornerCenter2.x = walls[i].cornerCenter2.x + shiftTableX;
			}
			if (walls[i].cornerCenter2.y < 0.0f) {
				walls[i].cornerCenter2.y = walls[i].cornerCenter2.y - shiftTableY;
			} else if (walls[i].cornerCenter2.y > 0.0f) {
				walls[i].cornerCenter2.y = walls[i].cornerCenter2.y + shiftTableY;
			}
		}

		pockets[0] = new Vector2f(0.0f, 112.7f);
		pockets[1] = new Vector2f(-206.5f, 106.5f);
		pockets[2] = new Vector2f(-206.5f, -106.5f);
	
		pockets[3] = new Vector2f(0.0f, -112.7f);
		pockets[4] = new Vector2f(206.5f, -106.5f);
		pockets[5] = new Vector2f(206.5f, 106.5f);

		for (int i = 0; i < 6; ++i) {
			if (pockets[i].x < -100.0f) {
				pockets[i].x = pockets[i].x - shiftTableX;
			} else if (pockets[i].x > 100.0f) {
				pockets[i].x = pockets[i].x + shiftTableX;
			}
			if (pockets[i].y < 0.0f) {
				pockets[i].y = pockets[i].y - shiftTableY;
			} else {
				pockets[i].y = pockets[i].y + shiftTableY;
			}

			Vector2f normal = vector2fFactory.FetchInit(pockets[i].x, pockets[i].y);
			pointerTiltAxis[i] = new Vector2f();
			normal.UnitNormal(pointerTiltAxis[i]);
			vector2fFactory.Release(1);
		}
		
		fallOffPocketDist2 = 10.5f;
		fallOffPocketDist2 = fallOffPocketDist2*fallOffPocketDist2;

		for (int i = 0; i < walls.length; ++i) {
			walls[i].uNormal = walls[i].Pt2.sub(walls[i].Pt1).UnitNormal();
		}

		// The head spot sits 5 units further from the centre than the foot spot.
		footSpot.x = 100.0f + shiftTableX/2.0f;
		headSpot.x = -footSpot.x-5.0f;

		tableMesh = SnookerRegularTableHiresGeometry.CreateMesh(shiftTableX, shiftTableY);
		cushionMesh = SnookerRegularRoundedCushionGeometry.CreateMesh(shiftTableX, shiftTableY);
		railMesh = SnookerRegularRailHiresGeometry.CreateMesh(shiftTableX, shiftTableY);
		cueMesh = PoolRegularCueHiresGeometry.CreateMesh();

	}

	/**
	 * Rounded-jaw rectangular layout like InitializeRoundedWallsSnooker, with cushion ends at 18.5
	 * and 79.5 and collision patterns written as bit lists. The same scale shift, spots and
	 * capture distance apply, with the pool meshes.
	 */
	protected void InitializeRoundedWalls(){
        float dx = 0.0f;
        float dy = 0.0f;
        if(tableScale != 1.0f)
        {
            dx = (2.0f * 100.0f) * (tableScale - 1);
            dy = dx/2.0f;
        }

        walls[0].Pt1 = new Vector2f(-18.5f,100.0f);
        walls[0].Pt2 = new Vector2f(-179.5f,100.0f);
        walls[1].Pt1 = new Vector2f(-200.0f,79.5f);
        walls[1].Pt2 = new Vector2f(-200.0f,-79.5f);
        walls[2].Pt1 = new Vector2f(-179.5f,-100.0f);
        walls[2].Pt2 = new Vector2f(-18.5f,-100.0f);
        walls[3].Pt1 = new Vector2f(18.5f,-100.0f);
        walls[3].Pt2 = new Vector2f(179.5f,-100.0f);
        walls[4].Pt1 = new Vector2f(200.0f,-79.5f);
        walls[4].Pt2 = new Vector2f(200.0f,79.5f);
        walls[5].Pt1 = new Vector2f(179.5f,100.0f);
        walls[5].Pt2 = new Vector2f(18.5f,100.0f);

        float cnr0X = 0.0f;
        float cnr0Y = 146.244f;
        float cnr1X = 206.182f;
        float cnr1Y = 117.156f;
        float cnr2X = 217.006f;
        float cnr2Y = 106.245f;
        walls[6].Pt1 = new Vector2f(cnr0X,cnr0Y);
        walls[6].Pt2 = new Vector2f(-10.786f,105.875f);
        walls[7].Pt1 = new Vector2f(-191.093f,104.236f);
        walls[7].Pt2 = new Vector2f(-cnr1X,cnr1Y);
        walls[8].Pt1 = new Vector2f(-cnr2X,cnr2Y);
        walls[8].Pt2 = new Vector2f(-204.236f,91.093f);
        walls[9].Pt1 = new Vector2f(-204.236f,-91.093f);
        walls[9].Pt2 = new Vector2f(-cnr2X,-cnr2Y);
        walls[10].Pt1 = new Vector2f(-cnr1X,-cnr1Y);
        walls[10].Pt2 = new Vector2f(-191.093f,-104.236f);
        walls[11].Pt1 = new Vector2f(-10.786f,-105.875f);
        walls[11].Pt2 = new Vector2f(cnr0X,-cnr0Y);
        walls[12].Pt1 = new Vector2f(cnr0X,-cnr0Y);
        walls[12].Pt2 = new Vector2f(10.786f,-105.875f);
        walls[13].Pt1 = new Vector2f(191.093f,-104.236f);
        walls[13].Pt2 = new Vector2f(cnr1X,-cnr1Y);
        walls[14].Pt1 = new Vector2f(cnr2X,-cnr2Y);
        walls[14].Pt2 = new Vector2f(204.236f,-91.093f);
        walls[15].Pt1 = new Vector2f(204.236f,91.093f);
        walls[15].Pt2 = new Vector2f(cnr2X,cnr2Y);
        walls[16].Pt1 = new Vector2f(cnr1X,cnr1Y);
        walls[16].Pt2 = new Vector2f(191.093f,104.236f);
        walls[17].Pt1 = new Vector2f(10.786f,105.875f);
        walls[17].Pt2 = new Vector2f(cnr0X,cnr0Y);

        walls[18].Pt1 = new Vector2f(-cnr1X,cnr1Y);
        walls[18].Pt2 = new Vector2f(-cnr2X,cnr2Y);
        walls[19].Pt1 = new Vector2f(-cnr2X,-cnr2Y);
        walls[19].Pt2 = new Vector2f(-cnr1X,-cnr1Y);
        walls[20].Pt1 = new Vector2f(cnr1X,-cnr1Y);
        walls[20].Pt2 = new Vector2f(cnr2X,-cnr2Y);
        walls[21].Pt1 = new Vector2f(cnr2X,cnr2Y);
        walls[21].Pt2 = new Vector2f(cnr1X,cnr1Y);

        walls[22].Pt1 = new Vector2f();
        walls[22].Pt2 = new Vector2f();
        walls[23].Pt1 = new Vector2f();
        walls[23].Pt2 = new Vector2f();

         // Do the collision patterns, these are the bits to look at when a ball
		// bounces off a wall.
		//------------------------------------------------------------------------
        walls[0].collisionPattern = (1<<2) | (1<<3) | (1<<6) | (1<<10) | (1<<11) | (1<<14);
        walls[1].collisionPattern = (1<<0) | (1<<2) | (1<<8) | (1<<10);
        walls[2].collisionPattern = (1<<0) | (1<<1) | (1<<4) | (1<<8) | (1<<9) | (1<<12);
        walls[3].collisionPattern = (1<<1) | (1<<4) | (1<<5) | (1<<9) | (1<<12) | (1<<13);
        walls[4].collisionPattern = (1<<5) | (1<<7) | (1<<13) | (1<<15);
        walls[5].collisionPattern = (1<<3) | (1<<6) | (1<<7) | (1<<11) | (1<<14) | (1<<15);
        walls[6].collisionPattern = (1<<2) | (1<<3) | (1<<6) | (1<<8) | (1<<9) | (1<<10) | (1<<11) | (1<<12) | (1<<14);
        walls[7].collisionPattern = (1<<2) | (1<<3) | (1<<9) | (1<<10) | (1<<11);
        walls[8].collisionPattern = (1<<2) | (1<<8) | (1<<9) | (1<<10);
        walls[9].collisionPattern = (1<<0) | (1<<2) | (1<<3) | (1<<8);
        walls[10].collisionPattern = (1<<0) | (1<<1) | (1<<3) | (1<<8) | (1<<9);
        walls[11].collisionPattern = (1<<0) | (1<<1) | (1<<2) | (1<<3) | (1<<4) | (1<<6) | (1<<8) | (1<<9) | (1<<12);
        walls[12].collisionPattern = (1<<1) | (1<<3) | (1<<4) | (1<<5) | (1<<6) | (1<<7) | (1<<9) | (1<<12) | (1<<13);
        walls[13].collisionPattern = (1<<4) | (1<<5) | (1<<6) | (1<<12) | (1<<13);
        walls[14].collisionPattern = (1<<5) | (1<<6) | (1<<7) | (1<<13);
        walls[15].collisionPattern = (1<<7) | (1<<12) | (1<<13) | (1<<15);
        walls[16].collisionPattern = (1<<6) | (1<<7) | (1<<12) | (1<<14) | (1<<15);
        walls[17].collisionPattern = (1<<3) | (1<<6) | (1<<7) | (1<<9) | (1<<11) | (1<<12) | (1<<13) | (1<<14) | (1<<15);
        walls[18].collisionPattern = (1<<8) | (1<<10) | (1<<11);
        walls[19].collisionPattern = (1<<0) | (1<<1) | (1<<2);
        walls[20].collisionPattern = (1<<4) | (1<<5) | (1<<7);
        walls[21].collisionPattern = (1<<13) | (1<<14) | (1<<15);
        walls[22].collisionPattern = 0;
        walls[23].collisionPattern = 0;

        // These ones are the collision patterns for rounded corners
        walls[0].collisionPatternPt1 = (1<<0) | (1<<2) | (1<<3) | (1<<4) | (1<<6) | (1<<8) | (1<<10) | (1<<11) | (1<<12) | (1<<14);
        walls[0].collisionPatternPt2 = (1<<2) | (1<<3) | (1<<9) | (1<<10) | (1<<11);
        walls[1].collisionPatternPt1 = (1<<2) | (1<<8) | (1<<9) | (1<<10);
        walls[1].collisionPatternPt2 = (1<<0) | (1<<2) | (1<<3) | (1<<8);
        walls[2].collisionPatternPt1 = (1<<0) | (1<<1) | (1<<3) | (1<<8) | (1<<9);
        walls[2].collisionPatternPt2 = (1<<0) | (1<<1) | (1<<2) | (1<<4) | (1<<6) | (1<<8) | (1<<9) | (1<<10) | (1<<12) | (1<<14);
        walls[3].collisionPatternPt1 = (1<<1) | (1<<3) | (1<<4) | (1<<5) | (1<<7) | (1<<9) | (1<<11) | (1<<12) | (1<<13) | (1<<15);
        walls[3].collisionPatternPt2 = (1<<4) | (1<<5) | (1<<6) | (1<<12) | (1<<13);
        walls[4].collisionPatternPt1 = (1<<5) | (1<<6) | (1<<7) | (1<<13);
        walls[4].collisionPatternPt2 = (1<<7) | (1<<12) | (1<<13) | (1<<15);
        walls[5].collisionPatternPt1 = (1<<6) | (1<<7) | (1<<12) | (1<<14) | (1<<15);
        walls[5].collisionPatternPt2 = (1<<1) | (1<<3) | (1<<5) | (1<<6) | (1<<7) | (1<<9) | (1<<11) | (1<<13) | (1<<14) | (1<<15);

        // Put the corner circles in for the corners
        walls[0].cornerCenter1 = new Vector2f(-18.5f, 108.0f);
        walls[0].cornerRadius1 = 8.0f;
        walls[0].cornerCenter2 = new Vector2f(-179.5f, 100.0f + 18.0f);
        walls[0].cornerRadius2 = 18.0f;
        walls[1].cornerCenter1 = new Vector2f(-218.0f, 79.5f);
        walls[1].cornerRadius1 = 18.0f;
        walls[1].cornerCenter2 = new Vector2f(-218.0f, -79.5f);
        walls[1].cornerRadius2 = 18.0f;
        walls[2].cornerCenter1 = new Vector2f(-179.5f, -100.0f - 18.0f);
        walls[2].cornerRadius1 = 18.0f;
        walls[2].cornerCenter2 = new Vector2f(-18.5f, -100.0f - 8.0f);
        walls[2].cornerRadius2 = 8.0f;
        walls[3].cornerCenter1 = new Vector2f(18.5f, -100.0f - 8.0f);
        walls[3].cornerRadius1 = 8.0f;
        walls[3].cornerCenter2 = new Vector2f(179.5f, -100.0f - 18.0f);
        walls[3].cornerRadius2 = 18.0f;
        walls[4].cornerCenter1 = new Vector2f(200.0f + 18.0f, -79.5f);
        walls[4].cornerRadius1 = 18.0f;
        walls[4].cornerCenter2 = new Vector2f(200.0f + 18.0f, 79.5f);
        walls[4].cornerRadius2 = 18.0f;
        walls[5].cornerCenter1 = new Vector2f(179.5f, 100.0f + 18.0f);
        walls[5].cornerRadius1 = 18.0f;
        walls[5].cornerCenter2 = new Vector2f(18.5f, 108.0f);
        walls[5].cornerRadius2 = 8.0f;


        for(int i = 6;i < walls.length;++i)
        {
            walls[i].collisionPatternPt1 = 0;
            walls[i].collisionPatternPt2 = 0;
            walls[i].cornerCenter1 = walls[i].cornerCenter2 = new Vector2f();
            walls[i].cornerRadius1 = walls[i].cornerRadius2 = 0.0f;
        }

        // Push the outer parts of the table outwards for larger table sizes
        for(int i = 0;i < walls.length;++i)
        {
            if(walls[i].Pt1.x < -100.0f)
            {
                walls[i].Pt1.x -= dx;
            }
            else if(walls[i].Pt1.x > 100.0f)
            {
                walls[i].Pt1.x += dx;
            }

            if(walls[i].Pt1.y < 0)
            {
                walls[i].Pt1.y -= dy;
            }
            else
            {
                walls[i].Pt1.y += dy;
            }


            if(walls[i].cornerCenter1.x < -100.0f)
            {
                walls[i].cornerCenter1.x -= dx;
            }
            else if(walls[i].cornerCenter1.x > 100.0f)
            {
                walls[i].cornerCenter1.x += dx;
            }

            if(walls[i].cornerCenter1.y < 0)
            {
                walls[i].cornerCenter1.y -= dy;
            }
            else if(walls[i].cornerCenter1.y > 0)
            {
                walls[i].cornerCenter1.y += dy;
            }

            if(walls[i].Pt2.x < -100.0f)
            {
                walls[i].Pt2.x -= dx;
            }
            else if(walls[i].Pt2.x > 100.0f)
            {
                walls[i].Pt2.x += dx;
            }

            if(walls[i].Pt2.y < 0)
            {
                walls[i].Pt2.y -= dy;
            }
            else
            {
                walls[i].Pt2.y += dy;
            }


            if(walls[i].cornerCenter2.x < -100.0f)
            {
                walls[i].cornerCenter2.x -= dx;
            }
            else if(walls[i].cornerCenter2.x > 100.0f)
            {
                walls[i].cornerCenter2.x += dx;
            }
            if(walls[i].cornerCenter2.y < 0)
            {
                walls[i].cornerCenter2.y -= dy;
            }
            else if(walls[i].cornerCenter2.y > 0)
            {
                walls[i].cornerCenter2.y += dy;
            }
        }

        // Now let's create the pockets on the game board.
        pockets[0] = new Vector2f(0.0f,112.7f);
        pockets[1] = new Vector2f(-206.5f,106.5f);
        pockets[2] = new Vector2f(-206.5f,-106.5f);
        pockets[3] = new Vector2f(0.0f,-112.7f);
        pockets[4] = new Vector2f(206.5f,-106.5f);
        pockets[5] = new Vector2f(206.5f,106.5f);

        for(int i = 0;i < 6;++i)
        {
            if(pockets[i].x < -100.0f)
            {
                pockets[i].x -= dx;
            }
            else if(pockets[i].x > 100.0f)
            {
                pockets[i].x += dx;
            }

            if(pockets[i].y < 0)
            {
                pockets[i].y -= dy;
            }
            else
            {
                pockets[i].y += dy;
            }

            Vector2f tmp1 = vector2fFactory.FetchInit(pockets[i].x,pockets[i].y);
            pointerTiltAxis[i] = new Vector2f();

            tmp1.UnitNormal(pointerTiltAxis[i]);
            vector2fFactory.Release(1);
        }

        fallOffPocketDist2 = 10.5f;
        fallOffPocketDist2 *= fallOffPocketDist2;

        for(int i = 0;i < walls.length;++i)
        {
            walls[i].uNormal = walls[i].Pt2.sub(walls[i].Pt1).UnitNormal();
        }
        
       
        footSpot.x = 100.0f + dx/2.0f;
        headSpot.x = -footSpot.x - 5.0f; 
               
        tableMesh = PoolRegularTableHiresGeometry.CreateMesh(dx, dy);
        cushionMesh = PoolRegularRoundedCushionGeometry.CreateMesh(dx, dy);
        railMesh = PoolRegularRailHiresGeometry.CreateMesh(dx, dy);
        cueMesh = PoolRegularCueHiresGeometry.CreateMesh();
    }


    /**
     * Resizes rectangular tables only. n of 7, 8 and 9 selects the matching shape, and any n sets
     * tableScale = n/7.5 (8 gives 1.0666667). The walls come first because they rebuild the
     * meshes; then the markers that read the new spots; then buffers from the new meshes; last, a
     * fresh rack at the new foot spot.
     */
    @Override
    void ChangeTableSize(int n)
    {
        if(tableShape == GameSelection.PoolTableShapes.Hexagonal)
        {
            return;
        }

        switch (n)
        {
            case 7:
                 tableShape = GameSelection.PoolTableShapes.Regular;
                 break;
            case 8:
                 tableShape = GameSelection.PoolTableShapes.Regular8;
                 break;
            case 9:
                 tableShape = GameSelection.PoolTableShapes.Regular9;
                 break;
        }
        GameSelection.tableShape = tableShape;
        tableScale = n / 7.5f;
        dMrkrScale = 40.0f * tableScale;
        InitializeWalls();
        InitializeTableMarkers();

        this.UninitVBOs();
        this.InitVBOs();
        this.ArrangeForOpeningShot();
    }

    /**
     * Dispatches on shape and cushion style and builds the sharp rectangular layout inline.
     * Cushions end at 12.3 and 184.934, jaw walls join those ends, and radius-0 corners sit on
     * them. The usual scale shift applies: 200*(tableScale-1) in x beyond ±100, half that in y.
     */
    public void InitializeWalls() 
    {
    	if (tableShape == GameSelection.PoolTableShapes.Hexagonal) {
    		if (useRoundedCushions)
    			InitializeRoundedHexWalls();
    		else
    			InitializeHexWalls();
    	} else {
    		if (!useRoundedCushions) {
    			//	Extra length and width when the table is scaled
    			float dx = 0, dy = 0;
    			if (tableScale != 1) {
    				dx = 200 * (tableScale - 1);
    				dy = dx / 2;
    			}
    			walls[0].Pt1 = new Vector2f(-12.3f, 100);
    			walls[0].Pt2 = new Vector2f(-184.934f, 100);

    			walls[1].Pt1 = new Vector2f(-200, 84.934f);
    			walls[1].Pt2 = new Vector2f(-200, -84.934f);

    			walls[2].Pt1 = new Vector2f(-184.934f, -100);
    			walls[2].Pt2 = new Vector2f(-12.3f, -100);

    			walls[3].Pt1 = new Vector2f(12.3f, -100);
    			walls[3].Pt2 = new Vector2f(184.934f, -100.0f);

    			walls[4].Pt1 = new Vector2f(200, -84.934f);
    			walls[4].Pt2 = new Vector2f(200, 84.934f);

    			walls[5].Pt1 = new Vector2f(184.934f, 100);
    			walls[5].Pt2 = new Vector2f(12.3f, 100);

    			//	Pocket mouth points (side pocket, then the two sides of a corner pocket)
    			float cnr0X = 0;
    			float cnr0Y = 146.244f;
    			float cnr1X = 206.182f;
    			float cnr1Y = 117.156f;
    			float cnr2X = 217.006f;
    			float cnr2Y = 106.245f;

    			walls[6].Pt1 = new Vector2f(cnr0X, cnr0Y);
    			walls[6].Pt2 = new Vector2f(walls[0].Pt1);

    			walls[7].Pt1 = new Vector2f(walls[0].Pt2);
    			walls[7].Pt2 = new Vector2f(-cnr1X, cnr1Y);

    			walls[8].Pt1 = new Vector2f(-cnr2X, cnr2Y);
    			walls[8].Pt2 = new Vector2f(walls[1].Pt1);

    			walls[9].Pt1 = new Vector2f(walls[1].Pt2);
    			walls[9].Pt2 = new Vector2f(-cnr2X, -cnr2Y);

    			walls[10].Pt1 = new Vector2f(-cnr1X, -cnr1Y);
    			walls[10].Pt2 = new Vector2f(walls[2].Pt1);

    			walls[11].Pt1 = new Vector2f(walls[2].Pt2);
    			walls[11].Pt2 = new Vector2f(cnr0X, -cnr0Y);

    			walls[12].Pt1 = new Vector2f(cnr0X, -cnr0Y);
    			walls[12].Pt2 = new Vector2f(walls[3].Pt1);

    			walls[13].Pt1 = new Vector2f(walls[3].Pt2);
    			walls[13].Pt2 = new Vector2f(cnr1X, -cnr1Y);

    			walls[14].Pt1 = new Vector2f(cnr2X, -cnr2Y);
    			walls[14].Pt2 = new Vector2f(walls[4].Pt1);

    			walls[15].Pt1 = new Vector2f(walls[4].Pt2);
    			walls[15].Pt2 = new Vector2f(cnr2X, cnr2Y);

    			walls[16].Pt1 = new Vector2f(cnr1X, cnr1Y);
    			walls[16].Pt2 = new Vector2f(walls[5].Pt1);

    			walls[17].Pt1 = new Vector2f(walls[5].Pt2);
    			walls[17].Pt2 = new Vector2f(cnr0X, cnr0Y);

    			walls[18].Pt1 = new Vector2f(-cnr1X, cnr1Y);
    			walls[18].Pt2 = new Vector2f(-cnr2X, cnr2Y);

    			walls[19].Pt1 = new Vector2f(-cnr2X, -cnr2Y);
    			walls[19].Pt2 = new Vector2f(-cnr1X, -cnr1Y);

    			walls[20].Pt1 = new Vector2f(cnr1X, -cnr1Y);
    			walls[20].Pt2 = new Vector2f(cnr2X, -cnr2Y);

    			walls[21].Pt1 = new Vector2f(cnr2X, cnr2Y);
    			walls[21].Pt2 = new Vector2f(cnr1X, cnr1Y);

    			walls[22].Pt1 = new Vector2f();
    			walls[22].Pt2 = new Vector2f();

    			walls[23].Pt1 = new Vector2f();
    			walls[23].Pt2 = new Vector2f();

    			walls[0].collisionPattern = 0x4C4C;
    			walls[0].collisionPatternPt1 = 0x5D5D;
    			walls[0].collisionPatternPt2 = 0x0E0C;

    			walls[1].collisionPattern = 0x0505;
    			walls[1].collisionPatternPt1 = 0x0704;
    			walls[1].collisionPatternPt2 = 0x010D;

    			walls[2].collisionPattern = 0x1313;
    			walls[2].collisionPatternPt1 = 0x030B;
    			walls[2].collisionPatternPt2 = 0x5757;

    			walls[3].collisionPattern = 0x3232;
    			walls[3].collisionPatternPt1 = 0xBABA;
    			walls[3].collisionPatternPt2 = 0x3070;

    			walls[4].collisionPattern = 0xA0A0;
    			walls[4].collisionPatternPt1 = 0x20E0;
    			walls[4].collisionPatternPt2 = 0xB080;

    			walls[5].collisionPattern = 0xC8C8;
    			walls[5].collisionPatternPt1 = 0xD0C0;
    			walls[5].collisionPatternPt2 = 0xEAEA;
    			
    			walls[6].collisionPattern = 0x5F4C;
    			walls[7].collisionPattern = 0x0E0C;
    			walls[8].collisionPattern = 0x0704;
    			walls[9].collisionPattern = 0x010D;
    			walls[10].collisionPattern = 0x030B;
    			walls[11].collisionPattern = 0x135F;
    			walls[12].collisionPattern = 0x32FA;
    			walls[13].collisionPattern = 0x3070;
    			walls[14].collisionPattern = 0x20E0;
    			walls[15].collisionPattern = 0xB080;
    			walls[16].collisionPattern = 0xD0C0;
    			walls[17].collisionPattern = 0xFAC8;

    			walls[18].collisionPattern = 0x0D00;
    			walls[19].collisionPattern = 0x0007;
    			walls[20].collisionPattern = 0x00B0;
    			walls[21].collisionPattern = 0xE000;

    			walls[22].collisionPattern = 0x0000;
    			walls[23].collisionPattern = 0x0000;

    			for (int i = 0; i < 6; i++) {
    				walls[i].cornerCenter1 = walls[i].Pt1.Clone();						//	Hack
    				walls[i].cornerCenter2 = walls[i].Pt2.Clone();						//	Hack

    				walls[i].cornerRadius1 = walls[i].cornerRadius2 = 0;
    			}

    			//	The remaining walls have no corner collision
    			for (int i = 6; i < walls.length; i++) {
    				walls[i].collisionPatternPt1 = walls[i].collisionPatternPt2 = 0;

    				walls[i].cornerCenter2 = 
    						walls[i].cornerCenter1 = new Vector2f();						//	Hack

    				walls[i].cornerRadius1 = walls[i].cornerRadius2 = 0;
    			}

    			for (int i = 0; i < walls.length; i++) {
    				
    				if (walls[i].Pt1.x < -100.0f) walls[i].Pt1.x -= dx; else
    				if (walls[i].Pt1.x > 100.0f) walls[i].Pt1.x += dx;
    				if (walls[i].Pt1.y < 0) walls[i].Pt1.y -= dy; else
    					walls[i].Pt1.y += dy;
    				
    				if (walls[i].cornerCenter1.x < -100.0f) walls[i].cornerCenter1.x -= dx; else
    				if (walls[i].cornerCenter1.x > 100.0f) walls[i].cornerCenter1.x += dx;
    				if (walls[i].cornerCenter1.y < 0) walls[i].cornerCenter1.y -= dy; else
    				if (walls[i].cornerCenter1.y > 0) walls[i].cornerCenter1.y += dy;

    				if (walls[i].Pt2.x < -100.0f) walls[i].Pt2.x -= dx; else
    				if (walls[i].Pt2.x > 100.0f) walls[i].Pt2.x += dx;

    				if (walls[i].Pt2.y < 0) walls[i].Pt2.y -= dy; else
    					walls[i].Pt2.y += dy;

    				if (walls[i].cornerCenter2.x < -100.0f) walls[i].cornerCenter2.x -= dx; else
    				if (walls[i].cornerCenter2.x > 100.0f) walls[i].cornerCenter2.x += dx;
    				
    				if (walls[i].cornerCenter2.y < 0) walls[i].cornerCenter2.y -= dy; else
    				if (walls[i].cornerCenter2.y > 0) walls[i].cornerCenter2.y += dy;
    			}

    			// Before scaling, the pockets lie 12.7 beyond the side cushions and 6.5 beyond the
    			// corners.
    			pockets[0] = new Vector2f(0, 100 + 12.7f);
    			pockets[1] = new Vector2f(-206.5f, 100 + 6.5f);
    			pockets[2] = new Vector2f(-206.5f, -100 - 6.5f);

    			pockets[3] = new Vector2f(0, -100 - 12.7f);
    			pockets[4] = new Vector2f(+206.5f, -100 - 6.5f);
    			pockets[5] = new Vector2f(+206.5f, 100 + 6.5f);
    			
				for (int i = 0; i < 6; i++) 
				{
					if (pockets[i].x < -100.0f) pockets[i].x -= dx; else
					if (pockets[i].x > 100.0f) pockets[i].x += dx;
					if (pockets[i].y < 0) pockets[i].y -= dy; else
						pockets[i].y += dy;
					
					Vector2f tmp1 = vector2fFactory.FetchInit(pockets[i].x, pockets[i].y);
					
					pointerTiltAxis[i] = new Vector2f();
					tmp1.UnitNormal(pointerTiltAxis[i]);

					vector2fFactory.Release(1);
				}
				
				fallOffPocketDist2 = 10.5f;
				fallOffPocketDist2 *= fallOffPocketDist2;

				
				for (int i=0; i < walls.length; i++)
					walls[i].uNormal = walls[i].Pt2.sub(walls[i].Pt1).UnitNormal();

				// At scale 1.2 (dx 40) the foot spot is at 120 and the head spot at -125.
				footSpot.x = +100.0f + dx / 2.0f;
				headSpot.x = -footSpot.x - 5;
				
				tableMesh = PoolRegularTableHiresGeometry.CreateMesh(dx, dy);
				cushionMesh = PoolRegularSharpCushionGeometry.CreateMesh(dx, dy);
				railMesh = PoolRegularRailHiresGeometry.CreateMesh(dx, dy);
				cueMesh = PoolRegularCueHiresGeometry.CreateMesh();
				
    		} else
    			InitializeRoundedWalls();
    	}
    }

    /**
     * Builds marker geometry from the current spots, so it must run after the walls. Vertices 0 to
     * 5 form a unit D fan and 6 to 9 a unit baulk strip, both scaled by dMrkrScale at the head
     * spot when drawn. Vertices 10 to 13 and 14 to 17 are 4 by 4 quads at height 4 around the head
     * and foot spots.
     */
    protected void InitializeTableMarkers()
    {
    	float headCircleRadius = 2.0f;		    
    	
    	float markerVerts[] = new float[] {
        		0, 0, 0,
        		0, 0, -1,
        		-1, 0, -1,
        		-1, 0, 0,
        		-1, 0, 1,
        		0, 0, 1,

        		-0.3f, 0, -3,
        		-0.3f, 0, 3,
        		 0.3f, 0, 3,
        		 0.3f, 0, -3,
        		
        		//	Head and foot spot quads
        		headSpot.x - headCircleRadius, 4, headSpot.y - headCircleRadius, 
        		headSpot.x - headCircleRadius, 4, headSpot.y + headCircleRadius, 
        		headSpot.x + headCircleRadius, 4, headSpot.y + headCircleRadius,
        		headSpot.x + headCircleRadius, 4, headSpot.y - headCircleRadius, 
        		
        		footSpot.x - headCircleRadius, 4, footSpot.y - headCircleRadius, 
        		footSpot.x - headCircleRadius, 4, footSpot.y + headCircleRadius, 
        		footSpot.x + headCircleRadius, 4, footSpot.y + headCircleRadius,
        		footSpot.x + headCircleRadius, 4, footSpot.y - headCircleRadius,        		
    	};

        float markerTexCoords[] = new float[] {       
        		0, 0.5f,
        		0, 0,
        		1, 0,
        		1, 0.5f,
        		1, 0,
        		0, 0,
        		
        		0, 0.95f,
        		1, 0.95f,
        		1, 0.55f,
        		0, 0.55f,
        		
        		0.774414062f, 0.646484375f, 0.81542968f, 0.646484375f,
        		0.81542968f, 0.728515625f, 0.774414062f, 0.728515625f,
        		
        		0.6455078125f, 0.6464843f, 0.6865234375f, 0.6464843f, 0.6865234375f, 0.7285156f, 0.6455078125f, 0.7285156f
        };

        tableMarkers = Mesh.Construct(markerVerts, null, markerTexCoords, null, null);	    
    }

    protected boolean CanShowTableMarkers() {
 	   return Settings.tableSpots;
    }
    
    protected void RenderTableMarkers()
    {
   	   	// The D and baulk vertices take 30 floats, that is 10 vertices, so the head-spot quad
   	   	// starts at vertex 10 and the foot-spot quad at 14.
   	   	GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, (30 / 3), 4);	// 10
   	   	GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, (30 / 3) + 4, 4);	//14
    }
    
    /**
     * Field order must match LoadGameExtra: next ball, table state, called ball, called pocket,
     * break flag, then the rack length and its bytes.
     */
    protected void SaveGameExtra(ByteBuffer bb) 
    {
    	bb.putInt(nextBall);
    	bb.putInt(tableOpen);
    	bb.putInt(calledBall);
    	bb.putInt(calledPocket);
    	bb.putInt(breakingShot ? 1 : 0);
    	byte[] rack = rackConfig.getBytes();
    	
    	bb.putInt(rack.length);
    	bb.put(rack);
    }
    
    /**
     * Reads the SaveGameExtra fields back in order. A rack length outside 1 to 29 keeps the
     * current rackConfig, and each byte becomes one char. Any read error is rethrown as a plain
     * Exception, after whatever fields were already assigned.
     */
    protected void LoadGameExtra(ByteBuffer bb) throws Exception 
    {
    	try {
    		nextBall = bb.getInt();
    		tableOpen = bb.getInt();
    		calledBall = bb.getInt();
    		calledPocket = bb.getInt();
    		breakingShot = 1 == bb.getInt();
    		
    		int rackLen = bb.getInt();    		
    		if (rackLen > 0 && rackLen < 30) {
    			byte[] tmp = new byte[rackLen];
    			char[] rack = new char[rackLen];
    			bb.get(tmp, 0, rackLen);
    			
    			for (int i =0; i < rackLen; i++)
    				rack[i] = (char) tmp[i];
    			
    			rackConfig = String.copyValueOf(rack);
    		}
    		
    	} catch (Exception x) {
    		throw new Exception();
    	}

    }
    
    /**
     * && binds tighter than ||, so this means selfPlayer and either a push-out with calledBall not
     * -2 or a forced opponent shot.
     */
    protected boolean CanShowActionButton() {
    	return selfPlayer && (canCallPushOut && calledBall != -2 || canForceOpponentToShoot);
    }
}
