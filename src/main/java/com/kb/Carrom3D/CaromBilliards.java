/*
 * Runs a three-ball carom game on a pocketless rectangular or hexagonal table, built on the
 * regular 8-ball pool engine. Balls 0 and 1 are the two players' cue balls and ball 2 is the
 * shared object ball; cueBallIdx names the ball of the player now shooting. While balls move,
 * TrackCoinCollisions and UpdateWallCollisionCount log every contact of the shooting cue ball into
 * collisions[], with 3 standing for a cushion. After the shot, IsLegalStroke reads that log, and
 * AnalyzeStrokeOutcome awards the point, ends the frame or passes the turn. The autoplayer
 * simulates candidate strokes and keeps the first one that IsLegalStroke accepts.
 */
package com.kb.Carrom3D;

import android.opengl.GLES20;
import android.os.SystemClock;

import com.kb.Carrom3D.GameSelection.GameSelection;
import com.kb.Carrom3D.Settings.Settings;

import java.nio.ByteBuffer;

public class CaromBilliards extends PoolRegular8Ball {
	/**
	 * Number of cushion contacts a scoring stroke needs; IsLegalStroke also derives its minimum
	 * log length and late-contact index from it.
	 */
	protected int minCushions = 3;
	/**
	 * Sets up three balls with ball 1 as the first cue ball, which matches ResetGame.
	 */
	CaromBilliards()
	{
		MAXCOINS = 3;
		ballInHand = 0;
		cueBallIdx = 1;
		SetDefaultTrajectoryConfig(); 
		minCushions = 3;
	}
	
	@Override
	String GetGameSvrBoardType() { return GetGameSvrBoardType("CaromBilliardsV18"); }	
	
	@Override
	String GetGameName() { return _S(R.string.frames); }
	
	@Override
	boolean CreateCoinTextures()
	{
		CleanupCoinTextures();
		// One shared texture is loaded for all balls; each ball's look comes from the per-ball
		// transform set in ApplyBallTextureTransformES2 and DrawBallsES2.
		Texture2D.CreateTexture(gl, context, R.drawable.billiardballs2, Coin.coinTexIDs, 0);
		Coin.coinTexCount = 1;
		return true;
	}
	
	@Override
	void RotateCoinTextures()
	{
		// ball textures are not rotated in this game
	}

	@Override
	boolean CanRotateCoinTextures() { return false; }
	
	@Override
	boolean ResetGame(boolean bClearPoints, boolean switchPlayers)
	{
		cueBallIdx = 1;
		return super.ResetGame(bClearPoints, switchPlayers);	
	}
	
	@Override
	void ApplyBallTextureTransformES2(int idx)
	{
		// Must set the same uniform values per index as DrawBallsES2, including the
		// trainingCueBall choice for ball 0.
		if(idx == 2) {
			GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, 0.5f, 0.5f, 0, 0.5f);
		}
		else if(idx == 1) {
			GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, 0.5f, 0.5f, 0.5f, 0);
		}
		else {
			if(Settings.trainingCueBall)
				GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, 0.5f, 0.5f, 0, 0);
			else
				GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, 0.015625f, 0.015625f, 0, 0.015625f);			
		}	
	}

	@Override
	protected void DrawBallsES2() 
	{
		// Renders the three balls in index order, setting the texture transform uniform before
		// each one.
		if(Settings.trainingCueBall)				
			GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, 0.5f, 0.5f, 0, 0);
		else
			GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, 0.015625f, 0.015625f, 0, 0.015625f);
		aCoins[0].Render(gl, false, true);
		GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, 0.5f, 0.5f, 0.5f, 0);
		aCoins[1].Render(gl, false, true);
		GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, 0.5f, 0.5f, 0, 0.5f);
		aCoins[2].Render(gl, false, true);	
	}

	@Override
	void SyncRackConfig(String rack) { }
	
	@Override
	void AssignNextPlayer(boolean bContinuePlayer)
	{
		// Each player shoots their own ball, so cueBallIdx flips between 0 and 1 only when the
		// turn passes, before the base call runs.
		if(!bContinuePlayer) cueBallIdx = 1 - cueBallIdx;
		super.AssignNextPlayer(bContinuePlayer);
	}
	
	@Override
	public void JoinNetworkPlayer()
	{
		super.JoinNetworkPlayer();
		// Network games always use the same trajectory settings as a non-self opponent, whatever
		// was chosen at construction.
		if(networkPlay)
			SetTrajectoryConfig(50, 2, 1);
	}
	
	@Override
	void SetDefaultNextPlayerState()
	{
		// Activates the current player's cue ball and restarts the shot timer whose expiry
		// AnalyzeStrokeOutcome reports as shotTimedOut.
		SetState(GameState.eShootStriker);
		dpadState = DPADState.eShootStriker;
		aCoins[cueBallIdx].eActive = Coin.Status.Active;		
		nPickedCoin = (State == GameState.eShootStriker) ? cueBallIdx : -1;
		shotBeginTick = SystemClock.elapsedRealtime();
		shotTimedOut = false;		
	}
	
	@Override
	void SpotCueBall() { }
	
	@Override
	public void ArrangeForOpeningShot() {
		bOpeningShot = true;
		breakingShot = true;
		rackConfig = "_NOTUSED_";
		// Balls 0 and 1 go on the head spot line (ball 1 at y 0, ball 0 at y 25) and the object
		// ball goes two radii short of the foot spot; all motion and spin are cleared.
		float xc = footSpot.x;		
		aCoins[0].pos.x = headSpot.x;
		aCoins[0].pos.y = 25f;
		aCoins[2].pos.x = xc - 2 * PoolBall.radius;
		aCoins[2].pos.y = 0f;
		aCoins[1].pos.x = headSpot.x;
		aCoins[1].pos.y = 0;		
		for(int i=0; i<MAXCOINS; i++) {
			aCoins[i].ClearVel();
			aCoins[i].angVel.clear();
			aCoins[i].SetActive(Coin.Status.Active);
			aCoins[i].curBaseY = aCoins[i].boardBaseY;
		}
	}
	
	@Override
	protected boolean canMoveStrikerOnOpen() { return false; }	
	
	@Override
	protected void SetNextCameraTarget()
	{
		// The camera follows the object ball, not the shooter.
		nextCameraTarget.CopyOf(aCoins[2].pos);
	}
	
	/**
	 * Rejects an aim only during the breaking shot and only for a real piece other than the object
	 * ball, such as the opponent's cue ball.
	 */
	@Override
	boolean isLegalObjectAimedAt(int gamePieceIdx)
	{
		// on the breaking shot only the object ball (or no piece) may be aimed at
		if((gamePieceIdx < 0)||!breakingShot||(gamePieceIdx == 2))
			return true;
		
		return false;
	}
	
	@Override
	protected void SaveGameExtra(ByteBuffer bb)
	{
		super.SaveGameExtra(bb);
		// cueBallIdx is written after the base data, so LoadGameExtra must read it back in the
		// same order.
		bb.putInt(cueBallIdx);
	}

	@Override
	protected void LoadGameExtra(ByteBuffer bb) throws Exception
	{
		super.LoadGameExtra(bb);
		cueBallIdx = bb.getInt();
	}	
	
	boolean IsLegalStroke()
	{
		boolean ret = false;
		// On a legal stroke the cue ball touches both other balls and at least minCushions
		// cushions. With minCushions 3, the log needs at least 5 entries.
		int opponentCueBallIdx = 1 - cueBallIdx;

		if(collisionCount < (minCushions+2))
			return ret;
		
		int objBallContact = -1; // the first index at which objBall contact occurs
		int opponentCueBallContact = -1; // the first index at which opponent cueball contact occurs
		int cushionContact = 0;
		boolean invalidContact = false;
		// Scanning backwards leaves each contact index at its first occurrence. Example with
		// cueBallIdx 1: log [2,3,3,3,0] gives object contact 0, opponent contact 4 and 3 cushions,
		// and 4 >= 4, so it scores. Log [2,0,3,3,3] gives contacts at 0 and 1, both below 4, so it
		// fails.
		for(int i=collisionCount-1; i>=0; i--) {
			if(collisions[i] == opponentCueBallIdx) {
				opponentCueBallContact = i;
			}
			else if(collisions[i] == 2) {
				objBallContact = i;
			}
			else if(collisions[i] == 3) {
				++cushionContact;				
			}
			else {
				// Any logged value other than the opponent ball, the object ball or a cushion (3)
				// rejects the stroke.
				invalidContact = true;
			}
		}
		
		// no invalid contacts, enough cushions, both balls hit, and one of the balls first hit late enough in the sequence
		if(!invalidContact && (cushionContact >= minCushions) && (objBallContact >= 0) && (opponentCueBallContact >= 0) && ((objBallContact >= minCushions+1) || (opponentCueBallContact >= minCushions+1))) {
			ret = true;
		}
		return ret;
	}
	
	@Override
	void AnalyzeStrokeOutcome()
	{
		// A timed-out shot scores nothing and passes the turn without counting as a break shot.
		if(shotTimedOut) { // timed out
			StringBuilder msg = new StringBuilder(_S(R.string.failed_execute_shot));
			String name = GetPlayerName(nCurPlayer);
			if(name == "You") {
				msg.append(_S(R.string.forfeit_turn));
			}
			else {
				msg.append(name).append(" ").append(_S(R.string.forfeits_turn));
			}
			SetStatusMsg(msg.toString(), 1);
			bOpeningShot = false;
			breakingShot = false;
			AssignNextPlayer(false);
			return;
		}
		
		GameState nextState = GameState.eContinueBoard;
		if(bOpeningShot && (nNumBreakShots > 0)) {
			nNumBreakShots--;
		}

		boolean bPlayAgain = false;
		StringBuilder msg = new StringBuilder();
		boolean foul = false;
		// firstCollIdx of -1 means the cue ball touched nothing, which is a foul.
		if(firstCollIdx == -1) {
			foul = true;
			msg.append(_S(R.string.foul_fail_strike));
		}
		if(!foul) {
			if(breakingShot) {
				// On the break, the first contact logged must be the object ball; otherwise it is
				// a foul, even if the stroke would score.
				if((collisionCount > 0)&&(collisions[0] != 2)) {
					foul = true;
					msg.append(_S(R.string.foul_fail_object));
				}
				else if(IsLegalStroke()) {
					bPlayAgain = true;
				}
			}
			else if(IsLegalStroke()) {
				bPlayAgain = true;
			}
			
			if(!foul && bPlayAgain) {
				// A scoring stroke adds one point to the shooter's team. Reaching 10 ends the
				// board, and win or loss stats are updated unless the opponent is Self.
				arrTeams[arrPlayers[nCurPlayer].nTeamIdx].nTotalPoints += 1;
				if(arrTeams[arrPlayers[nCurPlayer].nTeamIdx].nTotalPoints >= 10) {
					++arrTeams[arrPlayers[nCurPlayer].nTeamIdx].framesWon;
					nextState = GameState.eBoardOver;
					String name = GetPlayerName(nCurPlayer);
					if(name == "You") {
						msg.append(_S(R.string.you_win_frame));
						if(GameSelection.opponent != GameSelection.Opponent.Self)
							GameSelection.UpdateStats(1, 0, 0);
					}
					else {
						msg.append(name).append(" ").append(_S(R.string.wins_frame));
						if(GameSelection.opponent != GameSelection.Opponent.Self)
							GameSelection.UpdateStats(0, 1, 0);
					}
				}							
			}	
		}
		if(msg.length() > 0) {
			SetStatusMsg(msg.substring(0, msg.length() - 1), foul ? 1 : 0);
		}
		
		bOpeningShot = false;
		breakingShot = false;
		// Cash change: -1 for a foul, 2 for a point, 0 for a plain miss.
		int c = 0;
		if(foul) {
			c = -1;
		}
		else if(bPlayAgain) {
			c = 2;
		}
		UpdateCashValue(c);
		// A point keeps the shooter at the table. A foul or miss passes the turn, which also swaps
		// cueBallIdx.
		if(GameState.eContinueBoard == nextState) {
			AssignNextPlayer(bPlayAgain);
		}
		else {
			SetState(nextState);
		}			
	}	

	@Override
	protected void InitializeHexWalls()
	{
		float dx = 0, dy = 0; // scaling displacements along axes
		// Moves each hexagon vertex outward along its radius by 191.2*(tableScale-1). Example:
		// scale 1.1 gives dx ≈ 16.56 and dy = 9.56, so the top vertex goes from y 180 to 199.12.
		if(tableScale != 1) {
			dx = 191.2f * (tableScale - 1) * Utils.cos30;
			dy = 191.2f * (tableScale - 1) * Utils.sin30;
		}

		// initialize Hex walls around perimeter of hex table
		walls[0].Pt1 = new Vector2f( 0.0f,  180.0f);
		walls[0].Pt2 = new Vector2f(-155.885f,   90.0f);
		
		walls[1].Pt1 = new Vector2f(-155.885f,   90.0f);
		walls[1].Pt2 = new Vector2f(-155.885f,  -90.0f);
		
		walls[2].Pt1 = new Vector2f(-155.885f,  -90.0f);
		walls[2].Pt2 = new Vector2f( 0.0f,  -180.0f);
		
		walls[3].Pt1 = new Vector2f( 0.0f,  -180.0f);
		walls[3].Pt2 = new Vector2f( 155.885f,  -90.0f);
		
		walls[4].Pt1 = new Vector2f( 155.885f,  -90.0f);
		walls[4].Pt2 = new Vector2f( 155.885f,   90.0f);
		
		walls[5].Pt1 = new Vector2f( 155.885f,   90.0f);
		walls[5].Pt2 = new Vector2f( 0.0f,   180.0f);

		for(int i=6; i< walls.length; i++) {
			walls[i].Pt1 = new Vector2f();
			walls[i].Pt2 = new Vector2f();
			walls[i].collisionPattern = 0;
		}
		
		for(int i = 0; i< walls.length; i++) {
			walls[i].collisionPatternPt1 = 0;
			walls[i].collisionPatternPt2 = 0;
		}		
		
		// Each 16-bit mask has one bit for every velocity-sign and position-quadrant combination
		// in which CheckCoinWallCollision will test this wall.
		walls[0].collisionPattern = 0x5D04;
		walls[1].collisionPattern = 0x0505;		
		walls[2].collisionPattern = 0x0157;		
		walls[3].collisionPattern = 0x20BA;		
		walls[4].collisionPattern = 0xA0A0;
		walls[5].collisionPattern = 0xEA80;
		walls[6].collisionPattern = 0x5F00;
		
		// Points with |x| < 100 are the top and bottom vertices and move only in y by 2*dy. Side
		// vertices move by dx in x and dy in y, away from the centre.
		for(int i=0; i< walls.length; i++) {
			if((walls[i].Pt1.x > -100f)&&(walls[i].Pt1.x < 100f))
				walls[i].Pt1.y += 2*(walls[i].Pt1.y < 0 ? -dy : dy);
			else {
				walls[i].Pt1.x += (walls[i].Pt1.x < -100f ? -dx : dx);
				walls[i].Pt1.y += (walls[i].Pt1.y < 0 ? -dy : dy);
			}
			if((walls[i].Pt2.x > -100f)&&(walls[i].Pt2.x < 100f))
				walls[i].Pt2.y += 2*(walls[i].Pt2.y < 0 ? -dy : dy);
			else {
				walls[i].Pt2.x += (walls[i].Pt2.x < -100f ? -dx : dx);
				walls[i].Pt2.y += (walls[i].Pt2.y < 0 ? -dy : dy);
			}
		}
		
		// The table is pocketless: all six pockets sit at the origin, and their tilt axes are
		// derived from those zero vectors.
		for(int i=0; i<6; i++)
		{	
			pockets[i] = new Vector2f();
			Vector2f tmp1 = vector2fFactory.FetchInit(pockets[i].x, pockets[i].y);
			pointerTiltAxis[i] = new Vector2f();
			tmp1.UnitNormal(pointerTiltAxis[i]);
			vector2fFactory.Release(1);
		}		

		fallOffPocketDist2 = -1.0f;

		// precompute the unit normals for the walls
		for(int i = 0; i < walls.length; i++) {
			walls[i].uNormal = walls[i].Pt2.sub(walls[i].Pt1).UnitNormal();			
		}
		
		// Both spots move outward in proportion to dx over the scaled x of the right-hand
		// vertices.
		footSpot.x = 65f + 65f*dx/walls[4].Pt1.x;
		headSpot.x = -100 - 100f*dx/walls[4].Pt1.x;
		
		tableMesh = PoolHexPocketlessTableGeometry.CreateMesh(dx, dy);
		cushionMesh = PoolHexPocketlessCushionGeometry.CreateMesh(dx, dy);
		railMesh = PoolHexPocketlessRailHiresGeometry.CreateMesh(dx, dy);
		cueMesh = PoolRegularCueHiresGeometry.CreateMesh();		
	}
	
	@Override
	public void InitializeWalls()
	{
		if(tableShape == GameSelection.PoolTableShapes.Hexagonal) {
			InitializeHexWalls();
			return;
		}
		
		float dx = 0, dy; // scaling displacements along axes
		// Example: scale 1.2 gives dx 40 and dy 20, so corner (200,100) becomes (240,120).
		if(tableScale != 1) {
			dx = 200.0f * (tableScale - 1.0f);
			dy = dx/2.0f;
		}
		else {
			dy = 0;
		}
		
		// initialize the walls for regular (rectangular) table
		walls[0].Pt1 = new Vector2f( 5.0f,  100.0f);
		walls[0].Pt2 = new Vector2f(-200.0f,  100.0f);

		walls[1].Pt1 = new Vector2f(-200.0f,  100.0f);
		walls[1].Pt2 = new Vector2f(-200.0f, -100.0f);

		walls[2].Pt1 = new Vector2f(-200.0f, -100.0f);
		walls[2].Pt2 = new Vector2f( 5.0f, -100.0f);

		// Each long side is split into two segments that overlap across x = -5..5 instead of
		// meeting at the centre.
		walls[3].Pt1 = new Vector2f( -5.0f, -100.0f);
		walls[3].Pt2 = new Vector2f( 200.0f, -100.0f);

		walls[4].Pt1 = new Vector2f( 200.0f, -100.0f);
		walls[4].Pt2 = new Vector2f( 200.0f, 100.0f);

		walls[5].Pt1 = new Vector2f( 200.0f,  100.0f);
		walls[5].Pt2 = new Vector2f( -5.0f, 100.0f);
		
		for(int i=6; i< walls.length; i++) {
			walls[i].Pt1 = new Vector2f();
			walls[i].Pt2 = new Vector2f();
			walls[i].collisionPattern = 0;
			walls[i].collisionPatternPt1 = 0;
			walls[i].collisionPatternPt2 = 0;
		}
			
		// Example: a ball in the lower-right quadrant moving right and down gets pattern bit 5
		// (0x20), which is set only in walls[3] (0x3232) and walls[4] (0xA0A0), the bottom-right
		// and right cushions.
		walls[0].collisionPattern = 0x4C4C;
		walls[1].collisionPattern = 0x0505;		
		walls[2].collisionPattern = 0x1313;		
		walls[4].collisionPattern = 0xA0A0;
		walls[5].collisionPattern = 0xC8C8;
		walls[3].collisionPattern = 0x3232;
		
		for(int i = 0; i< walls.length; i++) {
			walls[i].collisionPatternPt1 = 0;
			walls[i].collisionPatternPt2 = 0;
		}
		
		// Endpoints beyond x = ±100 move outward by dx. Every endpoint moves away from the x axis
		// by dy.
		for(int i=0; i< walls.length; i++) {
			if(walls[i].Pt1.x < -100f)
				walls[i].Pt1.x -= dx;
			else if(walls[i].Pt1.x > 100f)
				walls[i].Pt1.x += dx;
			
			if(walls[i].Pt1.y < 0f)
				walls[i].Pt1.y -= dy;
			else
				walls[i].Pt1.y += dy;
			
			if(walls[i].Pt2.x < -100f)
				walls[i].Pt2.x -= dx;
			else if(walls[i].Pt2.x > 100f)
				walls[i].Pt2.x += dx;
			
			if(walls[i].Pt2.y < 0f)
				walls[i].Pt2.y -= dy;
			else
				walls[i].Pt2.y += dy;			
		}
		
		pockets[0] = new Vector2f(); pockets[1] = new Vector2f(); pockets[2] = new Vector2f(); pockets[3] = new Vector2f(); pockets[4] = new Vector2f(); pockets[5] = new Vector2f();
		for(int i=0; i<6; i++)
		{	
			if(pockets[i].x < -100f)
				pockets[i].x -= dx;
			else if(pockets[i].x > 100f)
				pockets[i].x += dx;
			
			if(pockets[i].y < 0f)
				pockets[i].y -= dy;
			else
				pockets[i].y += dy;

			Vector2f tmp1 = vector2fFactory.FetchInit(pockets[i].x, pockets[i].y);
			pointerTiltAxis[i] = new Vector2f();
			tmp1.UnitNormal(pointerTiltAxis[i]);
			vector2fFactory.Release(1);
		}		

		fallOffPocketDist2 = -1.0f;

		// precompute the unit normals for the walls
		for(int i = 0; i < walls.length; i++) {
			walls[i].uNormal = walls[i].Pt2.sub(walls[i].Pt1).UnitNormal();			
		}
		
		// The foot spot sits half of dx beyond x = 100, and the head spot mirrors it 5 units
		// further left; at scale 1.2 they are 120 and -125.
		footSpot.x = 100.0f + dx/2.0f;
		headSpot.x = -footSpot.x - 5.0f;
		
		tableMesh = PoolRegularPocketlessTableGeometry.CreateMesh(dx, dy);
		cushionMesh = PoolRegularPocketlessCushionGeometry.CreateMesh(dx, dy);
		railMesh = PoolRegularPocketlessRailHiresGeometry.CreateMesh(dx, dy);
		cueMesh = PoolRegularCueHiresGeometry.CreateMesh();
	}
	
	@Override
 	public void CheckCoinWallCollision(int coinIdx)
	{
 		// Only the first six walls are tested here.
 		int numWalls = 6;
 		Vector2f vTmp = vector2fFactory.Fetch();
 		Vector2f vTmp2 = vector2fFactory.Fetch();
 		int startIdx = (coinIdx < 0) ? 0 : coinIdx;
 		int endIdx = coinIdx < 0 ? MAXCOINS : coinIdx+1;		
		int collPattern;

 		for(int coin = startIdx; coin < endIdx; coin++)
		{
			if((aCoins[coin].eActive == Coin.Status.Active) && aCoins[coin].isMoving) {
				
				// Packs the signs of vel.x, vel.y, pos.x and pos.y into a 4-bit number (0..15);
				// shifting 1 by it gives the single bit matched against each wall's
				// collisionPattern.
				collPattern = ((aCoins[coin].vel.x >= 0) ? 0x01 : 0) + ((aCoins[coin].vel.y >= 0) ? 0x02 : 0) + ((aCoins[coin].pos.x >= 0) ? 0x04 : 0) + ((aCoins[coin].pos.y >= 0) ? 0x08 : 0);
				collPattern = 1 << collPattern;
				
				for(int i = 0; i<numWalls; i++)
				{
					if(0 == (walls[i].collisionPattern & collPattern)) continue;

					// Only velocities with a negative component along the wall normal are tested,
					// so a ball moving away or parallel is skipped.
					float vnorm = aCoins[coin].vel.Dot(walls[i].uNormal);					
					if(!(vnorm < 0)) continue;
					
					walls[i].Pt1.sub(aCoins[coin].pos, vTmp);
					// pnorm is the signed normal distance from the ball's centre to where it would
					// touch the wall, one radius off the line; dividing by the normal speed gives
					// the contact time.
					float pnorm = vTmp.Dot(walls[i].uNormal) + PoolBall.radius;
					// compute time of collision
					float t1 = (pnorm/vnorm);
					// truncate time of collision to 3 decimals
					t1 = 0.001f * (int)(1000 * t1);
					// The time is truncated to three decimals (0.12345 becomes 0.123). A negative
					// time, or one not earlier than the earliest event so far (tc0), is dropped.
					if((t1 < 0) || (t1 >= tc0)) continue;
					
					// t1 is candidate for earliest collision
					// verify collision point is within boundaries of wall segment
					vTmp.x = aCoins[coin].pos.x + aCoins[coin].vel.x * t1 - walls[i].uNormal.x * PoolBall.radius;
					vTmp.y = aCoins[coin].pos.y + aCoins[coin].vel.y * t1 - walls[i].uNormal.y * PoolBall.radius;
					
					// Accepts the contact point only if it lies ahead of Pt1 along the segment and
					// closer to Pt1 than the segment's length.
					walls[i].Pt2.sub(walls[i].Pt1, vTmp2);
					vTmp.subInPlace(walls[i].Pt1);					
					if(!(vTmp2.Dot(vTmp) > 0f)) continue;
					
					if(vTmp2.Length2() > vTmp.Length2()) {
						// wall segment is longer than vector coming off Pt1 
						// verified collision
						tc0 = t1;						
						// Walls are reported as MAXCOINS + wall index, so they never clash with
						// ball indices.
						o2 = MAXCOINS + i;
						o1 = coin;						
					}
				}				
			}
		}	
		// Returns the two temporary vectors fetched at the start.
		vector2fFactory.Release(2);
	}
	
	@Override
	public void ResolveCoinWallCollision()
	{
		super.ResolveCoinWallCollision();
		UpdateWallCollisionCount();
	}
	
	protected void UpdateWallCollisionCount()
	{
		// Only the shooting cue ball's cushion hits are logged, as 3. The log holds at most 20
		// entries; later contacts are dropped.
		if((o1 == cueBallIdx)&&(collisionCount < 20)) {
			collisions[collisionCount++] = 3;
		}
	}

	
	@Override
	protected void TrackCoinCollisions()
	{
		// Logs the other ball whenever the shooting cue ball is one of the colliding pair.
		if(collisionCount < 20) {
			if(o1 == cueBallIdx) {
				collisions[collisionCount++] = o2;
			}
			else if(o2 == cueBallIdx) {
				collisions[collisionCount++] = o1;
			}
		}
	} 
	

	@Override
	public void UpdateCoinPositions(int coinIdx)
	{ 
 		int startIdx = (coinIdx < 0) ? 0 : coinIdx;
 		int endIdx = coinIdx < 0 ? MAXCOINS : coinIdx+1;		
		
 		for(int coin = startIdx; coin < endIdx; coin++)
		{
			if((aCoins[coin].eActive == Coin.Status.Active) && aCoins[coin].isMoving) {
				// Moves each active, moving ball in a straight line to the next event time tc0.
				float nx = aCoins[coin].pos.x + aCoins[coin].vel.x * tc0;
				float ny = aCoins[coin].pos.y + aCoins[coin].vel.y * tc0;
				aCoins[coin].pos.x = nx;
				aCoins[coin].pos.y = ny;
			}			
		}
	}	

	@Override
	protected void ClearPocketedCoins()
	{
		// The table has no pockets, so only the counter is reset.
		nCoinsPocketed = 0;
	} 
	
	@Override
	void RevertCueToReposition()
	{
		
	}
	
	@Override
	boolean HandleBackKey()
	{
		return false;
	}
	
	@Override
	protected void UpdateScorePanel()
	{
		// The indicator drawable is shown on the current player's side and -1 is passed for the
		// other side.
		SetScorePanelText(GetPlayerScore(0), GetPlayerScore(1), nCurPlayer == 0 ? R.drawable.snkr_col : -1, nCurPlayer == 1 ? R.drawable.snkr_col : -1);
	}
	
	@Override
	public boolean HasPenaltyForNetworkExit() { return false; }
	
	protected void SetDefaultTrajectoryConfig() {
		// Practice against Self uses the larger trajectory settings; every other opponent uses the
		// smaller ones.
		if(GameSelection.opponent == GameSelection.Opponent.Self)
			SetTrajectoryConfig(100, 5, 2);
		else
			SetTrajectoryConfig(50, 2, 1);
	}

	//--------------------------------------------
	// generate AUTOPLAY PATH
	//--------------------------------------------
	@Override
	boolean ComputeAutoplayerStroke(Vector2f[] positionAndStroke)
	{
		// The stroke is planned from a copy of the current cue ball position, which is also
		// returned as the stroke position.
		Vector2f baselinePos = aCoins[cueBallIdx].pos.Clone();
		Vector2f strokeVector = null;
		Vector2f tmpVec1 = new Vector2f();
		autoPlayPointCount = 0;
		autoPlayerBlindStroke = false;
		
		int oldPickedCoin = nPickedCoin;
		// The picked coin and collision-vector setting are overridden for the simulation and
		// restored after the search, even if an exception ends it.
		nPickedCoin = cueBallIdx;

		Settings.CollisionVector oldCollisionVectorSettings = Settings.eCurrentCollisionVector;
		Settings.eCurrentCollisionVector = Settings.CollisionVector.ObjShort;

		collectTrajPts = false;
		SetTrajectoryConfig(100, 5, 2);
		try {
			int useEnglish = 0; // selects the cue tip impact offset to try
			boolean useOpponentCueBall = false;
			boolean use360Sweep = false;
			
			search:
			do{
				// Tries the centre tip offset first, then three other offsets, before widening the
				// search.
				switch(useEnglish) {
					case 1:
						setCueTipImpactOffset(56, 128, true);
						break;
					case 2:
						setCueTipImpactOffset(200, 128, true);
						break;
					case 3:
						setCueTipImpactOffset(128, 200, false);
						break;
					default:
						setCueTipImpactOffset(128, 128, true);
						break;
				}
							
				// Aims first at the object ball. Later passes may aim at the opponent's cue ball.
				int targetBall = (useOpponentCueBall ? 1-cueBallIdx : 2);
				strokeVector = aCoins[targetBall].pos.sub(aCoins[cueBallIdx].pos);
				float one_by_strokeLen = 1.0f/strokeVector.Length();
				strokeVector.mulInPlace(one_by_strokeLen);
				
				float theta;
				// Without the full sweep, theta is twice the angle a ball radius subtends at the
				// target's distance. Example: if the radius is 5% of the distance, theta ≈ 5.7°,
				// giving about 115 trials at 0.1° steps.
				if(use360Sweep)
					theta = Utils.DegToRad(179.5f); // max 180
				else
					theta = Utils.asinf(PoolBall.radius * one_by_strokeLen) * 2.0f;
				
				// Break shots use fixed 0.1° steps. Other shots use random 0.09–0.29° steps so
				// repeated searches differ, and the full sweep always uses 0.5° steps.
				float angIncr = Utils.DegToRad(bOpeningShot||breakingShot ? (use360Sweep ? 0.5f : 0.1f) : (use360Sweep ? 0.5f : (0.09f + (float)Math.random() * 0.2f)));
				
				for(float ang = -theta; ang <= theta; ang += angIncr) {
					tmpVec1.CopyOf(strokeVector);
					tmpVec1.Rotate2DInPlace(ang);
					
					// Each candidate direction is scaled to full power and simulated with bStroke
					// set. IsLegalStroke then judges the collisions that simulation logged.
					PositionCueStickObstacleFree(tmpVec1);
					
					tmpVec1.mulInPlace(maxCuePower * maxCueTipOffset);
					strokePt = baselinePos.add(tmpVec1);
					
					bStroke = true;
					CalculateTrajectory();
					bStroke = false;
					if(IsLegalStroke()) {
						strokeVector.CopyOf(tmpVec1);
						break search;
					}					
				}
				// Fallback order: remaining tip offsets, then the opponent's cue ball (never on a
				// break), then a near-full-circle sweep toward the object ball. If all fail, it
				// shoots straight at the last target at full power.
				if(useEnglish < 3) { useEnglish++; continue; } // try the next english setting
				if(!useOpponentCueBall && !bOpeningShot && !breakingShot && !use360Sweep) { useOpponentCueBall = true; useEnglish = 0; continue; } // target the opponent cueball instead and repeat
				if(!use360Sweep) { use360Sweep = true; useOpponentCueBall = false; useEnglish = 0; continue; } // sweep all directions around the object ball
				
				// just go for broke
				strokeVector.Normalize().mulInPlace(maxCuePower * maxCueTipOffset);
				break;
			}while(true);
		} catch (Exception ex){ }
		// Restores the default trajectory settings and trajectory-point collection whether or not
		// the search succeeded.
		SetDefaultTrajectoryConfig();
		collectTrajPts = true;
		
		nPickedCoin = oldPickedCoin;
		Settings.eCurrentCollisionVector = oldCollisionVectorSettings;
		
		autoPlayPoints[autoPlayPointCount++] = baselinePos; // baseline position after aim adjustment (if any)
		
		// The chosen stroke is passed through IntroduceAutoPlayerError before it is returned.
		// Index 0 holds the position and index 1 the stroke, and the method always returns true.
		IntroduceAutoPlayerError(strokeVector);
		
		positionAndStroke[0] = baselinePos;
		positionAndStroke[1] = strokeVector;
		return true;
	}	
}
