/*
 * Sets up and scores a pool variant with a cue ball and nine object balls racked in a 1-2-3-2-1
 * diamond at the foot spot. ArrangeForOpeningShot shuffles the object balls into the rack and
 * records the order as the letter string rackConfig. SyncRackConfig rebuilds the same rack from
 * such a string. After each stroke, AnalyzeStrokeOutcome checks for fouls, awards one point per
 * pocketed ball on a clean stroke and ends the frame once no object ball is left on the table.
 */
package com.kb.Carrom3D;

import android.opengl.Matrix;

import com.kb.Carrom3D.GameSelection.GameSelection;

import java.util.ArrayList;
import java.util.List;

public class BankPool extends PoolRegular8Ball {

	protected int rackGroups;
	BankPool() {
		super();
		MAXCOINS = 10;					// Cue ball plus 9 object balls
		rackGroups = 5;					// Columns of the 1-2-3-2-1 rack
	}

	@Override
	String GetGameSvrBoardType() { return GetGameSvrBoardType("BankPoolV18"); }

	@Override
	void SyncRackConfig(String rack) {
		// Only strings of at least nine uppercase letters are used; the first nine are read, each
		// mapping 'A' + n to ball n, in the same column order ArrangeForOpeningShot writes them.
		if (rack != null && rack.length() >= MAXCOINS - 1 && rack.matches("[A-Z]*")) {
			rackConfig = rack;

			float x = footSpot.x;
			float y0 = PoolBall.radius + coinGap;
			// Setting the column spacing to sqrt(3) times the row half-spacing makes neighbouring
			// centres 2*y0 apart, since sqrt(3*y0^2 + y0^2) = 2*y0, so the balls form equilateral
			// triangles.
			float x0 = Utils.sqrtf(3) * y0;
			for (int nColumn = 0, nStartChar = 0; nColumn < rackGroups; nColumn++) {
				// For columns 0 to 4 this gives 0,1,2,1,0, so the inner loop places 1,2,3,2,1
				// balls, nine in all.
				int nPyramidMaxBalls = (nColumn < 3 ? nColumn : 4 - nColumn);
				for (int i = 0; i <= nPyramidMaxBalls; i++) {
					int coinIdx = rackConfig.charAt(nStartChar++) - 'A';
					// (2i - n) centres each column on y = 0; column 2 (n = 2) gives -2*y0, 0 and
					// +2*y0.
					aCoins[coinIdx].SetPos(nColumn * x0 + x, (2*i - nPyramidMaxBalls) * y0);
				}
			}
		}
	}

	@Override
	public void ArrangeForOpeningShot() {
		bOpeningShot = true;
		breakingShot = true;

		
		float x = footSpot.x;
		float y0 = PoolBall.radius + coinGap;
		float x0 = Utils.sqrtf(3) * y0;

		
		aCoins[0].pos.x = headSpot.x;			// Position cue ball
		aCoins[0].pos.y = 0;
		
		
		// Removing each picked index from the list keeps any ball from being racked twice.
		List<Integer> ar = new ArrayList<Integer>();		// Object balls still to be placed; picked at random
		for (int i = 1; i < MAXCOINS; i++)
			ar.add(i);
		char[] ach = new char[MAXCOINS - 1];
		
		// Starts at -1 because it is incremented before use, so the first ball fills ach[0].
		int nStartChar = -1;
		for (int nColumn = 0; nColumn < rackGroups; nColumn++) {
			// Each column holds one more ball up to the middle column, then one less
			int nPyramidMaxBalls = (nColumn < 3 ? nColumn : 4 - nColumn);
			// Math.random() is below 1, so r is normally below size; the check keeps the index in
			// range anyway.
			for (int i = 0; i <= nPyramidMaxBalls; i++)
				{ nStartChar++; int r = (int)(Math.random() * ar.size()); if (r == ar.size()) r--; int n = ar.remove(r); ach[nStartChar] = (char)('A' + n + 0); aCoins[n].SetPos(nColumn * x0 + x, (2*i - nPyramidMaxBalls) * y0); }
			
		}
		
		rackConfig = String.copyValueOf(ach);
		
		MatrixF tmpM1 = matrixFFactory.Fetch();
		Matrix.setIdentityM(tmpM1.f, 0);
		// Every ball gets the same starting orientation: a 135-degree turn about z, then 90
		// degrees about y.
		Matrix.rotateM(tmpM1.f, 0, 135, 0, 0, 1);
		Matrix.rotateM(tmpM1.f, 0, 90, 0, 1, 0);
		for (int i = 0; i < MAXCOINS; i++) {
			aCoins[i].ClearVel();
			aCoins[i].angVel.clear();
			aCoins[i].SetActive(Coin.Status.Active);
			aCoins[i].curBaseY = aCoins[i].boardBaseY;
			// Initial orientation of the ball
			System.arraycopy(tmpM1.f, 0, aCoins[i].curRotMatrix, 0, 16);
		}
		// Returns the single matrix fetched above.
		matrixFFactory.Release(1);
	}

	@Override protected void SetNextCameraTarget()
		{ nextCameraTarget.Clear(); }
	@Override boolean isLegalObjectAimedAt(int gamePieceIdx)
		{ return true; }
	
	@Override
	void AnalyzeStrokeOutcome() {
		if (shotTimedOut) {			// Time out on network game
			StringBuilder message = new StringBuilder(_S(R.string.failed_execute_shot));
			String player = GetPlayerName(nCurPlayer);
			if (player == "You")
				message.append(_S(R.string.forfeit_turn));
			else
				message.append(player + " " + _S(R.string.forfeits_turn));
			SetStatusMsg(message.toString(), 1);
			aCoins[0].SetActive(Coin.Status.RePosition);		// Cue ball goes back in hand
			ballInHand = breakingShot? 1 : 2;			// Allow cue ball to be moved
			AssignNextPlayer(false);
			return ;
		}
		
		GameBoard.GameState eGameState = GameBoard.GameState.eContinueBoard;
		
		if (bOpeningShot && nNumBreakShots > 0)
			nNumBreakShots--;
		
		boolean bCueBallSunk = (aCoins[0].eActive == Coin.Status.InPocket);
		boolean bPlayAgain = false;
		StringBuilder sbStatus = new StringBuilder();
		int nPoints = 0;
		int nFirstActiveBall = -1, nFirstSunkBall = -1;
		
		// Check for common fouls
		if (bCueBallSunk) {
			sbStatus.append(_S(R.string.foul_scratch));
		}
		
		for (int i = 1; i < MAXCOINS; i++) {
			if (nFirstActiveBall == -1 && aCoins[i].eActive == Coin.Status.Active)
				nFirstActiveBall = i;
			
			if (aCoins[i].eActive == Coin.Status.InPocket) {
				if (nFirstSunkBall == -1)
					nFirstSunkBall = i;
				nPoints++;
			}
		}
		
		if (firstCollIdx == -1)
			sbStatus.append(_S(R.string.foul_fail_strike));
		
		if (breakingShot) {										// Break is special
			// Bit 31 of wallCollBits flags the cue-ball rail foul and is checked before the rail
			// count.
			if ((wallCollBits & 0x80000000) != 0)
				sbStatus.append(_S(R.string.foul_cue_rail_rack));
			else if (nFirstSunkBall == -1) {					// Breaking shot without a pocketed ball requires four rails
				int r = 0;
				// Bits 31 and 0 are excluded before counting set bits. For bits 0b10110, r reaches
				// 3, so the break is a four-rail foul.
				wallCollBits &= 0x7ffffffe;						// Clear bit 31 and bit 0
				while (wallCollBits != 0) {
					if ((wallCollBits & 1) != 0)
						r++;
					if (r >= 4)		// Four rails reached
						break;
					wallCollBits >>= 1;
				}
				if (r < 4)
					sbStatus.append(_S(R.string.foul_four_rail));
			}
		}
		else {
			if ((wallCollBits & 0x80000000) != 0)
				sbStatus.append(_S(R.string.foul_cue_rail_ball));
		}
				
		boolean bFoul = sbStatus.length() > 0;
		if (bFoul) {
			// Display foul message
			SetStatusMsg(sbStatus.substring(0, sbStatus.length() - 1), 1);	// Remove trailing separator
			aCoins[0].SetActive(Coin.Status.RePosition);						// Cue ball goes back in hand
			ballInHand = 2;														// Allow cue ball to be moved
		}
		else {
			// No active object ball left after a foul-free stroke ends the frame and credits the
			// current team.
			if (nFirstActiveBall == -1) {
				eGameState = GameBoard.GameState.eBoardOver;
				++arrTeams[arrPlayers[nCurPlayer].nTeamIdx].framesWon;	// Match won
				String winner = this.GetPlayerName(nCurPlayer);
				if (winner == "You") {
					SetStatusMsg(_S(R.string.you_win), 0);
					if (GameSelection.opponent != GameSelection.Opponent.Self)
						GameSelection.UpdateStats(1, 0, 0);	// wins, losses, draws
				}
				else {
					SetStatusMsg(winner + " " + _S(R.string.wins), 0);
					if (GameSelection.opponent != GameSelection.Opponent.Self)
						GameSelection.UpdateStats(0, 1, 0);	// wins, losses, draws
				}
			}
			else if (nFirstSunkBall != -1){
				// Sinking any ball without a foul keeps the turn.
				bPlayAgain = true;
			}
		}
		
		int nCurTeam = arrPlayers[nCurPlayer].nTeamIdx;
		if (bFoul){ /* DO NOTHING */ }
		else arrTeams[nCurTeam].nTotalPoints += nPoints;		// One point per pocketed ball
		
		bOpeningShot = false;
		breakingShot = false;
		
		// Record stats
		if (bFoul == false && nCoinsPocketed > 0) {
			if (GameSelection.maxBallsPottedInSingleStroke < nCoinsPocketed)
				GameSelection.maxBallsPottedInSingleStroke = nCoinsPocketed;
			GameSelection.totalBallsPotted += nCoinsPocketed;
		}

		ClearPocketedCoins();
		
		// A foul is passed as -1; otherwise the cash update gets the count of sunk object balls.
		UpdateCashValue(bFoul? -1 : nPoints);
		
		if (eGameState == GameBoard.GameState.eContinueBoard) {
			AssignNextPlayer(bPlayAgain);
		}
		else {
			SetState(eGameState);
		}
	}
	
	@Override
	protected void UpdateScorePanel()
	{
		// Only the current player's panel gets the highlight drawable; -1 leaves the other panel
		// without it.
		int lPanelIndex = nCurPlayer == 0 ? R.drawable.snkr_col : -1;
		int rPanelIndex = nCurPlayer == 1 ? R.drawable.snkr_col : -1;
		SetScorePanelText(GetPlayerScore(0), GetPlayerScore(1), lPanelIndex, rPanelIndex);
	}

	@Override boolean ComputeAutoplayerStroke(Vector2f[] positionAndStrokeVector)
		{ return true; }
}
