/*
 * Runs a solo potting drill on the 8-ball rules. Before every stroke, all balls are scattered to
 * random spots that don't overlap, the cue ball is given to the player to place, and a ball and
 * pocket are called at random. AnalyzeStrokeOutcome scores the stroke, adjusts cash and calls
 * AssignNextPlayer again, so each stroke starts from a fresh layout.
 */
package com.kb.Carrom3D;

import android.opengl.Matrix;

import com.kb.Carrom3D.GameSelection.GameSelection;
import com.kb.Carrom3D.Settings.Settings;

//Random potting practice with a called ball and pocket
public class PoolDrill extends PoolRegular8Ball
{

	PoolDrill()
	{
		displayShowMotionButton = true;
		canConcede = false;
	}
	
	@Override
	String GetGameSvrBoardType()
	{
		return "PoolDrill";
	}	

	@Override
	public void ArrangeForOpeningShot()
	{
		bOpeningShot = false;
		breakingShot = false;
		rackConfig = ""; 	
		
		// Every ball gets the same orientation, 135 degrees about z and then 90 degrees about y,
		// and Release(1) at the end returns the single matrix borrowed here.
		MatrixF tmpM1 = matrixFFactory.Fetch();
		
		Matrix.setIdentityM(tmpM1.f, 0);
	    Matrix.rotateM(tmpM1.f, 0, 135.0f, 0.0f, 0.0f, 1.0f);
		Matrix.rotateM(tmpM1.f, 0, 90.0f, 0.0f, 1.0f, 0.0f);	
		
		for (int i = 0; i < MAXCOINS; i++)
		{
			aCoins[i].ClearVel();
			aCoins[i].SetActive(Coin.Status.Active);
			aCoins[i].curBaseY = aCoins[i].boardBaseY;				
		    System.arraycopy(tmpM1.f, 0, aCoins[i].curRotMatrix, 0, 16);
		}
		
		matrixFFactory.Release(1);		
	}	
	
	
	@Override
	void AssignNextPlayer(boolean bContinuePlayer)
	{
		isReplay = false;
		nCurPlayer = 0;
		// Every layout is played at a normal stroke's strength, the first too (the reset opens
		// a board after ArrangeForOpeningShot)
		bOpeningShot = false;
		
		Vector2f vTmp = new Vector2f();
		ballInHand = 2;
		
		for (int i = 0; i < MAXCOINS; i++)
		{
			while (true)
			{
				float x, y;
				
				if (tableShape == GameSelection.PoolTableShapes.Hexagonal)
				{
					// Hexagonal tables take a random polar point of radius up to 191.2 and pass it
					// through GetBaseLinePosition; other shapes draw x in [-190, 190) and y in
					// [-90, 90), both scaled by tableScale.
					float hexRadius = (float) (Math.random() * 191.2); 
					float hexAngle = (float) (Math.random() * 6.2831855f);
					
					float hexAx = Utils.cosf(hexAngle) * hexRadius;
					float hexAy = Utils.sinf(hexAngle) * hexRadius;
					

					vTmp.x = hexAx;
					vTmp.y = hexAy;
					vTmp = GetBaseLinePosition(vTmp);
					x = vTmp.x;
					y = vTmp.y; 
					
					
				}else{
					x = tableScale * (float)(-190.0f + Math.random() * 380.0f);
					y = tableScale * (float)(-90.0f + Math.random() * 180.0f);
				}
				boolean bGood = true;
				//do not place on top of any other coins
				for (int j = 0; j < i; j++)
				{
					float xDiff = aCoins[j].pos.x - x;
					float yDiff = aCoins[j].pos.y - y;
					// Ball i is checked only against balls 0..i-1 placed this round. A squared gap
					// at or below dee2 rejects the spot and the loop draws again: centres 8 apart
					// give 64, which is not more than 100.
					if (xDiff * xDiff + yDiff * yDiff <= PoolBall.dee2) 
					{
						bGood = false;
						break;
					}					
				}
				if (bGood)
				{
					aCoins[i].SetPos(x, y);
					aCoins[i].SetActive(Coin.Status.Active);
					aCoins[i].curBaseY = aCoins[i].boardBaseY;
					break;
				}
			}
		}

		selfPlayer = isSelfPlayer();	
	    cueTarget.y = cueTarget.x = 0.0f;
	    cueTipOffset = 0.0f;
	    cuePicked = false;
	    
	    setCueTiltF(2.0f, true);
		setCueTipImpactOffset(128, 128, true);
	    
	    firstCollIdx = -1;

		SetState(GameBoard.GameState.ePositionStriker);
		dpadState = GameBoard.DPADState.ePositionStriker;
		// The cue ball is scattered like the others and then flagged for repositioning, so the
		// player can move it before shooting.
		aCoins[0].SetActive(Coin.Status.RePosition);

		//All objects are legal to hit
		
		//Randomize next potting call
		calledBall = Math.max(1, Math.min(15, (int) (Math.random() * 16.0)));
		// For calledBall above, random*16 gives 0..15 and is clamped to 1..15, so ball 1 takes
		// both the 0 and the 1 draws; the pocket index here lands in 0..5.
		calledPocket = Math.min(5, (int) (Math.random() * 6.0));

		nPickedCoin = -1;
		
		if (!birdsEyeView || Settings.resetFreeViewCamera)
		{
			ChooseDisplayView();
		}
		UpdateScorePanel();				
	}	

	@Override
	boolean isLegalObjectAimedAt(int gamePieceIdx)
	{
		return true;
	}
	
	@Override
	protected void UpdateScorePanel()
	{
		SetScorePanelText(GetPlayerScore(0), "", -1, -1);
	}
	
	@Override
	void AnalyzeStrokeOutcome()
	{
		boolean bCueBallSunk  = aCoins[0].eActive == Coin.Status.InPocket;
        int pointsWon = 0;
        GameState eContinueBoard = GameState.eContinueBoard;
        boolean bFoul = false;
        StringBuilder msg = new StringBuilder();
       

        int pottedBallCount = 0;
        
    	// Balls are counted only if the cue ball touched something. Each layout starts with every
    	// ball active, so any ball found in a pocket went in on this stroke.
    	if (firstCollIdx != -1)
    	{
    		for (int i = 1; i < MAXCOINS; ++i)
    		{
    			Coin c = aCoins[i];
    			if (c.eActive == Coin.Status.InPocket)
    			{
    				pottedBallCount++;
    			}
    		}
    	}
    	
    	// A scratch is checked first and overrides the rest. Otherwise a valid stroke scores only
    	// if the called ball lies at pockets[calledPocket], and it then earns every ball potted: 2
    	// if one other ball drops with it.
    	if (bCueBallSunk)
    	{
    		bFoul = true;
    		msg.append(_S(R.string.foul_scratch));
    		
    		pointsWon = -1;
    	}
    	else if (pottedBallCount == 0 && (firstCollIdx == -1 || (0 == (wallCollBits & 0x7fffffff))))
    	{
    		// A stroke that pots nothing and either touches no ball or sets no rail bit in the low
    		// 31 bits of wallCollBits is a foul worth -1.
    		bFoul = true;
    		pointsWon = -1;
    		msg.append(_S(R.string.foul_one_rail2));
    	}
    	else
    	{
    		// Check if we potted the called ball in the called pocket
    		if (calledBall > 0 && calledBall < MAXCOINS && calledPocket >= 0 &&
    				aCoins[calledBall].eActive == Coin.Status.InPocket && aCoins[calledBall].pos.Equals(pockets[calledPocket]))
    		{    		
    			// TODO - if multiple balls are potted in a single pot, then how should the points be calculated ?
    			pointsWon = pottedBallCount;
    		}
    	}
    	

        
        if (msg.length() > 0)
        {
        	// Drop the last character of the message
        	SetStatusMsg(msg.substring(0, msg.length()-1), bFoul ? 1 : 0);
        }
        
        if (!bFoul && nCoinsPocketed > 0)
        {
        	if (GameSelection.maxBallsPottedInSingleStroke < nCoinsPocketed)
        	{
        		GameSelection.maxBallsPottedInSingleStroke = nCoinsPocketed;
        	}
        	GameSelection.totalBallsPotted += nCoinsPocketed;
        }
        
        UpdateCashValue(!bFoul ? pointsWon : -1);
        
    	//Re-randomize the balls for the next shot
    	AssignNextPlayer(true);	    		
	}
	
	@Override
	protected String GetPlayerScore(int playerIndex)
	{
		StringBuilder sb = new StringBuilder();
		
        sb.append(_S(R.string.pot_nomin));
        
		// Classic panels put the label and the cash on separate lines; other modes join them with
		// a tilde.
		if (Settings.eScorePanelMode == Settings.ScorePanelMode.Classic)
		{
			sb.append("\n");
		}
		else
		{
			sb.append("~");
		}
		
        sb.append("Cash").append("  ").append(arrTeams[playerIndex].inGameCash);
        
		return sb.toString();
	}		
}
