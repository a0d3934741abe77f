/*
 * Snooker variant with ten reds, giving MAXCOINS 10 + 7 = 17, and its own server board type.
 */
package com.kb.Carrom3D;

public class Snooker10 extends Snooker {
    Snooker10() {
        REDBALLS = 10;
        MAXCOINS = REDBALLS + 7;
    }

    @Override
    String GetGameSvrBoardType() { return GetGameSvrBoardType("Snooker10V18"); }
}
