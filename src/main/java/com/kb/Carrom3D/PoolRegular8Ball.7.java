package com.kb.Carrom3D;

import com.kb.Carrom3D.GameSelection.GameSelection;

/**
 * 8-ball pool game board: cue tip offset, cue impulse and ball friction and
 * rolling updates, pocket detection, the foul and win rules for each stroke,
 * re-spotting balls, and the score panel.
 */
public class PoolRegular8Ball extends GameBoard
{
    Vector2f[] pockets = new Vector2f[6];
    float fallOffPocketDist2 = 0.0F;
    Vector2f footSpot = new Vector2f (0, 0);

    int tableOpen = 0 ; // 0 => table open, 1 => first player on solids, 2 => first player on stripes
    boolean breakingShot = true ;
    protected int cueBallIdx = 0 ;


    @Override
    boolean IsPerformingTwoFingerCueSpin()
    {
        return isPerformingTwoFingerCueSpin ;
    }

    @Override
    protected void setCueTipImpactOffset (int tipX, int tipY, boolean aMajor) // tipX and tipY are integers from 0 to 255
    {
        setCueTipImpactOffset (tipX, tipY, aMajor, true) ;
    }

    protected void setCueTipImpactOffset (int tipX, int tipY, boolean aMajor, boolean target) // tipX and tipY are integers from 0 to 255
    {
        float r = PoolBall.radius ;

        // Masking to the low byte first keeps out-of-range ints inside 0..255 before centring to
        // -128..127.
        tipX = (tipX & 0xFF) - 128 ; // centre the offsets around 0
        tipY = (tipY & 0xFF) - 128 ; // maximum _magnitude_ value = 128

        // 102 of the 128 half-range keeps the tip at most about 0.8 of the ball radius from
        // centre, so cueTipC below stays real and positive.
        float l = 102.0f * 102.0f ; // squared maximum distance of the tip from the ball centre
        float tmp = tipX * tipX + tipY * tipY ;
        // Past the limit, only one axis is clamped: aMajor keeps tipX and rescales tipY, otherwise
        // it keeps tipY. The clamped pair then lies on the 102-radius circle.
        if (tmp > l) {
            // adjust to get within allowed range
            if (aMajor)
                tipY = (tipY >= 0 ? +1 : -1) * (int)Utils.sqrtf (l - tipX * tipX) ;
            else
                tipX = (tipX >= 0 ? +1 : -1) * (int)Utils.sqrtf (l - tipY * tipY) ;
        }
        // Packs both offsets back into 0..255 bytes, X in the high byte and Y in the low byte. For
        // example, centred input (0,0) gives 128*256+128 = 32896.
        cueTipAB = ((tipX + 128) << 8) + tipY + 128 ;

        // Maps the ±128 integer range onto ±radius. With radius 1, tipX = 64 gives cueTipA = 0.5.
        float r_by_128 = r * (1.0f/128) ;
        cueTipA = tipX * r_by_128 ;
        cueTipB = tipY * r_by_128 ;

        // Depth of the contact point along the stroke axis. The clamp above keeps A²+B² ≤
        // (102/128)²·r², so the square root argument is never negative.
        cueTipC = Utils.sqrtf (r * r - cueTipA * cueTipA - cueTipB * cueTipB) ;

        if (target) {
            nTargetCueTipB = tipY + 128 ;
            fTargetCueTipB = cueTipB ;
        }
    }


    /*######################################################################
     * Apply cue impulse to coin
     ######################################################################*/
    @Override
    protected void ApplyCueImpulse (int pickedCoin)
    {
        Coin coin = aCoins [pickedCoin] ;

        // Stroke direction lies in the table plane (y is up); its length is the pull distance and
        // scales the impulse through s1len.
        Vector3f S = vector3fFactory.FetchInit (strokePt.x - coin.pos.x, 0, strokePt.y - coin.pos.y) ;
        Vector3f S1 = vector3fFactory.Fetch(), J = vector3fFactory.Fetch() ;
        float slen = S.Length() ;
        // A zero stroke length would divide by zero in the normalisation below, so it is treated
        // as an aborted shot along with timeouts.
        if (slen != 0 && !shotTimedOut && bStroke)
        {
            float theta = Utils.DegToRad (fCueTilt) ;

            // set up angular velocity, and translational velocity by impulse method
            S1.x = S.x ;
            // Tilting the cue points the approach vector downwards by tan(tilt) times the
            // horizontal length, so a jumped or massé stroke keeps its horizontal reach.
            S1.y = -slen * Utils.tanf (theta) ;
            S1.z = S.z ;
            S.mulInPlace (1.0f / slen) ;
            float s1len = S1.Length() ;
            S1.mulInPlace (1.0f / s1len) ; // normalize new approach S1 vector

            S.Cross (J, upVec) ;
            J.mulInPlace (cueTipA).addInPlace (S.mulInPlace (-cueTipC)) ;
            upVec.mul (S, cueTipB) ;
            J.addInPlace (S) ;
            J.mulInPlace (-1) ;

            float _x = PoolBall.radius * PoolBall.radius ;
            float x2 = cueTipB * Utils.cosf (theta) - cueTipC * Utils.sinf (theta) ;
            x2 = cueTipA * cueTipA + x2 * x2 ;
            // Impulse speed falls as the tip moves off centre: x2 is the squared lever arm, and
            // 4/3 + 2.5·x2/r² is the effective inverse mass. Centre-ball, level cue gives x2 = 0
            // and V = 1.5·s1len.
            float V =  (2.0f * s1len) / (1.33333f + 2.5f * x2/_x) ;
            // The break gets a stronger scale, larger again on boards with more than 10 balls.
            V *= (bOpeningShot ? (MAXCOINS > 10 ? 0.17f : 0.16f) : 0.11f) ;

            // set the translational component of velocity
            coin.vel.x = S1.x * V ;
            coin.vel.y = S1.z * V ;

            // and the angular component
            S1.Cross (coin.angVel, J).mulInPlace (2.5f * V / _x) ;

            coin.isMoving = true ;
            coin.isSlipping = true ;
            coin.impact = true ;
        }
        else // shot was aborted: the coin should be stationary
        {
            coin.vel.Clear() ;
            coin.angVel.clear() ;
            coin.isMoving = false ;
        }

        // Must match the number of Fetch calls above, which is three; the factory is released by
        // count, not per vector.
        vector3fFactory.Release (3) ; // don't forget to release the 3 created vectors
    }


    /*######################################################################
     * Update coin velocities at end of each frame
     ######################################################################*/
    @Override
    boolean UpdateFrameEndVelocities (int coinIdx) // returns "true" if any coin in the set of coins is still in motion, else "false"
    {
        boolean ret = false ;
        float fv2_2 = PoolBall.friction * PoolBall.friction ;
        float onebyrad = 1.0f / PoolBall.radius ;

        Coin coin ;
        Vector3f vel = vector3fFactory.Fetch(), vc = vector3fFactory.Fetch(), tmp = vector3fFactory.Fetch() ;

        // A negative index updates every ball; otherwise only the one given.
        int x0 = coinIdx < 0 ? 0 : coinIdx ;
        int x1 = coinIdx < 0 ? MAXCOINS : (coinIdx+1) ;
        for (int coinNo=x0; coinNo<x1; coinNo++)
        {
            coin = aCoins [coinNo] ;

            // Marks the frame time as fully consumed for this ball before the velocity update.
            coin.tframeRemain = -1.0f ;

            if (coin.eActive ==  Coin.Status.Active || coin.eActive ==  Coin.Status.ActiveInWell)
            {
                if (coin.isSlipping) // if this coin is spinning to get traction with the baseboard
                {
                    // get the velocity of the balls surface, relative to the board
                    vel.set (coin.vel.x, 0, coin.vel.y) ;
                    // Contact-point velocity is v − r(ω × up). Zero means pure rolling, and then
                    // the slipping phase ends.
                    coin.angVel.Cross (vc, upVec).mulInPlace (-PoolBall.radius).addInPlace (vel) ;

                    float vlen2 = vc.Length2() ;
                    // Slipping also ends when the contact velocity reverses against last frame's
                    // direction, so friction never overshoots into the opposite slide. This check
                    // is skipped on the impact frame, whose lastContactVel is stale.
                    if (vlen2 < 1e-5f || (!coin.impact && coin.lastContactVel.Dot (vc) <= 0)) {
                        coin.isSlipping = false ; // no more slipping
                        coin.lastContactVel.clear() ;
                    }
                    else {
                        ret = true ;

                        vlen2 = Utils.sqrtf (vlen2) ;
                        vc.mulInPlace (1.0f / vlen2) ;

                        coin.lastContactVel.CopyOf (vc) ; // store the direction of contact velocity

                        // Sliding friction is weakened below unit contact speed and capped at that
                        // speed, so one step can bring the slide to zero but never reverse it.
                        float f1 = PoolBall.slipFric * Math.min (1.0f, vlen2) ;
                        if (f1 > vlen2) {
                            f1 = vlen2 ;
                            coin.isSlipping = false ; // no more slipping
                        }
                        f1 = -f1 ; // want opposite direction

                        // Friction torque on a solid sphere changes spin 2.5 times as much per
                        // unit radius as it changes linear speed.
                        vc.Cross (tmp, upVec).mulInPlace (2.5f * f1 / PoolBall.radius) ; // multiply by 2.5f for solid sphere
                        coin.angVel.addInPlace (tmp.mulInPlace (tc)) ;

                        vc.mul (tmp, f1) ;
                        coin.vel.x += tmp.x * tc ;
                        coin.vel.y += tmp.z * tc ;
                    }
                    coin.impact = false ; // no longer in impact frame
                }

                // apply baseboard frictional deceleration to the coin. 
                if (!coin.isSlipping && coin.isMoving) {
                    // Once rolling, spin about the horizontal axes is fully determined by v/r, so
                    // it is reset and rebuilt only from the new velocity.
                    coin.angVel.x = coin.angVel.z = 0 ; // rolling components are rebuilt from the velocity below
                    float vlen2 = coin.vel.Length2() ;
                    // Speeds at or below one frame's friction decrement stop dead instead of
                    // reversing.
                    if (vlen2 > fv2_2) {
                        ret = true ;
                        float vlen = Utils.sqrtf (vlen2) ;
                        float f = PoolBall.friction * tc ;
                        coin.vel.Shrink (f, vlen) ; // linear velocity decrement by board friction
                        coin.angVel.x = coin.vel.y * onebyrad ;
                        coin.angVel.z = -coin.vel.x * onebyrad ;
                    }
                    else
                        coin.ClearVel() ;
                }

                // apply frictional deceleration to sideway spin
                float f = 0.008f * tc ;
                // Side spin decays at a fixed rate and snaps to zero inside ±f, so it cannot
                // oscillate around zero.
                if (coin.angVel.y >= f) {
                    coin.angVel.y -= f ;
                    ret = true ;
                }
                else if (coin.angVel.y <= -f) {
                    coin.angVel.y += f ;
                    ret = true ;
                }
                else
                    coin.angVel.y = 0 ;
            }
        }

        vector3fFactory.Release (3) ; // don't forget to release the 3 created vectors
        return ret ;
    }

    //******************************************************************
    @Override
    float getDee2 (int idx) { return PoolBall.dee2 ; }
    //******************************************************************

    @Override
    public void UpdateCoinPositions (int coinIdx)
    {
        int x0 = coinIdx < 0 ? 0 : coinIdx ;
        int x1 = coinIdx < 0 ? MAXCOINS : (coinIdx+1) ;

        for (int coinNo=x0; coinNo<x1; coinNo++)
        {
            if (aCoins [coinNo].eActive == Coin.Status.Active && aCoins [coinNo].isMoving)
            {
                float nx = aCoins [coinNo].pos.x + aCoins [coinNo].vel.x * tc0 ;
                float ny = aCoins [coinNo].pos.y + aCoins [coinNo].vel.y * tc0 ;

                aCoins [coinNo].pos.x = nx ;
                aCoins [coinNo].pos.y = ny ;

                // pick the nearest pocket from the region of the table the coin is in
                int xa = (int)nx ;
                int ya = (int)ny ;
                int k ;
                if (xa < -50)
                    k = ya > 0 ? 1 : 2 ;
                else if (xa > 50)
                    k = ya > 0 ? 5 : 4 ;
                else
                    k = ya > 0 ? 0 : 3 ;
                float dx = pockets [k].x - aCoins [coinNo].pos.x ;
                float dy = pockets [k].y - aCoins [coinNo].pos.y ;
                float d2 = dx * dx + dy * dy ;

                // Only the nearest pocket is tested, so fallOffPocketDist2 has to be smaller than
                // the region split would mis-assign.
                if (d2 < fallOffPocketDist2)
                {
                    aCoins [coinNo].SetActive (Coin.Status.InPocket) ;
                    aCoins [coinNo].fallingInPocket = 1 ;

                    aCoins [coinNo].pocketCenter.CopyOf (pockets [k]) ;

                    // Stores the offset from the ball to the pocket centre, used for the fall
                    // animation.
                    pockets [k].sub (aCoins [coinNo].pos, aCoins [coinNo].pocketVector) ;

                    // The pocket order list holds at most 24 entries; further pots still sink but
                    // are not recorded.
                    if (nCoinsPocketed < 24)
                        aPocketedOrder [nCoinsPocketed++] = coinNo ;

                    // Sounds play only on the full-table update, not on single-ball sub-steps.
                    if (coinIdx < 0) {
                        PlaySound (getBallPocketSound(), 100) ;
                        if (coinNo == cueBallIdx)
                            PlaySound (101, 100) ;
                    }
                }
            }
        }
    }

    int getBallPocketSound() { return 9 ; }


    @Override
    void AnalyzeStrokeOutcome()
    {
        // If the shot timed out, the player forfeits the turn.
        if (shotTimedOut)
        {
            StringBuilder msg = new StringBuilder (_S (R.string.failed_execute_shot)) ;
            String name = GetPlayerName (nCurPlayer) ;
            // Reference comparison: this only matches when GetPlayerName returns that same literal
            // instance.
            if (name == "You")
                msg.append (_S (R.string.forfeit_turn)) ;
            else
                msg.append (name).append (" ").append (_S (R.string.forfeits_turn)) ;

            SetStatusMsg (msg.toString(), 1) ;
            aCoins [cueBallIdx].SetActive (Coin.Status.RePosition) ;
            // 1 keeps ball-in-hand behind the head string during the break phase; 2 allows
            // anywhere.
            ballInHand = breakingShot ? 1 : 2 ;    // inhand for break, otherwise can be anywhere on table 
            AssignNextPlayer (false) ;
            return ;
        }


        GameState nextState = GameState.eContinueBoard ;
        // Let's analyse the state of the coins on the board to determine further action to take
        if (bOpeningShot && nNumBreakShots > 0) {
            --nNumBreakShots ;
        }

        // Ball 8 is the 8-ball; indices 1..7 are solids and 9 and up are stripes.
        boolean bCueBallSunk = aCoins [cueBallIdx].eActive == Coin.Status.InPocket, ball8Pocketed = aCoins [8].eActive == Coin.Status.InPocket, bPlayAgain = false ;
        StringBuilder msg = new StringBuilder() ;
        int lowestActiveBall = -1, lowestPottedBall = -1, activeBallCount = 0, activeSolidBallCount = 0, activeStripedBallCount = 0, pottedBallCount = 0 ;
        boolean foul = false ;
        int pointsSolid = 0, pointsStriped = 0 ;

        // Counts are gathered only when something was struck; otherwise all counts stay at their
        // initial values.
        if (firstCollIdx != -1) {   // -1 means we failed to hit anything
            for (int i=1; i<MAXCOINS; ++i) {
                if (aCoins [i].eActive == Coin.Status.Active) {
                    if (lowestActiveBall == -1)
                        lowestActiveBall = i ;
                    ++activeBallCount ;
                    if (i < 8)
                        ++activeSolidBallCount ;
                    else if (i > 8)
                        ++activeStripedBallCount ;
                }
                if (aCoins [i].eActive == Coin.Status.InPocket) {
                    if (lowestPottedBall == -1)
                        lowestPottedBall = i ;
                    ++pottedBallCount ;
                    if (i < 8)
                        ++pointsSolid ;
                    else if (i > 8)
                        ++pointsStriped ;
                }
            }
        }
        if (bCueBallSunk)
        {
            foul = true ;
            msg.append (_S (R.string.foul_scratch)) ;
        }

        if (firstCollIdx == -1) { // means we failed to hit anything
            foul = true ;
            msg.append (_S (R.string.foul_fail_strike)) ;
        }

        if (breakingShot) {
            // Bit 31 set on the break is a foul of its own and skips the four-rail and potting
            // checks.
            if ((wallCollBits & 0x80000000) != 0) {
                foul = true ;
                msg.append (_S (R.string.foul_cue_rail_rack)) ;
            }
            else if (lowestPottedBall == -1) { // failed to pot any ball
                int cnt = 0 ;
                // Bit 31 marks a cue-ball rail contact before the rack was hit and is dealt with
                // above; bit 0 is dropped too, so only bits 1..30 count as rail contacts towards
                // the required four.
                wallCollBits &= 0x7FFFFFFE ; // ignore the top bit and bit 0
                // Counts set bits and stops early at 4, so at most 30 shifts are needed; the top
                // bit is already cleared, so the right shift never drags in sign bits.
                while (wallCollBits != 0) { // count how many rail contacts
                    if ((wallCollBits & 0x0001) != 0) {
                        if (++cnt >= 4)
                            break ;
                    }
                    wallCollBits >>= 1 ;
                }
                if (cnt < 4) { // didn't make the required four rail contacts
                    foul = true ;
                    msg.append (_S (R.string.foul_four_rail)) ;
                }
            }
            else {
                if (!foul)
                    bPlayAgain = true ; // pocketed something legally
            }
            // An 8-ball pocketed on the break is re-spotted rather than ending the frame.
            if (ball8Pocketed) {
                msg.append (_S (R.string.respot_8)) ;
                ReSpot8Ball() ;
            }
        }
        else { // Not breaking shot
            // let's determine the type of foul that was made
            boolean b1 = (tableOpen == 1 && nCurPlayer == 1 && firstCollIdx <= 7), // second player on stripes first struck a solid
                    b2 = (tableOpen == 1 && nCurPlayer == 0 && firstCollIdx >= 9), // first player on solids first struck a stripe
                    b3 = (tableOpen == 2 && nCurPlayer == 1 && firstCollIdx >= 9), // second player on solids first struck a stripe
                    b4 = (tableOpen == 2 && nCurPlayer == 0 && firstCollIdx <= 7), // first player on stripes first struck a solid
                    b5 = tableOpen == 1 && firstCollIdx == 8 &&
                        ((nCurPlayer == 0 && activeSolidBallCount > 0) || (nCurPlayer == 1 && activeStripedBallCount > 0)),                // 8-ball struck first while own group still on the table
                    b6 = tableOpen == 2 && firstCollIdx == 8 &&
                        ((nCurPlayer == 1 && activeSolidBallCount > 0) || (nCurPlayer == 0 && activeStripedBallCount > 0)) ;               // 8-ball struck first while own group still on the table

            if (b1 || b2 || b3 || b4 || b5 || b6) {
                foul = true ;
                msg.append (_S (R.string.foul_first_legal)) ;
            }

            // Masking off bit 31 means any rail contact from bits 0..30 satisfies the "pot or hit
            // a rail" rule after the break.
            if (lowestPottedBall == -1 && (wallCollBits & 0x7FFFFFFF) == 0) {
                foul = true ;
                msg.append (_S (R.string.foul_one_rail2)) ;
            }

            // let's determine whether the game is already over - someone pocketed the 8 ball.
            int winner = -1 ;
            if (ball8Pocketed) {
                boolean b7 = (tableOpen == 1 && (nCurPlayer == 0 && activeSolidBallCount > 0 || nCurPlayer == 1 && activeStripedBallCount > 0)),    // sinking 8 while own group still on the table
                        b8 = (tableOpen == 2 && (nCurPlayer == 1 && activeSolidBallCount > 0 || nCurPlayer == 0 && activeStripedBallCount > 0)) ;   // sinking 8 while own group still on the table
                // Potting the 8 before groups are set, with own group left, or together with
                // another ball counts as a foul.
                if (tableOpen == 0 || b7 || b8 || pottedBallCount > 1) {
                    foul = true ;
                    msg.append (_S (R.string.foul_8_illegal)) ;
                }

                // Any foul in the stroke, including scratches found earlier, hands the frame to
                // the opponent.
                if (foul) // a foul while sinking the 8 loses the frame
                    winner = 1 - nCurPlayer ;
                else
                    winner = nCurPlayer ;
            }

            if (winner != -1) {
                // first up, cash out points for winner
                arrTeams [arrPlayers [winner].nTeamIdx].nTotalPoints += 3 ;

                // When the opponent fouled, the winner is also credited for their whole group: 10
                // if groups were never set.
                if (winner != nCurPlayer) {
                    if (tableOpen == 0)
                        arrTeams [arrPlayers [winner].nTeamIdx].nTotalPoints += 10 ;
                    else if ((tableOpen == 1 && winner == 0) || (tableOpen == 2 && winner == 1)) // winner plays solids
                        arrTeams [arrPlayers [winner].nTeamIdx].nTotalPoints += activeSolidBallCount + pointsSolid ;
                    else if ((tableOpen == 1 && winner == 1) || (tableOpen == 2 && winner == 0)) // winner plays stripes
                        arrTeams [arrPlayers [winner].nTeamIdx].nTotalPoints += activeStripedBallCount + pointsStriped ;
                }

                arrTeams [arrPlayers [winner].nTeamIdx].framesWon++ ;
                nextState = GameState.eBoardOver ; // game over - for this frame
                String name =GetPlayerName (winner) ;
                if (name == "You") {
                    msg.append (_S (R.string.you_win)) ;
                    if (GameSelection.opponent != GameSelection.Opponent.Self)
                        GameSelection.UpdateStats (1, 0, 0) ;
                }
                else {
                    msg.append (name).append (" ").append (_S (R.string.wins)) ;
                    if (GameSelection.opponent != GameSelection.Opponent.Self)
                        GameSelection.UpdateStats (0, 1, 0) ;
                }
            }
            else if (lowestPottedBall != -1) { // game continues
                // Are we entitled to "play again"?
                if (!foul) {
                    if (tableOpen == 0) {
                        bPlayAgain = true ;
                        if ((nCurPlayer == 0 && lowestPottedBall <= 7) || (nCurPlayer == 1 && lowestPottedBall >= 9)) // first legal pot decides the groups
                            tableOpen = 1 ; // first player on solids
                        else if ((nCurPlayer == 1 && lowestPottedBall <= 7) || (nCurPlayer == 0 && lowestPottedBall >= 9))
                            tableOpen = 2 ; // first player on stripes
                    }
                    else {
                        boolean b9 = (tableOpen==1 && ((nCurPlayer == 0 && pointsSolid > 0) || (nCurPlayer == 1 && pointsStriped > 0))), b10 = (tableOpen==2 && ((nCurPlayer == 1 && pointsSolid > 0) || (nCurPlayer == 0 && pointsStriped > 0))) ;
                        if (b9 || b10)
                            bPlayAgain = true ;
                    }
                }
                if (tableOpen != 0) {
                    if (tableOpen == 1) {
                        // Balls of a group score for their owner, except that the shooter loses
                        // their own group's points on a foul.
                        if (nCurPlayer == 1 || !foul) // p1=0->solids, p2=1->stripes
                            arrTeams [arrPlayers [0].nTeamIdx].nTotalPoints += pointsSolid ;
                        if (nCurPlayer == 0 || !foul)
                           arrTeams[arrPlayers[1].nTeamIdx].nTotalPoints += pointsStriped ;
                    }
                    else if (tableOpen == 2) {
                        if (nCurPlayer == 0 || !foul) // p1 -> stripes, p2 -> solids
                            arrTeams[arrPlayers[1].nTeamIdx].nTotalPoints += pointsSolid ;
                        if (nCurPlayer == 1 || !foul)
                            arrTeams[arrPlayers[0].nTeamIdx].nTotalPoints += pointsStriped ;
                    }
                }
            }
        }

        if (msg.length() > 0)
            SetStatusMsg (msg.substring (0, msg.length()-1), foul ? 1 : 0) ;

        // Ball in hand follows a foul only while the frame goes on.
        if (nextState == GameState.eContinueBoard && foul) {
            aCoins [cueBallIdx] .SetActive (Coin.Status.RePosition) ;
            ballInHand = breakingShot ? 1 : 2 ; // inhand for break, otherwise can be anywhere on table 
        }

        // Both flags are cleared after every analysed stroke, so break rules apply to one stroke
        // only.
        bOpeningShot = false ; // disable force break
        breakingShot = false ; // now is regular shot

        if (!foul && nCoinsPocketed > 0 && GetPlayerName (nCurPlayer) == "You") {
            if (GameSelection.maxBallsPottedInSingleStroke < nCoinsPocketed)
                GameSelection.maxBallsPottedInSingleStroke = nCoinsPocketed ;
            GameSelection.totalBallsPotted += nCoinsPocketed ;
        }

        // we can now safely erase marshal for the potted coins
        ClearPocketedCoins() ;

        // A foul costs one cash point; a legal stroke earns the shooter's own group pots.
        int cashPoints = foul ? -1 : 0 ;
        if (!foul) {
            if ((tableOpen == 1 && nCurPlayer == 0) || (tableOpen == 2 && nCurPlayer == 1))
                cashPoints = pointsSolid ;
            else if ((tableOpen == 2 && nCurPlayer == 0) || (tableOpen == 1 && nCurPlayer == 1))
                cashPoints = pointsStriped ;
        }
        UpdateCashValue (cashPoints) ;

        if (nextState == GameState.eContinueBoard)
            AssignNextPlayer (bPlayAgain) ;
        else
            SetState (nextState) ;
    }

    /**
     * Steps along the long axis by one radius until no active ball lies within a ball diameter. It
     * wraps to x = 0 near the far end and loops until a spot is found.
     */
    void ReSpotBall (int coinIdx, float xStart)
    {
        float x = xStart, y = 0 ;

        boolean clear ;
        do {
            // first ensure that the spot is clear
            clear = true ;
            for (int i=0; i<MAXCOINS; i++) {
                if (aCoins [i] .eActive == Coin.Status.Active) {
                    float dx = aCoins [i] .pos.x - x ;
                    float dy = aCoins [i] .pos.y - y ;
                    float d2 = dx * dx + dy * dy ;
                    if (d2 < PoolBall.dee2) {
                        clear = false ;
                        break ;
                    }
                }
            }
            if (clear) {
                // place coin at this spot
                aCoins [coinIdx] .curBaseY = aCoins [coinIdx] .boardBaseY ;
                aCoins [coinIdx] .eActive = Coin.Status.Active ;
                AddMarshalCoin (coinIdx, x, y, Coin.Status.Active) ;
            }
            else {
                x += PoolBall.radius ;
                // Wraps before the spot would go past the mirror of the foot spot, less one
                // radius.
                if (x >= 2.0f * footSpot.x - PoolBall.radius)
                    x = 0 ;
            }
        } while (!clear) ;
    }

    void ReSpot8Ball()
    {
        // Starts the search two row-spacings (2·√3·(r+gap)) beyond the foot spot, which is where
        // the rack's middle lies.
        ReSpotBall (8, footSpot.x + 2.0f * Utils.sqrtf (3.0f) * (PoolBall.radius + coinGap)) ;
    }

    @Override
    protected void UpdateScorePanel()
    {
        int img1 = R.drawable.snkr_col, img2 = img1 ;

        if (tableOpen == 1) {
            img1 = R.drawable.pool_sol ;
            img2 = R.drawable.pool_stp ;
        }
        else if (tableOpen == 2) {
            img1 = R.drawable.pool_stp ;
            img2 = R.drawable.pool_sol ;
        }

        String s1 = GetPlayerScore (0) ;
        String s2 = GetPlayerScore (1) ;
        // Only the shooter's side shows the group icon; -1 hides the other side's icon.
        SetScorePanelText (s1, s2, (nCurPlayer == 0 ? img1 : -1), (nCurPlayer == 1 ? img2 : -1)) ;
    }
}
