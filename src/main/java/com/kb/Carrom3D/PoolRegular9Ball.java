/*
 * Runs nine-ball pool on top of the eight-ball board: it racks balls 1 to 9 in a diamond, judges
 * each stroke, handles push-outs and handing the shot back, and plans strokes for the computer
 * player. The rack comes from ArrangeForOpeningShot or SyncRackConfig. ApplyCueImpulse and
 * BeginStroke run as a stroke starts, and AnalyzeStrokeOutcome judges the result and sets
 * nextBall, fouls, points and the next player. The calledBall field carries a push-out (-2) or
 * hand-over (-3) from CallPushout, ForceOpponentToShoot or UpdateCalledObjects into the stroke,
 * and AnalyzeStrokeOutcome resets it to -1. nextBall, the lowest ball on the table, drives
 * legality checks, the camera target and the score panel image.
 */
package com.kb.Carrom3D;

import android.opengl.Matrix;
import android.os.Message;

import com.kb.Carrom3D.GameSelection.GameSelection;
import com.kb.Carrom3D.Settings.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Overrides the racking, stroke judging, score display and computer aiming of PoolRegular8Ball for
 * a ten-ball set: the cue ball plus balls 1 to 9.
 */
public class  PoolRegular9Ball extends PoolRegular8Ball {

    /**
     * Rows in the rack; with longestRackGroup at 3 they hold 1, 2, 3, 2 and 1 balls, nine in all.
     */
    protected int rackGroups = 5;
    /**
     * Index of the money ball in aCoins and the minimum rack string length; sinking it on a clean
     * stroke wins the frame, and it scores 2 points instead of 1.
     */
    protected int moneyBallIdx = 9;
    /**
     * Rows with an index below this hold i + 1 balls; later rows hold 5 - i.
     */
    protected int longestRackGroup = 3;
    /**
     * When true, the computer records its target ball and pocket in calledBall and calledPocket
     * for shots not aimed at the money ball.
     */
    protected boolean useCallShot = false;

    /**
     * MAXCOINS of 10 makes aCoins indices 0 (cue ball) to 9 (money ball) the range that every loop
     * here walks.
     */
    PoolRegular9Ball() {
        MAXCOINS = 10; // 9 numbered balls + cue ball

        boardOverType = 2;
        rackGroups = 5;
        moneyBallIdx = 9;
        longestRackGroup = 3;
        useCallShot = false;
    }

    String GetGameSvrBoardType() {

        return GetGameSvrBoardType("Pool9BallV18");
    }

    /**
     * Ball 1 is made the first legal target before the inherited reset runs.
     */
    boolean ResetGame(boolean bClearPoints, boolean bResetTossWinner) {

        nextBall = 1;
        return super.ResetGame(bClearPoints, bResetTossWinner);
    }

    /**
     * Rebuilds the rack from a string with one letter per slot in row order, where 'A' + n names
     * ball n. Strings shorter than nine letters, or holding anything but A to Z, leave the
     * positions unchanged. Example: "BCDEJFGHI" puts ball 1 at the apex and ball 9 ('J') in the
     * middle of the third row.
     */
    void SyncRackConfig(String sRackConfig) {
        if (sRackConfig != null && sRackConfig.length() >= moneyBallIdx && sRackConfig.matches("[A-Z]*")) {

            rackConfig = sRackConfig;

            float xc = footSpot.x;
            // yincr is half the centre distance within a row, and xincr = sqrt(3) * yincr is the
            // distance between rows, which is the spacing of touching balls packed in a triangle.
            float yincr = PoolBall.radius + coinGap;
            float xincr = Utils.sqrtf(3.0f) * yincr;

            // cLoop walks the string. Row i holds n + 1 balls with y offsets from -n * yincr to n
            // * yincr, so each row is centred on y = 0.
            for (int i = 0, cLoop = 0, n; i < rackGroups; i++) {

                if (i < longestRackGroup) {
                    n = i;
                } else {
                    n = 4 - i;
                }

                for (int j = 0; j <= n; j++) {

                    // Subtracting 65 ('A') turns the letter into a ball index, so 'B' gives 1.
                    int c = rackConfig.charAt(cLoop++) - 65;
                    // Ball 1 always goes to the apex offset, whichever slot its letter occupies.
                    if (c == 1) {
                        aCoins[1].SetPos(xc - 0.01f, 0.0f); // ball 1 sits just off the foot spot
                    } else {
                        aCoins[c].SetPos(xincr * i + xc, yincr * (j * 2 - n));
                    }
                }
            }
        }
    }

    /**
     * Builds a random break rack and records it in rackConfig as the same letter string that
     * SyncRackConfig reads. It then resets the motion, status, base height and orientation of
     * every ball.
     */
    public void ArrangeForOpeningShot() {
        float xc = footSpot.x;
        float yincr = PoolBall.radius + coinGap;
        float xincr = Utils.sqrtf(3.0f) * yincr;

        bOpeningShot = true;
        breakingShot = true;

        // The money ball takes slot 4, the centre of the middle row: i = 2 and j = 1 give y = 0
        // and x = footSpot.x + 2 * xincr.
        aCoins[0].pos.x = headSpot.x;
        aCoins[0].pos.y = 0.0f;

        aCoins[1].pos.x = xc - 0.01f; // ball 1 sits just off the foot spot
        aCoins[1].pos.y = 0.0f;
        aCoins[moneyBallIdx].pos.x = xc + 2 * xincr;
        aCoins[moneyBallIdx].pos.y = 0.0f;

        // The seven balls 2 to 8 fill the seven remaining slots in random order.
        List<Integer> ls = new ArrayList<Integer>();
        for (int i = 2; i < moneyBallIdx; i++) {
            ls.add(new Integer(i));
        }

        // Slots 0 and 4 are filled here for ball 1 and the money ball; the loop writes the other
        // seven.
        char[] achar = new char[moneyBallIdx];
        achar[0] = 'B';
        // 'A' + 9 gives the money ball's letter.
        achar[4] = (char) ('A' + moneyBallIdx);

        for (int i = 0, idx = -1, n; i < rackGroups; i++) {

            if (i < longestRackGroup) {
                n = i;
            } else {
                n = 4 - i;
            }

            for (int j = 0; j <= n; j++) {
                // idx counts slots in row order, so the skip test below matches slots 0 and 4.
                idx++;

                if (i == 0 || (i == 2 && j == 1)) {
                    continue; // spot coins already allocated
                }

                int k = (int) (Math.random() * ls.size());
                if (k == ls.size()) {
                    k--;
                }
                // remove(int) takes the element out by position and returns it, so k becomes the
                // ball number and no ball is placed twice.
                k = ls.remove(k);

                achar[idx] = (char) ('A' + k);
                aCoins[k].SetPos(xc + xincr * i, yincr * (j * 2 - n));
            }
        }

        rackConfig = String.copyValueOf(achar);

        // One orientation, 135 degrees about z and then 90 degrees about y, is copied into every
        // ball. The borrowed matrix goes back to the factory with Release(1) after the loop.
        MatrixF tmpM = matrixFFactory.Fetch();
        Matrix.setIdentityM(tmpM.f, 0);
        Matrix.rotateM(tmpM.f, 0, 135.0f, 0.0f, 0.0f, 1.0f);
        Matrix.rotateM(tmpM.f, 0, 90.0f, 0.0f, 1.0f, 0.0f);

        for (int i = 0; i < MAXCOINS; i++) {
            aCoins[i].ClearVel();
            aCoins[i].angVel.clear();
            aCoins[i].SetActive(Coin.Status.Active);
            aCoins[i].curBaseY = aCoins[i].boardBaseY;
            System.arraycopy(tmpM.f, 0, aCoins[i].curRotMatrix, 0, 16);
        }
        matrixFFactory.Release(1);
    }



    /**
     * After game over nextBall is -1, so the camera target is cleared instead of indexing aCoins.
     */
    protected void SetNextCameraTarget() {

        if (nextBall > 0) {
            nextCameraTarget.CopyOf(aCoins[nextBall].pos);
        } else {
            nextCameraTarget.Clear();
        }
    }

    /**
     * A negative index (nothing aimed at) counts as legal; otherwise only the current lowest ball
     * is a legal first target.
     */
    boolean isLegalObjectAimedAt(int idx) {
        return (idx < 0) || (nextBall == idx);
    }

    /**
     * For a handed-over shot, the cue ball's position is stored in strokePt before the inherited
     * impulse is applied.
     */
    protected void ApplyCueImpulse(int whichCueBall) {

        if (calledBall == -3) {
            strokePt.CopyOf(aCoins[whichCueBall].pos);
        }
        super.ApplyCueImpulse(whichCueBall);
    }

    /**
     * Messages appear only once the inherited BeginStroke has moved the state to eStrokeStarted,
     * and the hand-over message names the other player, 1 - nCurPlayer. Both option flags are
     * cleared whether or not the stroke started, so a push-out or hand-over is offered only until
     * the next stroke attempt.
     */
    protected void BeginStroke() {

        super.BeginStroke();

        if (State == GameBoard.GameState.eStrokeStarted) {
            if (calledBall == -2) {
                SetStatusMsg(_S(R.string.pushout_called), 0, true);
            } else if (calledBall == -3) {
                String sPlayer = GetPlayerName(1 - nCurPlayer);
                String sMsg = (sPlayer == "You") ? _S(R.string.you_take_next_shot) : (sPlayer + " " + _S(R.string.takes_next_shot));
                SetStatusMsg(sMsg, 0, true);
            }
        }
        canCallPushOut = false;
        canForceOpponentToShoot = false;
    }

    // custom action
    protected void ActionButtonPressed() {

        // Acts only for the local player while an option is open. The board itself travels as
        // msg.obj to the alert handler, and any error while posting is swallowed, so the button
        // then does nothing.
        if (selfPlayer && (canCallPushOut || canForceOpponentToShoot)) {

            Message msg = Message.obtain();
            if (msg != null) {
                try {
                    // MSG_FORCE_SHOOT asks about handing the shot over and MSG_PUSHOUT about
                    // calling a push-out. The hand-over choice wins when both flags are set.
                    msg.what = canForceOpponentToShoot ? Carrom3DActivity.MSG_FORCE_SHOOT : Carrom3DActivity.MSG_PUSHOUT;
                    msg.obj = this;
                    msg.setTarget(GameBoard.alertHandler);
                    msg.sendToTarget();
                } catch (Exception ignored) {
                }
            }// if

        }// if
    }// ActionButtonPressed()

    /**
     * Decodes a packed call: bits 0 to 7 carry 254 for push-out or 253 for hand-over, and bits 16
     * to 18 carry the aiming-line vector. Example: (2 << 16) | 254 gives vector 2 and, if
     * canCallPushOut is set, calledBall -2. Any other code, or a code whose option is closed,
     * gives -1.
     */
    void UpdateCalledObjects(int value) {

        int i = value & 255;
        int j = (value >> 16) & 7;
        lastShotAimingLine = Settings.CollisionVector.fromVec(j);

        if (canCallPushOut && i == 254) {
            calledBall = -2;
        } else if (canForceOpponentToShoot && i == 253) {
            calledBall = -3;
        } else {
            calledBall = -1;
        }
    }// UpdateCalledObjects()

    /**
     * Inverse of UpdateCalledObjects. Any calledBall other than -2 or -3 packs as 0 in the low
     * byte and decodes back to -1, so called object balls and pockets are not carried.
     */
    protected int GetCalledObjects() {

        int i = (calledBall == -2) ? 254 : (calledBall == -3) ? 253 : 0;
        int j = lastShotAimingLine.getVec();
        return i | (j << 16);
    }

    /**
     * false does nothing; true uses up the push-out option and marks the coming stroke as a
     * push-out.
     */
    protected void CallPushout(boolean bCall) {

        if (bCall) {
            canCallPushOut = false;
            calledBall = -2;
        }
    }// CallPushout()

    /**
     * Marks the stroke as handed over, sets AIThinking to -1 and bStroke, and passes to
     * HandleShootKeyCode. AnalyzeStrokeOutcome later only passes the turn for this stroke.
     */
    protected void ForceOpponentToShoot(boolean bForce) {

        if (bForce) {
            AIThinking = -1;
            canForceOpponentToShoot = false;
            calledBall = -3;
            bStroke = true;
            HandleShootKeyCode(56);
        }
    }

    /**
     * Same x as the money ball's rack slot, two rows past the foot spot: footSpot.x + 3.464 *
     * (radius + coinGap). Example: radius + coinGap of 1 gives footSpot.x + 3.464.
     */
    protected float MoneyBallXPos() {
        return footSpot.x + 2 * Utils.sqrtf(3.0f) * (PoolBall.radius + coinGap);
    }

    /**
     * Puts the money ball back at its rack spot on y = 0. For each active ball in index order, it
     * slides right by one radius while that ball is closer than PoolBall.dee2 in squared distance,
     * and wraps x to 0 once x reaches footSpot.x * 2 minus a radius.
     */
    protected void SpotMoneyBall() {

        float x = MoneyBallXPos();
        float y = 0.0f;

        for (int i = 0; i < MAXCOINS; i++) {
            if (aCoins[i].eActive == Coin.Status.Active) {
                do {
                    float dx = aCoins[i].pos.x - x, dy = aCoins[i].pos.y - y;
                    if (dx * dx + dy * dy < PoolBall.dee2) {
                        x += PoolBall.radius;
                        if (x >= footSpot.x * 2 - PoolBall.radius) {
                            x = 0.0f;
                        }
                        continue;
                    }
                    break;
                } while (true);
            }
        }// for

        // Resting height and Active status are restored before the final position goes to
        // AddMarshalCoin.
        aCoins[moneyBallIdx].curBaseY = aCoins[moneyBallIdx].boardBaseY;
        aCoins[moneyBallIdx].eActive = Coin.Status.Active;

        AddMarshalCoin(moneyBallIdx, x, y, Coin.Status.Active);
    }

    /**
     * Judges a stroke in a fixed order: time-out, push-out, hand-over, then fouls and outcome.
     * Each early path returns after choosing the next player, so no foul rules apply to a push-out
     * or a handed-over stroke.
     */
    void AnalyzeStrokeOutcome() {

        boolean bPushOutCalled = false;
        boolean bOpponentForcedToShoot = false;
        // calledBall is copied to locals and reset to -1 first, so every path below, early returns
        // included, leaves no call pending.
        if (calledBall == -2) {
            bPushOutCalled = true;
            calledBall = -1;
        } else if (calledBall == -3) {
            bOpponentForcedToShoot = true;
            calledBall = -1;
        }

        // A timed-out shot forfeits the turn with the cue ball to be placed: ballInHand is 1 on a
        // break and 2 otherwise. It returns before the break counter, scoring and
        // ClearPocketedCoins.
        if (shotTimedOut) {
            StringBuilder msg = new StringBuilder(_S(R.string.failed_execute_shot));
            String sPlayer = GetPlayerName(nCurPlayer);
            String sMsg = (sPlayer == "You") ? _S(R.string.forfeit_turn) : (sPlayer + " " + _S(R.string.forfeits_turn));
            msg.append(sMsg);
            SetStatusMsg(msg.toString(), 1);

            aCoins[0].SetActive(Coin.Status.RePosition);
            ballInHand = breakingShot ? 1 : 2;
            AssignNextPlayer(false);
            return;
        }

        GameBoard.GameState nextState = GameBoard.GameState.eContinueBoard;

        // The break counter drops once per opening shot and never goes below zero.
        if (bOpeningShot) {
            if (nNumBreakShots > 0) {
                nNumBreakShots--;
            }
        }

        // scratch and money ball status
        boolean bScratch = (aCoins[0].eActive == Coin.Status.InPocket), b9Sunk = (aCoins[moneyBallIdx].eActive == Coin.Status.InPocket);
        boolean bContinue = false;
        StringBuilder msg = new StringBuilder();
        // nLowestBall is the lowest active ball, the next legal target, and nLowestPottedBall is
        // the lowest ball with InPocket status; each stays -1 if there is none. Each pocketed ball
        // scores 1 and the money ball 2, so sinking 3 and 9 gives nPoints 3.
        int nPoints = 0, nLowestBall = -1, nLowestPottedBall = -1;

        if (bScratch) {
            msg.append(_S(R.string.foul_scratch));
        }

        for (int i = 1; i < MAXCOINS; i++) {

            if (nLowestBall == -1) {
                if (aCoins[i].eActive == Coin.Status.Active) {
                    nLowestBall = i;
                }
            }

            if (aCoins[i].eActive == Coin.Status.InPocket) {
                if (nLowestPottedBall == -1) {
                    nLowestPottedBall = i;
                }
                nPoints += i == moneyBallIdx ? 2 : 1;
            }
        }

        // During a push-out only a scratch is penalised, with ball in hand, and a sunk money ball
        // is re-spotted instead of winning. The opponent then gets the option to hand the shot
        // back.
        if (bPushOutCalled) {

            if (bScratch) {
                SetStatusMsg(_S(R.string.foul_scratch), 1);
                aCoins[0].SetActive(Coin.Status.RePosition);
                ballInHand = 2;
            }
            if (b9Sunk) {
                SpotMoneyBall();
                if (nLowestBall == -1) {
                    nLowestBall = moneyBallIdx; // the re-spotted money ball is the only one left
                    nextBall = nLowestBall;
                }
            }
            // nextBall takes the lowest active ball; if the re-spotted money ball is the only one
            // left, the block above has already set nLowestBall to it.
            canCallPushOut = false;
            canForceOpponentToShoot = true;
            bOpeningShot = breakingShot = false;
            nextBall = nLowestBall;

            ClearPocketedCoins(); // prepare for opponent stroke

            UpdateCashValue(bScratch ? -1 : 0); // balls pocketed during a push-out earn nothing

            AssignNextPlayer(false);
            return;
        }// if

        // After a hand-over the turn passes with no foul check or scoring, and the hand-over
        // cannot be offered again.
        if (bOpponentForcedToShoot) {
            canForceOpponentToShoot = false;
            AssignNextPlayer(false);
            return;
        }// if

        // These checks compare against nextBall from before the stroke. It moves to the new lowest
        // ball only further down, so that order must be kept.
        if (firstCollIdx == -1) {
            msg.append(_S(R.string.foul_fail_strike));
        } else if (firstCollIdx != nextBall) {
            msg.append(_S(R.string.foul_lowest));
        }

        // On a break, bit 31 of wallCollBits alone gives the cue-rail foul. Otherwise, if nothing
        // was potted, set bits 1 to 30 are counted up to four, shifting wallCollBits in place, and
        // fewer than four gives the four-rail foul. Example: 0b10110 has bits 1, 2 and 4 set, so
        // cnt is 3 and the break is a foul.
        if (breakingShot) {

            if ((wallCollBits & Integer.MIN_VALUE) != 0) {
                msg.append(_S(R.string.foul_cue_rail_rack));
            } else if (nLowestPottedBall == -1) {
                int cnt = 0;
                wallCollBits &= 0x7FFFFFFE;
                while (wallCollBits != 0) {
                    if ((wallCollBits & 1) != 0) {
                        if (++cnt >= 4) {
                            break;
                        }
                    }
                    wallCollBits >>= 1;
                }
                if (cnt < 4) {
                    msg.append(_S(R.string.foul_four_rail));
                }
            }// else
        } else if ((nLowestPottedBall == -1) && ((wallCollBits & Integer.MAX_VALUE) == 0)) {
            // Outside the break, potting nothing with no bit from 0 to 30 of wallCollBits set adds
            // the one-rail foul.
            msg.append(_S(R.string.foul_one_rail2));
        }

        // Several foul texts may be joined in msg; any text at all means a foul.
        boolean bFoul = (msg.length() > 0);

        nextBall = nLowestBall;

        // The foul count belongs to the shooter's team. A clean stroke resets it, a foul raises it
        // up to a cap of 3, and reaching 3 ends the frame in the opponent's favour.
        GameBoard.Team curTeam = arrTeams[arrPlayers[nCurPlayer].nTeamIdx];

        if (!bFoul) {
            curTeam.foulCount = 0;
        } else if (curTeam.foulCount < 3) {
            curTeam.foulCount++;
        }

        if (bFoul) {

            // DeclareGameOver sets nextBall to -1, overriding the assignment above.
            if (curTeam.foulCount >= 3) {
                DeclareGameOver(msg + _S(R.string.foul_3_consec_loss), 1 - nCurPlayer);
                nextState = GameBoard.GameState.eBoardOver;
            } else {
                // With fewer than three fouls, a sunk money ball comes back instead of counting,
                // and the opponent gets ballInHand 2.
                if (b9Sunk) {
                    SpotMoneyBall();
                    if (nLowestBall == -1) {
                        nLowestBall = moneyBallIdx; // the re-spotted money ball is the only one left
                        nextBall = nLowestBall;
                    }
                }
                SetStatusMsg(msg.substring(0, msg.length() - 1), 1); // drop the last character of the foul text
                aCoins[0].SetActive(Coin.Status.RePosition);
                ballInHand = 2;
            }
        } else {
            // A clean stroke that sinks the money ball wins outright, whatever else went in;
            // otherwise potting any ball lets the shooter continue.
            if (b9Sunk) {
                DeclareGameOver("", nCurPlayer);
                nextState = GameBoard.GameState.eBoardOver;
            } else {
                if (nLowestPottedBall != -1) {
                    bContinue = true;
                }
            }
        }// else

        // Points count only for clean strokes; a foul instead passes -1 to UpdateCashValue below.
        if (!bFoul) {
            curTeam.nTotalPoints += nPoints;
        }

        // The push-out becomes available on the shot right after a break, whether or not the break
        // fouled.
        if (breakingShot) {
            canCallPushOut = true;
        }
        bOpeningShot = breakingShot = false;

        // Personal records change only for the local player named "You", and only on clean strokes
        // that pocketed something.
        if (!bFoul && nCoinsPocketed > 0) {
            if (GetPlayerName(nCurPlayer) == "You") {
                if (GameSelection.maxBallsPottedInSingleStroke < nCoinsPocketed) {
                    GameSelection.maxBallsPottedInSingleStroke = nCoinsPocketed;
                }// if
                GameSelection.totalBallsPotted += nCoinsPocketed;
            }
        }

        ClearPocketedCoins();

        UpdateCashValue(bFoul ? -1 : nPoints);

        // On eContinueBoard the turn goes through AssignNextPlayer with bContinue; after game over
        // the state is set directly.
        if (nextState == GameBoard.GameState.eContinueBoard) {
            AssignNextPlayer(bContinue);
        } else {
            SetState(nextState);
        }
    }// AnalyzeStrokeOutcome()


    /**
     * Ends the frame. It clears nextBall, so no target ball is shown or followed, credits the
     * winner's team with a frame and shows the result. Win and loss statistics change only when
     * the opponent is not Self.
     */
    protected void DeclareGameOver(String msgIntro, int winningPlayerIdx) {

        nextBall = -1;
        arrTeams[arrPlayers[winningPlayerIdx].nTeamIdx].framesWon++;

        String sPlayer = GetPlayerName(winningPlayerIdx);

        if (msgIntro == null) {
            msgIntro = "";
        }

        if (sPlayer == "You") {
            SetStatusMsg(msgIntro + _S(R.string.you_win), 0);
            if (GameSelection.opponent != GameSelection.Opponent.Self) {
                GameSelection.UpdateStats(1, 0, 0);
            }
        } else {
            SetStatusMsg(msgIntro + sPlayer + " " + _S(R.string.wins), 0);
            if (GameSelection.opponent != GameSelection.Opponent.Self) {
                GameSelection.UpdateStats(0, 1, 0);
            }
        }
    }// DeclareGameOver()

    /**
     * Builds one player's score text with the name cut to 12 characters. Classic mode adds lines
     * for points, frames and fouls, with value and label swapped for player 1 so the two panels
     * mirror each other. Other modes give one line after a "~": Pts and points, the game name and
     * frames won, then F and the foul count.
     */
    protected String GetPlayerScore(int nPlayer) {

        StringBuilder sbPlayer = new StringBuilder();
        String sPlayer = GetPlayerName(nPlayer);
        int l = sPlayer.length();

        if (l > 12) {
            sbPlayer.append(sPlayer.substring(0, 12));
        } else {
            sbPlayer.append(sPlayer);
        }

        if (Settings.eScorePanelMode == Settings.ScorePanelMode.Classic) {

            sbPlayer.append("\n");

            if (nPlayer == 1) {
                sbPlayer.append(arrTeams[nPlayer].nTotalPoints).append("  ").append(_S(R.string.points));
            } else {
                sbPlayer.append(_S(R.string.points)).append("  ").append(arrTeams[nPlayer].nTotalPoints);
            }

            sbPlayer.append("\n");

            if (nPlayer == 1) {
                sbPlayer.append(arrTeams[nPlayer].framesWon).append("  ").append(GetGameName());
            } else {
                sbPlayer.append(GetGameName()).append("  ").append(arrTeams[nPlayer].framesWon);
            }

            sbPlayer.append("\n");

            if (nPlayer == 1) {
                sbPlayer.append(arrTeams[nPlayer].foulCount).append("  ").append(_S(R.string.fouls));
            } else {
                sbPlayer.append(_S(R.string.fouls)).append("  ").append(arrTeams[nPlayer].foulCount);
            }// else

        } else {
            sbPlayer.append("~");
            sbPlayer.append("Pts").append(" ").append(arrTeams[nPlayer].nTotalPoints);
            sbPlayer.append("  ").append(GetGameName()).append(" ").append(arrTeams[nPlayer].framesWon);
            sbPlayer.append("  ").append("F").append(" ").append(arrTeams[nPlayer].foulCount);
        }

        return sbPlayer.toString();
    }// GetPlayerScore()

    /**
     * Maps nextBall to its ball image; anything outside 1 to 10, such as -1 after game over, gives
     * no image. The image appears only on the current player's side.
     */
    protected void UpdateScorePanel() {

        int img1 = -1, img2 = -1, img3;

        switch (nextBall) {
            case 1:
                img3 = R.drawable.ball1;
                break;
            case 2:
                img3 = R.drawable.ball2;
                break;
            case 3:
                img3 = R.drawable.ball3;
                break;
            case 4:
                img3 = R.drawable.ball4;
                break;
            case 5:
                img3 = R.drawable.ball5;
                break;
            case 6:
                img3 = R.drawable.ball6;
                break;
            case 7:
                img3 = R.drawable.ball7;
                break;
            case 8:
                img3 = R.drawable.ball8;
                break;
            case 9:
                img3 = R.drawable.ball9;
                break;
            case 10:
                img3 = R.drawable.ball10;
                break;
            default:
                img3 = -1;
                break;
        }

        if (nCurPlayer == 0) {
            img1 = img3;
        } else if (nCurPlayer == 1) {
            img2 = img3;
        }

        SetScorePanelText(GetPlayerScore(0), GetPlayerScore(1), img1, img2);
    }// UpdateScorePanel()

    /**
     * Plans the computer's stroke, writing the cue ball base position to ret[0] and the stroke
     * vector to ret[1], and returns true. It works backwards from a pocket: the speed the object
     * ball needs there, the point where the cue ball must touch it, then a cue ball spot and
     * power. Looser options are tried when nothing fits.
     */
    boolean ComputeAutoplayerStroke(Vector2f[] ret) {

        Vector2f S, P, S1 = aCoins[0].pos.Clone(), B;
        // Speed estimates use the mean of PoolBall.friction and PoolBall.slipFric.
        float fric = (PoolBall.friction + PoolBall.slipFric) / 2.0f;

        autoPlayPointCount = 0;
        autoPlayerBlindStroke = false;
        // Scratch arrays for GetReboundPoints, six slots each: one pair for object-ball banks and
        // one for cue-ball banks.
        Vector2f[] aRefPoints = new Vector2f[6], aRefNormals = new Vector2f[6];
        Vector2f[] aRefPointsStriker = new Vector2f[6], aRefNormalsStriker = new Vector2f[6];
        int r, j, startingCoinIdx;
        float vP, vS, vC, sep2, maxAOI, minAOI, curAOI;
        Vector2f[] pockets = GetOffsetPocketPositions();
        boolean bIgnorePockets, bTryAllBalls, bTryReboundAtStrikingCoin, bTryReboundAtCue;

    restart:
        while (true) {

            // On a break the cue ball goes within ±40 in x and ±60 in y of the head spot. It is
            // driven at the foot spot with a vector 1.2 to 2.2 times the distance; a blind stroke
            // reaching restart takes the same path without the random offset.
            if (bOpeningShot || breakingShot || autoPlayerBlindStroke) {

                Vector2f C = headSpot.Clone();
                if (bOpeningShot || breakingShot) { // not when a general player is repositioning the cue
                    C.Translate2DInPlace(40 - (float) (Math.random() * 80.0), 60 - (float) (Math.random() * 120.0));
                }
                B = GetBaseLinePosition(C);
                P = footSpot.Clone();
                S = P.sub(B).mul(1.2f + (float) Math.random());

                autoPlayPoints[autoPlayPointCount++] = P;
                autoPlayPoints[autoPlayPointCount++] = B;
                break;
            }

            // start from the money ball and wrap around through the rest
            startingCoinIdx = moneyBallIdx;

            // sep2 is the squared centre distance of two touching balls, used to reject cue ball
            // spots that overlap a ball.
            sep2 = PoolBall.radius + PoolBall.radius;
            sep2 *= sep2;
            minAOI = curAOI = 45;
            maxAOI = 60;
            bIgnorePockets = bTryReboundAtCue = bTryReboundAtStrikingCoin = false;

        retry:
            while (true) {

                // A direction pair passes when its dot product is at least cosineAOI, the cosine
                // of the current largest cut angle. Example: 45 degrees gives about 0.707.
                float cosineAOI = Utils.cosf(Utils.DegToRad(curAOI));

                for (int i = 0, k = startingCoinIdx; i < moneyBallIdx; i++, k++) {

                    if (k >= MAXCOINS) {
                        k = 1; // restart loop for progressing in a circular fashion
                    }

                    // Any ball other than nextBall can be played only as a combination, with
                    // nextBall struck first.
                    bTryAllBalls = (k != nextBall);

                    if (aCoins[k].eActive != Coin.Status.Active) {
                        continue;
                    }

                    // The blind stroke aims at nextBall, or at k if nextBall is below 1, from
                    // where the cue ball lies, with a quarter to half of full power.
                    if (autoPlayerBlindStroke) {

                        if (nextBall >= 1) {
                            k = nextBall;
                        }

                        autoPlayPointCount = 0;
                        B = S1.Clone();
                        S = aCoins[k].pos.sub(B).UnitVector().mul(maxCuePower * maxCueTipOffset * (0.25f + 0.25f * (float) Math.random()));

                        Vector2f potPt = aCoins[k].pos.Clone();
                        autoPlayPoints[autoPlayPointCount++] = potPt;
                        autoPlayPoints[autoPlayPointCount++] = B;

                        // use a push-out or hand the shot over when either is available
                        if (canCallPushOut) {
                            CallPushout(true);
                        } else if (canForceOpponentToShoot) {
                            ForceOpponentToShoot(true);
                        }// else if

                        break retry;
                    }

                    // try the pockets from the nearest outwards for the ball being considered
                    short usedHoles = 0;
                    // usedHoles marks tried pockets as bits, so each pocket is tried at most once
                    // per ball. A pocket must have a clear path unless pockets are ignored or the
                    // object ball is banked, and when no pocket is left the search moves to the
                    // next ball.
                    while (true) {
                        autoPlayPointCount = 0;
                        int nearestHole = -1;
                        float nearestDist2 = 1e20f, d2;

                        for (int i1 = 0; i1 < NumPockets(); i1++) {

                            if (((1 << i1) & usedHoles) != 0) {
                                continue;
                            }

                            d2 = pockets[i1].sub(aCoins[k].pos).Length2();
                            if (d2 < nearestDist2 && (bIgnorePockets || bTryReboundAtStrikingCoin || IsCoinPathObstacleFree(aCoins[k].pos, pockets[i1], k))) {
                                nearestDist2 = d2;
                                nearestHole = i1;
                            }
                        }
                        if (nearestHole == -1) {
                            break;
                        }
                        usedHoles |= (1 << nearestHole);

                        P = pockets[nearestHole].Clone(); // trace back from the target pocket
                        // A random arrival speed of 4 to 7 at the pocket is the start of the chain
                        // of required speeds worked backwards.
                        vP = 4 + 3 * (float) Math.random();
                        int targetBall = k;
                        int tmpCalledBall = k;

                        autoPlayPoints[autoPlayPointCount] = P;

                        Vector2f P1 = P;
                        float vP1 = vP;
                        // pt keeps its place across passes of the do loop, so each pass tries the
                        // next rebound point.
                        int pt = -1, pointsCount;

                        pointsCount = GetReboundPoints(P1, aCoins[targetBall].pos, aRefPoints, aRefNormals, targetBall);

                        do {
                            // reflect the object ball path off a wall if needed
                            if (!bTryReboundAtCue && bTryReboundAtStrikingCoin && !bTryAllBalls) {

                                autoPlayPointCount = 1;

                                while (++pt < pointsCount) {

                                    if (aCoins[targetBall].pos.sub(aRefPoints[pt]).Length2() < PoolBall.radius * PoolBall.radius * 64) // keep the object ball at least 8 radii from the rebound point
                                    {
                                        continue;
                                    }// if

                                    if (!IsCoinPathObstacleFree(aCoins[targetBall].pos, aRefPoints[pt], targetBall) || !IsCoinPathObstacleFree(aRefPoints[pt], P1, targetBall)) {
                                        continue;
                                    }

                                    // The speed needed after the cushion becomes the speed before
                                    // it: the tangential part is kept and the normal part is
                                    // reversed and divided by eCush. Example: eCush 0.5 and a
                                    // normal part of 2 after impact need -4 before it.
                                    float vPost = MinRequiredInitVel(P1, aRefPoints[pt], vP1, fric);
                                    Vector2f vPostVec = P1.sub(aRefPoints[pt]).UnitVector().mul(vPost);
                                    Vector2f vPostVecAxis = aRefNormals[pt].mul(vPostVec.Dot(aRefNormals[pt]));
                                    Vector2f vPreVec = vPostVec.sub(vPostVecAxis).add(vPostVecAxis.div(-eCush));
                                    P = aRefPoints[pt];
                                    autoPlayPoints[autoPlayPointCount] = P;
                                    vP = vPreVec.Length();
                                    break;

                                }// while()

                                // Once every rebound point has been tried, this pocket is given
                                // up.
                                if (pt >= pointsCount) {
                                    break;
                                }
                            }

                            // combination shot: the next ball is driven into the target ball
                            if (bTryAllBalls && nextBall >= 1) {

                                // C1 is where nextBall must touch the target ball. The angle
                                // between nextBall's approach and the target's path must be within
                                // the limit and nextBall's path must be clear, or this pocket is
                                // given up. Speeds are chained back so nextBall becomes the ball
                                // the cue ball hits, with P moved to C1.
                                Vector2f C1 = StrikingCoinPreCollContactPos(PoolBall.radius, PoolBall.radius, P, aCoins[targetBall].pos);
                                Vector2f P2 = P;

                                autoPlayPointCount = 1;
                                Vector2f PC1 = P2.sub(C1).UnitVector();

                                int maxAOIColliderBall = -1;
                                float cosAOI = C1.sub(aCoins[nextBall].pos).UnitVector().Dot(PC1);
                                if (cosAOI >= cosineAOI) {
                                    maxAOIColliderBall = nextBall;
                                }

                                if (maxAOIColliderBall == -1 || !IsCoinPathObstacleFree(aCoins[maxAOIColliderBall].pos, C1, maxAOIColliderBall)) {
                                    break;
                                }

                                vC = MinRequiredInitVel(P2, aCoins[targetBall].pos, vP, fric);
                                vS = PreCollStrikingVel(vC, maxAOIColliderBall, targetBall);
                                float vInc = CalcIncidentVelFromProjection(vS, PC1, C1.sub(aCoins[maxAOIColliderBall].pos).UnitVector());
                                vS = MinRequiredInitVel(C1, aCoins[maxAOIColliderBall].pos, vInc, fric);
                                P = C1;
                                autoPlayPoints[autoPlayPointCount] = P;
                                targetBall = maxAOIColliderBall;
                                vP = vS;
                            }

                            // contact position of the cue ball on the target ball
                            Vector2f C = StrikingCoinPreCollContactPos(PoolBall.radius, PoolBall.radius, P, aCoins[targetBall].pos);
                            // autoPlayPoints holds, in order, the pocket, any rebound or
                            // combination point, this contact point, then the cue-side points.
                            autoPlayPointCount++;
                            autoPlayPoints[autoPlayPointCount] = C;

                            // Cue-ball bank: each rebound point between C and the cue ball is
                            // tried. The cut at contact must be within the limit unless pockets
                            // are ignored, and both legs must be clear. Speeds go back through the
                            // cushion as for object-ball banks, power is fixed at 0.8 of full, and
                            // CheckActualTrajectory receives the stroke before the search ends.
                            if (bTryReboundAtCue && !bTryAllBalls) {

                                autoPlayPointCount++;

                                Vector2f B1 = S1;
                                r = -1;
                                int pointsCount1 = GetReboundPoints(C, B1, aRefPointsStriker, aRefNormalsStriker, 0);

                                while (++r < pointsCount1) {

                                    Vector2f RC = C.sub(aRefPointsStriker[r]).UnitVector();
                                    Vector2f CP = P.sub(C).UnitVector();

                                    if (!bIgnorePockets && RC.Dot(CP) < cosineAOI
                                            || !IsCoinPathObstacleFree(B1, aRefPointsStriker[r], 0)
                                            || !IsCoinPathObstacleFree(aRefPointsStriker[r], C, 0)) {
                                        continue;
                                    }

                                    vC = MinRequiredInitVel(P, aCoins[targetBall].pos, vP, fric);
                                    vS = PreCollStrikingVel(vC, cueBallIdx, targetBall);
                                    float vInc = CalcIncidentVelFromProjection(vS, CP, RC);
                                    float vPostR = MinRequiredInitVel(C, aRefPointsStriker[r], vInc, fric);
                                    Vector2f vPostRVec = RC.UnitVector().mul(vPostR);
                                    Vector2f vPostRVecAxis = aRefNormalsStriker[r].mul(vPostRVec.Dot(aRefNormalsStriker[r]));
                                    Vector2f vPreRVec = vPostRVec.sub(vPostRVecAxis).add(vPostRVecAxis.div(-eCush));

                                    autoPlayPoints[autoPlayPointCount++] = aRefPointsStriker[r];
                                    MinRequiredInitVel(aRefPointsStriker[r], B1, vPreRVec.Length(), fric);
                                    B = B1;
                                    S = aRefPointsStriker[r].sub(B1).UnitVector().mul(maxCuePower * maxCueTipOffset * 0.8f);
                                    autoPlayPoints[autoPlayPointCount++] = B1;

                                    CheckActualTrajectory(S, cueBallIdx, C);

                                    if (useCallShot && nextBall != moneyBallIdx) {
                                        calledBall = tmpCalledBall;
                                        calledPocket = nearestHole;
                                    }
                                    break retry;
                                }// while
                            } else // otherwise hit the target ball directly from the most accommodating cue ball position
                            {
                                // The cue ball is used where it lies. With ball in hand there is
                                // one candidate per pair of ballInHandOffsets entries: backed off
                                // from C along the shot line by the even entry, shifted sideways
                                // by i2 * 2 + 1, then passed through GetBaseLinePosition. Example:
                                // i2 = 1 uses ballInHandOffsets[2] back and 3 to the side.
                                Vector2f S2 = S1.Clone();
                                Vector2f CP = P.sub(C).UnitVector(), CPNormal = CP.UnitNormal(), S2C;

                                int loops = 1;
                                if (aCoins[0].eActive == Coin.Status.RePosition) {
                                    loops = ballInHandOffsets.length / 2;
                                }

                                for (int i2 = 0; i2 < loops; i2++) {

                                    if (aCoins[0].eActive == Coin.Status.RePosition) {
                                        S2 = C.sub(CP.mul(ballInHandOffsets[i2 * 2]));
                                        S2.addInPlace(CPNormal.mul(i2 * 2 + 1));
                                        S2 = GetBaseLinePosition(S2);
                                    }
                                    S2C = C.sub(S2).UnitVector();

                                    // A candidate needs a cut within the limit (not checked when
                                    // pockets are ignored), no overlap with an active object ball
                                    // and a clear path to C.
                                    if (bIgnorePockets || S2C.Dot(CP) >= cosineAOI) {

                                        j = 1;

                                        // j stops early on an overlap, so reaching MAXCOINS means
                                        // no object ball overlaps.
                                        while (j < MAXCOINS) {
                                            if (aCoins[j].eActive == Coin.Status.Active) {
                                                if (S2.sub(aCoins[j].pos).Length2() < sep2) {
                                                    break;
                                                }
                                            }
                                            j++;
                                        }// while

                                        if (j == MAXCOINS && IsCoinPathObstacleFree(S2, C, cueBallIdx)) {

                                            vC = MinRequiredInitVel(P, aCoins[targetBall].pos, vP, fric);
                                            vS = PreCollStrikingVel(vC, cueBallIdx, targetBall);
                                            vC = CalcIncidentVelFromProjection(vS, CP, S2C);
                                            vS = MinRequiredInitVel(C, S2, vC, fric);
                                            B = S2;
                                            autoPlayPointCount++;
                                            autoPlayPoints[autoPlayPointCount++] = B;

                                            // Power is either a fixed share of full power (0.75,
                                            // or 0.65 with ball in hand) or the required speed vS
                                            // divided by a factor.
                                            if (autoPlayPointCount == 2) {
                                                S = S2C.mul(maxCuePower * maxCueTipOffset * 0.75f);
                                            } else if (aCoins[0].eActive == Coin.Status.RePosition) {
                                                S = S2C.mul(maxCuePower * maxCueTipOffset * 0.65f);
                                            } else {
                                                S = S2C.mul(vS / (autoPlayerBlindStroke ? 0.1f : 0.16f));
                                            }

                                            // Call-shot data is recorded only for targets other
                                            // than the money ball.
                                            if (useCallShot && nextBall != moneyBallIdx) {
                                                calledBall = tmpCalledBall;
                                                calledPocket = nearestHole;
                                            }
                                            break retry;
                                        }// if not overlapping with any coin
                                    }// if viable cut angle
                                }// for
                            }// else
                        } while (bTryReboundAtStrikingCoin && !bTryAllBalls);
                    }
                }

                // widen the search step by step when nothing was found
                if (curAOI < maxAOI) {
                    curAOI += 20;
                    continue;
                }

                // After the angle steps, the fallback order is: bank the object ball, bank the cue
                // ball, repeat at an 85 degree limit, ignore pockets, then a blind stroke. Each
                // stage starts at its minimum angle and rises by 20 while below its maximum.
                // Example: the first stage tries 45 and then 65, and stops because 65 is not below
                // 60.
                if (!bTryReboundAtCue && !bTryReboundAtStrikingCoin && !bIgnorePockets) {
                    bTryReboundAtStrikingCoin = true;
                    curAOI = minAOI;
                    continue;
                }
                if (!bTryReboundAtCue) {
                    bTryReboundAtCue = true;
                    bTryReboundAtStrikingCoin = false;
                    curAOI = minAOI;
                    continue;
                }
                if (curAOI < 85) {
                    bTryReboundAtCue = bTryReboundAtStrikingCoin = false;

                    maxAOI = minAOI = curAOI = 85;
                    continue;
                }
                if (!bIgnorePockets) {
                    bIgnorePockets = true;
                    bTryReboundAtCue = bTryReboundAtStrikingCoin = false;

                    maxAOI = minAOI = curAOI = 85;
                    continue;
                }
                if (!autoPlayerBlindStroke) {
                    autoPlayerBlindStroke = true;
                    bTryReboundAtCue = bTryReboundAtStrikingCoin = false;

                    minAOI = curAOI = 20;
                    continue;
                }
                // If the blind stage found no active ball, restart enters the first branch,
                // because autoPlayerBlindStroke stays set.
                continue restart;
            }
            break;
        }

        // add a bit of error to the stroke
        IntroduceAutoPlayerError(S);

        // B is where the cue ball stands and S is the stroke vector after the added error.
        ret[0] = B;
        ret[1] = S;
        return true;

    }// ComputeAutoplayerStroke()
}// PoolRegular9Ball class
