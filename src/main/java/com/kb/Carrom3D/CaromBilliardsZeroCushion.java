/*
 * Sets up a carom billiards variant that needs zero cushions per point, reports its own board-type
 * string to the game server and penalizes leaving a network game.
 */
package com.kb.Carrom3D;

public class CaromBilliardsZeroCushion extends CaromBilliards {

CaromBilliardsZeroCushion() {
	this.minCushions = 0;
}

@Override
String GetGameSvrBoardType() {
	return super.GetGameSvrBoardType("CaromBilliardsZeroCushionV20");
}

@Override
public boolean HasPenaltyForNetworkExit(){
	return true;
}
}
