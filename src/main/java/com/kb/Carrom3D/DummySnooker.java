/*
 * A snooker board that replays one shot setup over and over. When a stroke begins it saves the cue
 * settings and the positions of balls 0 and 1. Each turn it restores the saved cue settings. After
 * a stroke finishes, pressing Y puts both balls back and restores that setup. Overlapping balls
 * are reported on the score panel, both right after placement and once after each stroke.
 */
package com.kb.Carrom3D;

import android.view.KeyEvent;

public class DummySnooker extends Snooker
{	
	boolean analyzed  = false;

	float userCueTipOffset = 10.9611f;
	float userCueTargetX   =  0f;
	float userCueTargetY   =  0.0f;
	float userBirdsEyeViewRot = 5.2830405f;
	/**
	 * Starting cue-ball spot, overwritten with the actual position each time BeginStroke runs.
	 */
	Vector2f userCuePos = new Vector2f(-50.05191f, -40.87152f);
	Vector2f userObjPos = new Vector2f(0, 0);
	@Override String    GetGameSvrBoardType() { return "DummySnooker"; }

	@Override
	public void ArrangeForOpeningShot()
	{
		super.ArrangeForOpeningShot();

		// Overrides the placement made by the superclass so balls 0 and 1 sit at the last saved
		// positions.
		aCoins[0].pos.CopyOf(userCuePos);
		aCoins[1].pos.CopyOf(userObjPos);

		bOpeningShot = true;
		breakingShot = true;

		aCoins[0].SetActive(Coin.Status.RePosition);
		ballInHand         = 2;
		this.rackConfig    = "";
		birdsEyeView       = true;
		birdsEyeViewRot    = userBirdsEyeViewRot;
		
		// Runs after both balls are moved, so a saved spot that overlaps another ball is reported
		// at once.
		checkBallPenetration();
	}
	
	@Override
	boolean isLegalObjectAimedAt(int gamePieceIdx)  {
		return true;
	}
	
	@Override
	void AssignNextPlayer(boolean bContinuePlayer)
	{
		isReplay = false;

		SetState(GameBoard.GameState.eAssignNextPlayer);

		// update player index
		if (!bContinuePlayer)
			nCurPlayer = GetNextPlayer();
		selfPlayer = isSelfPlayer();

		// always restore the last user-chosen cue setup
		{
			// The saved values are applied on every call, whoever the player is, so each turn
			// starts from the last stroke's cue setup.
			cueTipOffset = userCueTipOffset;
			cueTarget.x  = userCueTargetX;
			cueTarget.y  = userCueTargetY;
			cuePicked    = true;				
		}
		
		bStroke  = true;
		SetState(GameBoard.GameState.eShootStriker);
		dpadState = GameBoard.DPADState.eShootStriker;

		aCoins[0].eActive = (State == GameBoard.GameState.eShootStriker) ? Coin.Status.Active : Coin.Status.RePosition;
		nPickedCoin = (State == GameBoard.GameState.eShootStriker) ? 0 : -1;
		
		if (networkPlay) SetState(GameBoard.GameState.eNetworkPlayerActive);
	}

	@Override
	protected void BeginStroke()
	{
		// The snapshot is taken before super.BeginStroke moves anything, so it records the setup
		// the user aimed with.
		userCueTipOffset = cueTipOffset;
		userCueTargetX   = cueTarget.x;
		userCueTargetY   = cueTarget.y;
		userCuePos.CopyOf(aCoins[0].pos);
		userObjPos.CopyOf(aCoins[1].pos);
		
		// Cleared here so AnalyzeStrokeOutcome runs the overlap check once for each stroke.
		analyzed = false;
		super.BeginStroke();		
	}
	
	void checkBallPenetration()
	{
		Vector2f tmp1 = new Vector2f();

		// Every ordered pair is tested, so one overlapping pair is reported twice as (i,j) and
		// (j,i), and each report replaces the panel text of the previous one.
		for(int i=0; i<MAXCOINS; i++)
		{
			Coin coin = aCoins[i];

			for(int j=0; j<MAXCOINS; j++)
			{
				if (i == j) continue;		
		
				coin.pos.sub(aCoins[j].pos, tmp1);
				// Centres closer than two radii means the balls overlap; with radius r, a gap of
				// 1.5r triggers the report.
				if (tmp1.Length() < 2*PoolBall.radius)
				{
					SetScorePanelText(String.format("i = %d\nj = %d", i, j),
									  String.format("cueTipOffset = %g\ncueTargetX = %g\ncueTargetY = %g\n", userCueTipOffset, userCueTargetX, userCueTargetY),
									  -1, -1);
				}
			}
		}
	}

	
	@Override
	void AnalyzeStrokeOutcome()
	{
		// The flag stops repeated calls within one stroke from rerunning the check.
		if (analyzed == false)
		{
			analyzed = true;
			checkBallPenetration();
		}
	}
	
	@Override
	public boolean HandleKeyDown(int keyCode, KeyEvent event, Vector2fFactory factoryV2F)
	{
		if (State == GameBoard.GameState.eStrokeFinished && keyCode == KeyEvent.KEYCODE_Y)
		{
			SetScorePanelText("", "", -1, -1);
			ArrangeForOpeningShot();
			// Passing true keeps the current player, so the same player retakes the restored shot.
			AssignNextPlayer(true);
			return false;
		}

		return super.HandleKeyDown(keyCode, event, factoryV2F);
	}
	
}
