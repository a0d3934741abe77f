package com.kb.Carrom3D;

/**
 * Carom variant in which a point counts only after at least one cushion.
 */
public class CaromBilliardsOneCushion extends CaromBilliards {

	CaromBilliardsOneCushion() {
		super();
		minCushions = 1;		// One minimum cushion needed to validate the points scored
	}

	@Override String GetGameSvrBoardType() { return GetGameSvrBoardType("CaromBilliardsOneCushionV18"); }

	@Override public boolean HasPenaltyForNetworkExit() {
		return true;
	}

}
