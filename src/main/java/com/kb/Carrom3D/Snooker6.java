/*
 * Snooker variant with six reds, giving MAXCOINS 6 + 7 = 13, and its own server board type.
 */
package com.kb.Carrom3D;

public class Snooker6 extends Snooker {
    Snooker6() {
        REDBALLS = 6;
        MAXCOINS = REDBALLS + 7;
    }

    @Override
    String GetGameSvrBoardType() { return GetGameSvrBoardType("Snooker6V18"); }
}
