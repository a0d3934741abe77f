/*
 * Runs a called-shot pool game on top of PoolRegular8Ball. A team scores one point for each ball
 * potted on a legal call, and the frame ends once a team reaches 100 points. ArrangeForOpeningShot
 * builds a random triangle and records it in rackConfig, which RerackIntraGame reads later to
 * rebuild the rack when at most one object ball remains. The call lives in calledBall and
 * calledPocket: PickCoin proposes candidates, DropCoin commits them on a tap, ConfirmBeginStroke
 * asks for a call or a safety, and AnalyzeStrokeOutcome scores the stroke and then resets both to
 * -1. GetCalledObjects and UpdateCalledObjects pack and unpack the call for the game server, and
 * ComputeAutoplayerStroke plans the autoplayer's shot.
 */
package com.kb.Carrom3D;

import android.opengl.Matrix;
import android.os.Message;
import android.view.KeyEvent;

import com.kb.Carrom3D.GameSelection.GameSelection;
import com.kb.Carrom3D.Settings.Settings;

import java.util.ArrayList;
import java.util.List;

public class PoolStraight extends PoolRegular8Ball {

	/**
	 * Set by CallSafety so that the next ConfirmBeginStroke lets one uncalled stroke go ahead;
	 * ConfirmBeginStroke clears it again when it does.
	 */
	protected boolean safetyCalled = false;
	
	PoolStraight()
	{
		super();
		showBaulk = true;
	}

	@Override
	String GetGameSvrBoardType() {
		return GetGameSvrBoardType("PoolStraightV18");
	}
	
	@Override
	public void ArrangeForOpeningShot() {
		// Both flags mark the next stroke as the break; AnalyzeStrokeOutcome applies the break
		// rules while breakingShot is set and clears both flags afterwards.
		bOpeningShot = breakingShot = true;
		float xc = footSpot.x;
		// Rows are spaced so that neighbours touch: yincr is a radius plus the gap, and xincr =
		// sqrt(3) * yincr is the row depth of an equilateral triangle whose sides are 2 * yincr.
		float yincr = PoolBall.radius + coinGap;
		float xincr = Utils.sqrtf(3) * yincr;
		List<Integer> ls = new ArrayList<Integer>();
		// Ball 1 and ball 5 are fixed to the two back corners. The apex gets a random index from 9
		// to 14, since (int)(6 * Math.random()) is 0 to 5. Every other object ball goes into ls to
		// be drawn at random.
		int base1 = 1, base2 = 5;
		int apex = (int)(6 * Math.random()) + 9;
		int i;
		for (i = 1; i < MAXCOINS; i++)
		{
			if (i != base1 && i != base2 && i != apex)
				ls.add(new Integer(i));
		}
		aCoins[0].pos.x = headSpot.x;
		aCoins[0].pos.y = 0;
		// The back row is i = 4, so x = xc + 4 * xincr. Ball 1 sits at y = -4 * yincr (slot j = 0)
		// and ball 5 at +4 * yincr (slot j = 4), which matches the letters written into rack[10]
		// and rack[14].
		aCoins[base1].pos.x = aCoins[base2].pos.x = xc + 4 * xincr;
		aCoins[base2].pos.y = 4 * yincr;
		aCoins[base1].pos.y = -aCoins[base2].pos.y;
		aCoins[apex].pos.x = xc;
		aCoins[apex].pos.y = 0;
		// rack holds one letter per triangle slot, with slot k counted row by row from the apex
		// and 'A' + ball index as the letter; it is saved as rackConfig for RerackIntraGame.
		char [] rack = new char[15];
		rack[0] = (char)('A' + apex);
		rack[10] = 'B';
		rack[14] = 'F';
		int k = -1, j, a;
		// k walks the 15 slots in the same order as rack. The three fixed slots (k = 0, 10, 14)
		// are skipped, and each of the other twelve removes a random entry from ls, so no ball is
		// placed twice.
		for (i = 0; i < 5; ++i)
		{
			for (j = 0; j <= i; ++j)
			{
				++k;
				if ((i == 0 && j == 0) || (i == 4 && (j == 0 || j == 4)))
					continue;
				int idx = (int)(Math.random() * ls.size());
				if (idx == ls.size())
					--idx;
				a = ls.remove(idx).intValue();
				rack[k] = (char)('A' + a);
				// Slot (i, j) is placed at y = (2j - i) * yincr, which centres each row; for
				// example, row 2 gives y = -2, 0 and +2 times yincr.
				aCoins[a].SetPos(xc + i * xincr, (2 * j - i) * yincr);
			}
		}
		this.rackConfig = String.copyValueOf(rack);
		// One temporary matrix is fetched and returned by Release(1) below; the rotation built
		// here is copied into every ball, the cue ball included, as its starting orientation.
		MatrixF tmpM1 = matrixFFactory.Fetch();
		Matrix.setIdentityM(tmpM1.f, 0);
		Matrix.rotateM(tmpM1.f, 0, 135.0f, 0.0f, 0.0f, 1.0f);
		Matrix.rotateM(tmpM1.f, 0, 90.0f, 0.0f, 1.0f, 0.0f);
		// Resets motion, status and height for every ball so that none carries velocity or pocket
		// state into the break.
		for (i = 0; i < MAXCOINS; ++i) 
		{
			aCoins[i].ClearVel();
			aCoins[i].angVel.clear();
			aCoins[i].SetActive(Coin.Status.Active);
			aCoins[i].curBaseY = aCoins[i].boardBaseY;
			System.arraycopy(tmpM1.f, 0, aCoins[i].curRotMatrix, 0, 16);
	    }
		matrixFFactory.Release(1);
	}
	
	@Override
	protected void SetNextCameraTarget()
	{
		nextCameraTarget.Clear();
	}
	
	@Override 
	boolean isLegalObjectAimedAt(int gamePieceIdx)
	{
		// Any object ball may be struck first, so a first-contact check never blocks a stroke
		// here.
		return true;
	}
	
	/**
	 * Rebuilds the triangle mid-frame from rackConfig and leaves out ball15, the ball still on the
	 * table; when -1 is passed, the ball in old slot 14 is used. rackConfig must already hold a
	 * 15-letter rack from ArrangeForOpeningShot or from an earlier call.
	 */
	protected void RerackIntraGame(int ball15)
	{
		float xc = footSpot.x;
		float yincr = PoolBall.radius + coinGap;
		float xincr = Utils.sqrtf(3) * yincr;
		int k = 0, j, a;
		char [] rack = new char[15];
		if (ball15 == -1)
			ball15 = rackConfig.charAt(14) - 'A';
		// Rows 1 to 4 hold 14 slots. The letters at rackConfig positions 0 to 13 go in order into
		// rack positions 1 to 14, so every ball moves one slot back and the apex slot is left for
		// ball15. If ball15 is met, the ball from old slot 14 takes its place; with ball15 at old
		// slot 3, for example, that ball is racked in new slot 4.
		for (int i = 1; i < 5; ++i)
		{
			for (j = 0; j <= i; ++j)
			{
				a = rackConfig.charAt(k) - 'A';
				if (a == ball15)
					a = rackConfig.charAt(14) - 'A';
				rack[++k] = (char)('A' + a);
				aCoins[a].SetPos(xc + i * xincr, (2 * j - i) * yincr);
			}
		}
		rack[0] = (char)('A' + ball15);
		// The flags below compare squared distances with PoolBall.dee2 to tell whether ball15 or
		// the cue ball sits on the head spot. They also record whether ball15 lies below
		// headSpot.x and whether the cue ball was pocketed.
		boolean ball15HeadSpot, cueBallHeadSpot, ball15InRack = false, ball15InKitchen, cueBallInRack = false, bCueBallSunk;
		Vector2f tmp = vector2fFactory.Fetch();
		if (aCoins[ball15].pos.sub(headSpot, tmp).Length2() < PoolBall.dee2)
			ball15HeadSpot = true;
		else
			ball15HeadSpot = false;
		if (aCoins[0].pos.sub(headSpot, tmp).Length2() < PoolBall.dee2)
			cueBallHeadSpot = true;
		else
			cueBallHeadSpot = false;
		if (aCoins[ball15].pos.x < headSpot.x)
			ball15InKitchen = true;
		else
			ball15InKitchen = false;
		if (aCoins[0].eActive == Coin.Status.InPocket)
			bCueBallSunk = true;
		else
			bCueBallSunk = false;
		// A pocketed cue ball returns to headSpot with ball in hand and counts as being on the
		// head spot in the checks below.
		if (bCueBallSunk)
		{
			cueBallHeadSpot = true;
			aCoins[0].pos.CopyOf(headSpot);
			aCoins[0].eActive = Coin.Status.RePosition;
			ballInHand = 1;
		}
		// Checks every racked ball against ball15 and against the cue ball; any overlap within
		// PoolBall.dee2 means that ball sits in the new rack.
		for (int i = 1; i < MAXCOINS; ++i)
		{
			if (i == ball15)
				continue;
			if (aCoins[i].pos.sub(aCoins[ball15].pos, tmp).Length2() <= PoolBall.dee2)
				ball15InRack = true;
			if (aCoins[i].pos.sub(aCoins[0].pos, tmp).Length2() <= PoolBall.dee2)
				cueBallInRack = true;
		}
		vector2fFactory.Release(1);
		// When the cue ball overlaps the rack, ball15 decides where it goes. If ball15 is also in
		// the rack or is not Active, the cue ball goes to headSpot and ball15 to footSpot. If
		// ball15 is on the head spot, the cue ball position is cleared; otherwise the cue ball
		// moves to headSpot. With the cue ball clear of the rack, an overlapping ball15 is cleared
		// when the cue ball holds the head spot and is moved to headSpot when it does not.
		if (cueBallInRack)
		{
			if (ball15InRack || aCoins[ball15].eActive != Coin.Status.Active)
			{
				aCoins[0].pos.CopyOf(headSpot);
				aCoins[0].SetActive(Coin.Status.RePosition);
				aCoins[ball15].pos.CopyOf(footSpot);
			}
			else if (ball15HeadSpot)
			{
				aCoins[0].pos.Clear();
			}
			else if (ball15InKitchen)
			{
				aCoins[0].pos.CopyOf(headSpot);
			}
			else
			{
				aCoins[0].pos.CopyOf(headSpot);
				aCoins[0].SetActive(Coin.Status.RePosition);
			}
		}
		else if (cueBallHeadSpot)
		{
			if (ball15InRack)
			{
				aCoins[ball15].pos.Clear();
			}
		}
		else if (ball15InRack)
		{
			aCoins[ball15].pos.CopyOf(headSpot);
		}
		// A ball15 that is not Active is brought back onto footSpot.
		if (aCoins[ball15].eActive != Coin.Status.Active)
		{
			aCoins[ball15].eActive = Coin.Status.Active;
			aCoins[ball15].pos.CopyOf(footSpot);
		}
		// rack now starts with ball15 in slot 0, so a later rerack again reads a full 15-slot
		// layout.
		this.rackConfig = String.copyValueOf(rack);
		for (int i = 0; i < MAXCOINS; ++i) 
		{
			aCoins[i].ClearVel();
			aCoins[i].angVel.clear();
			aCoins[i].SetActive(Coin.Status.Active);
			aCoins[i].curBaseY = aCoins[i].boardBaseY;
	    }
	}
	
	@Override
	protected void BeginStroke()
	{
		super.BeginStroke();
		// After the inherited start, a stroke begun without both a ball and a pocket counts as a
		// safety: both are reset to -1 and the safety message is shown.
		if (State == GameState.eStrokeStarted && (calledBall == -1 || calledPocket == -1))
		{
			calledPocket = -1;
			calledBall = -1;
			SetStatusMsg(_S(R.string.safety_called), 0, true);
		}
	}
	
	@Override
	protected boolean ConfirmBeginStroke()
	{
		boolean ret = true;
		// Only a stroke with selfPlayer set, not timed out and lacking a valid call is held. A
		// calledBall of 0 counts as no call because index 0 is the cue ball. confirming keeps a
		// second prompt from being posted while one is pending. The stroke is refused until
		// NominateBall or CallSafety answers, and a safety is used up once, so the following
		// uncalled stroke prompts again.
		if (selfPlayer && !shotTimedOut && (calledBall <= 0 || calledPocket < 0))
		{
			if (safetyCalled)
			{
				safetyCalled = false;
			}
			else
			{
				if (!confirming)
				{
					confirming = true;
					Message msg = Message.obtain();
					if (msg != null)
					{
						try {
							// The message sent to alertHandler is MSG_NOMINATE_OR_SAFETY;
							// NominateBall and CallSafety clear the confirming flag again.
							msg.what = Carrom3DActivity.MSG_NOMINATE_OR_SAFETY;
							msg.obj = this;
							msg.setTarget(alertHandler);
							msg.sendToTarget();
						} catch (Exception e) {
						}
					}
				}
				ret = false;
			}
		}
		return ret;
	}
	
	@Override
	protected void NominateBall()
	{
		// Answers the prompt by clearing the pending flag and returning to the shooting state, so
		// the player can make a call before striking.
		confirming = false;
		SetState(GameState.eShootStriker);
	}

	@Override
	protected void CallSafety()
	{
		// Lets exactly the next uncalled stroke pass ConfirmBeginStroke.
		safetyCalled = true;
		confirming = false;
	}

	@Override
	boolean PickCoin(Vector3f rayOrigin, Vector3f rayDirection, float eyeZ)
	{
		boolean ret = false;
		// The candidates are cleared first, so a pick that the inherited handler takes never
		// leaves a stale candidate for DropCoin.
		tryCalledBall = -1;
		tryCalledPocket = -1;
		ret = super.PickCoin(rayOrigin, rayDirection, eyeZ);
		if (!ret)
		{
			// Candidate ball and pocket are looked up only when the inherited pick found nothing
			// and the player is placing or aiming the cue ball; DropCoin commits them.
			if (State == GameState.ePositionStriker || State == GameState.eShootStriker)
			{
				TryPickCalledBall(rayOrigin, rayDirection, eyeZ);
				TryPickCalledPocket(rayOrigin, rayDirection, eyeZ);
			}
		}
		else
			ret = true;
		return ret;
	}

	@Override
	void UpdateCalledObjects(int calledObjects)
	{
		int ball, pocket;
		ball = calledObjects & 0xFF;
		pocket = (calledObjects >> 8) & 0xFF;
		lastShotAimingLine = Settings.CollisionVector.fromVec((calledObjects >> 16) & 0x07);
		calledBall = ball > 0 ? ball : -1;
		calledPocket = pocket > 0 ? pocket-1 : -1;
	}
	
	@Override
	protected int GetCalledObjects()
	{
		int ret = 0;
		int t0 = lastShotAimingLine.getVec() << 16;
		// Mirrors UpdateCalledObjects: a calledPocket of -1 and a calledBall of 0 or -1 both pack
		// as 0, so both sides agree on "none".
		ret = t0 | ((calledPocket+1) << 8) | (calledBall > 0 ? calledBall : 0);
		return ret;
	}
	
	@Override
	void DropCoin(boolean isTap, float x, float y) {
		super.DropCoin(isTap, x, y);
		// Taps outside the cue spin and tilt modes toggle the call. Tapping a new ball selects it.
		// Tapping the current ball selects a newly tapped pocket, or clears the ball when the same
		// pocket or no pocket is tapped. Tapping only a pocket selects it, or clears it if it was
		// already called. During network play the result is sent to the server.
		if (displayMode != DisplayMode.CUESPIN && displayMode != DisplayMode.CUETILT && isTap)
		{
			if (tryCalledBall != -1)
			{
				if (calledBall != tryCalledBall)
					calledBall = tryCalledBall;
				else if (tryCalledPocket != -1)
				{
					if (calledPocket != tryCalledPocket)
						calledPocket = tryCalledPocket;
					else
						calledBall = -1;
				}
				else
					calledBall = -1;
			}
			else if (tryCalledPocket != -1)
			{
				if (calledPocket != tryCalledPocket)
					calledPocket = tryCalledPocket;
				else
					calledPocket = -1;
			}
			if (networkPlay && gsvrClient != null && gsvrClient.virtualBoard != null)
				gsvrClient.SetCalledObjects(GetCalledObjects());
		}
		// Candidates are cleared whether or not the drop was a tap, so the next pick starts empty.
		tryCalledBall = -1;
		tryCalledPocket = -1;
	}
	
	@Override
	void AnalyzeStrokeOutcome()
	{
		// A timed-out stroke scores nothing: the shooter forfeits the turn and the next player is
		// assigned without a replay.
		if (shotTimedOut)
		{
			StringBuilder msg = new StringBuilder(_S(R.string.failed_execute_shot));
			String name = GetPlayerName(nCurPlayer);
			if (name == "You")
				msg.append(_S(R.string.forfeit_turn));
			else
				msg.append(name + " " + _S(R.string.forfeits_turn));
			SetStatusMsg(msg.toString(), 1);
			AssignNextPlayer(false);
		}
		else
		{
			GameState nextState = GameState.eContinueBoard;
			// nNumBreakShots is decremented on the opening shot but never goes below zero.
			if (bOpeningShot && nNumBreakShots > 0)
				nNumBreakShots--;
			boolean bCueBallSunk, bPlayAgain = false, bFoul = false;
			if (aCoins[0].eActive == Coin.Status.InPocket)
				bCueBallSunk = true;
			else
				bCueBallSunk = false;
			StringBuilder msg = new StringBuilder();
			int i, lowestActiveBall = -1;
			int activeCount = 0, pottedCount = 0, points = 0;
			// activeCount and lowestActiveBall describe the object balls still on the table; below
			// they decide whether to rerack and which ball stays out of the rack.
			for (i = 1; i < MAXCOINS; ++i)
			{
				if (aCoins[i].eActive == Coin.Status.Active)
				{
					++activeCount;
					if (lowestActiveBall == -1)
						lowestActiveBall = i;
				}
			}
			// Pocketed balls are counted only when firstCollIdx is not -1. Otherwise pottedCount
			// stays 0, which also means no balls are respotted later.
			if (firstCollIdx != -1)
			{
				for (i = 1; i < MAXCOINS; ++i)
				{
					if (aCoins[i].eActive == Coin.Status.InPocket)
						++pottedCount;
				}
			}
			// On the break, a scratch costs one point. A break that pots nothing must pass the
			// rail test below or cost two points. A break that pots the called ball in the called
			// pocket scores every potted ball and lets the breaker play on, and any other break
			// scores zero without a foul.
			if (breakingShot)
			{
				if (bCueBallSunk)
				{
					bFoul = true;
					msg.append(_S(R.string.foul_scratch));
					points = -1;
				}
				else if (pottedCount == 0)
				{
					int cnt = 0;
					// Bit 0 of wallCollBits is worth 100 and each other set bit is worth 1, so cnt
					// reaches 102 only when bit 0 and at least two other bits are set. Bits 0, 3
					// and 7 give 102 and pass, while bits 0 and 3 give 101 and foul. The
					// 0x7FFFFFFE mask also clears the sign bit, so the signed right shift reaches
					// zero and the loop ends.
					if ((wallCollBits & 1) == 1)
						cnt += 100;
					wallCollBits &= 0x7FFFFFFE;
					while (wallCollBits != 0)
					{
						if ((wallCollBits & 1) != 0)
							++cnt;
						wallCollBits >>= 1;
					}
					if (cnt < 102)
					{
						bFoul = true;
						msg.append(_S(R.string.foul_two_rail));
						points = -2;
					}
				}
				else if (calledBall > 0 && calledBall < MAXCOINS && calledPocket >= 0
						&& aCoins[calledBall].eActive == Coin.Status.InPocket 
						&& aCoins[calledBall].pos.Equals(pockets[calledPocket]))
				{
					// The call is matched by comparing the called ball's stored position with the
					// called pocket's position. The shooter then scores every ball potted this
					// stroke, not only the called one.
					points = pottedCount;
					bPlayAgain = true;
				}
			}
			else
			{
				// Outside the break, a scratch costs one point. A stroke that pots nothing also
				// costs one point when firstCollIdx is -1 or no bit is set in the low 31 bits of
				// wallCollBits.
				if (bCueBallSunk)
				{
					bFoul = true;
					msg.append(_S(R.string.foul_scratch));
					points = -1;
				}
				else if (pottedCount == 0 && (firstCollIdx == -1 || (wallCollBits & 0x7FFFFFFF) == 0))
				{
					bFoul = true;
					points = -1;
					msg.append(_S(R.string.foul_one_rail2));
				}
				else if (calledBall > 0 && calledBall < MAXCOINS && calledPocket >= 0
						&& aCoins[calledBall].eActive == Coin.Status.InPocket 
						&& aCoins[calledBall].pos.Equals(pockets[calledPocket]))
				{
						points = pottedCount;
						bPlayAgain = true;
				}
			}
			// After a scratch the cue ball is left for repositioning with ball in hand.
			if (bCueBallSunk)
			{
				aCoins[0].SetActive(Coin.Status.RePosition);
				ballInHand = 1;
			}
			Team curTeam = arrTeams[arrPlayers[nCurPlayer].nTeamIdx];
			// foulCount counts a team's consecutive fouls: a clean stroke resets it and a foul
			// raises it up to 3. The third foul in a row adds a 15-point penalty and resets the
			// count, so a third straight scratch scores -1 - 15 = -16.
			if (!bFoul)
				curTeam.foulCount = 0;
			else if (curTeam.foulCount < 3)
				curTeam.foulCount++;
			if (curTeam.foulCount >= 3)
			{
				msg.append(_S(R.string.foul_3_consec_15));
				curTeam.foulCount = 0;
				points -= 15;
			}
			curTeam.nTotalPoints += points;
			if (points <= 0) // foul or called ball not pocketed
			{
				// Potted balls are respotted in pocketing order along y = footSpot.y, starting at
				// footSpot.x. A spot is taken when no active ball lies within PoolBall.dee2;
				// otherwise x moves on by one radius and wraps to 0 once it reaches 2 * footSpot.x
				// - radius. After each placement, the next ball starts a diameter plus 0.01
				// further on.
				float x = this.footSpot.x, y = this.footSpot.y;
				for (int j = 0; j < pottedCount; ++j)
				{
					i = aPocketedOrder[j];
					// Entries outside 1 to MAXCOINS-1, the cue ball at 0 included, are skipped.
					if (i <= 0 || i >= MAXCOINS)
						continue;
					while (true)
					{
						if (x >= 2*footSpot.x - PoolBall.radius)
							x = 0;
						int k;
						for (k = 0; k < MAXCOINS; ++k)
						{
							if (aCoins[k].eActive != Coin.Status.Active)
								continue;
							float x1 = aCoins[k].pos.x - x;
							float y1 = aCoins[k].pos.y - y;
							if (x1*x1 + y1*y1 < PoolBall.dee2)
								break;
						}
						if (k == MAXCOINS)
						{
							aCoins[i].curBaseY = aCoins[i].boardBaseY;
							aCoins[i].eActive = Coin.Status.Active;
							AddMarshalCoin(i, x, y, Coin.Status.Active);
							x += 2*PoolBall.radius + 0.01f;
							break;
						}
						x += PoolBall.radius;
					}
				}
				if (pottedCount > 0)
					msg.append(_S(R.string.respot_all));
			}
			else // stroke successful
			{
				// Reaching 100 total points wins the frame, and stats are updated only against an
				// opponent other than Self.
				if (curTeam.nTotalPoints >= 100)
				{
					curTeam.framesWon++;
					nextState = GameState.eBoardOver;
					String name = GetPlayerName(nCurPlayer);
					if (name == "You")
					{
						msg.append(_S(R.string.you_win));
						if (GameSelection.opponent != GameSelection.Opponent.Self)
							GameSelection.UpdateStats(1, 0, 0);
					}
					else
					{
						msg.append(name + " " + _S(R.string.wins));
						if (GameSelection.opponent != GameSelection.Opponent.Self)
							GameSelection.UpdateStats(0, 1, 0);
					}
				}
			}
			// The final character of the assembled text is dropped before it is shown.
			if (msg.length() > 0)
				SetStatusMsg(msg.substring(0, msg.length()-1), bFoul ? 1 : 0);
			bOpeningShot = breakingShot = false;
			// A rerack happens only after a clean, called stroke leaves at most one object ball;
			// the lowest active ball, or -1 if none, stays out of the rack.
			if (activeCount <= 1 && !bFoul && calledBall > 0 && calledPocket >= 0)
				RerackIntraGame(lowestActiveBall);
			// Potting stats are updated only for a clean stroke by the player named You.
			if (!bFoul && nCoinsPocketed > 0 && GetPlayerName(nCurPlayer) == "You")
			{
				if (GameSelection.maxBallsPottedInSingleStroke < nCoinsPocketed)
					GameSelection.maxBallsPottedInSingleStroke = nCoinsPocketed;
				GameSelection.totalBallsPotted += nCoinsPocketed;
			}
			ClearPocketedCoins();
			UpdateCashValue(bFoul ? -1 : points);
			// Play stays with the shooter only when a legal call set bPlayAgain; a won frame moves
			// to eBoardOver instead of assigning a player.
			if (nextState == GameState.eContinueBoard)
				AssignNextPlayer(bPlayAgain);
			else
				SetState(nextState);
		}
		// The call is cleared after every stroke, timed out or not, and the server is sent an
		// empty packed value.
		calledPocket = -1;
		calledBall = -1;
		if (networkPlay && gsvrClient != null && gsvrClient.virtualBoard != null)
			gsvrClient.SetCalledObjects(0);
	}
	
	@Override
	protected boolean HandleKeyCodeTab(int keyCode)
	{
		boolean ret = true;
		// The keys cycle the call: calledBall wraps from MAXCOINS-1 back to 1, and calledPocket
		// wraps from 5 back to 0. From -1, the first press gives 0, which means no ball for
		// calledBall but pocket 0 for calledPocket.
		if (keyCode == KeyEvent.KEYCODE_0) // next called ball
		{
			if (++calledBall >= MAXCOINS)
				calledBall = 1;
		}
		else if (keyCode == KeyEvent.KEYCODE_1) // next called pocket
		{
			if (++calledPocket >= 6)
				calledPocket = 0;
		}
		if (networkPlay && gsvrClient != null && gsvrClient.virtualBoard != null)
			gsvrClient.SetCalledObjects(GetCalledObjects());
		return ret;
	}
	
	@Override
	protected String GetPlayerScore(int i)
	{
		StringBuilder sb = new StringBuilder();
		// Names are cut to 12 characters. Classic mode puts name, points and fouls on three lines,
		// with the value before the label for player 1 and after it for the others. The other mode
		// separates the name with '~' and puts points and fouls on one line.
		String name = GetPlayerName(i);
		int l = name.length();
		if (l > 12)
			sb.append(name.substring(0, 12));
		else
			sb.append(name);
		String s;
		if (Settings.eScorePanelMode == Settings.ScorePanelMode.Classic)
		{
			sb.append("\n");
			if (i == 1)
				s = arrTeams[i].nTotalPoints + "  " + _S(R.string.points);
			else
				s = _S(R.string.points) + "  " + arrTeams[i].nTotalPoints;
			sb.append(s);
			sb.append("\n");
			if (i == 1)
				s = arrTeams[i].foulCount + "  " + _S(R.string.fouls);
			else
				s = _S(R.string.fouls) + "  " + arrTeams[i].foulCount;
			sb.append(s);
		}
		else
		{
			sb.append("~");
			s = _S(R.string.points) + " " + arrTeams[i].nTotalPoints;
			sb.append(s);
			s = "  " + _S(R.string.fouls) + "  " + arrTeams[i].foulCount;
			sb.append(s);
		}
		return sb.toString();
	}
	
	/**
	 * Returns the cue-ball position in positionAndStroke[0] and the stroke vector in
	 * positionAndStroke[1], and always returns true. When a shot is found it also sets calledBall
	 * and calledPocket and fills autoPlayPoints with the planned path from the pocket back to the
	 * cue ball. Speeds are worked backwards: MinRequiredInitVel gives the starting speed needed to
	 * reach a point at a given final speed, and each collision turns that into the speed the
	 * striking ball needs.
	 */
	@Override
	boolean ComputeAutoplayerStroke(Vector2f[] positionAndStroke)
	{
		Vector2f S, S1 = aCoins[0].pos.Clone();
		// The average of rolling and slip friction, used for every backward speed estimate.
		float friction = (PoolBall.friction + PoolBall.slipFric)/2;
		int n = 15, curBall = 0;
		autoPlayPointCount = 0;
		autoPlayerBlindStroke = false;
		Vector2f [] reboundPoints = new Vector2f[6], reboundNormals = new Vector2f[6];
		Vector2f [] strikerReboundPoints = new Vector2f[6], strikerReboundNormals = new Vector2f[6];
		Vector2f[] tmpPockets = GetOffsetPocketPositions();
		float angOfIncidenceMin, angOfIncidence, angOfIncidenceMax, minInitVel;
		boolean useCueBallWallRebound, useObjectBallWallRebound, ignorePockets, useIntermediateBall;
		int tmpCalledBall, pairs, curPair;
		// strokeLoop runs once unless the search ends in a blind stroke, in which case it restarts
		// and takes the fixed-aim branch.
		strokeLoop: for ( ; ; )
		{
			// Breaks and blind strokes skip the search. On a break the cue ball is placed near
			// headSpot with random offsets of up to ±40 in x and ±60 in y, through
			// GetBaseLinePosition. It aims at footSpot with up to ±2 of y offset, and the vector
			// is scaled by a random 1.2 to 2.2.
			if (bOpeningShot || breakingShot || autoPlayerBlindStroke)
			{
				Vector2f tmp1 = headSpot.Clone();
				if (bOpeningShot || breakingShot)
					tmp1.Translate2DInPlace(40.0f - 80.0f*(float)(Math.random()), 60.0f - 120.0f*(float)(Math.random()));
				S = GetBaseLinePosition(tmp1);
				tmp1 = footSpot.Clone();
				if (bOpeningShot || breakingShot)
					tmp1.Translate2DInPlace(0.0f, 2.0f - 4.0f * (float)Math.random());
				S1 = tmp1.sub(S).mul(1.2f + (float)Math.random());
				autoPlayPoints[autoPlayPointCount++] = tmp1;
				autoPlayPoints[autoPlayPointCount++] = S;
			}
			else
			{
				// This local dee2 is the squared ball diameter, used to test whether a cue-ball
				// spot overlaps another ball.
				float dee2 = PoolBall.radius + PoolBall.radius;
				dee2 *= dee2;
				float minCosineAng;
				angOfIncidence = angOfIncidenceMin = 45.0f;
				angOfIncidenceMax = 60.0f;
				useIntermediateBall = useObjectBallWallRebound = useCueBallWallRebound = ignorePockets = false;
				angleLoop: for ( ; ; )
				{
					// A direction is accepted when its cosine with the desired line is at least
					// minCosineAng: about 0.707 at 45 degrees and about 0.423 at 65.
					minCosineAng = Utils.cosf(Utils.DegToRad(angOfIncidence));
					int k, objBallBits = 0, ballNearest;
					float d2, distNearest2;
					for (int i = 0; i < n; ++i)
					{
						// Object balls are tried in index order when the cue ball is in hand or
						// the stroke is blind. Otherwise the nearest untried ball with a clear
						// path is tried, with objBallBits marking those already tried, and index
						// order is the fallback when none is found.
						if (autoPlayerBlindStroke || aCoins[cueBallIdx].eActive == Coin.Status.RePosition)
						{
							curBall = 1 + i;
						}
						else
						{
							ballNearest = -1;
							distNearest2 = 1e20f;
							for (k = 1; k < 16; ++k)
							{
								if (aCoins[k].eActive != Coin.Status.Active)
									continue;
								if (((1 << k) & objBallBits) != 0) // ball already tried
									continue;
								d2 = aCoins[0].pos.sub(aCoins[k].pos).Length2();
								if (d2 < distNearest2 && IsCoinPathObstacleFree(aCoins[0].pos, aCoins[k].pos, k))
								{
									distNearest2 = d2;
									ballNearest = k;
								}
							}
							if (ballNearest == -1) // nearest ball to cue ball not found
								curBall = 1 + i;
							else
							{
								curBall = ballNearest;
								objBallBits |= (1 << ballNearest);
							}
						}
						if (aCoins[curBall].eActive == Coin.Status.Active)
						{
							// A blind stroke aims straight at the first active ball from the
							// cue-ball position still held in S1, using a random quarter to half
							// of the maximum stroke.
							if (autoPlayerBlindStroke)
							{
								autoPlayPointCount = 0;
								S = S1.Clone();
								S1 = aCoins[curBall].pos.sub(S).UnitVector().mul( this.maxCuePower * this.maxCueTipOffset * (0.25f + 0.25f*(float)Math.random()) );
								autoPlayPoints[autoPlayPointCount++] = aCoins[curBall].pos.Clone();
								autoPlayPoints[autoPlayPointCount++] = S;
								break angleLoop;
							}
							int nCurPoint, targetBall, numPoints, pocketNearest;
							short pocketBits;
							// Pockets are tried nearest first, with pocketBits marking each one
							// used. A pocket needs a clear path from the ball unless pockets are
							// ignored or the ball is to bank off a cushion.
							pocketLoop: for (pocketBits = 0; ; )
							{
								autoPlayPointCount = 0;
								pocketNearest = -1;
								distNearest2 = 1e20f;
								for (k = 0; k < NumPockets(); ++k)
								{
									if (((1 << k) & pocketBits) != 0) // pocket already tried
										continue;
									d2 = tmpPockets[k].sub(aCoins[curBall].pos).Length2();
									if (d2 < distNearest2 && (ignorePockets || useObjectBallWallRebound || IsCoinPathObstacleFree(aCoins[curBall].pos, tmpPockets[k], curBall)))
									{
										distNearest2 = d2;
										pocketNearest = k;
									}
								}
								if (pocketNearest == -1) // nearest pocket not found
									break;
								pocketBits |= (1 << pocketNearest);
								Vector2f P = tmpPockets[pocketNearest].Clone();
								Vector2f C;
								Vector2f OC;
								float OCdotCP;
								// The object ball should still be moving at a random 4 to 7 when
								// it reaches the pocket; that speed seeds the backward chain.
								float finalTargetVel = 4.0f + 3.0f*(float)Math.random();
								targetBall = curBall;
								tmpCalledBall = targetBall;
								autoPlayPoints[autoPlayPointCount] = P;
								Vector2f P_R = P;
								float finalTargetVel_R = finalTargetVel;
								nCurPoint = -1;
								// GetReboundPoints fills up to six cushion points and normals for
								// the path from the object ball to the pocket; they are used only
								// while useObjectBallWallRebound is set.
								numPoints = GetReboundPoints(P_R, aCoins[targetBall].pos, reboundPoints, reboundNormals, targetBall);
								for (; ;)
								{
									if (!useCueBallWallRebound && useObjectBallWallRebound)
									{
										autoPlayPointCount = 1;
										// Each pass takes the next usable rebound point: one more
										// than 8 radii from the ball (squared distance 64 r²) with
										// clear ball-to-cushion and cushion-to-pocket legs.
										// Running out of points moves on to the next pocket.
										for (++nCurPoint; nCurPoint < numPoints; ++nCurPoint)
										{
											if (aCoins[targetBall].pos.sub(reboundPoints[nCurPoint]).Length2() < PoolBall.radius * PoolBall.radius * 64.0f)
												continue;
											if (!IsCoinPathObstacleFree(aCoins[targetBall].pos, reboundPoints[nCurPoint], targetBall))
												continue;
											if (!IsCoinPathObstacleFree(reboundPoints[nCurPoint], P_R, targetBall))
												continue;
											break;
										}
										if (nCurPoint >= numPoints)
											break;
										float vpost = MinRequiredInitVel(P_R, reboundPoints[nCurPoint], finalTargetVel_R, friction);
										// Undoes the bounce: the normal part of the post-bounce
										// velocity is divided by -eCush and the tangential part is
										// kept, which gives the velocity needed just before the
										// cushion. Its length becomes the new target speed, and
										// the rebound point becomes the new target.
										Vector2f vpostVec = P_R.sub(reboundPoints[nCurPoint]).UnitVector().mul(vpost);
										Vector2f vpostVecCollAxis = reboundNormals[nCurPoint].mul(vpostVec.Dot(reboundNormals[nCurPoint]));
										Vector2f vpreVec = vpostVec.sub(vpostVecCollAxis).add(vpostVecCollAxis.div(-eCush));
										P = reboundPoints[nCurPoint];
										autoPlayPoints[autoPlayPointCount] = P;
										finalTargetVel = vpreVec.Length();
									}
									Vector2f C_I = null, P_I = null;
									float finalTargetVel_I = finalTargetVel;
									int targetBall_I = targetBall;
									int mostAcuteBall;
									long ballBits = 0;
									float mostAcuteVal;
									// In the intermediate-ball stage, another ball is to knock the
									// target ball to P, and C_I is where that ball must touch it.
									if (!useObjectBallWallRebound && useIntermediateBall)
									{
										C_I = StrikingCoinPreCollContactPos(PoolBall.radius, PoolBall.radius, P, aCoins[targetBall].pos);
										P_I = P;
									}
									for (; ;)
									{
										if (!useObjectBallWallRebound && useIntermediateBall)
										{
											// look for another ball that can knock the target ball into place
											autoPlayPointCount = 1;
											Vector2f CP = P_I.sub(C_I).UnitVector();
											mostAcuteBall = -1;
											mostAcuteVal = -1;
											// Picks the untried active ball whose approach to C_I
											// lies closest to the line towards P, with a cosine of
											// at least minCosineAng. ballBits records the balls
											// already tried, and when none is left the next pocket
											// is tried.
											for (k = 1; k < 16; ++k)
											{
												if (k != targetBall_I && ((1 << k) & ballBits) == 0 && aCoins[k].eActive == Coin.Status.Active)
												{
													OC = C_I.sub(aCoins[k].pos).UnitVector();
													OCdotCP = OC.Dot(CP);
													if (OCdotCP >= minCosineAng && OCdotCP > mostAcuteVal)
													{
														mostAcuteVal = OCdotCP;
														mostAcuteBall = k;
													}
												}
											}
											if (mostAcuteBall == -1) // cannot find acute targets
												continue pocketLoop;
											ballBits |= (1 << mostAcuteBall);
											if (!IsCoinPathObstacleFree(aCoins[mostAcuteBall].pos, C_I, mostAcuteBall))
												continue;
											// The speed chain runs from the target's speed to
											// reach P, to the striking speed along the collision
											// axis, to the incident speed for the cut, and then to
											// the speed the new ball must start with. That ball
											// becomes targetBall, with C_I as its target.
											minInitVel = MinRequiredInitVel(P_I, aCoins[targetBall_I].pos, finalTargetVel_I, friction);
											float preCollStrikeVelAlongCollAxis = PreCollStrikingVel(minInitVel, mostAcuteBall, targetBall_I);
											OC = C_I.sub(aCoins[mostAcuteBall].pos).UnitVector();
											float preCollIncidentVel = CalcIncidentVelFromProjection(preCollStrikeVelAlongCollAxis, CP, OC);
											minInitVel = MinRequiredInitVel(C_I, aCoins[mostAcuteBall].pos, preCollIncidentVel, friction);
											P = C_I;
											autoPlayPoints[autoPlayPointCount] = P;
											targetBall = mostAcuteBall;
											finalTargetVel = minInitVel;
										}
										// C is where the cue ball's centre must be at contact to
										// send targetBall towards P.
										C = StrikingCoinPreCollContactPos(PoolBall.radius, PoolBall.radius, P, aCoins[targetBall].pos);
										autoPlayPointCount++;
										autoPlayPoints[autoPlayPointCount] = C;
										// For a cue-ball bank, each cushion point must pass the
										// cut-angle check (skipped when pockets are ignored) and
										// have two clear legs. The speed chain then runs back
										// through the cushion as for the object ball, and the
										// stroke is set at 0.8 of the maximum along the first leg.
										if (useCueBallWallRebound)
										{
											autoPlayPointCount++;
											Vector2f B = S1;
											nCurPoint = -1;
											numPoints = GetReboundPoints(C, B,
													strikerReboundPoints, strikerReboundNormals, 0);
											while (++nCurPoint < numPoints)
											{
												Vector2f RC = C.sub(strikerReboundPoints[nCurPoint]).UnitVector();
												Vector2f CP = P.sub(C).UnitVector();
												if (!ignorePockets && RC.Dot(CP) < minCosineAng)
													continue;
												if (!IsCoinPathObstacleFree(B, strikerReboundPoints[nCurPoint], 0))
													continue;
												if (!IsCoinPathObstacleFree(strikerReboundPoints[nCurPoint], C, 0))
													continue;
												minInitVel = MinRequiredInitVel(P, aCoins[targetBall].pos, finalTargetVel, friction);
												float preCollStrikeVelAlongCollAxis = PreCollStrikingVel(minInitVel, cueBallIdx, targetBall);
												float preCollIncidentVel = CalcIncidentVelFromProjection(preCollStrikeVelAlongCollAxis, CP, RC);
												float vpostR = MinRequiredInitVel(C, strikerReboundPoints[nCurPoint], preCollIncidentVel, friction);
												Vector2f vpostRVec = RC.UnitVector().mul(vpostR);
												Vector2f vpostRVecCollAxis = strikerReboundNormals[nCurPoint].mul(vpostRVec.Dot(strikerReboundNormals[nCurPoint]));
												Vector2f vpreRVec = vpostRVec.sub(vpostRVecCollAxis).add(vpostRVecCollAxis.div(-eCush));
												autoPlayPoints[autoPlayPointCount++] = strikerReboundPoints[nCurPoint];
												minInitVel = MinRequiredInitVel(strikerReboundPoints[nCurPoint], B, vpreRVec.Length(), friction);
												S = B;
												S1 = strikerReboundPoints[nCurPoint].sub(B).UnitVector().mul( this.maxCuePower * this.maxCueTipOffset * 0.8f );
												autoPlayPoints[autoPlayPointCount++] = B;
												CheckActualTrajectory(S1, cueBallIdx, C);
												calledBall = tmpCalledBall;
												calledPocket = pocketNearest;
												break angleLoop;
											}
										}
										else
										{
											Vector2f S2 = S1.Clone();
											Vector2f CP = P.sub(C).UnitVector();
											Vector2f CPNormal = CP.UnitNormal();
											pairs = 1;
											// With the cue ball in hand, each pair gives a spot
											// behind C along the shot line by ballInHandOffsets[2
											// * pair], shifted sideways by 2 * pair + 1 and passed
											// through GetBaseLinePosition. Otherwise only the
											// current cue position is tried.
											if (aCoins[0].eActive == Coin.Status.RePosition)
												pairs = ballInHandOffsets.length/2;
											for (curPair = 0; curPair < pairs; ++curPair)
											{
												if (aCoins[0].eActive == Coin.Status.RePosition)
												{
													S2 = C.sub(CP.mul(ballInHandOffsets[curPair * 2]));
													S2.addInPlace(CPNormal.mul(curPair * 2 + 1));
													S2 = GetBaseLinePosition(S2);
												}
												Vector2f S2C = C.sub(S2).UnitVector();
												float S2CdotCP = S2C.Dot(CP);
												if (!ignorePockets && !(S2CdotCP >= minCosineAng))
													continue;
												int k1;
												// A spot is rejected when any active object ball
												// lies within a diameter of it.
												for (k1 = 1; k1 < MAXCOINS; ++k1)
												{
													if (aCoins[k1].eActive != Coin.Status.Active)
														continue;
													if (S2.sub(aCoins[k1].pos).Length2() < dee2)
														break;
												}
												if (k1 == MAXCOINS && IsCoinPathObstacleFree(S2, C, cueBallIdx)) // cue ball position is free and can reach the contact point
												{
													minInitVel = MinRequiredInitVel(P, aCoins[targetBall].pos, finalTargetVel, friction);
													float preCollStrikeVelAlongCollAxis = PreCollStrikingVel(minInitVel, cueBallIdx, targetBall);
													float preCollIncidentVel = CalcIncidentVelFromProjection(preCollStrikeVelAlongCollAxis, CP, S2C);
													minInitVel = MinRequiredInitVel(C, S2, preCollIncidentVel, friction);
													S = S2;
													autoPlayPointCount++;
													autoPlayPoints[autoPlayPointCount++] = S2;
													// Unless the first case applies, in-hand shots use
													// 0.65 of the maximum, and other shots scale the
													// required start speed by 1 / 0.16, or 1 / 0.1 when
													// blind.
													if (autoPlayPointCount == 2)
													{
														S1 = S2C.mul( this.maxCuePower * this.maxCueTipOffset * 0.75f );
													}
													else if (aCoins[0].eActive == Coin.Status.RePosition)
													{
														S1 = S2C.mul( this.maxCuePower * this.maxCueTipOffset * 0.65f );
													}
													else
														S1 = S2C.mul( minInitVel / (!autoPlayerBlindStroke ? 0.16f : 0.1f) );
													calledBall = tmpCalledBall;
													calledPocket = pocketNearest;
													break angleLoop;
												}
											}
										}
										// An object-ball bank returns to the rebound loop for its
										// next cushion point, a direct shot moves on to the next
										// pocket, and an intermediate shot loops to try another
										// striking ball.
										if (useObjectBallWallRebound)
											break;
										if (!useIntermediateBall)
											continue pocketLoop;
									}
								}
							}
						}
					}
					// When nothing works, the search widens in order: plain cuts at 45 and then 65
					// degrees, then intermediate balls, object-ball banks and cue-ball banks, each
					// at 45 and 65. Next come the same four stages at 75 degrees, then plain shots
					// and cue-ball banks with pocket paths ignored, and finally a blind stroke.
					if (angOfIncidence < angOfIncidenceMax)
					{
						angOfIncidence += 20.0f;
					}
					else if (!useCueBallWallRebound && !useObjectBallWallRebound && !useIntermediateBall && !ignorePockets)
					{
						angOfIncidence = angOfIncidenceMin;
						useIntermediateBall = true;
					}
					else if (!useCueBallWallRebound && !useObjectBallWallRebound && !ignorePockets)
					{
						angOfIncidence = angOfIncidenceMin;
						useObjectBallWallRebound = true;
						useIntermediateBall = false;
					}
					else if (!useCueBallWallRebound)
					{
						angOfIncidence = angOfIncidenceMin;
						useCueBallWallRebound = true;
						useObjectBallWallRebound = useIntermediateBall = false;
					}
					else if (angOfIncidence < 75.0f)
					{
						angOfIncidence = angOfIncidenceMin = angOfIncidenceMax = 75.0f;
						useCueBallWallRebound = useObjectBallWallRebound = useIntermediateBall = false;
					}
					else if (!ignorePockets)
					{
						ignorePockets = true;
						angOfIncidence = angOfIncidenceMin = angOfIncidenceMax = 75.0f;
						useCueBallWallRebound = useObjectBallWallRebound = useIntermediateBall = false;
					}
					else if (!autoPlayerBlindStroke)
					{
						autoPlayerBlindStroke = true;
						useCueBallWallRebound = useObjectBallWallRebound = useIntermediateBall = false;
						angOfIncidence = angOfIncidenceMin = 20.0f;
					}
					else
						continue strokeLoop; // fall back to a blind stroke
				}
			}
			break;
		}
		// The chosen stroke is passed through IntroduceAutoPlayerError before it is returned along
		// with the cue-ball position S.
		IntroduceAutoPlayerError(S1);
    	positionAndStroke[0] = S;
    	positionAndStroke[1] = S1;
		return true;
	}

}
