/*
 * Runs a snooker-style practice drill in which the table starts empty and the player lays out
 * object balls by hand before each shot. ArrangeForOpeningShot hides every ball and shows
 * instructions. Touches then go through PickCoin, MoveCoin and DropCoin, which place a random
 * hidden ball at a tapped point, drag a picked ball, or remove a tapped ball, with
 * GetBaseLinePosition keeping each placement inside the cushions. After each stroke
 * AnalyzeStrokeOutcome treats a pocketed cue ball as the only foul, and AssignNextPlayer gives the
 * shot back to the same player and hides pocketed object balls again. pickedObjectBall is the
 * state that picking, dragging and dropping share.
 */
package com.kb.Carrom3D;

import android.opengl.Matrix;
import android.view.MotionEvent;

import com.kb.Carrom3D.GameSelection.GameSelection;
import com.kb.Carrom3D.Settings.Settings;

public class SnookerDrill2 extends Snooker10 {
  /**
   * Index of the ball picked by TryPickObjectBall for dragging or removal, or -1 for none; it is
   * cleared after each drop and each stroke.
   */
  protected int pickedObjectBall = -1;

 
  SnookerDrill2() {
    displayShowMotionButton = true;
    canConcede = false;
  }

  @Override
  String GetGameSvrBoardType() {
    return "SnookerDrill2";
  }
  
  @Override
  public void ArrangeForOpeningShot() {
    bOpeningShot = false;
    breakingShot = false;
    rackConfig = "";

    // initialize the rotation matrix so that the front face of the coin is facing up.
    // This rotation brings the coin into the x-z plane with the front facing up.
    MatrixF tmpM1 = matrixFFactory.Fetch();
    // Identity, then 135° about z and 90° about y; every coin gets a copy of this same
    // orientation.
    Matrix.setIdentityM(tmpM1.f, 0);
    Matrix.rotateM(tmpM1.f, 0,  135, 0.0f, 0.0f, 1.0f);
    Matrix.rotateM(tmpM1.f, 0,  90, 0.0f, 1.0f, 0.0f);

    // Every ball, including the cue ball at index 0, starts hidden and still, so the table is
    // empty until the player places balls.
    for(int i = 0; i < MAXCOINS; i++) {
      aCoins[i].ClearVel();
      aCoins[i].SetActive(Coin.Status.Hidden);
      aCoins[i].curBaseY = aCoins[i].boardBaseY;
      System.arraycopy(tmpM1.f, 0, aCoins[i].curRotMatrix, 0, 16);

    }
    // Returns the one matrix fetched above; Fetch and Release must stay paired.
    matrixFFactory.Release(1);

    // bOpeningShot makes UpdateScorePanel show the drill instructions.
    bOpeningShot = true;
    UpdateScorePanel();
    // Cleared right away so that later strokes are not treated as opening shots.
    bOpeningShot = false;
  }
  
  /**
   * bContinuePlayer is ignored: player 0 always shoots next with ballInHand 2, and the cue aim,
   * tilt and tip offset go back to their defaults for each new shot.
   */
  @Override
  void AssignNextPlayer(boolean bContinuePlayer) {
    // an override that always plays the shooter again
    isReplay = false;

    nCurPlayer = 0;
    ballInHand = 2;

    // Pocketed object balls (but not the cue ball) are hidden again.
    for (int i = 1; i < MAXCOINS; i++) {
      if (aCoins[i].eActive == Coin.Status.InPocket)
        aCoins[i].SetActive(Coin.Status.Hidden);

      aCoins[i].curBaseY = aCoins[i].boardBaseY;
    }

    selfPlayer = isSelfPlayer();

    cueTarget.y = cueTarget.x = 0.0f;
    cueTipOffset = 0.0f;
    cuePicked = false;
    setCueTiltF(2.0f, true);
    setCueTipImpactOffset(128, 128, true);

    firstCollIdx = -1;

    aCoins[0].curBaseY = aCoins[0].boardBaseY;
    // The opening shot or a pocketed cue ball sends play to positioning, with the cue ball parked
    // at (-100, 0) in RePosition status and nothing picked; otherwise the cue ball stays where it
    // stopped and is preselected as nPickedCoin 0 for shooting.
    if (bOpeningShot || (aCoins[0].eActive == Coin.Status.InPocket)) {
      SetState(GameState.ePositionStriker);
      dpadState = DPADState.ePositionStriker;
      aCoins[0].SetActive(Coin.Status.RePosition);
      aCoins[0].SetPos(-100,0);
      nPickedCoin = -1;
    }
    else {
      SetState(GameState.eShootStriker);
      dpadState = DPADState.eShootStriker;
      aCoins[0].SetActive(Coin.Status.Active);
      nPickedCoin = 0;
    }

    calledBall = -1;
    calledPocket = -1;

    pickedObjectBall = -1;

    if (!birdsEyeView || Settings.resetFreeViewCamera)
      ChooseDisplayView();

  }

  @Override
  protected void UpdateScorePanel() {

    // The four instruction lines appear only while bOpeningShot is set and the shot is not a
    // replay; otherwise both panel texts are blank, since no score is kept.
    if (bOpeningShot && !isReplay) {
      StringBuilder sb = new StringBuilder();
      sb.append(_S(R.string.drill_line1)).append("\n");
      sb.append(_S(R.string.drill_line2)).append("\n");
      sb.append(_S(R.string.drill_line3)).append("\n");
      sb.append(_S(R.string.drill_line4));
      SetScorePanelText(sb.toString(), "", -2, -1);
    }
    else
      SetScorePanelText("", "", -2, -1);
        
  }
  
  /**
   * Returns true when a shown ball lies within the snap distance of the picking ray, and records
   * its index. The snap radius grows with eyeZ: eyeZ 300 gives scale 2 and a threshold of (2 ×
   * ball radius)². Hidden balls are skipped, but the cue ball at index 0 is included.
   */
  protected boolean TryPickObjectBall(Vector3f rayOrigin, Vector3f rayDirection, float eyeZ) {
    boolean ret = false;

    // Picks the ball whose center lies closest to the picking ray, measured by the
    // cross product of the origin-to-ball vector with the ray direction.
    float D = aCoins[0].boardBaseY + aCoins[0].centerOffset;

    Vector3f P = renderer.vector3fFactoryUI.Fetch();
    Vector3f OB = renderer.vector3fFactoryUI.Fetch();   
    float scale = (eyeZ / 150.0f);
    float snapDist2 = PoolBall.radius * scale;
    snapDist2 *= snapDist2;

    int i;
    float len2;

    pickedObjectBall = -1;
    for (i = 0; i < MAXCOINS; i++)
    {
      if (aCoins[i].eActive == Coin.Status.Hidden)
        continue;
      // Board (x, y) maps to world x and z, and world y is D, the height of a ball centre.
      OB.x = aCoins[i].pos.x - rayOrigin.x;
      OB.y = D - rayOrigin.y;
      OB.z = aCoins[i].pos.y - rayOrigin.z;
      len2 = OB.Cross(P, rayDirection).Length2();
      // Each hit lowers the threshold, so the closest ball wins; on a tie the lower index stays,
      // because the test is strict.
      if (len2 < snapDist2) {
        snapDist2 = len2;
        pickedObjectBall = i;
      }
    }

    // ready for repositioning
    if (pickedObjectBall >= 0) {
      aCoins[pickedObjectBall].curBaseY = aCoins[pickedObjectBall].boardBaseY;
      ret = true;
    }
    renderer.vector3fFactoryUI.Release(2);
    return ret;
  }

@Override
  boolean PickCoin(Vector3f rayOrigin, Vector3f rayDirection, float eyeZ) {
    // The base class's pick comes first; object balls are tried only when it fails and the cue
    // ball is being positioned or shot.
    if (super.PickCoin(rayOrigin, rayDirection, eyeZ))
      return true;
    if ((State == GameState.ePositionStriker) || (State == GameState.eShootStriker)) {
      return TryPickObjectBall(rayOrigin, rayDirection, eyeZ);
    }
    return false;
  }

  @Override
  void MoveCoin(MotionEvent event, Vector3f rayOrigin, Vector3f rayDirection, float dx, float dy, Vector2fFactory factoryV2F) {
    // With no object ball picked, dragging falls back to the base behaviour; a picked object ball
    // is not moved in any other state.
    if (pickedObjectBall  < 0)
      super.MoveCoin(event, rayOrigin, rayDirection, dx, dy, factoryV2F);
    else if ((State != GameState.ePositionStriker) && (State != GameState.eShootStriker))
      return;
    else {
      // Only move events relocate the ball. The pointer ray is cut with the board plane at
      // boardBaseY, and world (x, z) becomes board (x, y) before clamping.
      if (event.getAction() == MotionEvent.ACTION_MOVE) {
        Vector3f planeNormal = renderer.vector3fFactoryUI.FetchInit(0.0f, 1.0f, 0.0f);
        float D = aCoins[0].boardBaseY;
        Vector3f P = renderer.vector3fFactoryUI.Fetch();
        if (GetRayPlaneIntersection(rayOrigin, rayDirection, planeNormal, D, P)) {
          Vector2f tapPos = renderer.vector2fFactoryUI.Fetch();
          Vector2f tmp = renderer.vector2fFactoryUI.Fetch();
          tapPos.x = P.x;
          tapPos.y = P.z;
          GetBaseLinePosition(tapPos);

          // If the point is within two radii of another active ball, it is moved to exactly 2r
          // from that ball's centre along the line between them, clamped again, and the scan
          // restarts, because the new spot may touch a different ball. The checkAgainCnt ≤ 6 test
          // caps this at seven pushes.
          float minDist = 2 * PoolBall.radius;
          float minDist2 = minDist * minDist;
          boolean checkAgain = false;
          int checkAgainCnt = 0;
          do {
            checkAgain = false;
            for (int i = 0; i < MAXCOINS; i++) {
              if ((i == pickedObjectBall) || (aCoins[i].eActive != Coin.Status.Active))
                continue;
              aCoins[i].pos.sub(tapPos, tmp);
              if (tmp.Length2() < minDist2) {
                checkAgainCnt++;
                checkAgain = true;
                tmp.Normalize().mulInPlace(minDist);
                aCoins[i].pos.sub(tmp, tapPos);
                GetBaseLinePosition(tapPos);
                break;
              }
            }
          } while (checkAgain && (checkAgainCnt <= 6));

          aCoins[pickedObjectBall].pos.CopyOf(tapPos);
          aCoins[pickedObjectBall].SetActive(Coin.Status.Active);
          // Releases match the fetches: two 2D vectors here, then two 3D vectors (the plane normal
          // and P) below.
          renderer.vector2fFactoryUI.Release(2);
        }
        renderer.vector3fFactoryUI.Release(2);
      }
    }
  }

  @Override
  void DropCoin(boolean isTap, float x, float y) {
    // Taps matter only while the cue ball is being positioned or shot. A picked object ball with
    // an index above 0 is hidden, which removes it from the table; otherwise the tap places a new
    // ball.
    if (isTap && ((State == GameState.ePositionStriker) || (State == GameState.eShootStriker))) {
      if (pickedObjectBall  > 0)
        aCoins[pickedObjectBall].eActive = Coin.Status.Hidden;
      else {
        Vector3f rayObjOrigin = renderer.vector3fFactoryUI.Fetch();
        Vector3f rayObjDirection = renderer.vector3fFactoryUI.Fetch();
        Vector3f planeNormal = renderer.vector3fFactoryUI.FetchInit(0.0f, 1.0f, 0.0f);
        Vector3f P = renderer.vector3fFactoryUI.Fetch();
        renderer.GeneratePickingRay(x, y, rayObjOrigin, rayObjDirection);
    
        float D = aCoins[0].boardBaseY;
        if (GetRayPlaneIntersection(rayObjOrigin, rayObjDirection, planeNormal, D, P)) {
          Vector2f tapPos = renderer.vector2fFactoryUI.Fetch();
          Vector2f tmp = renderer.vector2fFactoryUI.Fetch();
          tapPos.x = P.x;
          tapPos.y = P.z;
          GetBaseLinePosition(tapPos);
          // If clamping moved the point, the tap was outside the playable area and nothing is
          // placed.
          if ((tapPos.x != P.x) || (tapPos.y != P.z))
            ;
          else {
            float minDist = 2 * PoolBall.radius;
            float minDist2 = minDist * minDist;
            boolean checkAgain = false;
            int checkAgainCnt = 0;
            do {
              checkAgain = false;
              for (int i = 0; i < MAXCOINS; i++) {
                // Unlike MoveCoin, no ball is excluded here, so the new ball is also kept clear of
                // the cue ball.
                if (aCoins[i].eActive != Coin.Status.Active)
                  continue;
                aCoins[i].pos.sub(tapPos, tmp);
                if (tmp.Length2() < minDist2) {
                  checkAgainCnt++;
                  checkAgain = true;
                  tmp.Normalize().mulInPlace(minDist);
                  aCoins[i].pos.sub(tmp, tapPos);
                  GetBaseLinePosition(tapPos);
                  break;
                }
              }
            } while (checkAgain && (checkAgainCnt <= 6));

            // Places one hidden ball chosen at random. With three hidden balls and Math.random()
            // 0.7, floor(2.1) = 2 selects idxArray[2]. If no ball is hidden, the tap places
            // nothing.
            int i, cnt = 0;
            int[] idxArray = new int[MAXCOINS]; 
            for (i = 0; i < MAXCOINS; i++) {
              if (aCoins[i].eActive == Coin.Status.Hidden)
                idxArray[cnt++] = i;
            }
            if (cnt > 0) {
              i = (int)Math.floor(Math.random() * cnt);
              if (i >= cnt)
                i = 0;
              i = idxArray[i];
              aCoins[i].pos.CopyOf(tapPos);
              aCoins[i].SetActive(Coin.Status.Active);
            }
          }
          renderer.vector2fFactoryUI.Release(2);
        }
        renderer.vector3fFactoryUI.Release(4);
      }
    }
    // The pick is cleared before the base class finishes the drop, whether or not this method
    // acted on the tap.
    pickedObjectBall = -1;
    super.DropCoin(isTap, x, y);

  }

  /**
   * Clamps p in place along a line from the table centre, so a point outside moves inward until it
   * lies within r of the cushions, and returns the same object.
   */
  @Override
  Vector2f GetBaseLinePosition(Vector2f p) {
    // radius of the cue ball plus extra clearance
    float r = PoolBall.radius + 0.2f;
    float dx = 0.0f, dy = 0.0f;

    if (tableShape == GameSelection.PoolTableShapes.Hexagonal) {
      // With ballInHand 1 the position is kept at or behind the head spot.
      if ((ballInHand == 1) && (p.x > headSpot.x))
        p.x = headSpot.x;

      // dx is still 0 here. Dividing the wall's x distance, less r, by cos30 turns the distance to
      // an edge into the distance from the centre to a corner of the hexagon.
      float surfRadius = (walls[4].Pt1.x + dx - r) / Utils.cos30;

      Vector2f P1 = new Vector2f(0.0f, surfRadius);
      Vector2f P2 = new Vector2f();
      Vector2f C = new Vector2f(0.0f, 0.0f);
      Vector2f Q = new Vector2f();
      int i, ret;

      // Walks the six edges by rotating the corner (0, surfRadius) by 60° at a time. When
      // LinesIntersect returns 0 for the segment from C to p, Q replaces p and the loop stops. A
      // point inside crosses no edge and is left as it is.
      for (i = 0; i < 6; i++) {
        P2.x = P1.x * Utils.cos60 - P1.y * Utils.sin60;
        P2.y = P1.x * Utils.sin60 + P1.y * Utils.cos60;

        ret = LinesIntersect(C, p, P1, P2, Q);
        if (ret == 0) {
          p.CopyOf(Q);

          // With ballInHand 1 the position is kept at or behind the head spot.
          if ((ballInHand == 1) && (p.x > headSpot.x)) {
            p.x = headSpot.x;
            // Moving C to headSpot.x makes the second test run along a vertical line, which pulls
            // the point back onto the edge.
            C.x = headSpot.x;

            ret = LinesIntersect(C, p, P1, P2, Q);
            if (ret == 0)
              p.CopyOf(Q);
          }
          break;
        }
        P1.CopyOf(P2);
      }
    }
    else {
      // A scaled table widens the limits: tableScale 1.5 gives dx 100 and dy 50, so x stays within
      // ±(300 - r) and y within ±(150 - r).
      if (tableScale != 1.0f) {
        dx = 200.0f * (tableScale - 1.0f);
        dy = dx / 2.0f;
      }

      float xmin = -200.0f - dx + r, xmax = 200.0f + dx - r;
      float ymin = -100.0f - dy + r, ymax = 100.0f + dy - r;

      // |x/y| ≥ 2 means the ray from the centre through p hits an end limit first, so x is clamped
      // and y is scaled by the same ratio to stay on that ray; otherwise a side limit applies. At
      // the origin the ratio is NaN, no branch runs, and p is unchanged.
      if (Math.abs(p.x / p.y) >= 2.0f) {
        if (p.x > xmax) {
          p.y *= xmax / p.x;
          p.x = xmax;
        }
        else if (p.x < xmin) {
          p.y *= xmin / p.x;
          p.x = xmin;
        }
      }
      else if (p.y > ymax) {
        p.x *= ymax / p.y;
        p.y = ymax;
      }
      else if (p.y < ymin) {
        p.x *= ymin / p.y;
        p.y = ymin;
      }

      // With ballInHand 1 the position is kept at or behind the head spot.
      if ((ballInHand == 1) && (p.x > headSpot.x))
        p.x = headSpot.x;
    }

    return p;
  }

  @Override
  boolean isLegalObjectAimedAt(int gamePieceIdx) {
    return true;
  }
 
  @Override
  void AnalyzeStrokeOutcome() {
    // The only foul checked is a pocketed cue ball, and a status message is shown only when there
    // is a foul.
    boolean bCueBallSunk = (aCoins[0].eActive == Coin.Status.InPocket);
    boolean foul = false;

    StringBuilder msg = new StringBuilder();
    if (bCueBallSunk) {
      foul = true;
      msg.append(_S(R.string.foul_scratch));
    }

    if (msg.length() > 0)
      SetStatusMsg(msg.substring(0, msg.length() - 1), foul?1:0);

    // Cleared before AssignNextPlayer, so that positioning follows only a sunk cue ball and the
    // panel is blanked.
    bOpeningShot = false;

    AssignNextPlayer(true);
    UpdateScorePanel();
 
    // Only clean strokes count toward the global best pot in a single stroke and toward the
    // running total.
    if (!foul && (nCoinsPocketed > 0)) {
      if (GameSelection.maxBallsPottedInSingleStroke < nCoinsPocketed)
        GameSelection.maxBallsPottedInSingleStroke = nCoinsPocketed;
      GameSelection.totalBallsPotted += nCoinsPocketed;
    }
  }

  /**
   * No score is kept in the drill, so every player's score text is empty.
   */
  @Override
  protected String GetPlayerScore(int i) {
    return "";
  }
}
