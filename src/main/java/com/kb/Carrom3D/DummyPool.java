package com.kb.Carrom3D;

import android.opengl.Matrix;
import android.view.KeyEvent;

// A dummy game that replays the user's opening shot
public class DummyPool extends PoolRegular8Ball {

    /**
     * Only the cue ball (index 0) and a single object ball (index 1) are used.
     */
    DummyPool()
    {
    	MAXCOINS = 2;
    }
	
	@Override	
	String GetGameSvrBoardType() { return "DummyPool"; }

	@Override
	public void ArrangeForOpeningShot() {
		// Use the user opening shot as a playable stroke
        bOpeningShot = true;    
        breakingShot = true;
         // This status is overwritten with Active by the loop below.
         aCoins[0].SetActive(Coin.Status.RePosition);
    	 ballInHand = 2;
            // Replays the positions stored by the last BeginStroke, or the defaults on the first
            // run.
            aCoins[0].pos.CopyOf(userCuePos);
        aCoins[1].pos.CopyOf(userObjPos);
        
        this.rackConfig = "";

	   // Takes a matrix from the pool; the Release(1) below must match this single Fetch.
	   MatrixF M1 = matrixFFactory.Fetch();
        Matrix.setIdentityM(M1.f, 0);
        Matrix.rotateM(M1.f,  0, 135f, 0f, 0f, 1f); // CCW along Z
        Matrix.rotateM(M1.f,  0, 90f, 0f, 1f, 0f); // Turn along the Y-axis to set the coin flat
           
        for (int i = 0; i < MAXCOINS; i++)
        {
            aCoins[i].ClearVel();
            aCoins[i].SetActive(Coin.Status.Active);
            aCoins[i].curBaseY = aCoins[i].boardBaseY;
            System.arraycopy(M1.f, 0, aCoins[i].curRotMatrix, 0, 16);
        }
        
        matrixFFactory.Release(1);
        
        birdsEyeView = true; 
        birdsEyeViewRot = userBirdsEyeViewRot;
	}

	@Override
	boolean isLegalObjectAimedAt(int coinIdx) { return true; }

	@Override
	void AssignNextPlayer(boolean bSamePlayer) {
        // Restores the user's cue settings and goes straight to shooting
    	SetState(GameState.eAssignNextPlayer);
        if (!bSamePlayer)
            nCurPlayer = GetNextPlayer();
        selfPlayer = isSelfPlayer();
        
        cueTipOffset = userCueTipOffset;
        cueTarget.x = userCueTargetX;
        cueTarget.y = userCueTargetY;
        
        cuePicked = bStroke = true;
        SetState(GameState.eShootStriker);
        dpadState = DPADState.eShootStriker;
        // State was just set to eShootStriker and the cue ball becomes Active with index 0 picked,
        // unless SetState changes the state.
        aCoins[0].eActive = State == GameState.eShootStriker ? Coin.Status.Active : Coin.Status.RePosition;
        nPickedCoin = State == GameState.eShootStriker ? 0 : -1;
        
        // Over the network, control is handed to the network state last, after the local state has
        // been set up.
        if (networkPlay)
        	SetState(GameState.eNetworkPlayerActive);
	}

	float userCueTipOffset = 5.2191687f, 
			userCueTargetX =  0, 
			userCueTargetY = 0; 

	float userBirdsEyeViewRot = 5.2830405f;
	Vector2f userCuePos = new Vector2f(-50.05191f, -40.87152f);  
	Vector2f userObjPos = new Vector2f(  0, 0);     

    protected void BeginStroke()
    {
    	// Commit user control variables
     	userCueTipOffset = cueTipOffset;
     	userCueTargetX = cueTarget.x;
     	userCueTargetY = cueTarget.y;

		// Commit user-shot positions to be used for arranging subsequent opening shots
        userCuePos.CopyOf(aCoins[0].pos);
        userObjPos.CopyOf(aCoins[1].pos);

        super.BeginStroke();
    }

    void AnalyzeStrokeOutcome() { } // Stroke outcome has no significance here

	public boolean HandleKeyDown(int keyCode, KeyEvent event, Vector2fFactory factoryV2F) {
		// Reset the opening shot once the stroke has finished
		if (State == GameState.eStrokeFinished && keyCode == KeyEvent.KEYCODE_Y) {
			ArrangeForOpeningShot();
			AssignNextPlayer(true);			
			return false;
		} else
			return super.HandleKeyDown(keyCode, event, factoryV2F);
	}
}
