/*
 * Runs a rotation-style pool frame on the 8-ball table: it racks fifteen numbered balls, tracks
 * nextBall as the lowest ball still on the table, judges each stroke, keeps score and plans
 * strokes for the computer player. ArrangeForOpeningShot builds a random rack and stores it in
 * rackConfig as one letter per slot, and SyncRackConfig replays such a string to place the balls
 * the same way. AnalyzeStrokeOutcome reads the pocket status, first contact and rail bits left by
 * a stroke, then updates nextBall. SetNextCameraTarget, isLegalObjectAimedAt, UpdateScorePanel and
 * ComputeAutoplayerStroke all read nextBall.
 */
package com.kb.Carrom3D;

import android.opengl.Matrix;

import com.kb.Carrom3D.GameSelection.GameSelection;
import com.kb.Carrom3D.Settings.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Scoring is by ball number: potted numbers add to the shooter's team total, fouls put potted
 * balls back on the table, and winning a frame increments that team's framesWon.
 */
public class RotationPool extends PoolRegular8Ball {
    
    RotationPool() {
        super();
    }

    @Override
    String GetGameSvrBoardType() {
        return GetGameSvrBoardType("RotationPoolV18");
    }

    @Override
    String GetGameName() {
        return _S(R.string.frames);
    }
    
    @Override
    boolean ResetGame(boolean bClearPoints, boolean switchPlayers) {
        // Ball 1 is the first legal target of every new frame.
        nextBall = 1;
        return super.ResetGame(bClearPoints, switchPlayers);
    }
    
    @Override
    public void ArrangeForOpeningShot() {
        // Both flags are cleared at the end of AnalyzeStrokeOutcome, so the break rail rules are
        // judged only on this first stroke.
        bOpeningShot = breakingShot = true; // first shot is always the opening shot as well
        float xc, yc, xincr, yincr;
        xc = footSpot.x;
        yc = 0;
        yincr = PoolBall.radius + coinGap;
        // Balls in a row sit 2*yincr apart and rows sit sqrt(3)*yincr apart, which is
        // equilateral-triangle spacing; for example, row 3 puts balls at y = -3, -1, 1 and 3 times
        // yincr.
        xincr = Utils.sqrtf(3) * yincr;
        // Holds ball indices 4 through MAXCOINS-2 still to be placed; each draw removes its entry,
        // so no ball is racked twice.
        List<Integer> ls = new ArrayList<Integer>();

        // place the 1 ball at the apex, the 15 in the middle and the 2 and 3 on the back corners
        aCoins[1].pos.x = xc - .01F; aCoins[1].pos.y = 0;
        // Ball 1 is nudged 0.01 behind the apex, and ball 15 sits at the centre of row 2, where
        // (2j-i) is zero.
        aCoins[15].pos.x = xc + 2*xincr; aCoins[15].pos.y = 0;
        aCoins[cueBallIdx].pos.x = headSpot.x; aCoins[cueBallIdx].pos.y = 0;
        // Balls 3 and 2 take the two ends of the back row (i = 4), at y = +4 and -4 times yincr.
        int base1 = 3, base2 = 2;
        aCoins[base1].pos.x = aCoins[base2].pos.x = xc + 4*xincr;
        aCoins[base1].pos.y = yc + 4*yincr; 
        aCoins[base2].pos.y = yc - 4*yincr;
        for (int i=4; i<MAXCOINS-1; i++) {
            ls.add(new Integer(i));
        }
        // place the remaining balls in a random arrangement
        char [] rack = new char[15];
        // Each slot holds one letter, 'A' plus the ball index, with slot k = i(i+1)/2 + j for row
        // i and position j; slots 0, 4, 10 and 14 are the fixed apex, centre and back corners.
        rack[0] = (char)('A'+1); rack[4] = (char)('A'+15); rack[10] = (char)('A'+2); rack[14] = (char) ('A'+3);
        // k advances before the skip checks, so it stays on the right slot even for fixed
        // positions; row 0 is not looped because the apex is already set.
        int k = 0;
        for (int i=1; i<5; i++) {
            for (int j=0; j<=i; j++) {
                k++;
                // Row 2 position 1 is slot 4 (ball 15), and row 4 positions 0 and 4 are slots 10
                // and 14 (balls 2 and 3), all placed above.
                if (i == 2 && j == 1)
                    continue;
                if (i == 4 && (j == 0 || j == 4))
                    continue;
                // Math.random() is below 1, so idx already falls in 0..size-1; the next check only
                // guards the upper bound.
                int idx = (int)(Math.random() * ls.size());
                if (idx == ls.size())
                    idx--;
                int coinIdx = ls.remove(idx).intValue();
                rack[k] = (char)('A'+coinIdx);
                aCoins[coinIdx].SetPos(xc + i*xincr, yc + (2*j-i)*yincr);
            }
        }
        // The letter string lets SyncRackConfig rebuild this exact rack.
        rackConfig = String.copyValueOf(rack);
        
        // One scratch matrix is taken from the pool and handed back by Release(1) after the loop,
        // so fetch and release must stay paired. Every ball gets the same start orientation:
        // identity rotated 135 degrees about z, then 90 degrees about y.
        MatrixF tmpM1 = matrixFFactory.Fetch();
        Matrix.setIdentityM(tmpM1.f, 0);
        Matrix.rotateM(tmpM1.f, 0, 135, 0, 0, 1);
        Matrix.rotateM(tmpM1.f, 0, 90, 0, 1, 0);
        // Resets motion, spin, status and height for every index, the cue ball included, so no
        // state from an earlier frame carries into the break.
        for (int i=0; i<MAXCOINS; i++) {
            aCoins[i].ClearVel();
            aCoins[i].angVel.clear();
            aCoins[i].SetActive(Coin.Status.Active);
            aCoins[i].curBaseY = aCoins[i].boardBaseY;
            System.arraycopy(tmpM1.f, 0, aCoins[i].curRotMatrix, 0, 16);
        }
        matrixFFactory.Release(1);
    }
    
    @Override
    void SyncRackConfig(String rack) {
        // A string shorter than 15 characters, or holding any character outside A-Z, is ignored
        // and leaves rackConfig and the balls unchanged.
        if (rack == null || rack.length() < 15 || !rack.matches("[A-Z]*"))
            return;
        
        rackConfig = rack;
        float xc, yc, xincr, yincr;
        xc = footSpot.x;
        yc = 0;
        yincr = PoolBall.radius + coinGap;
        xincr = Utils.sqrtf(3) * yincr;

        int k = 0;
        // Unlike ArrangeForOpeningShot, row 0 is included and k is incremented after reading, so
        // letter k maps straight to slot k; for example, the fifth letter (k = 4) goes to row 2,
        // position 1.
        for (int i=0; i<5; i++) {
            for (int j=0; j<=i; j++) {
                int coinIdx = rackConfig.charAt(k++) - 'A';
                aCoins[coinIdx].SetPos(xc + i*xincr, yc + (2*j-i)*yincr);
            }
        }
        // The loop puts slot 0 exactly at xc; ball 1 gets the same 0.01 pull toward the head as in
        // the opening rack, so replayed and local racks line up.
        aCoins[1].pos.x = xc - .01F;
    }
    
    @Override
    protected void SetNextCameraTarget() {
        // nextBall is -1 once the frame is won, and then the target is cleared.
        if (nextBall > 0) {
            boolean targetIdentified = false;

            // When the next ball has a pending move in arrMI, its destination is used instead of
            // its current spot, so the camera aims where it will end up, such as after a foul
            // re-spot.
            if (nMarshalCnt > 0) {
                for (int i=0; i<nMarshalCnt; i++) {
                    GameBoard.MarshalInfo mi = arrMI[i];
                    if (mi != null && mi.idx == nextBall) {
                        nextCameraTarget.CopyOf(mi.posDest);
                        targetIdentified = true;
                    }
                }
            }
            if (!targetIdentified)
                nextCameraTarget.CopyOf(aCoins[nextBall].pos);
        } else 
            nextCameraTarget.Clear();
    }
    
    @Override
    boolean isLegalObjectAimedAt(int gamePieceIdx) {
        // A negative index is accepted as nothing aimed at; otherwise only nextBall counts as
        // legal.
        return (gamePieceIdx < 0 || nextBall == gamePieceIdx);
    }
    
    @Override
    void AnalyzeStrokeOutcome() {
        // A timed-out stroke is not judged further: the turn passes, the cue ball is put up for
        // repositioning with ballInHand 1, and points, foul count and nextBall stay unchanged.
        if (shotTimedOut) {
            StringBuilder msg = new StringBuilder(_S(R.string.failed_execute_shot));
            String name = GetPlayerName(nCurPlayer);
            if (name == "You")
                msg.append(_S(R.string.forfeit_turn));
            else
                msg.append(name).append(" ").append(_S(R.string.forfeits_turn));
            SetStatusMsg(msg.toString(), 1);
            aCoins[0].SetActive(Coin.Status.RePosition);
            ballInHand = 1;
            AssignNextPlayer(false);
            return;
        }
        GameBoard.GameState nextState = GameBoard.GameState.eContinueBoard;
        // Counts down only while bOpeningShot is still set, that is, on the stroke right after
        // ArrangeForOpeningShot.
        if (bOpeningShot && nNumBreakShots > 0)
            nNumBreakShots--;

        boolean bCueBallSunk = aCoins[0].eActive == Coin.Status.InPocket;
        boolean bPlayAgain = false;
        StringBuilder msg = new StringBuilder();
        int winner = -1, points = 0;
        // lowestActiveBall becomes the next target; lowestPottedBall only serves to tell whether
        // anything dropped.
        int lowestActiveBall = -1, lowestPottedBall = -1;
        boolean foul = false;
        
        if (bCueBallSunk) {
            foul = true;
            msg.append(_S(R.string.foul_scratch));
        }
        // Index 0 is the cue ball and is skipped; points sum the numbers of all object balls now
        // in pockets, so potting 2 and 7 gives 9.
        for (int i=1; i<MAXCOINS; i++) {
            if (lowestActiveBall == -1 && aCoins[i].eActive == Coin.Status.Active)
                lowestActiveBall = i;
            if (aCoins[i].eActive == Coin.Status.InPocket) {
                if (lowestPottedBall == -1)
                    lowestPottedBall = i;
                points += i;
            }
        }
        // firstCollIdx -1 means the cue ball touched no ball, and any first contact other than
        // nextBall is also a foul. Fouls are collected as text, and any message at all marks the
        // stroke a foul at the check below.
        if (firstCollIdx == -1)
            msg.append(_S(R.string.foul_fail_strike));
        else if (firstCollIdx != nextBall)
            msg.append(_S(R.string.foul_lowest));
        if (breakingShot) {
            // The top bit of wallCollBits is tested apart from the rail bits; when it is set, the
            // cue-rail-rack foul applies.
            if ((wallCollBits & (1 << 31)) != 0)
                msg.append(_S(R.string.foul_cue_rail_rack));
            else if (lowestPottedBall == -1){
                // at least four rails must be hit when nothing is potted on the break
                wallCollBits &= 0x7FFFFFFE;
                int rcnt = 0;
                while (wallCollBits != 0) { 
                    if ((wallCollBits & 1) != 0) {
                        rcnt++;
                        if (rcnt >= 4)
                            break;
                    }
                    wallCollBits >>= 1;
                }
                if (rcnt < 4)
                    msg.append(_S(R.string.foul_four_rail));
            }
        } else if (lowestPottedBall == -1 && ((wallCollBits & 0x7FFFFFFF) == 0)) // regular shot
            msg.append(_S(R.string.foul_one_rail2));
        // This relies on msg holding only scratch or foul text at this point.
        if (msg.length() > 0)
            foul = true;

        int teamIdx = arrPlayers[nCurPlayer].nTeamIdx;
        if (foul) {
            // After a foul the cue ball goes up for repositioning with ballInHand 2, against 1 for
            // a timeout.
            ballInHand = 2;
            aCoins[0].SetActive(Coin.Status.RePosition);
            GameBoard.Team team = arrTeams[teamIdx];
            // Fouls count per team and are reset on any clean stroke, so the third in a row gives
            // the frame to player 1-nCurPlayer.
            int foulCountNow = ++team.foulCount;
            if (foulCountNow >= 3) {
                msg.append(_S(R.string.foul_3_consec));
                winner = 1-nCurPlayer;
            }
            // Every potted object ball is put back, searching for room from the foot spot. A
            // re-spotted ball lower than any left standing becomes the next target; potting 1 on a
            // foul with 4 lowest standing makes 1 the target again.
            for (int i=1; i<MAXCOINS; i++) {
                if (aCoins[i].eActive == Coin.Status.InPocket) {
                    ReSpotBall(i, footSpot.x); // re-spot it starting at the foot spot
                    if (lowestActiveBall == -1 || lowestActiveBall > i)
                        lowestActiveBall = i;
                }
            }
        } else {
            // Points are banked only on clean strokes, and a team reaching 61 or more wins at
            // once.
            arrTeams[teamIdx].foulCount = 0;
            arrTeams[teamIdx].nTotalPoints += points;
            if (arrTeams[teamIdx].nTotalPoints >= 61) {
                winner = nCurPlayer;
            }
            // Potting any ball without a foul keeps the shooter at the table.
            if (lowestPottedBall != -1) {
                bPlayAgain = true;
            }
        }
        nextBall = lowestActiveBall;
        // If the table is emptied with no winner yet and the totals are level, a foul on the last
        // stroke gives the frame to the opponent and a clean stroke gives it to the shooter.
        if (winner < 0 && lowestActiveBall == -1) {
            if (arrTeams[teamIdx].nTotalPoints == arrTeams[1-teamIdx].nTotalPoints) {
                if (foul)
                    winner = 1-nCurPlayer;
                else
                    winner = nCurPlayer;
            }
        }
        // A win ends the frame: nextBall -1 clears the camera target and the score-panel ball
        // image, and framesWon goes to the winner's team. Stats update only when the opponent is
        // not Self.
        if (winner >= 0) {
            nextBall = -1;
            nextState = GameBoard.GameState.eBoardOver;
            GameBoard.Team team = arrTeams[arrPlayers[winner].nTeamIdx];
            ++team.framesWon;
            String name = GetPlayerName(winner);
            if (name == "You") {
                msg.append(_S(R.string.you_win)); 
                if (GameSelection.opponent != GameSelection.Opponent.Self)
                    GameSelection.UpdateStats(1, 0, 0); // single player wins
            } else {
                msg.append(name).append(" ").append(_S(R.string.wins));
                if (GameSelection.opponent != GameSelection.Opponent.Self)
                    GameSelection.UpdateStats(0, 1, 0); // a single player loses
            }
        }
        // The message pieces may end in a newline, and the last one is trimmed before display.
        int msgLen = msg.length();
        if (msgLen > 0) {
            if (msg.charAt(msgLen-1) == '\n')
                msg.deleteCharAt(msgLen-1);
            SetStatusMsg(msg.toString(), 1);
        }

        // Both break flags drop after the first judged stroke, so break rules apply once per rack.
        bOpeningShot = breakingShot = false;
        // Update stats
        if (!foul && nCoinsPocketed > 0 && GetPlayerName(nCurPlayer) == "You"){
            if (GameSelection.maxBallsPottedInSingleStroke < nCoinsPocketed)
                GameSelection.maxBallsPottedInSingleStroke = nCoinsPocketed;
            GameSelection.totalBallsPotted += nCoinsPocketed;
        }
        // A foul passes -1 to the cash update; otherwise the number of coins pocketed is passed.
        // ClearPocketedCoins must stay after the points and re-spot steps above, which read the
        // InPocket statuses.
        UpdateCashValue(foul ? -1 : nCoinsPocketed);
        ClearPocketedCoins();

        // bPlayAgain keeps the same player on a clean pot; otherwise the turn passes. A finished
        // frame changes state instead of assigning a player.
        if (nextState == GameBoard.GameState.eContinueBoard)
            AssignNextPlayer(bPlayAgain);
        else
            SetState(nextState);
    }
    
    @Override
    void ReSpotBall(int coinIdx, float xStart) {
        // Candidate spots lie on the centre line (y = 0), starting at xStart and stepping by one
        // radius; once x passes 2*footSpot.x minus a radius, the search wraps to x = 0.
        float x = xStart, y = 0;
        while (true) {
            boolean clear = true;
            for (int i=0; i<MAXCOINS; i++) {
                // A spot is rejected if its squared distance is under PoolBall.dee2 from any
                // pending marshal destination, so balls re-spotted in one pass don't land on each
                // other. The same test applies to any active ball.
                for (int j=0; j<nMarshalCnt; j++) {
                    float dx = arrMI[j].posDest.x - x, dy = arrMI[j].posDest.y - y;
                    if (dx*dx + dy*dy < PoolBall.dee2) {
                        clear = false;
                        break;
                    }
                }
                if (aCoins[i].eActive == Coin.Status.Active) {
                    float dx = aCoins[i].pos.x - x, dy = aCoins[i].pos.y - y;
                    if (dx*dx + dy*dy < PoolBall.dee2) {
                        clear = false;
                        break;
                    }
                }
            }
            if (clear) {
                // The ball is marked active at once and queued as a marshal move to (x, y), which
                // later spot searches test against.
                aCoins[coinIdx].curBaseY = aCoins[coinIdx].boardBaseY;
                aCoins[coinIdx].eActive = Coin.Status.Active;
                AddMarshalCoin(coinIdx, x, y, Coin.Status.Active);
                return;
            }
            x += PoolBall.radius;
            if (x >= 2*footSpot.x - PoolBall.radius)
                x = 0;
        }
    }
    
    @Override
   protected String GetPlayerScore(int i) {
       StringBuilder sb = new StringBuilder();
       String name = GetPlayerName(i);
       // Names are cut to 12 characters.
       int nameLen = name.length();
       if (nameLen > 12)
           sb.append(name.substring(0, 12));
       else
           sb.append(name);
       // Classic mode gives three lines for points, frames and fouls, with player 1's column
       // putting the value before the label and player 0's after it. Other modes give one line
       // after a '~' prefix.
       if (Settings.eScorePanelMode == Settings.ScorePanelMode.Classic) {
           sb.append("\n");
           if (i == 1)
               sb.append(arrTeams[i].nTotalPoints).append("  ").append(_S(R.string.points));
           else
               sb.append(_S(R.string.points)).append("  ").append(arrTeams[i].nTotalPoints);
           sb.append("\n");
           if (i == 1)
               sb.append(arrTeams[i].framesWon).append("  ").append(GetGameName());
           else
               sb.append(GetGameName()).append("  ").append(arrTeams[i].framesWon);
           sb.append("\n");
           if (i == 1)
               sb.append(arrTeams[i].foulCount).append("  ").append(_S(R.string.fouls));
           else
               sb.append(_S(R.string.fouls)).append("  ").append(arrTeams[i].foulCount);
       }
       else {
           sb.append("~");
           sb.append("Pts").append(" ").append(arrTeams[i].nTotalPoints);
           sb.append("  ").append("Frms").append(" ").append(arrTeams[i].framesWon);
           sb.append("  ").append(_S(R.string.fouls)).append(" ").append(arrTeams[i].foulCount);
       }

       return sb.toString();       
    }
    
    @Override
    protected void UpdateScorePanel() {
        int img1, img2;
        int n = -1;
        // nextBall 1 to 15 picks that ball's drawable; any other value, -1 included, leaves n at
        // -1.
        switch(nextBall) {
            case 1:n=R.drawable.ball1;break; case 2:n=R.drawable.ball2;break; case 3:n=R.drawable.ball3;break; case 4:n=R.drawable.ball4;break;
            case 5:n=R.drawable.ball5;break; case 6:n=R.drawable.ball6;break; case 7:n=R.drawable.ball7;break;
            case 8:n=R.drawable.ball8;break; case 9:n=R.drawable.ball9;break; case 10:n=R.drawable.ball10;break; case 11:n=R.drawable.ball11;break; case 12:n=R.drawable.ball12;break;
            case 13:n=R.drawable.ball13;break; case 14:n=R.drawable.ball14;break; case 15:n=R.drawable.ball15;break;
        }
        // Only the player at the table shows the target ball image.
        img1 = (nCurPlayer == 0 ? n : -1);
        img2 = (nCurPlayer == 1 ? n : -1);
        SetScorePanelText(GetPlayerScore(0), GetPlayerScore(1), img1, img2);
    }
    
    @Override
    boolean ComputeAutoplayerStroke(Vector2f [] positionAndStroke) {
        // Plans the computer's stroke and returns it as [0] = cue ball start position and [1] =
        // stroke vector. autoPlayPoints records the path points of the chosen plan, starting from
        // the pocket end.
        Vector2f S1 = aCoins[0].pos.Clone(), C, P, S2, S2C, CP;

        // fEps is half of friction plus slip friction, and is passed to every MinRequiredInitVel
        // call.
        float fEps = PoolBall.friction + PoolBall.slipFric, f1, f2;
        Vector2f RC, CP_U, vpostVec, vpreVec;
        int k;
        float angOfIncidence;
        // Cut angles are tried at 45, then 65 degrees (steps of 20) before the search moves to the
        // next fallback mode.
        float angOfIncidenceMin = 45, angOfIncidenceMax = 60;

        final float factor = 1.2F;

        fEps /= 2;
        autoPlayPointCount = 0;
        autoPlayerBlindStroke = false;
        // Strike the ball
        boolean useIntermediateBall, useCueBallWallRebound, useObjectBallWallRebound, ignorePockets;
        Vector2f tmp1;

        int ballStartIdx, nCurPoint, numPoints;
        float finalTargetVel, vpre, vpost;

        Vector2f baselinePos = null, strokeVector = null, C_I, P_I;
        int targetBall, targetBall_I;
        float vpre_I, finalTargetVel_I;

        int mostAcuteBall;
        float MAXVEL = maxCuePower;
        // Here dee2 is the squared centre distance of two touching balls, (2r)^2.
        float dee2 = PoolBall.radius+PoolBall.radius;
        dee2 *= dee2;
        
        Vector2f [] reboundPoints = new Vector2f[6];
        Vector2f [] reboundNormals = new Vector2f[6];
        
        Vector2f [] strikerReboundPoints = new Vector2f[6];
        Vector2f [] strikerReboundNormals = new Vector2f[6];
        
        // effective pocket target positions
        Vector2f [] tmpPockets = GetOffsetPocketPositions();
        
        strokeSearch:
        while (true) {
            // On the break, the cue ball is placed near the head spot, jittered by up to ±40 in x
            // and ±60 in y. It is then driven toward the foot spot with the start-to-foot-spot
            // vector scaled by 1.2 up to 2.2; a blind restart uses the same aim without the
            // jitter.
            if (bOpeningShot || breakingShot || autoPlayerBlindStroke) {
                tmp1 = headSpot.Clone();
                if (bOpeningShot || breakingShot)
                    tmp1.Translate2DInPlace(40-(float)(Math.random()*80), 60-(float)(Math.random()*120));
                baselinePos = GetBaseLinePosition(tmp1);
                tmp1 = footSpot.Clone();                    
                strokeVector = tmp1.sub(baselinePos).mul(factor + (float)Math.random());
                autoPlayPoints[autoPlayPointCount++] = tmp1;
                autoPlayPoints[autoPlayPointCount++] = baselinePos;
                break;
            }

            useCueBallWallRebound = false;
            useObjectBallWallRebound = false;
            ignorePockets = false;

            angOfIncidence = angOfIncidenceMin;
            // widen the allowed angle of incidence step by step, then fall back to cushion rebounds
            angleSearch:
            while (true) {
                // A cut is accepted when the cosine between the cue ball's approach and the
                // contact-to-target direction is at least cos(angle): about 0.707 at 45 degrees
                // and 0.423 at 65.
                float minCosineAng = Utils.cosf(Utils.DegToRad(angOfIncidence));
                ballStartIdx = 15;
                int numBallsToCheck = 15;
                // Each ball from 15 down to 1 is tried as the ball to pot; when it is not
                // nextBall, nextBall must first strike it as a combination.
                for (int i=0, j=ballStartIdx; i<numBallsToCheck; i++, j--) {
                    if (j <= 0)
                        j = ballStartIdx;
                    
                    useIntermediateBall = (j != nextBall);
                    
                    if (aCoins[j].eActive != Coin.Status.Active)
                        continue;

                    // Blind mode skips planning: it aims from the cue ball's spot straight at
                    // nextBall, or at ball j when nextBall is below 1, with 25 to 50 percent of
                    // MAXVEL·maxCueTipOffset.
                    if (autoPlayerBlindStroke) {
                        if (nextBall >= 1)
                            j = nextBall;
                        autoPlayPointCount = 0;
                        baselinePos = S1.Clone();
                        strokeVector = aCoins[j].pos.sub(baselinePos).UnitVector().mul(MAXVEL*maxCueTipOffset*(0.25f + 0.25f*(float) Math.random()));
                        autoPlayPoints[autoPlayPointCount++] = aCoins[j].pos.Clone();
                        autoPlayPoints[autoPlayPointCount++] = baselinePos;
                        break angleSearch;
                    }
                 
                    // pocketBits marks the pockets already tried for ball j, so each pass takes
                    // the nearest untried pocket. The path check is skipped when ignoring pockets
                    // or planning an object-ball cushion.
                    short pocketBits = 0; 
                    while (true) {
                        autoPlayPointCount = 0;
                        int pocketNearest = -1; // index of the nearest reachable pocket
                        float distNearest2 = 1e20f;
                        for (k=0; k<NumPockets(); k++) {
                            if ((pocketBits & (1 << k)) != 0)
                                continue;
                            float d2 = tmpPockets[k].sub(aCoins[j].pos).Length2();
                            if (d2 < distNearest2 && (ignorePockets || useObjectBallWallRebound || IsCoinPathObstacleFree(aCoins[j].pos, tmpPockets[k], j))){
                                distNearest2 = d2;
                                pocketNearest = k;
                            }
                        }
                        if (pocketNearest != -1) {
                            pocketBits |= (1<<pocketNearest);
                            P = tmpPockets[pocketNearest].Clone();
                            // Speeds are worked backward from the pocket: the ball should arrive
                            // at 4 to 7, and each stage's result becomes the arrival speed passed
                            // to the stage before it.
                            finalTargetVel = (4 + 3*(float)Math.random());
                            targetBall = j;
                            autoPlayPoints[autoPlayPointCount] = P;
                            Vector2f reflectionPocketPos = P;
                            float reflectionTargetVel = finalTargetVel;
                            nCurPoint = -1;
                            numPoints = GetReboundPoints(reflectionPocketPos, aCoins[targetBall].pos, reboundPoints, reboundNormals, targetBall);
                            do {
                                // Object-ball cushion mode takes the next rebound point at least 8
                                // radii from the ball (squared distance 64r²) with a clear path on
                                // both legs.
                                if (!useCueBallWallRebound && useObjectBallWallRebound && !useIntermediateBall) {
                                    // rebound the object ball off a cushion on its way to the pocket
                                    autoPlayPointCount = 1;
                                    while (++nCurPoint < numPoints) {
                                        if (aCoins[targetBall].pos.sub(reboundPoints[nCurPoint]).Length2() >= PoolBall.radius*PoolBall.radius*64
                                                && IsCoinPathObstacleFree(aCoins[targetBall].pos, reboundPoints[nCurPoint], targetBall)
                                                && IsCoinPathObstacleFree(reboundPoints[nCurPoint], reflectionPocketPos, targetBall)) {
                                            vpost = MinRequiredInitVel(reflectionPocketPos, reboundPoints[nCurPoint], reflectionTargetVel, fEps);
                                            vpostVec = reflectionPocketPos.sub(reboundPoints[nCurPoint]).UnitVector().mul(vpost);
                                            // The bounce is undone along the cushion normal: the
                                            // tangential part is kept, and the normal part is
                                            // reversed and divided by eCush, giving the velocity
                                            // needed before impact.
                                            Vector2f vpostVecCollAxis = reboundNormals[nCurPoint].mul(vpostVec.Dot(reboundNormals[nCurPoint]));
                                            vpreVec = vpostVec.sub(vpostVecCollAxis).add(vpostVecCollAxis.div(-eCush));
                                            P = reboundPoints[nCurPoint]; 
                                            autoPlayPoints[autoPlayPointCount] = P;
                                            finalTargetVel = vpreVec.Length();
                                            break;
                                        }
                                    }
                                    // No usable rebound point remains for this pocket, so the
                                    // search moves to the next pocket.
                                    if (nCurPoint >= numPoints) // have exhausted out all the available rebound points, give up
                                        break;
                                }
                                // if this is an intermediate ball, find potential targets to hit
                                C_I = null; P_I = null;
                                finalTargetVel_I = finalTargetVel;
                                targetBall_I = targetBall;
                                // In a combination, C_I is where nextBall must touch ball j to
                                // send it at P; nextBall then becomes the ball to strike, with C_I
                                // as its target.
                                if (useIntermediateBall && nextBall >= 1) {
                                    C_I = StrikingCoinPreCollContactPos(PoolBall.radius, PoolBall.radius, P, aCoins[targetBall].pos);
                                    P_I = P;
                                }

                                if (useIntermediateBall && nextBall >= 1) {
                                    autoPlayPointCount = 1;
                                    mostAcuteBall = -1;
                                    CP = P_I.sub(C_I).UnitVector();
                                    // nextBall qualifies only if its line to C_I is within the
                                    // current cut angle of the C_I-to-P direction and that path is
                                    // clear.
                                    f1 = C_I.sub(aCoins[nextBall].pos).UnitVector().Dot(CP);
                                    if (f1 >= minCosineAng)
                                        mostAcuteBall = nextBall;

                                    // found a suitable object ball
                                    if (mostAcuteBall != -1 && IsCoinPathObstacleFree(aCoins[mostAcuteBall].pos, C_I, mostAcuteBall)) {
                                        vpost = MinRequiredInitVel(P_I, aCoins[targetBall_I].pos, finalTargetVel_I, fEps);
                                        vpre = PreCollStrikingVel(vpost, mostAcuteBall, targetBall_I);
                                        f1 = CalcIncidentVelFromProjection(vpre, CP, C_I.sub(aCoins[mostAcuteBall].pos).UnitVector());
                                        f2 = MinRequiredInitVel(C_I, aCoins[mostAcuteBall].pos, f1, fEps);
                                        P = C_I; finalTargetVel = f2; targetBall = mostAcuteBall;
                                        autoPlayPoints[autoPlayPointCount] = P;
                                    } else
                                        break;
                                }
                                // Now compute the cue ball contact position for the target ball
                                C = StrikingCoinPreCollContactPos(PoolBall.radius, PoolBall.radius, P, aCoins[targetBall].pos);
                                // C is the spot the cue ball's centre must reach to drive
                                // targetBall toward P.
                                autoPlayPointCount++;
                                autoPlayPoints[autoPlayPointCount] = C;

                                // Regenerate rebound solutions for cue ball
                                if (useCueBallWallRebound && !useIntermediateBall) {
                                    // In cue-ball cushion mode the cue ball reaches C off a
                                    // cushion. Each rebound point needs an acceptable cut angle,
                                    // unless pockets are ignored, and clear legs from the cue ball
                                    // and on to C.
                                    autoPlayPointCount++;
                                    Vector2f B = S1;
                                    nCurPoint = -1;
                                    numPoints = GetReboundPoints(C, B, strikerReboundPoints, strikerReboundNormals, 0);
                                    while (++nCurPoint < numPoints) {
                                        RC = C.sub(strikerReboundPoints[nCurPoint]).UnitVector();
                                        CP_U = P.sub(C).UnitVector();
                                        f1 = RC.Dot(CP_U);
                                        if (!ignorePockets && f1 < minCosineAng)
                                            continue;
                                        if (!IsCoinPathObstacleFree(B, strikerReboundPoints[nCurPoint], 0) 
                                                || !IsCoinPathObstacleFree(strikerReboundPoints[nCurPoint], C, 0))
                                            continue;

                                        vpre = MinRequiredInitVel(P, aCoins[targetBall].pos, finalTargetVel, fEps);
                                        vpre_I = PreCollStrikingVel(vpre, cueBallIdx, targetBall);
                                        f1 = CalcIncidentVelFromProjection(vpre_I, CP_U, RC);
                                        vpost = MinRequiredInitVel(C, strikerReboundPoints[nCurPoint], f1, fEps);
                                        vpostVec = RC.UnitVector().mul(vpost);
                                        Vector2f vpostVecCollAxis = strikerReboundNormals[nCurPoint].mul(vpostVec.Dot(strikerReboundNormals[nCurPoint]));
                                        vpreVec = vpostVec.sub(vpostVecCollAxis).add(vpostVecCollAxis.div(-eCush));
                                        autoPlayPoints[autoPlayPointCount++] = strikerReboundPoints[nCurPoint];
                                        vpre = vpreVec.Length();
                                        vpost = MinRequiredInitVel(strikerReboundPoints[nCurPoint], B, vpre, fEps);
                                        baselinePos = B;
                                        // The cushion stroke is played at a fixed 80 percent of
                                        // MAXVEL·maxCueTipOffset; CheckActualTrajectory then gets
                                        // the stroke and C.
                                        strokeVector = strikerReboundPoints[nCurPoint].sub(B).UnitVector().mul(MAXVEL*maxCueTipOffset*0.8f);
                                        autoPlayPoints[autoPlayPointCount++] = B;
                                        CheckActualTrajectory(strokeVector, cueBallIdx, C);
                                        break angleSearch; // we have our cue ball, object ball, final vel solution
                                    }
                                } else {
                                    S2 = S1.Clone();
                                    CP = P.sub(C).UnitVector();
                                    Vector2f CPNormal = CP.UnitNormal();
                                    // With the cue ball fixed, its current spot is the only
                                    // candidate start. With ball in hand, each pair in
                                    // ballInHandOffsets gives a candidate set back from C along
                                    // the shot line by the pair's first value. The candidate is
                                    // moved sideways by 1, 3, 5 and so on, then passed through
                                    // GetBaseLinePosition.
                                    int pairs = 1;
                                    if (aCoins[0].eActive == Coin.Status.RePosition)
                                        pairs = ballInHandOffsets.length/2;
                                    for (int curPair = 0; curPair < pairs; curPair++) {
                                        if (aCoins[0].eActive == Coin.Status.RePosition) {
                                            S2 = C.sub(CP.mul(ballInHandOffsets[curPair*2]));
                                            S2.addInPlace(CPNormal.mul(curPair*2 + 1));
                                            S2 = GetBaseLinePosition(S2); 
                                        }
                                                    
                                        S2C = C.sub(S2).UnitVector();
                                        f1 = S2C.Dot(CP);
                                        if (ignorePockets || f1 >= minCosineAng) {
                                            // The scan ends with k == MAXCOINS only when no active
                                            // object ball lies within a ball diameter of S2.
                                            for (k=1; k<MAXCOINS && (aCoins[k].eActive != Coin.Status.Active || !(S2.sub(aCoins[k].pos).Length2() < dee2)); k++) 
                                                ; // make sure the cue ball start position doesn't overlap with another object ball
                                            if (k == MAXCOINS && IsCoinPathObstacleFree(S2, C, cueBallIdx)) { // check if the path to the intended hit spot is clear of coins
                                                vpre = MinRequiredInitVel(P, aCoins[targetBall].pos, finalTargetVel, fEps);
                                                vpre_I = PreCollStrikingVel(vpre, cueBallIdx, targetBall);
                                                f1 = CalcIncidentVelFromProjection(vpre_I, CP, S2C);
                                                vpost = MinRequiredInitVel(C, S2, f1, fEps);
                                                baselinePos = S2;
                                                autoPlayPointCount++;
                                                autoPlayPoints[autoPlayPointCount++] = S2;
                                                if (autoPlayPointCount == 2) { // a cakewalk, only two points
                                                    strokeVector = S2C.mul(MAXVEL*maxCueTipOffset*0.75f);
                                                } else {
                                                    // Ball-in-hand strokes use 65 percent of
                                                    // MAXVEL·maxCueTipOffset; otherwise the power is
                                                    // vpost divided by 0.16, or by 0.1 in blind mode.
                                                    if (aCoins[0].eActive == Coin.Status.RePosition)
                                                        strokeVector = S2C.mul(MAXVEL*maxCueTipOffset*0.65f);
                                                    else
                                                        strokeVector = S2C.mul(vpost/(autoPlayerBlindStroke?.1f:.16f));
                                                }
                                                break angleSearch;
                                            }
                                        }
                                    }
                                }
                            } while (useObjectBallWallRebound && !useIntermediateBall); // repeat to try the next rebound point for the object ball
                        } else // no pockets left for this ball
                            break;
                    }
                } // end of for loop
                
                // Once 65 degrees fails, the fallback order is object-ball cushions, then cue-ball
                // cushions, then direct shots at 85 degrees, then 85 degrees with pocket paths
                // ignored, then blind mode from 20 degrees. The last branch restarts the outer
                // search.
                if (angOfIncidence >= angOfIncidenceMax) {
                    if (!useCueBallWallRebound && !useObjectBallWallRebound && !ignorePockets) {
                        useObjectBallWallRebound = true;
                        angOfIncidence = angOfIncidenceMin;
                    } else if (!useCueBallWallRebound) { // still not possible. use cue ball rebounds to see if it is possible
                        useCueBallWallRebound = true;
                        useObjectBallWallRebound = false;
                        angOfIncidence = angOfIncidenceMin;
                    } else if (angOfIncidence < 85) {
                        useCueBallWallRebound = false;
                        useObjectBallWallRebound = false;
                        angOfIncidenceMin = angOfIncidenceMax = angOfIncidence = 85;
                    } else if (!ignorePockets){
                        ignorePockets = true;
                        useCueBallWallRebound = false;
                        useObjectBallWallRebound = false;
                        angOfIncidenceMin = angOfIncidenceMax = angOfIncidence = 85;
                    } else if (!autoPlayerBlindStroke) { // if nothing works, then play blind and carom
                        autoPlayerBlindStroke = true;
                        useCueBallWallRebound = false;
                        useObjectBallWallRebound = false;
                        angOfIncidenceMin = angOfIncidence = 20;
                    } else {
                        continue strokeSearch;
                    }
                } else
                    angOfIncidence += 20;
            }
            break;
        }
        // The planned stroke is perturbed before it is returned, and the method returns true on
        // every path.
        IntroduceAutoPlayerError(strokeVector);
        positionAndStroke[0] = baselinePos;
        positionAndStroke[1] = strokeVector;
        return true;
    }
}
