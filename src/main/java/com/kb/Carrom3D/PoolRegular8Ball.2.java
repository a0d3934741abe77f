package com.kb.Carrom3D;

import android.content.Context;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.kb.Carrom3D.GameSelection.GameSelection;
import com.kb.Carrom3D.Settings.Settings;

import javax.microedition.khronos.opengles.GL10;

// Pool-specific handling of ball and table textures, board skins, camera placement,
// turn setup and score text, plus touch positioning of the cue ball.
public class PoolRegular8Ball extends GameBoard {
	
	static Mesh tableMesh, cushionMesh, railMesh, cueMesh;	
	static 
	{
		tableMesh = null;
		cushionMesh = null;
		railMesh = null;
		cueMesh = null;
	}
	
	Vector2f headSpot = new Vector2f(0, 0);
	Vector2f footSpot = new Vector2f(0, 0);
	
	float tableScale = 1.0f;	
    
	int nextLegalBall = 0;
	int tableOpen = 0;
	boolean breakingShot = true;
	
	protected int calledPocket = -1, calledBall = -1;
    protected int cueBallIdx = 0;
	
	protected Vector2f nextCameraTarget = new Vector2f();
	
	protected boolean 		
			canCallPushOut = false,
			canForceOpponentToShoot = false,
			confirming = false;
	
	float [] curClothColor = {0.2f, 0.9f, 0.1f, 1.0f}; 
	
	@Override
	void CalculateCollisionCoefs()
	{
		// The coefficient arrays below hold one-dimensional restitution impulse factors. The
		// prefix pairs the balls: sc is cue mass against object mass, cs is the reverse, and cc is
		// equal masses.
		e = networkPlay ? 0.92f : Settings.restitution;		// network play uses a fixed restitution
		
		float m1 = PoolBall.cuemass, m2 = PoolBall.mass;
		// Each post-collision speed is a weighted sum of the two incoming speeds. [0] and [1] give
		// the first body's new speed; [2] and [3] give the second body's.
		sccoll[0] = (m1 - e * m2 ) / (m1 + m2);
		sccoll[1] = ((e + 1) * m2 ) / (m1 + m2);
		sccoll[2] = ((e + 1) * m1 ) / (m1 + m2);
		sccoll[3] = (m2 - e * m1 ) / (m1 + m2);
		// The rev arrays are built from the same m1, m2 and e as the forward factors. Recompute
		// them whenever e or either mass changes.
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

		// With equal masses the factors depend only on e. For e = 0.92 this gives 0.04 and 0.96.
		// At e = 1 they become 0 and 1, so the two speeds simply swap.
		cccoll[0] = cccoll[3] = (1 - e) / 2;
		cccoll[1] = cccoll[2] = (e + 1) / 2;
		revcccoll[0] = (e - 1) / (e + 1);
		revcccoll[1] = 2 / (e + 1);
	}
	
	@Override
	protected boolean CreateBoardTextures()
	{									
		// Unpacks a 0xRRGGBB int into 0..1 floats. For example, 0x1E7A32 gives red 30/255 ≈ 0.118.
		// Any alpha byte is ignored and alpha is forced to 1.
		curClothColor[0] = ((Settings.poolTableColor >>> 16) & 0xFF) / 255.0f; 
		curClothColor[1] = ((Settings.poolTableColor >>> 8) & 0xFF) / 255.0f; 
		curClothColor[2] = ((Settings.poolTableColor) & 0xFF) / 255.0f; 
		curClothColor[3] = 1.0f;

		// A resource id of 0 means that texture is not used and counts as success. The && chain
		// stops at the first failed creation, so later textures are skipped and false is returned.
		return (boardTexResID == 0 || Texture2D.CreateTexture(gl, context, boardTexResID, textureIDs, 0)) &&
			   (borderTexResID == 0 || Texture2D.CreateTexture(gl, context, borderTexResID, textureIDs, 1)) &&
			   (borderTexResID2 == 0 || Texture2D.CreateTexture(gl, context, borderTexResID2, textureIDs, 5, 2));
	}	
	
	@Override
	boolean CreateCoinTextures()
	{
		CleanupCoinTextures();
		
		// All ball faces come from a single texture, so coinTexCount is 1. Default keeps
		// poolballs0.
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
	
	@Override
	void RotateCoinTextures()
	{
		// Cycles Fancy3 through Fancy13, then Default, then back to Fancy3. Any value outside that
		// cycle restarts at Fancy3. The textures are rebuilt at once.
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
		
	@Override
	void initOptimumView(int playerID) {
		optimumView.rotX = 30;
		optimumView.rotY = 90;
		optimumView.eyeZ = 510;		
		optimumViewInitialized = true;
	}
		
	@Override
	protected void HideTableColorPicker()
	{
		Message msg = Message.obtain();
        if (msg != null) {
            try {
            	msg.what = 32;
            	msg.setTarget(alertHandler);
             	msg.sendToTarget();              
            } catch (Exception e) {
            }
        }
	}
	
	@Override
	protected void SetTableColor(int color) {
		// A colour whose RGB bits are all zero is ignored. In that case neither the cloth nor the
		// stored setting changes.
		if ((color & 0xFFFFFF) != 0)
		{
			curClothColor[0] = ((color >>> 16) & 0xFF) / 255.0f; 
			curClothColor[1] = ((color >>> 8) & 0xFF) / 255.0f; 
			curClothColor[2] = (color & 0xFF) / 255.0f; 
			curClothColor[3] = 1.0f;
			
			Settings.poolTableColor = color;
		}		
	}
	
	@Override
	void RotateTableColors()
	{
		Message msg = Message.obtain();
        if (msg != null) {
            try {
            	msg.what = 31;
            	msg.setTarget(alertHandler);
             	msg.sendToTarget();              
            } catch (Exception e) {
            }
        }		
	}
	
	@Override
	void RotateTableBorders()
	{
		int curTexID = Settings.poolTableBorder;	
				
		// The border index wraps through 0..3. An out-of-range stored value also restarts at 0.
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
					
	@Override
	void UninitVBOs()
	{
		PoolBall.UninitVBOs(gl11);	
		
		super.UninitVBOs();
	}
		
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
	
	@Override
	boolean ResetGame(boolean bClearPoints, boolean switchPlayers) {
		 
		nNumBreakShots = 1; 						// one break shot
		
		nReposCnt = 0;								// no repositions yet
		nReposIdx = -1;
		ballInHand = 1;
		tableOpen = 0;
		nextLegalBall = 0xFFFE;
		// rackConfig is captured before ArrangeForOpeningShot runs, so the network sync is given
		// the value from before arranging.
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

		// The pool-specific fields are reset first, and the base reset runs last, after they hold
		// their opening values.
		return super.ResetGame(bClearPoints, switchPlayers);
	}
	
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
        
        cueTarget.y = 0; cueTarget.x = 0;                
        SetNextCameraTarget();
        
        cueTipOffset = 0;                

        cuePicked = false;
        setCueTiltF(2.0f, true);
        setCueTipImpactOffset(128, 128, true);                                       
                
        ResumeNextPlayer();

        if (!birdsEyeView || Settings.resetFreeViewCamera) 
        	ChooseDisplayView();

		UpdateScorePanel();                
	}
	
	@Override
	void ChooseDisplayView()      
	{            
		selfPlayer = isSelfPlayer();
		
        if (birdsEyeView)            
           	ToBirdsEyeViewCam(true);            
        else            
        {         
        	float dt = isLandscape ? landscapeTilt : portraitTilt;
        	// Camera distance is the base distance times tableScale. In landscape the shooter view
        	// uses 440. The overview adds 200, or 250 on a hexagonal table, giving 640 or 690
        	// before scaling.
        	float d2Src = isLandscape ? 440.0f : 390.0f;
        	if (selfPlayer)          		                     
        		renderer.AnimateCameraTo(cueTarget.x, camY1, cueTarget.y, aCoins[cueBallIdx].pos.x, camY1, aCoins[cueBallIdx].pos.y, tableScale * d2Src, dt, GetCameraTargetRotationAngle());                 
        	else        		
        		renderer.AnimateCameraTo(footSpot.x, camY2, footSpot.y, 0.0f, camY2, 0.0f, tableScale * (tableShape == GameSelection.PoolTableShapes.Hexagonal ? (d2Src + 250.0f) : (d2Src + 200.0f)), dt, 0.0f);        		           	
        }            
	}
	
	protected float GetCameraTargetRotationAngle() {		

		// dir1 points from the cue ball toward the table origin, and dir2 points from the cue ball
		// toward the next target. The returned value is the signed angle between them.
		Vector2f dir1 = vector2fFactory.FetchInit(0.0f, 0.0f);
		Vector2f dir2 = vector2fFactory.FetchInit(nextCameraTarget.x, nextCameraTarget.y);

		dir1.subInPlace(aCoins[cueBallIdx].pos);
		dir1.Normalize();
		dir2.subInPlace(aCoins[cueBallIdx].pos);
		dir2.Normalize();	
		// The dot product is clamped to [-1, 1] because rounding can push it just outside, and
		// acos would then return NaN.
		float rotatedAngle = Utils.RadToDeg(Utils.acosf(Math.max(-1, Math.min(1, dir1.Dot(dir2)))));
		// The sign of the 2D cross product decides the rotation direction.
		if (dir1.Cross(dir2) > 0.0f)
			rotatedAngle = -rotatedAngle;

		// This releases exactly the two vectors fetched above, so the factory stays balanced.
		vector2fFactory.Release(2);
		
		// A zero-length direction normalises to NaN, for example when the cue ball sits on the
		// origin or on the target. A NaN result falls back to no rotation.
		if (Float.isNaN(rotatedAngle))
			rotatedAngle = 0;
				            	
		return rotatedAngle;
	}
		
	@Override
	protected void SetNextCameraTarget() {
		if (!(bOpeningShot))
		{
		   int i, fball = 1, nballs = 7;
		   // With tableOpen 1, player 0 owns balls 1–7 and player 1 owns 9–15. Value 2 reverses
		   // that. Value 0 means the groups are not yet assigned, so all fifteen object balls are
		   // searched.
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
		  		  
		   // The camera turns toward the first ball of the shooter's group still active, or toward
		   // the 8 ball once that group is cleared.
		   nextCameraTarget.CopyOf(aCoins[fball].pos);		   
		}
		else
		{
		   nextLegalBall = 0xFFFE;
		   nextCameraTarget.CopyOf(footSpot);
		}		
	}	
	
	@Override
	boolean isLegalObjectAimedAt(int gamePieceIdx) {
		// A negative piece index or a negative mask is always treated as legal.
		return gamePieceIdx < 0 || nextLegalBall < 0 || (nextLegalBall & (1 << gamePieceIdx)) != 0;
	}

	@Override
	void ToBirdsEyeViewCam(boolean animate) {
		float dt = isLandscape ? landscapeTilt : portraitTilt;
        float d2Src = isLandscape ? 440.0f : 390.0f;
		if (animate)
			renderer.AnimateCameraTo(footSpot.x, camY2, footSpot.y, 0.0f, camY2, 0.0f, (tableShape == GameSelection.PoolTableShapes.Hexagonal ? (d2Src + 250.0f) : (d2Src + 200.0f)) * tableScale, dt, 0.0f);
		else
			renderer.MoveCameraTo(gl, footSpot.x, camY2, footSpot.y, 0.0f, camY2, 0.0f, (200f + d2Src) * tableScale, dt, 0.0f);
	}
	
	@Override
	void FromBirdsEyeViewCam() {
		float dt = isLandscape ? landscapeTilt : portraitTilt;
        float d2Src = isLandscape ? 440.0f : 390.0f;
		renderer.AnimateCameraTo(cueTarget.x, camY1, cueTarget.y, aCoins[cueBallIdx].pos.x, camY1, aCoins[cueBallIdx].pos.y, tableScale * d2Src, dt, birdsEyeViewRot);
	}	
	
	@Override
	void ResumeNextPlayer() {		                        
		shotTimedOut = false;
		
		SetDefaultNextPlayerState();
		
		// The default state is set first so that network and computer turns start from the same
		// cue-ball setup before their own state replaces it.
		if (networkPlay)			
			SetState(GameState.eNetworkPlayerActive);			
		else if ((arrPlayers[nCurPlayer]).bComputer)
			SetState(GameState.eAutoPlayBegin);								
		else			
			SetDefaultNextPlayerState();		

		firstCollIdx = -1;		
	}
	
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
		
		// A cue ball flagged for repositioning is placed back on the head spot and resting height,
		// and the player must position it. Otherwise its status follows the state: Active when
		// shooting, RePosition when placing.
		if (aCoins[cueBallIdx].eActive == Coin.Status.RePosition) {
			SpotCueBall();
			SetState(GameState.ePositionStriker);
			dpadState = DPADState.ePositionStriker;
		} else {
			aCoins[cueBallIdx].eActive = (State == GameState.eShootStriker ? Coin.Status.Active : Coin.Status.RePosition);
		}
		
		// Only a shooting turn preselects the cue ball. While positioning, nothing is picked.
		nPickedCoin = (State == GameState.eShootStriker ? cueBallIdx : -1);
        shotBeginTick = SystemClock.elapsedRealtime();
        shotTimedOut = false;	
	}
	
	void SpotCueBall() {
		aCoins[cueBallIdx].pos.x = headSpot.x;
		aCoins[cueBallIdx].pos.y = headSpot.y;
		aCoins[cueBallIdx].curBaseY = aCoins[cueBallIdx].boardBaseY;	
	}		
		
	@Override
	protected String GetCueSpinAndTiltText() {
		// Tip offsets are shown in ball radii, so 0.50 means half a radius off centre.
		String str = String.format("%.1f   [%.2f, %.2f]", fCueTilt, cueTipA / PoolBall.radius, cueTipB / PoolBall.radius);
		return str;
	}
	
	@Override
	protected String GetPlayerScore(int i) {
		StringBuilder sb = new StringBuilder();
		
		String pname = GetPlayerName(i);
		int l = pname.length();
		// Names are cut to 12 characters to fit the panel.
		if (l > 12)
			sb.append(pname.substring(0, 12));
		else
			sb.append(pname);
		
		if (Settings.eScorePanelMode == Settings.ScorePanelMode.Classic) {
			sb.append("\n");		
			// Player 1's lines put the number before the label, mirroring player 0's layout.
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
			// Compact mode packs everything onto one line after a "~" separator.
			sb.append("~");
			sb.append("Pts ").append(arrTeams[i].nTotalPoints);					
			sb.append("  ").append(GetGameName()).append(" ").append(arrTeams[i].framesWon);
		}
				
		return sb.toString();
	}
	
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
	
	@Override
	void OnAutoPlayFailed() {
		if (aCoins[cueBallIdx].eActive == Coin.Status.Active) {
			SetState(GameBoard.GameState.eShootStriker);
		} else {
			SetState(GameBoard.GameState.ePositionStriker);
		}
	}
	
	@Override
	int GetCoinCoinSound() {
		return 8; 
	}

	@Override
	int GetCoinWallSound() {
		return 7; 
	}

	@Override
	int GetStrikerWallSound() {
		return 7; 
	}

	@Override
	int GetCueSound() {
		return 6; 
	}
	
	@Override
	boolean HandleTrackBallPositioning(MotionEvent event, int pickedCoin) {
		float x = event.getRawX();
		float y = event.getRawY();
		Vector2f dirV = renderer.vector2fFactoryUI.FetchInit(renderer.lookAt.x, renderer.lookAt.z);
		Vector2f dirH = renderer.vector2fFactoryUI.FetchInit(renderer.pitchAxis.x, renderer.pitchAxis.z);
    	
		// Raw touch coordinates are scaled by 5 along the camera's forward and side axes,
		// projected onto the table plane, and then turned by the camera's yaw.
		dirV.mulInPlace(-y * 5);
		dirH.mulInPlace(x * 5);
		dirV.addInPlace(dirH);
		dirV.Rotate2DInPlace(Utils.DegToRad(renderer.fCameraRotY));
		
		aCoins[cueBallIdx].pos.addInPlace(dirV);
		
		// The new position is passed through GetBaseLinePosition, and the cue ball becomes Active
		// only where IsStrikerPosValid accepts it.
		aCoins[cueBallIdx].pos = GetBaseLinePosition(aCoins[cueBallIdx].pos);
		
		aCoins[cueBallIdx].eActive = IsStrikerPosValid() ? Coin.Status.Active : Coin.Status.RePosition; 
	
		// This releases the two UI vectors fetched above.
		renderer.vector2fFactoryUI.Release(2);
		
		return true;
	}	
}
