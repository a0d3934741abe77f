package com.kb.Carrom3D;
import android.opengl.Matrix;
import android.view.KeyEvent;

import com.kb.Carrom3D.GameSelection.GameSelection;
import com.kb.Carrom3D.Settings.Settings;
import java.util.ArrayList;
import java.util.List;

public class PoolRegular8Ball extends GameBoard 
{
	final static int tableClothColors[] = 
		{
			0x16B250, 0x66A5B2, 0xD5937F, 0x7DCC7F, 0xCC7D81, 0xA3B082,
			0x997F99, 0x33D019, 0x66A5B2, 0x808080, 0x708DB2, 0x5B6D97,
			0x1A4059, 0x22B044, 0x167AB2, 0xB2162F, 0x75AEC6, 0xB5C4F0, 
			0x6D6F80, 0x8C466C, 0xF21A33, 0x66001A, 0xF8F8F8, 0x1A4D1A,
			0x00B366, 0x33CCFF, 0xFF3333, 0xE6E680
			};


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

	static Mesh tableMesh = null;
	static Mesh cushionMesh = null;
	static Mesh railMesh = null;
	static Mesh cueMesh = null;
	static Mesh pocketPointer = PoolPocketPointer.CreateMesh();
	
	protected float oldCameraPitch = Float.MIN_VALUE;

	GameState autoPlayReturnState = GameState.ePositionStriker;

	Vector2f[] pockets = new Vector2f[6];
	Wall[] walls = new Wall[24];
	boolean useRoundedCushions = false;
	
	Vector2f[] pointerTiltAxis = new Vector2f[6];

	float fallOffPocketDist2 = 0.0f;

	Vector2f cornerCollPt = new Vector2f();

	Vector2f headSpot = new Vector2f(0.0f, 0.0f);
	Vector2f footSpot = new Vector2f(0.0f, 0.0f);

	float tableScale = 1.0f;
	float dMrkrScale = 40.0f;
	boolean showDMark = false;
	boolean showBaulk = false;

	int nextLegalBall = 0;
	int nextBall = -1;
	int tableOpen = 0;
	boolean breakingShot = true;
	
	protected int calledPocket = -1;
	protected int calledBall = -1;

	protected int tryCalledPocket = -1;
	protected int tryCalledBall = -1;
	
	protected int cueBallIdx = 0;
	protected Vector2f nextCameraTarget= new Vector2f();
	protected boolean canCallPushOut = false;
	protected boolean canForceOpponentToShoot = false;
	protected boolean confirming = false;

	Mesh tableMarkers = null;
	float[] curClothColor = { 0.2f, 0.9f, 0.1f, 1.0f };
	int curClothIdx = 0;
	
	PoolRegular8Ball()
	{
		super();

		for (int i = 0; i < walls.length; ++i) walls[i] = new Wall();
		
		textureIDs[0] = textureIDs[1] = textureIDs[2] = 0;
		MAXCOINS = 16;
		useDefaultPedestal = false;
		
		SkyBox.groundZ = -128.0f;
		cueLength = 208.0f;
		
		ballInHand = 1;

		boardOverType = 1;
		
		maxCueTipOffset = 125.0f;
		maxCuePower = 1.25f;
		
		tableShape = GameSelection.tableShape;

		// The D marker scale follows the table scale; for unlisted shapes both stay at 1.0 and 40.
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
	
	String GetGameName()
	{
		return _S(R.string.stats_games);
	}
	
	@Override
	public boolean Initialize(int nPlayers)
	{
		if (!super.Initialize(nPlayers))
		{
			return false;
		}
		
		// Collision coefficients are computed before the reset, which may depend on them.
		CalculateCollisionCoefs();
		
		boolean reset = ResetGame(true, true);
				
		useSphericalGamePieces = true;
		return reset;
	}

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

	@Override
	boolean HandleBackKey()
	{
		// Back reverts to cue placement only while the ball is in hand and the player is aiming;
		// otherwise the key goes to default handling.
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
	
	@Override
	void SyncRackConfig(String rackConfig)
	{
		// A config shorter than 15 letters or holding non-capitals is ignored and the current rack
		// stays unchanged.
		if (rackConfig != null && rackConfig.length() >= 15 &&
			rackConfig.matches("[A-Z]*"))
		{
			this.rackConfig = rackConfig;
			float xc = this.footSpot.x;
			float yincr = PoolBall.radius + coinGap;
			// Touching balls in a triangle sit sqrt(3) times the half-spacing apart along x; with
			// radius+gap = 1, rows are about 1.732 apart.
			float xincr = Utils.sqrtf(3.0f) * yincr;
			
			// Rack layout: row i holds i+1 balls at x = xc + xincr*i, y = yincr*(2j-i), so the 15
			// letters fill rows 0..4 apex first; k runs 0..14 in the same order.
			for (int i = 0, k = 0; i < 5; ++i)
			{
				for (int j = 0; j <= i; ++j, ++k)
				{
					// Each letter maps to a ball index ('A' = 0). The pattern only admits A-Z, so
					// an index above MAXCOINS-1 would index past aCoins.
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
			if (bStroke)
			{
				displayMode = DisplayMode.NORMAL;
				autoPlayPointCount = 0;				
				dpadState = DPADState.eUnknown;
				// The stroke starts with the cue ball as the picked coin.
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
	
	@Override
	public void ArrangeForOpeningShot()
	{
		bOpeningShot = true;
		breakingShot = true;

		float xc = footSpot.x;
		float yincr = PoolBall.radius + coinGap;
		float xincr = Utils.sqrtf(3.0f) * yincr;

		List<Integer> available = new ArrayList<Integer>();
		// base1 falls in 1..6 and base2 in 9..14, so one ball of each group goes to the back
		// corners of the rack.
		int base1 = ((int) (Math.random() * 6)) + 1;
		int base2 = ((int) (Math.random() * 6)) + 9;
		
		for (int i = 1; i < MAXCOINS; ++i)
		{
			// Fixed-position balls are left out of the random pool so that each ball is placed
			// exactly once.
			if (i == base1 || i == base2 || i == 8) continue;
			available.add(new Integer(i));
		}
		
		aCoins[cueBallIdx].pos.x = headSpot.x;
		aCoins[cueBallIdx].pos.y = 0;

		aCoins[base1].pos.x = aCoins[base2].pos.x = xc + xincr * 4.0f;
		aCoins[base1].pos.y = yincr * 4.0f;
		aCoins[base2].pos.y = -aCoins[base1].pos.y;
		aCoins[8].pos.x = xc + xincr * 2.0f;
		aCoins[8].pos.y = 0.0f;

		char[] sz = new char[15];
		// Slot 4 is the middle of row 2 (k = 1+2+1), slot 10 the first and slot 14 the last of row
		// 4; these match the positions set just above.
		sz[4] = (char) (8 + 'A');
		sz[10] = (char) (base2 + 'A');
		sz[14] = (char) (base1 + 'A');
		
		// Exactly 12 slots are drawn and 12 balls remain available (15 minus three fixed), so the
		// list ends empty.
		for (int i = 0, k = -1; i < 5; ++i)
		{
			for (int j = 0; j <= i; ++j)
			{
				++k;
				// Skipped slots keep the fixed balls already written into sz; k still advances so
				// later slots keep their index.
				if (i == 2 && j == 1) continue;
				if (i == 4 && (j == 0 || j == 4)) continue;
				// Math.random() is below 1, so idx normally stays under size; the decrement guards
				// the boundary.
				int idx = ((int) (Math.random() * available.size()));
				if (idx == available.size()) --idx;
				int a = available.remove(idx).intValue();
				
				sz[k] = (char) (a + 'A');
				aCoins[a].SetPos(xc + xincr * i, yincr * (2 * j - i));
			}
		}

		rackConfig = String.copyValueOf(sz);
		
		final MatrixF tmpM1 = matrixFFactory.Fetch();
		Matrix.setIdentityM(tmpM1.f, 0);
		// Every ball starts with the same orientation: 135 degrees about z, then 90 degrees about
		// y.
		Matrix.rotateM(tmpM1.f, 0, 135.0f, 0, 0, 1);
		Matrix.rotateM(tmpM1.f, 0, 90.0f, 0, 1, 0);
		
		for (int i = 0; i < MAXCOINS; ++i)
		{
			aCoins[i].ClearVel();
			aCoins[i].angVel.clear();			
			aCoins[i].SetActive(Coin.Status.Active);
			aCoins[i].curBaseY = aCoins[i].boardBaseY;
			// Copies all 16 floats of the 4x4 matrix, so later changes to one ball's matrix do not
			// affect the others.
			System.arraycopy(tmpM1.f, 0, aCoins[i].curRotMatrix, 0, 16);
		}
		
		// Releases the one matrix fetched above; Fetch and Release must stay paired.
		matrixFFactory.Release(1);
	}
	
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
				
		// PreviousState is recorded before State is overwritten so the prior state is kept.
		PreviousState = State;
		State = state;
		ShowHideShootBtn();
	}
		
	/**
	 * Pairs of (x, y) offsets, 14 in total, used as candidate spots for placing the cue ball.
	 */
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
}
