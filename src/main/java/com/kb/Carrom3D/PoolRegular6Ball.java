package com.kb.Carrom3D;

/**
 * <p>Title: 3D Carrom game for android</p>
 * <p>Description: 3D carrom board with simple game play</p>
 */

public class PoolRegular6Ball extends PoolRegular9Ball
{
	/**
	 * Six-ball setup: balls 1 to 6, with 6 as the money ball, racked in three rows and played
	 * without called shots.
	 */
	PoolRegular6Ball()
	{
		MAXCOINS = 7;
		boardOverType = 2;
		rackGroups = 3;
		moneyBallIdx = 6;
		longestRackGroup = 3;
		useCallShot = false;
	}	
	
	@Override
	String GetGameSvrBoardType()
	{
		return GetGameSvrBoardType("Pool6BallV18");
	}
	
}
