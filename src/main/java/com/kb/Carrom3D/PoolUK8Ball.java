/*
 * Plays a UK-style eight-ball variant on top of the regular eight-ball game. It overrides racking,
 * ball rendering, shot rulings, the score display and save data. ArrangeForOpeningShot builds the
 * triangle and sets the break flags that AnalyzeStrokeOutcome reads after every stroke. That
 * method counts the balls, rules fouls and frame wins, and stores the group assignment in
 * tableOpen: 0 means open, 1 means player 0 is on balls 1–7, and 2 means player 0 is on balls 9
 * and up. The twoVisits flag carries a foul's penalty into later strokes; ResetGame clears it and
 * SaveGameExtra and LoadGameExtra persist it after the base data.
 */
package com.kb.Carrom3D;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.kb.Carrom3D.GameSelection.GameSelection;
import com.kb.Carrom3D.Settings.Settings;

import java.nio.ByteBuffer;

//-----------------------------------------
public class PoolUK8Ball extends PoolRegular8Ball
{
//-----------------------------------------
	boolean twoVisits = false;
//-----------------------------------------
	PoolUK8Ball()
	{
		// Turns on the baulk marking and rounded cushions; InitializeRoundedWalls below builds the
		// cushion geometry.
		showBaulk = true;
		useRoundedCushions = true;		
	}
//-----------------------------------------
	@Override
	String GetGameSvrBoardType()
	{
		// Delegates to the base overload with this variant's fixed board-type key.
		return GetGameSvrBoardType("Pool8BallUKV18");
	}
//-----------------------------------------
	@Override
	String GetGameName()
	{
		// The score panel labels the frame count with this string; see GetPlayerScore.
		return _S(R.string.frames);
	}
//-----------------------------------------
	@Override
	boolean ResetGame(boolean bClearPoints, boolean switchPlayers)
	{
		// Cleared before the base reset so that a second visit still owed from the last frame is
		// dropped.
		twoVisits = false;
		return super.ResetGame(bClearPoints, switchPlayers);
	}
//-----------------------------------------
	@Override
	void SyncRackConfig(String rack)
	{
		// not using this
	}
//-----------------------------------------
	@Override
	public void ArrangeForOpeningShot()
	{
		// Marker value only; SyncRackConfig does nothing here, so the rack always uses the fixed
		// order below.
		rackConfig = "_NOTUSED_";
		bOpeningShot = true;
		breakingShot = true;
		// Rows advance in +x from the foot spot, and yincr is one radius plus the gap. With xincr
		// = √3·yincr, the offset (√3·yincr, ±yincr) to the two balls in the row before has length
		// 2·yincr, so each ball touches them.
		float xc = footSpot.x;
		float yincr = PoolBall.radius + coinGap;
		float xincr = Utils.sqrtf(3) * yincr;

		// Row ii holds ii+1 balls at y = (2jj−ii)·yincr. Trace: p=0 puts ball 9 at the apex, p=1–2
		// fill row 1 and p=3–5 fill row 2, so ball 8 (p=4, ii=2, jj=1) sits at y=0 in the middle
		// of the third row.
		int[] nCoinSeq = {9,10,1,2,8,11,12,3,13,4,5,14,6,7,15};

		//place white at head string
		aCoins[0].pos.x = headSpot.x;
		aCoins[0].pos.y = 0;
		int p=0;
		for (int ii = 0; ii < 5; ii++) {
			for (int jj = 0; jj <= ii; jj++) {
				aCoins[ nCoinSeq[p++] ].SetPos(xc + ii * xincr, (2 * jj - ii) * yincr);
			}
		}
		// Resets every ball, cue ball included, to active, motionless and at board height; this
		// also undoes pocketing when a break is re-racked.
		for (int i=0; i< MAXCOINS; i++)
		{
			aCoins[i].ClearVel();
			aCoins[i].angVel.clear();
			aCoins[i].SetActive(Coin.Status.Active);
			aCoins[i].curBaseY = aCoins[i].boardBaseY;
		}
		// Gives ball 8 a fixed orientation, 135° about z then 90° about y, copied into its
		// rotation matrix; the pooled matrix is released once the copy is done.
		MatrixF tmpM1 = matrixFFactory.Fetch();
		Matrix.setIdentityM(tmpM1.f, 0);
		Matrix.rotateM(tmpM1.f, 0, 135, 0, 0, 1);
		Matrix.rotateM(tmpM1.f, 0, 90, 0, 1, 0);
		System.arraycopy(tmpM1.f,0,aCoins[8].curRotMatrix,0,16);
		matrixFFactory.Release(1);
	}
//-----------------------------------------
	@Override
	protected void InitializeRoundedWalls()
    {
		// Uses the snooker-style rounded cushion geometry for this table.
		InitializeRoundedWallsSnooker();
    }
//-----------------------------------------
	@Override
	void ApplyBallTextureTransformES2(int idx)
	{
		// Picks one of three texture transforms by index: 8, below 8 (index 0 included) or above
		// 8. DrawBallsES2 repeats the same values, so both places must change together.
		float sIncr = 0.250f;
		float sIncr2 = 0.0156250f;
		float tIncr = 0.250f;
		if(idx == 8)
			GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, sIncr, tIncr, 0f, 0.5f);
		else if(idx < 8)
		{
			GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, sIncr2, sIncr2, 0.29296875f, 0.04296875f);
		}
		else // idx > 8
		{
			GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, sIncr2, sIncr2, 0.79296875f, 0.04296875f);
		}
	}
//-----------------------------------------
	@Override
	protected void DrawBallsES2()
	{
		// Draws balls grouped by texture transform so the uniform is set only four times: cue
		// ball, ball 8, balls 1–7, then 9 to MAXCOINS−1.
		float sIncr = 0.250f;
		float sIncr2 = 0.0156250f;
		float tIncr = 0.250f;

		// The training cue ball gets its own transform; otherwise the small-scale transform
		// applies.
		if (Settings.trainingCueBall)
			GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, sIncr, tIncr, 0f, 0f);
		else
			GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, sIncr2, sIncr2, sIncr2, sIncr2);
		aCoins[cueBallIdx].Render(gl, false, true);
		GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, sIncr, tIncr, 0f, 0.5f);
		aCoins[8].Render(gl, false, true);
		GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, sIncr2, sIncr2, 0.29296875f, 0.04296875f);
		for (int i = 1; i < 8; i++) aCoins[i].Render(gl, false, true);
		GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, sIncr2, sIncr2, 0.79296875f, 0.04296875f);
		for (int i = 9; i < MAXCOINS; i++) aCoins[i].Render(gl, false, true);
	} 
//-----------------------------------------
	@Override
	void AnalyzeStrokeOutcome()
	{
		// A timed-out shot forfeits the turn without checking any balls. The cue ball is flagged
		// for repositioning, ball in hand is granted only on a break, and the opponent is owed two
		// visits.
		if (shotTimedOut)
		{
			StringBuilder msg = new StringBuilder(_S(R.string.failed_execute_shot));
			String name = GetPlayerName(nCurPlayer);		
			if (name == "You") msg.append(_S(R.string.forfeit_turn));
			else msg.append(name).append(" ").append( _S(R.string.forfeits_turn));			
			SetStatusMsg(msg.toString(),1);    
			aCoins[0].SetActive(Coin.Status.RePosition);
			ballInHand = breakingShot ? 1 : 0;
			twoVisits = true;				
			AssignNextPlayer(false);
		}
		else
		{
			GameState bState = GameState.eContinueBoard;
			if (bOpeningShot && (nNumBreakShots > 0))
			{
				nNumBreakShots--;
			}

			boolean bCueBallSunk = (aCoins[0].eActive == Coin.Status.InPocket);
			boolean ball8Pocketed = (aCoins[8].eActive == Coin.Status.InPocket);
			boolean bPlayAgain = false;
			boolean reRacked = false;
			StringBuilder msg = new StringBuilder();

			int lowestActiveBall = -1;
			int lowestPottedBall = -1;
			int activeBallCount = 0;
			int activeSolidBallCount = 0;
			int activeStripedBallCount = 0;
			int pottedBallCount = 0;
			boolean foul = false;
			int pointsSolid = 0;
			int pointsStriped = 0;

			// Indices start at 1, so ball 8 counts in activeBallCount and pottedBallCount but in
			// neither group. The tally runs only if a ball was struck; otherwise all counts stay 0
			// and both lowest indices stay −1.
			if (firstCollIdx != -1)
			{
				for (int i = 1; i < MAXCOINS; i++)
				{
			        if (aCoins[i].eActive == Coin.Status.Active)
			        {
			            if (lowestActiveBall == -1) lowestActiveBall = i;
			            activeBallCount++;
			            if (i < 8) activeSolidBallCount++;
			            else if (i > 8) activeStripedBallCount++;
                    }
    			    if (aCoins[i].eActive == Coin.Status.InPocket)
    			    {
			            if (lowestPottedBall == -1) lowestPottedBall = i;
			            pottedBallCount++;
			            if (i < 8) pointsSolid++;
			            else if (i > 8) pointsStriped++;
                    }
				}
			}

			// test for scratch
			if (bCueBallSunk)
			{
				foul = true;
				msg.append(_S(R.string.foul_scratch));			
			}	

			// test for failing to strike any ball
			if (firstCollIdx == -1)
			{
				foul = true;
				msg.append(_S(R.string.foul_fail_strike));
			}

			// see if we broke 
			if (breakingShot)
			{
				// re-rack if 8 is potted or if at least 4 cushions were not hit
				if (ball8Pocketed) // if 8-ball is potted
				{
					// A potted 8 on the break is not a foul; even a scratch is wiped. The table is
					// re-racked and the breaker plays again with ball in hand.
					foul = false;
					msg = new StringBuilder();
					msg.append(_S(R.string.rerack_8_potted));
					ArrangeForOpeningShot();
					reRacked = true;
					aCoins[0].SetActive(Coin.Status.RePosition);
					ballInHand = 1;
					bPlayAgain = true;
				}
				else
				{
					boolean fairBreak = true;
					if (lowestPottedBall == -1)
					{
						// need to determine if at least 4 cushions were hit
						int cnt = 0;
						// Clears bits 0 and 31, then counts set bits, stopping at four. The shifts
						// consume wallCollBits. Example: only bits 1, 2 and 3 set gives cnt 3, an
						// unfair break.
						wallCollBits &= 0x7FFFFFFE; // ignore the lowest and highest bits
						while (wallCollBits != 0)
						{
							if ((wallCollBits & 1) != 0)
							{
								cnt++;
								if (cnt >= 4) break;
							}
							wallCollBits >>= 1;
						}
						if (cnt < 4)
						{
							fairBreak = false;
							foul = true;
							msg.append(_S(R.string.foul_four_rail));
						}
					}
					else
					{
						// A legal pot on the break keeps the turn and gives an open table to the
						// group of the lowest ball potted. Example: player 1 pots 3 and 12, the
						// lowest is 3, so tableOpen becomes 2 and player 1 is on 1–7.
						if (!foul)
						{
							bPlayAgain = true;
							if (tableOpen == 0)
							{
								if ((nCurPlayer == 0) && (lowestPottedBall <= 7) ||
									(nCurPlayer == 1) && (lowestPottedBall >= 9))
								{
										tableOpen = 1;
								}
								else if ((nCurPlayer == 1) && (lowestPottedBall <= 7) || 
										 (nCurPlayer == 0) && (lowestPottedBall >= 9))
								{
									tableOpen = 2;
								}
							}
						}
					}

					// An unfair break is re-racked and broken again, and the opponent is owed two
					// visits.
					if (!fairBreak)
					{
						ArrangeForOpeningShot();
						reRacked = true;
						aCoins[0].SetActive(Coin.Status.RePosition);
						ballInHand = 1;
						twoVisits = true;				
					}				
				}				
			}
			else
			{
				// test for first hit wrong ball 
				boolean solidFirstWhenStripedOpen = false;
				boolean stripedFirstWhenSolidOpen = false;
				boolean stripedFirstWhenStripedOpen = false;
				boolean solidFirstWhenSolidOpen = false;
				boolean eightFirstWhenSolidOwnedOpen = false;
				boolean eightFirstWhenStripedOwnedOpen = false;
				// First-contact fouls apply only once groups are set: first hitting the other
				// group's ball, or hitting 8 while the shooter's group still has balls on the
				// table. An open table has no first-contact rule.
				if ((tableOpen == 1) && (nCurPlayer == 1) && (firstCollIdx <= 7)) solidFirstWhenStripedOpen = true;
				else if ((tableOpen == 1) && (nCurPlayer == 0) && (firstCollIdx >= 9)) stripedFirstWhenSolidOpen = true;
				else if ((tableOpen == 2) && (nCurPlayer == 1) && (firstCollIdx >= 9)) stripedFirstWhenStripedOpen = true;
				else if ((tableOpen == 2) && (nCurPlayer == 0) && (firstCollIdx <= 7)) solidFirstWhenSolidOpen = true;
				else if ((tableOpen == 1) && (firstCollIdx == 8) && ((nCurPlayer == 0) && (activeSolidBallCount > 0) || (nCurPlayer == 1) && (activeStripedBallCount > 0))) eightFirstWhenSolidOwnedOpen = true;
				else if ((tableOpen == 2) && (firstCollIdx == 8) && ((nCurPlayer == 1) && (activeSolidBallCount > 0) || (nCurPlayer == 0) && (activeStripedBallCount > 0))) eightFirstWhenStripedOwnedOpen = true;

				if (solidFirstWhenStripedOpen || stripedFirstWhenSolidOpen || stripedFirstWhenStripedOpen || solidFirstWhenSolidOpen
					|| eightFirstWhenSolidOwnedOpen || eightFirstWhenStripedOwnedOpen)
				{
					foul = true;
					msg.append(_S(R.string.foul_first_legal));
				}

				// test for no cushion hit
				if ((lowestPottedBall == -1) && ((wallCollBits & 0x7FFFFFFF) == 0))
				{
					// A stroke with no pot and no bit below 31 set in wallCollBits is a cushion
					// foul.
					foul = true;
					msg.append(_S(R.string.foul_one_rail_legal));
				}

				// test for pot of illegal group
				boolean solidPottedWhenSolidOpen = false;
				boolean solidPottedWhenStripedOpen = false;
				// Potting any ball of the opponent's group is a foul, even together with own-group
				// balls.
				if ((tableOpen == 1) && ((nCurPlayer == 1) && (pointsSolid > 0) || (nCurPlayer == 0) && (pointsStriped > 0))) solidPottedWhenSolidOpen = true;
				else if ((tableOpen == 2) && ((nCurPlayer == 0) && (pointsSolid > 0) || (nCurPlayer == 1) && (pointsStriped > 0))) solidPottedWhenStripedOpen = true;
				if (solidPottedWhenSolidOpen || solidPottedWhenStripedOpen)
				{
					foul = true;
					msg.append(_S(R.string.foul_pot_illegal));
				}

				// Any foul in open play owes the opponent two visits; the flag stays set until it
				// is used further down.
				if (foul) twoVisits = true;

				// see if any team won
				int winner = -1;
				if (ball8Pocketed)
				{
					boolean eightOwnedWhenSolidOpen = false;
					boolean eightOwnedWhenStripedOpen = false;
					if ((tableOpen == 1) && ((nCurPlayer == 0) && (activeSolidBallCount > 0) || (nCurPlayer == 1) && (activeStripedBallCount > 0))) eightOwnedWhenSolidOpen = true;
					else if ((tableOpen == 2) && ((nCurPlayer == 1) && (activeSolidBallCount > 0) || (nCurPlayer == 0) && (activeStripedBallCount > 0))) eightOwnedWhenStripedOpen = true;
				
					// Potting 8 loses the frame if the table is still open, the shooter's group
					// still has balls, more than one ball went down (8 included), or any earlier
					// foul applies; otherwise it wins. With two players, 1 − nCurPlayer is the
					// opponent.
					if ((tableOpen == 0) || eightOwnedWhenSolidOpen || eightOwnedWhenStripedOpen || (pottedBallCount > 1))
					{
						foul = true;
						msg.append(_S(R.string.foul_8_illegal));								
					}   
					if(foul)
						winner = 1 - nCurPlayer;
					else
						winner = nCurPlayer;
				}

				if (winner != -1)
				{
					// Credits the winner's team and ends the frame; win/loss stats change only
					// when the opponent is not Self.
					arrTeams[arrPlayers[winner].nTeamIdx].framesWon++;
					bState = GameState.eBoardOver;					
					String name = GetPlayerName(winner);
					if (name == "You")
					{
						msg.append(_S(R.string.you_win_frame));
                        if(GameSelection.opponent != GameSelection.Opponent.Self)
                            GameSelection.UpdateStats(1,0,0);
					}
					else
					{
						msg.append(name + " " + _S(R.string.wins_frame));
                        if(GameSelection.opponent != GameSelection.Opponent.Self)
                            GameSelection.UpdateStats(0,1,0);
                    }
				}
				else if ((lowestPottedBall != -1) && !foul)
				{
					// see if we need to assign tableOpen
					bPlayAgain = true;
					// Uses the same lowest-potted-ball rule as the break to assign groups.
					if (tableOpen == 0)
					{
						if ((nCurPlayer == 0) && (lowestPottedBall <= 7) ||
							(nCurPlayer == 1) && (lowestPottedBall >= 9))
						{
							tableOpen = 1;
						}
						else if ((nCurPlayer == 1) && (lowestPottedBall <= 7) ||
							     (nCurPlayer == 0) && (lowestPottedBall >= 9))
						{
							tableOpen = 2;
						}
					}						
				}
			}

			// Drops the last character of the built-up message before showing it; the second
			// argument is 1 on a foul.
			if (msg.length() > 0)
				SetStatusMsg(msg.substring(0,msg.length()-1), foul ? 1:0);

			if (bState == GameState.eContinueBoard)
			{							
				if (foul)
				{
					if (!breakingShot) // breaking shot scratch has already been taken care of
					{
						if (bCueBallSunk)
						{
							aCoins[0].SetActive(Coin.Status.RePosition);
							ballInHand = 1; 
						}
					}
				}
				else	if (lowestPottedBall != -1)
				{
					// A legal pot keeps the turn and leaves any owed visit pending.
					bPlayAgain = true;
				}
				else if (twoVisits)
				{
					// second visit: the same player shoots again
					boolean eightOwnedWhenSolidOpenAgain = false;
					boolean eightOwnedWhenStripedOpenAgain = false;
					// The extra visit is granted only while the table is open or the shooter's
					// group still has balls. The flag is cleared either way, so one stroke with no
					// pot and no foul uses it up.
					if ((tableOpen == 1) && ((nCurPlayer == 0) && (activeSolidBallCount > 0) || (nCurPlayer == 1) && (activeStripedBallCount > 0))) eightOwnedWhenSolidOpenAgain = true;
					else if ((tableOpen == 2) && ((nCurPlayer == 1) && (activeSolidBallCount > 0) || (nCurPlayer == 0) && (activeStripedBallCount > 0))) eightOwnedWhenStripedOpenAgain = true;
					
					if ((tableOpen == 0) || eightOwnedWhenSolidOpenAgain || eightOwnedWhenStripedOpenAgain)
					{
						String name = GetPlayerName(nCurPlayer);
						if (name == "You")
							SetStatusMsg(_S(R.string.you_second_visit),0);
						else
							SetStatusMsg(name + " " + _S(R.string.second_visit),0);
						bPlayAgain = true;
					}
					twoVisits = false;
				}
			}
			bOpeningShot = false;
			// a re-racked table is broken again
			breakingShot = reRacked;

			// Pot stats count only non-foul strokes by the player named "You".
			if (!foul && (nCoinsPocketed > 0))
			{
				// this is a USER-only stat
				if(GetPlayerName(nCurPlayer) == "You")
				{
					if (GameSelection.maxBallsPottedInSingleStroke < nCoinsPocketed)
						GameSelection.maxBallsPottedInSingleStroke = nCoinsPocketed;
					GameSelection.totalBallsPotted += nCoinsPocketed;
				}
			}

			// we're done with potted pieces now - take off the board.  just wanted to 
			// wait for all balls to stop so there is no confusion in which ball potted when
			ClearPocketedCoins();

			// set points earned for this shot
			int cashPoints = foul ? -1:0;
			// A foul scores −1; otherwise the shooter's own-group pots score. Example: player 0
			// with tableOpen 1 pots 2 and 5 and earns 2. On an open table the score stays 0.
			if (!foul)
			{
                if ((tableOpen == 1) && (nCurPlayer == 0) || ((tableOpen == 2) && (nCurPlayer == 1)))
				{
					cashPoints = pointsSolid;					
				}
				else if ((tableOpen == 2) && (nCurPlayer == 0) || (tableOpen == 1) && (nCurPlayer == 1))
				{
					cashPoints = pointsStriped;					
				}
			}
			UpdateCashValue(cashPoints);			

			if (bState == GameState.eContinueBoard)
			{
				// The turn passes through AssignNextPlayer only while the frame continues; a won
				// frame goes to SetState instead.
				AssignNextPlayer(bPlayAgain);
			}
			else SetState(bState);            
		}						
	}
//-----------------------------------------
	@Override
	protected void UpdateScorePanel()
	{
        // Both images start as the open-table icon and swap once groups are set; only the player
        // on turn gets an image, and the other gets −1.
        int redImg = R.drawable.pool_yr;
        int yelImg = R.drawable.pool_yr;

		if(tableOpen == 1)            // solid
		{
			redImg = R.drawable.snkr_ylw;
			yelImg = R.drawable.snkr_red;
		}
		else if(tableOpen == 2)    // stripes
		{
			redImg = R.drawable.snkr_red;
			yelImg = R.drawable.snkr_ylw;
		}
		
		String s0 = GetPlayerScore(0);
		String s1 = GetPlayerScore(1);
		redImg = nCurPlayer == 0 ? redImg:-1;
		yelImg = nCurPlayer == 1 ? yelImg:-1;
		
		SetScorePanelText(s0,s1,redImg,yelImg);
	}
//-----------------------------------------
	@Override
	protected String GetPlayerScore(int i)
	{
		StringBuilder sb = new StringBuilder();
		String name = GetPlayerName(i);
		// Names longer than 12 characters keep only their first 12.
		int l = name.length();
		if(l > 12)
			sb.append(name.substring(0,12));
		else
			sb.append(name);
		// Classic mode puts the frame count on a second line, count first for player 1; other
		// modes use one line with a "~" separator.
		if(Settings.eScorePanelMode == Settings.ScorePanelMode.Classic)
		{
		    sb.append("\n");
            if (i == 1)
                sb.append(arrTeams[i].framesWon).append("  ").append(GetGameName());
            else
                sb.append(GetGameName()).append("  ").append(arrTeams[i].framesWon);
        }
		else
		{
			sb.append("~");			
			sb.append(GetGameName()).append("  ").append(arrTeams[i].framesWon);		
		}
		return sb.toString();
	}
//----------------------------------------
	@Override
	protected void SaveGameExtra(ByteBuffer bb)
	{
		// Writes twoVisits as an int after the base data; LoadGameExtra reads it back at the same
		// position.
		super.SaveGameExtra(bb);
		bb.putInt(twoVisits ? 1:0);
	}
//----------------------------------------
	@Override
	protected void LoadGameExtra(ByteBuffer bb) throws Exception
	{
		super.LoadGameExtra(bb);
		// Any stored value other than 1 loads as false.
		twoVisits = (1 == bb.getInt());
	}
//----------------------------------------
}
