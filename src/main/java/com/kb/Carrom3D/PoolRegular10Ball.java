package com.kb.Carrom3D;

import android.os.Message;
import android.view.KeyEvent;

import com.kb.Carrom3D.GameSelection.GameSelection;
import com.kb.Carrom3D.Settings.Settings;

/**
 * <p>Title: 3D Carrom game for android</p>
 * <p>Description: 3D carrom board with simple game play</p>
 */

public class PoolRegular10Ball extends PoolRegular9Ball
{
	/**
	 * Set by CallSafety when the user answers the confirmation; the next ConfirmBeginStroke
	 * consumes it once and clears it.
	 */
	protected boolean safetyCalled = false;
	/**
	 * Ten-ball setup: MAXCOINS counts the cue ball at index 0, so balls 1 to 10 are playable and
	 * 10 is the money ball. Call shot is on.
	 */
	PoolRegular10Ball()
	{
		MAXCOINS = 11;
		boardOverType = 2;
		rackGroups = 4;
		moneyBallIdx = 10;
		longestRackGroup = 4;
		useCallShot = true;
	}
	
	@Override
	String GetGameSvrBoardType()
	{
		return GetGameSvrBoardType("Pool10BallV18");
	}
	
	@Override
	protected void BeginStroke()
	{
		super.BeginStroke();
		// Only when the stroke really started: a called ball with no pocket, or a pocket with no
		// ball, is treated as no call at all. Both are cleared so the outcome is judged as a
		// safety.
		if(State == GameBoard.GameState.eStrokeStarted)
		{
			// -2 = push out, -3 = force opponent to shoot
			if(calledBall != -2 && calledBall != -3)
			{
				if(calledBall == -1 || calledPocket == -1)
				{
					calledPocket = -1;
					calledBall = -1;
					if(!bOpeningShot && (nextBall != moneyBallIdx))
					{
						SetStatusMsg(_S(R.string.safety_called), 0, true);
					}
				}
			}
			else
			{
				// Push out and force-to-shoot are not aimed at a pocket, so any pocket left from
				// earlier aiming is dropped.
				calledPocket = -1;
			}
		}
	}
	
	@Override
	protected boolean ConfirmBeginStroke()
	{
		boolean canBegin = true;
		
		// Confirmation is asked only for a local, non-break, non-timed-out shot at a lowest ball
		// other than the money ball, where no ball and pocket pair is called.
		if(selfPlayer == true &&	// player on this device 
				bOpeningShot == false && // not the opening shot 
				shotTimedOut == false && // if a turn timer is on then its not timer driven shoot
				nextBall != 10 && // money ball does not have a lowest condition 
				calledBall != -2 && calledBall != -3 && // push out or force-to-shoot needs no confirmation
				!(calledBall > 0 && calledPocket >= 0)) // otherwise the called ball is a lowest and you have to call a pocket
		{
			if(safetyCalled)
			{// although it is a safety ; game state will transition to ShootStriker and resume play
				safetyCalled = false;
			}
			else
			{// otherwise need to confirm with user
				// The confirming flag keeps repeated begin attempts from posting more than one
				// alert while the first is still open. NominateBall or CallSafety clears it.
				if(confirming == false)
				{
					confirming = true;
					Message msg = Message.obtain();
					if(msg != null)
					{
						try 
						{
							msg.what = Carrom3DActivity.MSG_NOMINATE_OR_SAFETY;
							msg.obj = this;
							msg.setTarget(GameBoard.alertHandler);
							msg.sendToTarget();							
						} 
						catch(Exception e)
						{}
					}
				}
				// The stroke is held back until the user answers the alert.
				canBegin = false;
			}
		}
		
		return canBegin;
	}
	
	@Override
	protected void NominateBall()
	{
		confirming = false;
		// The user chose to nominate a ball, so play goes back to shooting without starting the
		// stroke.
		SetState(GameBoard.GameState.eShootStriker);
	}
	
	@Override
	protected void CallSafety()
	{
		safetyCalled = true;
		confirming = false;
	}
		
	@Override
	boolean PickCoin(Vector3f near, Vector3f dir, float eyeZ)
	{
		boolean picked = false;
		// Pending picks are reset on every pick, so a stale ball or pocket from an earlier touch
		// cannot be applied by DropCoin.
		tryCalledBall = -1;
		tryCalledPocket = -1;
		boolean ret = super.PickCoin(near, dir, eyeZ);
		if(ret == false)
		{
			// A miss on a coin while aiming falls through to picking a called ball or pocket. This
			// never counts as a pick, so the method still returns false.
			if(State == GameBoard.GameState.ePositionStriker || State == GameBoard.GameState.eShootStriker)
			{
				TryPickCalledBall(near, dir, eyeZ);
				TryPickCalledPocket(near, dir, eyeZ);
			}
		}
		else picked = true;
		
		return picked;
	}
	
	@Override
	void UpdateCalledObjects(int calledObjects)
	{
		// Inverse of GetCalledObjects. For example 0x20303 gives ball 3, pocket byte 3, which is
		// pocket index 2, and line 2.
		int ball = calledObjects & 0xFF;
		int pocket = (calledObjects >> 8) & 0xFF;
		lastShotAimingLine = Settings.CollisionVector.fromVec((calledObjects >> 16) & 7);
		
		calledPocket = (pocket > 0 ? (pocket-1) : -1);
		// 254 and 253 are honoured only while that special call is allowed. Otherwise they fall
		// into the range check and become no call.
		if(canCallPushOut && ball == 254)
		{
			calledBall = -2;
		}
		else if(canForceOpponentToShoot && ball == 253)
		{
			calledBall = -3;
		}
		else
		{
			// 0 means no ball. Indexes at or past MAXCOINS cannot be balls, so both become -1.
			if(ball <= 0 || ball >= MAXCOINS) ball = -1;
			calledBall = ball;
		}
	}

	/**
	*
	* bits 17,18,19 - last shot aiming line
	* bits 1-8 - called ball index, or a special call:
	*	0x0 - no ball called
	*	0xFE - Push Out
	*	0xFD - Force Opponent To Shoot 
	* pocket called if any is placed on bits 9-16  0x0 means no pocket called 0x1-0x6 represent pockets 0-5
	* @return called objects
	*/
	@Override
	protected int GetCalledObjects()
	{		
		int pocket = 0;
		// Example: calledBall 3, calledPocket 2, line 1 gives 0x10000 | 0x300 | 3 = 0x10303. The
		// pocket is stored plus one so that 0 means none.
		int lastShotLine = lastShotAimingLine.getVec() << 16;
		if(calledPocket != -1) pocket = (calledPocket + 1) << 8;
		else pocket = 0;
		int ball = 0;
		// The cue ball (0) and the unset value -1 both encode as 0, no ball.
		if(calledBall > 0) ball = calledBall;
		else if(calledBall == -2) ball = 254;
		else if(calledBall == -3) ball = 253;
		else ball = 0;
		return (pocket | ball | lastShotLine);
	}
	

	
	@Override
	void DropCoin(boolean tap, float x, float y)
	{
		super.DropCoin(tap, x, y);
		// Taps made while adjusting spin or tilt do not change the call.
		if(displayMode != GameBoard.DisplayMode.CUESPIN &&
			displayMode != GameBoard.DisplayMode.CUETILT)
		{
			if(tap)
			{				
				if(tryCalledBall != -1)
				{
					// A tap on a new ball selects it. A tap on the same ball sets a new pocket if
					// one was also hit; otherwise it deselects the ball.
					if(calledBall != tryCalledBall) // always ball choice must be differnt from previous ball choice for new highlight
					{
						calledBall = tryCalledBall;
					}
					else
					{
						if(tryCalledPocket != -1)
						{
							if(calledPocket != tryCalledPocket)
							calledPocket = tryCalledPocket;
							else
							calledBall = -1;
						}
						else calledBall = -1;
					}
				}
				else if(tryCalledPocket != -1)
				{
					// Tapping only a pocket toggles it: a new pocket is selected, the current one
					// is cleared.
					if(calledPocket != tryCalledPocket) calledPocket = tryCalledPocket;
					else calledPocket = -1;
				}
				
				// The call is sent to the server only in network play with a live board, so the
				// opponent sees the same highlight.
				if(networkPlay == true && gsvrClient != null && gsvrClient.virtualBoard != null)
				{
					gsvrClient.SetCalledObjects(GetCalledObjects());
				}
			}
		}
		// clear the pending picks
		tryCalledBall = -1;
		tryCalledPocket = -1;
	}
	
	@Override
	protected boolean HandleKeyCodeTab(int keyCode)
	{
		boolean ret = true;
		if(keyCode == KeyEvent.KEYCODE_0)
		{
			calledBall++;
			// Cycles through balls 1 to MAXCOINS-1 and skips the cue ball. From -1 the first press
			// gives 0, which wraps to 1 only after the last ball.
			if(calledBall >= MAXCOINS) calledBall = 1;
		}
		else if(keyCode == KeyEvent.KEYCODE_1)
		{
			calledPocket++;
			// Six pockets, indexes 0 to 5, wrapping back to 0.
			if(calledPocket >= 6) calledPocket = 0;
		}
		if(networkPlay == true && gsvrClient != null && gsvrClient.virtualBoard != null)
		{
			gsvrClient.SetCalledObjects(GetCalledObjects());
		}
		return ret;
	}
	
	@Override
	protected String GetPlayerScore(int playerIdx)
	{
		StringBuilder szScore = new StringBuilder();
		
		String playername = GetPlayerName(playerIdx);
		int len = playername.length();
		
		// Names are cut to 12 characters so the score panel keeps its width.
		if(len > 12) szScore.append(playername.substring(0, 12));
		else szScore.append(playername);
		
		if(Settings.eScorePanelMode == Settings.ScorePanelMode.Classic)
		{
			szScore.append("\n");
			// Player 1's lines are mirrored, with the value first, so both sides read outward.
			if(playerIdx == 1)
			{
				szScore.append(arrTeams[playerIdx].framesWon).append("  ").append(GetGameName());
			}
			else
			{
				szScore.append(GetGameName()).append("  ").append(arrTeams[playerIdx].framesWon);
			}
			
			szScore.append("\n");
			if(playerIdx == 1)
			{
				szScore.append(arrTeams[playerIdx].foulCount).append("  ").append(_S(R.string.fouls));
			}
			else
			{
				szScore.append(_S(R.string.fouls)).append("  ").append(arrTeams[playerIdx].foulCount);
			}
		}
		else 
		{
			szScore.append("~");
			szScore.append(GetGameName()).append(" ").append(arrTeams[playerIdx].framesWon);
			
			szScore.append("  ").append(_S(R.string.fouls)).append(" ").append(arrTeams[playerIdx].foulCount);
		}
		
		return szScore.toString();
	}

	@Override
	void AnalyzeStrokeOutcome()
	{
		// special calls: push out / force opponent to shoot
		boolean pushoutCalled = false;
		boolean opponentForcedToShoot = false;
		
		// Special calls are turned into flags and calledBall is reset before the pot checks, so -2
		// and -3 never match a ball index.
		if(calledBall == -2)
		{
			pushoutCalled = true;
			calledBall = -1;
		}
		else if(calledBall == -3)
		{
			opponentForcedToShoot = true;
			calledBall = -1;
		}
		
		if(shotTimedOut == false)
		{
			GameBoard.GameState nextState = GameBoard.GameState.eContinueBoard;
			
			if(bOpeningShot == true)
			{
				if(nNumBreakShots > 0) nNumBreakShots--;
			}	
			
			boolean bCueBallSunk = (aCoins[0].eActive == Coin.Status.InPocket);
			boolean moneyBallPotted = (aCoins[moneyBallIdx].eActive == Coin.Status.InPocket); 
			boolean bPlayAgain = false;				
			
			StringBuilder szMsg = new StringBuilder();
			int points = 0;
			int lowestActiveBall = -1;			
			int lowestPottedBall = -1;
			boolean bNextBallPotted = false;
			boolean moneyBallLegallyPotted = false;
						
			if (bCueBallSunk) szMsg.append(_S(R.string.foul_scratch));
						
			// Stops at the first ball still on the table, which is the lowest-numbered target for
			// the next shot, or -1 if none remain.
			for(int i = 1; i < MAXCOINS; i ++)
			{
				if(lowestActiveBall == -1 && aCoins[i].eActive == Coin.Status.Active)
				{
					lowestActiveBall = i;
					break;
				}
			}
			
			if(pushoutCalled)
			{
				if(bCueBallSunk)
				{
					SetStatusMsg(_S(R.string.foul_scratch), 1);
					aCoins[0].SetActive(Coin.Status.RePosition);
					ballInHand = 2;
				}
				if(moneyBallPotted)
				{
					SpotMoneyBall();
					// If only the money ball was left and it was respotted, it becomes the target.
					if(lowestActiveBall == -1) 
					{
						lowestActiveBall = (nextBall = moneyBallIdx);
					}
				}
				
				canCallPushOut = false;
				// After a push out the opponent may make the shooter play it, and no further push
				// out is allowed.
				canForceOpponentToShoot = true;
				bOpeningShot = false;
				breakingShot = false;
				nextBall = (byte)lowestActiveBall;
				ClearPocketedCoins();
				UpdateCashValue((bCueBallSunk)? -1 : 0);
				AssignNextPlayer(false);// not same player gets to shoot						
				return;
			}
			
			else if(opponentForcedToShoot)
			{
				canForceOpponentToShoot = false;
				AssignNextPlayer(false);// not same player gets to shoot
				return;
			}
			
			for(int i = 1; i < MAXCOINS; i ++)
			{
				if(aCoins[i].eActive == Coin.Status.InPocket)
				{
					if(lowestPottedBall == -1) lowestPottedBall = i;
					// A ball counts only if it was called and its position matches the called
					// pocket. The money ball as the sole target counts on any pot, for 2 points;
					// other legal pots give 1.
					if(	(calledBall == i && calledPocket >= 0 && aCoins[i].pos.Equals(pockets[calledPocket])) || // if ball is in called state then being in called pocket for potting
						    (i == nextBall && i == moneyBallIdx))
					{
						bNextBallPotted = true;						
						if(i == moneyBallIdx) 
						{
							points += 2;
							moneyBallLegallyPotted = true;
						}
						else 
						{
							points += 1;
						}
					}
				}
			}
			
			// State analyzing
			if(firstCollIdx == -1)
				szMsg.append(_S(R.string.foul_fail_strike));
			else if(firstCollIdx != nextBall) 
				szMsg.append(_S(R.string.foul_lowest));
			
			// Did we hit four rails without a pot ? 
			if(breakingShot)	
			{
				// Bit 31 of wallCollBits marks the foul recorded for this on the break.
				if((wallCollBits & (1 << 31)) != 0)
				{
					szMsg.append(_S(R.string.foul_cue_rail_rack));
				}
				else if (lowestPottedBall == -1)
				{
					int cnt = 0;
					// Bits 0 and 31 are dropped, so the count covers only the other rail bits.
					// Counting stops at four, which is enough for a legal break.
					wallCollBits &= 0x7FFFFFFE;
					while(wallCollBits != 0)
					{
						if((wallCollBits & 0x1) != 0)				
						{	// This is a member of the four wall hits
							if(++cnt >= 4)
								break;
						}
						wallCollBits >>= 1;
					}
					if (cnt < 4)
					{
						szMsg.append(_S(R.string.foul_four_rail));
					}
				}
			}
			else if (lowestPottedBall == -1 && (wallCollBits & 0x7FFFFFFF) == 0)	
			{// Did we hit atleast on rail ?
				szMsg.append(_S(R.string.foul_one_rail2));
			}
			
			boolean bFoul = false;
			if(szMsg.length() > 0) bFoul = true;
			
			moneyBallPotted = (aCoins[moneyBallIdx].eActive == Coin.Status.InPocket);
			
			//customized logic for game rules
			int oldNextBall = nextBall;
			nextBall = (byte) lowestActiveBall;
			GameBoard.Team curTeam = arrTeams[arrPlayers[nCurPlayer].nTeamIdx]; 
			if(!bFoul)
			{
				curTeam.foulCount = 0;
			}
			else
			{
				// The count is capped at 3, which is exactly the loss threshold below.
				if(curTeam.foulCount < 3)
					curTeam.foulCount++;
			}
			if(bFoul)
			{
				// cue ball and money ball both pocketed while the money ball was the target
				if(oldNextBall == moneyBallIdx && moneyBallPotted && bCueBallSunk)
				{
					DeclareGameOver(szMsg.append(_S(R.string.foul_money)).toString(), (1 - nCurPlayer));
					nextState = GameBoard.GameState.eBoardOver;										
				}
				else if(curTeam.foulCount >= 3)
				{
					DeclareGameOver(szMsg.append(_S(R.string.foul_3_consec_loss)).toString(), (1 - nCurPlayer));
					nextState = GameBoard.GameState.eBoardOver;
				}
				else
				{
					// respot money ball
					if(moneyBallPotted)
					{
						SpotMoneyBall();
						if(lowestActiveBall == -1) 
						{
							lowestActiveBall = (nextBall = moneyBallIdx);					
						}
						String msg = _S(R.string.respot_10);							
						SetStatusMsg(msg, 0, false);
					}
					
					String msg = szMsg.substring(0, szMsg.length() - 1);
					SetStatusMsg(msg, 1);
					// A foul gives the opponent ball in hand anywhere (2).
					aCoins[0].SetActive(Coin.Status.RePosition);
					ballInHand = 2;
				}				
			}
			else if(moneyBallPotted)
			{
				if(moneyBallLegallyPotted)
				{
					DeclareGameOver("", nCurPlayer);
					nextState = GameBoard.GameState.eBoardOver;										
				}
				else
				{
					SpotMoneyBall();
					if(lowestActiveBall == -1) 
					{
						lowestActiveBall = (nextBall =  moneyBallIdx);					
					}
					String msg = _S(R.string.respot_10);							
					SetStatusMsg(msg, 0, false);					
				}
			}
			else if(bNextBallPotted || breakingShot && lowestPottedBall != -1)
			{
				// a legally potted called ball, or any pot on the break, keeps the turn
				bPlayAgain = true;
			}
			
			// points go to the shooting player's team
			if(!bFoul)
			{
				curTeam.nTotalPoints += points;
				// push out can be called after a legal break
				if(breakingShot) canCallPushOut = true;
			}
			
			bOpeningShot = false;
			breakingShot = false;
			if(bFoul == false && nCoinsPocketed > 0)
			{
				if(GetPlayerName(nCurPlayer) == "You")
				{
					if(GameSelection.maxBallsPottedInSingleStroke < nCoinsPocketed)
					{
						GameSelection.maxBallsPottedInSingleStroke = nCoinsPocketed;
					}
					GameSelection.totalBallsPotted += nCoinsPocketed;
				}
			}
			
			ClearPocketedCoins();
			UpdateCashValue((bFoul?-1:points));
			
			if(nextState == GameBoard.GameState.eContinueBoard)
				AssignNextPlayer(bPlayAgain);
			else
				SetState(nextState);
		}
		else // shot timed out
		{
			StringBuilder szMsg = new StringBuilder(_S(R.string.failed_execute_shot));
			String playername = GetPlayerName(nCurPlayer);
			if(playername == "You")
				szMsg.append(_S(R.string.forfeit_turn));
			else
				szMsg.append(playername).append(" ").append(_S(R.string.forfeits_turn));
			
			SetStatusMsg(szMsg.toString(), 1);
			aCoins[0].SetActive(Coin.Status.RePosition);
			// A timed-out break gives ball in hand mode 1, otherwise 2.
			ballInHand = breakingShot ? 1:2;
			AssignNextPlayer(false);
		}
		// The call is cleared after every outcome, locally and on the server, so it never carries
		// into the next stroke.
		calledPocket = -1;
		calledBall = -1;
		if(networkPlay == true && gsvrClient != null && gsvrClient.virtualBoard != null)
		{
			gsvrClient.SetCalledObjects(0);
		}
	}
	
}
