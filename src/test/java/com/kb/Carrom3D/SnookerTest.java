package com.kb.Carrom3D;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.kb.Carrom3D.GameSelection.GameSelection;
import com.kb.Carrom3D.Settings.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SnookerTest {
	Carrom3DActivity screen;

	@Before
	public void setUp() {
		AppStartTest.freshApp();
		// The screen must start a new frame, not resume a saved one.
		Settings.resumeLastSession = false;
		GameSelection.opponent = GameSelection.Opponent.Self;
		GameSelection.numPlayers = 2;
		GameSelection.tableShape = GameSelection.PoolTableShapes.Regular;
	}

	@Test
	public void fifteenSixAndTenRedsRackBehindThePinkWithTheColoursOnTheirSpots() {
		GameSelection.BoardType[] types = { GameSelection.BoardType.Snooker, GameSelection.BoardType.Snooker6, GameSelection.BoardType.Snooker10 };
		int[] reds = { 15, 6, 10 };
		for (int t = 0; t < types.length; t++) {
			Snooker b = start(types[t]);
			// Index 0 is the cue ball, 1 to 6 the colours from yellow to black, and 7 onward the
			// reds, so 15 reds make 22 pieces.
			assertEquals(reds[t] + 7, b.MAXCOINS);
			float h = b.headSpot.x, d = b.dMrkrScale, p = b.footSpot.x;
			// Spots for yellow, green, brown, blue, pink and black. The black lies 0.64 of the way
			// from the pink to wall 4: pink at 200 and wall at 300 put it at 264.
			float[][] spots = { { h, -d }, { h, d }, { h, 0 }, { 0, 0 }, { p, 0 }, { p + 0.64f * (b.walls[4].Pt1.x - p), 0 } };
			for (int i = 1; i <= 6; i++)
				assertAt(b, i, spots[i - 1][0], spots[i - 1][1]);
			for (int i = 7; i < b.MAXCOINS; i++) {
				assertEquals(Coin.Status.Active, b.aCoins[i].eActive);
				// behind the pink and in front of the black, touching no other ball
				assertTrue(b.aCoins[i].pos.x > p + 2 * PoolBall.radius && b.aCoins[i].pos.x < spots[5][0] - 2 * PoolBall.radius);
				for (int j = 1; j < b.MAXCOINS; j++)
					assertTrue(j == i || b.aCoins[i].pos.sub(b.aCoins[j].pos).Length() >= 2 * PoolBall.radius);
			}
			// the apex red on the pink's line; the cue ball in hand in the D
			assertEquals(0f, b.aCoins[7].pos.y, 0.01f);
			assertEquals(Coin.Status.RePosition, b.aCoins[0].eActive);
			assertEquals(1, b.ballInHand);
			// The cue ball is in hand inside the D: behind the head spot and within dMrkrScale of
			// it.
			assertTrue(b.aCoins[0].pos.x <= h && b.aCoins[0].pos.sub(b.headSpot).Length() <= d);
			assertEquals(GameBoard.GameState.ePositionStriker, b.State);
		}
	}

	@Test
	public void aRedThenTheNominatedColourScoreBothAndTheColourIsRespotted() {
		Snooker b = start(GameSelection.BoardType.Snooker);
		b.aCoins[7].SetPos(150, 70);
		// The red is worth 1. The player stays at the table, and a colour is now on.
		pot(b, 7, 5, 0, 20, 25);
		assertEquals(1, b.arrTeams[0].nTotalPoints);
		assertEquals(0, b.nCurPlayer);
		assertEquals(Snooker.BALLON_COLOUR, b.ballOn);

		// the shot waits for a colour: you choose to nominate and tap the yellow
		pot(b, 1, 2, 30, 50, 35);
		assertEquals(GameBoard.GameState.eBeginStroke, b.State);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(50);
		assertEquals(GameBoard.GameState.eShootStriker, b.State);
		tapAt(b.aCoins[1].pos.x, b.aCoins[1].pos.y);
		assertEquals(1, b.calledBall);
		pot(b, 1, 2, 30, 50, 35);
		// The yellow adds 2, making 3 in the break; it goes back to its spot, and a red is on
		// again.
		assertEquals(3, b.arrTeams[0].nTotalPoints);
		assertEquals(3, b.curBreak);
		assertEquals(0, b.nCurPlayer);
		assertAt(b, 1, b.headSpot.x, -b.dMrkrScale);
		assertEquals(Snooker.BALLON_RED, b.ballOn);
	}

	/** A tap on a colour in front of the cue ball nominates it; the cue stick lies behind. */
	@Test
	public void aColourNextToTheCueBallIsNominatedByATap() {
		Snooker b = start(GameSelection.BoardType.Snooker);
		b.ballOn = Snooker.BALLON_COLOUR;
		b.aCoins[0].SetActive(Coin.Status.Active);
		b.aCoins[0].SetPos(-60, -20);
		b.aCoins[1].SetPos(-35, -20);
		b.SetState(GameBoard.GameState.eShootStriker);
		b.birdsEyeView = true;
		b.birdsEyeViewRot = 0;
		// With the cue aimed at the yellow, the stick lies behind the cue ball, away from the tap.
		b.cueTarget.x = -35;
		b.cueTarget.y = -20;
		tapAt(-35, -20);
		assertEquals(1, b.calledBall);
	}

	@Test
	public void aColourPottedWhenARedIsOnIsAFoulOfFourToTheOpponent() {
		Snooker b = start(GameSelection.BoardType.Snooker);
		pot(b, 1, 2, 30, 15, 30);
		assertEquals(0, b.arrTeams[0].nTotalPoints);
		// The yellow is worth 2, but a foul is worth at least 4; the yellow is respotted and the
		// turn passes.
		assertEquals(4, b.arrTeams[1].nTotalPoints);
		assertEquals(1, b.nCurPlayer);
		assertAt(b, 1, b.headSpot.x, -b.dMrkrScale);
		assertEquals(Snooker.BALLON_RED, b.ballOn);
	}

	@Test
	public void afterTheLastRedTheColoursAreTakenInOrder() {
		Snooker b = start(GameSelection.BoardType.Snooker);
		// the last red has just gone down
		for (int i = 7; i < b.MAXCOINS; i++)
			potted(b, i);
		b.ballOn = Snooker.BALLON_COLOUR;
		b.calledBall = 1;
		pot(b, 1, 2, 30, 15, 30);
		// The colour taken after the last red is still respotted, and the yellow then becomes the
		// ball on.
		assertAt(b, 1, b.headSpot.x, -b.dMrkrScale);
		assertEquals(1, b.ballOn);

		pot(b, 1, 2, 30, 15, 30);
		// The yellow now stays down, and 2 + 2 makes 4.
		assertEquals(Coin.Status.Inactive, b.aCoins[1].eActive);
		assertEquals(4, b.arrTeams[0].nTotalPoints);
		assertEquals(2, b.ballOn);
		assertEquals(0, b.nCurPlayer);
	}

	@Test
	public void potting147EndsAndScoresTheFrameAndTheNextIsRacked() {
		GameSelection.opponent = GameSelection.Opponent.Droid;
		int won = GameSelection.statsSnooker.won, breaks147 = GameSelection.numberof147Breaks;
		Snooker b = start(GameSelection.BoardType.Snooker);
		// only the black is left, after a break of 140
		for (int i = 1; i < b.MAXCOINS; i++)
			if (i != 6)
				potted(b, i);
		b.ballOn = 6;
		b.arrTeams[0].nTotalPoints = b.curBreak = b.highestBreak[0] = 140;
		pot(b, 6, 5, 30, 15, 30);
		// 140 + 7 makes 147, which ends the frame and updates the win, highest-break and 147
		// counts.
		assertEquals(147, b.arrTeams[0].nTotalPoints);
		assertEquals(1, b.arrTeams[0].framesWon);
		assertEquals(GameBoard.GameState.eBoardOver, b.State);
		assertEquals(won + 1, GameSelection.statsSnooker.won);
		assertEquals(147, GameSelection.statsSnooker.maxBreak);
		assertEquals(breaks147 + 1, GameSelection.numberof147Breaks);

		// About 4.5 s after the frame ends, the next one is racked: frames won stay, points reset,
		// and all balls are back.
		idle(4500);
		assertEquals(1, b.arrTeams[0].framesWon);
		assertEquals(0, b.arrTeams[0].nTotalPoints);
		assertEquals(Snooker.BALLON_RED, b.ballOn);
		for (int i = 1; i < b.MAXCOINS; i++)
			assertEquals(Coin.Status.Active, b.aCoins[i].eActive);
	}

	@Test
	public void theSnookerDrillPotsTheBallsLaidOutAndPlaysOn() {
		Snooker b = start(GameSelection.BoardType.SnookerDrill2);
		for (int i = 1; i < b.MAXCOINS; i++)
			assertEquals(Coin.Status.Hidden, b.aCoins[i].eActive);
		assertEquals(GameBoard.GameState.ePositionStriker, b.State);
		// a tap on the table lays out a ball there, where the tap's ray meets the cloth
		idle(2000);
		Vector3f o = new Vector3f(), d = new Vector3f();
		float[] tap = onScreen(screen.findViewById(R.id.glview), -60, -20);
		GLView.renderer.GeneratePickingRay(tap[0], tap[1], o, d);
		// t is where the tap's ray meets the cloth height; table x and y are the world x and z at
		// that point.
		float t = (b.aCoins[0].boardBaseY - o.y) / d.y;
		tapAt(-60, -20);
		int laid = -1;
		for (int i = 1; i < b.MAXCOINS; i++)
			if (b.aCoins[i].eActive == Coin.Status.Active) {
				assertEquals(-1, laid);
				laid = i;
			}
		assertTrue(laid > 0);
		assertEquals(o.x + t * d.x, b.aCoins[laid].pos.x, 1f);
		assertEquals(o.z + t * d.z, b.aCoins[laid].pos.y, 1f);
		pot(b, laid, 2, 15, 20, 40);
		// In the drill a potted ball is hidden, not taken out, and the same player shoots again.
		assertEquals(Coin.Status.Hidden, b.aCoins[laid].eActive);
		assertEquals(Coin.Status.Active, b.aCoins[0].eActive);
		assertEquals(GameBoard.GameState.eShootStriker, b.State);
		assertEquals(0, b.nCurPlayer);

		// a tap where a hidden ball last lay lays out a ball there too
		Vector2f at = b.aCoins[laid == 1 ? 2 : 1].pos.Clone();
		tapAt(at.x, at.y);
		int shown = 0;
		for (int i = 1; i < b.MAXCOINS; i++)
			if (b.aCoins[i].eActive == Coin.Status.Active)
				shown++;
		assertEquals(1, shown);
	}

	@Test
	public void aFoulIsWorthTheHighestBallInvolvedAndAnInOffGivesTheCueBallInHandInTheD() {
		Snooker b = start(GameSelection.BoardType.Snooker);
		// you hit the pink first when a red is on: 6
		shoot(b, 60, 0, b.footSpot.x, 0, 5);
		assertEquals(6, b.arrTeams[1].nTotalPoints);
		// the other player pots the blue: 5, and the blue goes back
		pot(b, 4, 3, 30, 15, 30);
		assertEquals(5, b.arrTeams[0].nTotalPoints);
		assertAt(b, 4, 0, 0);
		// you go in-off without touching a ball: 4, and the cue ball is in hand in the D
		Vector2f P = b.GetOffsetPocketPositions()[2];
		shoot(b, P.x + 30, P.y + 20, P.x, P.y, 20);
		// Fouls of 6 and then 4 (the in-off) give team 1 10 points; the blue's 5 went to team 0.
		assertEquals(10, b.arrTeams[1].nTotalPoints);
		assertEquals(1, b.nCurPlayer);
		assertEquals(Coin.Status.RePosition, b.aCoins[0].eActive);
		// dragged out of the D, the cue ball stays on its edge
		drag(b.aCoins[0].pos.x, b.aCoins[0].pos.y, b.headSpot.x - 100, 60, 400);
		// Dragged outside, the cue ball is held on the D's edge, exactly dMrkrScale from the head
		// spot.
		assertEquals(b.dMrkrScale, b.aCoins[0].pos.sub(b.headSpot).Length(), 0.01f);
		assertEquals(GameBoard.GameState.eShootStriker, b.State);
	}

	@Test
	public void aColourGoesBackOnTheHighestFreeSpotWhenItsOwnIsTaken() {
		Snooker b = start(GameSelection.BoardType.Snooker);
		// after a red: a red lies on the yellow's spot, the black is off its own
		b.ballOn = Snooker.BALLON_COLOUR;
		b.aCoins[7].SetPos(b.headSpot.x, -b.dMrkrScale);
		b.aCoins[1].SetPos(-150, -60);
		float blackSpot = b.aCoins[6].pos.x;
		b.aCoins[6].SetPos(150, 60);
		b.calledBall = 1;
		pot(b, 1, 2, 30, 15, 30);
		assertEquals(2, b.arrTeams[0].nTotalPoints);
		// With a red on the yellow's spot and the black off its own, the yellow goes onto the
		// black's spot.
		assertAt(b, 1, blackSpot, 0);
	}

	@Test
	public void aTieOnTheLastBlackRespotsItWithTheCueBallInHandForTheOtherPlayer() {
		Snooker b = start(GameSelection.BoardType.Snooker);
		for (int i = 1; i < b.MAXCOINS; i++)
			if (i != 6)
				potted(b, i);
		b.ballOn = 6;
		b.arrTeams[0].nTotalPoints = 40;
		b.arrTeams[1].nTotalPoints = 47;
		float blackSpot = b.aCoins[6].pos.x;
		pot(b, 6, 5, 30, 15, 30);
		// 40 + 7 ties with 47, so no frame is won: the black is respotted, and the other player
		// has the cue ball in hand.
		assertEquals(47, b.arrTeams[0].nTotalPoints);
		assertEquals(0, b.arrTeams[0].framesWon + b.arrTeams[1].framesWon);
		assertAt(b, 6, blackSpot, 0);
		assertEquals(6, b.ballOn);
		assertEquals(1, b.nCurPlayer);
		assertEquals(Coin.Status.RePosition, b.aCoins[0].eActive);
		assertEquals(GameBoard.GameState.ePositionStriker, b.State);
	}

	@Test
	public void aFoulThatLeavesASnookerOffersAFreeBallThatCountsAsARed() {
		Snooker b = start(GameSelection.BoardType.Snooker);
		// you nudge the brown: a foul, and the cue ball is left behind it
		shoot(b, -125, 0, b.headSpot.x, 0, 4);
		assertEquals(4, b.arrTeams[1].nTotalPoints);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.freeball_title), shadowOf(offer).getTitle());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(50);
		assertTrue(b.freeBall);
		// the green, nominated (as a tap on it leaves it) as the free ball, is potted
		b.calledBall = 2;
		pot(b, 2, 1, -30, 15, 30);
		// The free ball counts as a red, worth 1 (4 + 1); the green is respotted and a colour is
		// on.
		assertEquals(5, b.arrTeams[1].nTotalPoints);
		assertAt(b, 2, b.headSpot.x, b.dMrkrScale);
		assertEquals(Snooker.BALLON_COLOUR, b.ballOn);
		assertFalse(b.freeBall);
	}

	@Test
	public void withNoColourNominatedAfterARedSafetyLetsTheColourHitFirstCount() {
		Snooker b = start(GameSelection.BoardType.Snooker);
		b.ballOn = Snooker.BALLON_COLOUR;
		shoot(b, -60, -10, b.headSpot.x, -b.dMrkrScale, 4);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.nominate_ball), shadowOf(ask).getTitle());
		assertEquals(GameBoard.GameState.eBeginStroke, b.State);
		// Refusing to nominate lets the stroke go on; the colour hit first counts, no foul is
		// given, and the turn passes with a red on.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitForStroke(b);
		assertEquals(0, b.arrTeams[1].nTotalPoints);
		assertEquals(1, b.nCurPlayer);
		assertEquals(Snooker.BALLON_RED, b.ballOn);
	}

	@Test
	public void concedingTheFrameGivesItToTheComputer() {
		GameSelection.opponent = GameSelection.Opponent.Droid;
		int lost = GameSelection.statsSnooker.lost;
		Snooker b = start(GameSelection.BoardType.Snooker);
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The positive answer on the back-key dialog concedes, giving the frame to the computer's
		// team and counting a loss.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(50);
		assertEquals(1, b.arrTeams[1].framesWon);
		assertEquals(lost + 1, GameSelection.statsSnooker.lost);
	}

	@Test
	public void theComputerConcedesAFrameItCannotWin() {
		GameSelection.opponent = GameSelection.Opponent.Droid;
		Snooker b = start(GameSelection.BoardType.Snooker);
		// the pink and the black are left, 13 points, and you lead by more than they and a foul
		// of six are worth
		for (int i = 1; i < b.MAXCOINS; i++)
			if (i < 5 || i > 6)
				potted(b, i);
		b.ballOn = 5;
		b.arrTeams[0].nTotalPoints = 20;
		// Aimed away from the pink, this shot gives the computer at most a foul of 6, leaving it
		// 14 behind with 13 on the table.
		shoot(b, b.headSpot.x, 0, b.headSpot.x, 50, 10);
		assertEquals(1, b.arrTeams[0].framesWon);
		assertEquals(GameBoard.GameState.eBoardOver, b.State);
	}

	/* ================================================================== */

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The game screen for the board type, as the menus start it. */
	Snooker start(GameSelection.BoardType type) {
		GameSelection.boardType = type;
		screen = Robolectric.buildActivity(Carrom3DActivity.class).setup().get();
		// Running the looper lets the screen create its renderer's board; the cast holds only for
		// snooker board types.
		idle(100);
		return (Snooker) GLView.renderer.board;
	}

	/** Ball i as potting leaves it: out of play, in a pocket. */
	static void potted(Snooker b, int i) {
		// The pocket is only where the ball is left; i % 6 spreads the balls over the six pockets.
		b.aCoins[i].SetPos(b.pockets[i % 6].x, b.pockets[i % 6].y);
		b.aCoins[i].SetActive(Coin.Status.Inactive);
	}

	static void assertAt(Snooker b, int i, float x, float y) {
		assertEquals(Coin.Status.Active, b.aCoins[i].eActive);
		assertEquals("x of " + i, x, b.aCoins[i].pos.x, 0.01f);
		assertEquals("y of " + i, y, b.aCoins[i].pos.y, 0.01f);
	}

	/**
	 * The player at the table has the cue ball at (x, y), aims it at (ax, ay) with the cue drawn
	 * back pull (as the birds'-eye view's aiming leaves it) and presses the shoot key; returns
	 * when the balls have come to rest and the re-spotted ones are back.
	 */
	void shoot(Snooker b, float x, float y, float ax, float ay, float pull) {
		b.aCoins[0].SetActive(Coin.Status.Active);
		b.aCoins[0].SetPos(x, y);
		b.SetState(GameBoard.GameState.eShootStriker);
		b.birdsEyeView = true;
		// With the bird's-eye view at rotation 0, cueTarget is in table coordinates. The period
		// key shoots.
		b.birdsEyeViewRot = 0;
		b.cueTarget.x = ax;
		b.cueTarget.y = ay;
		b.cueTipOffset = pull;
		b.bStroke = true;
		screen.onKeyDown(KeyEvent.KEYCODE_PERIOD, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PERIOD));
		waitForStroke(b);
	}

	static void waitForStroke(Snooker b) {
		// If no stroke starts, for instance on a dialog, the first loop gives up after 200 frames
		// of 16 ms (3.2 s). The last 1.5 s lets respotting finish.
		for (int t = 0; t < 200 && b.State != GameBoard.GameState.eStrokeStarted; t++)
			idle(16);
		for (int t = 0; t < 2000 && b.State == GameBoard.GameState.eStrokeStarted; t++)
			idle(16);
		idle(1500);
	}

	/** Taps the game screen where the table point (x, y) shows. */
	void tapAt(float x, float y) {
		drag(x, y, x, y, 50);
	}

	/** Drags a finger on the game screen from table point (x0, y0) to (x1, y1) in ms. */
	void drag(float x0, float y0, float x1, float y1, long ms) {
		View view = screen.findViewById(R.id.glview);
		float[] a = onScreen(view, x0, y0), c = onScreen(view, x1, y1);
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a[0], a[1], 0));
		// The move comes at half the time, and the looper then runs so the board handles the
		// gesture.
		view.onTouchEvent(MotionEvent.obtain(t, t + ms / 2, MotionEvent.ACTION_MOVE, c[0], c[1], 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, c[0], c[1], 0));
		idle(50);
	}

	/** The screen point that shows table point (x, y) at ball height. */
	static float[] onScreen(View view, float x, float y) {
		Vector3f o = new Vector3f(), d = new Vector3f();
		float h = GLView.renderer.board.aCoins[0].boardBaseY + PoolBall.radius, best = Float.MAX_VALUE;
		float[] p = new float[2];
		// This is a brute-force search over every second pixel for the ray that lands nearest the
		// point at ball-centre height; the result is within that 2-pixel grid.
		for (int i = 0; i < view.getWidth(); i += 2)
			for (int j = 0; j < view.getHeight(); j += 2) {
				GLView.renderer.GeneratePickingRay(i, j, o, d);
				float t = (h - o.y) / d.y, ex = o.x + t * d.x - x, ez = o.z + t * d.z - y;
				if (ex * ex + ez * ez < best) {
					best = ex * ex + ez * ez;
					p[0] = i;
					p[1] = j;
				}
			}
		return p;
	}

	/**
	 * Pots ball i in the pocket with a cut of angle degrees, the cue ball back from the ball's
	 * contact point.
	 */
	void pot(Snooker b, int i, int pocket, float angle, float back, float pull) {
		Vector2f T = b.aCoins[i].pos;
		Vector2f u = b.GetOffsetPocketPositions()[pocket].sub(T).UnitVector();
		// C is the contact position, two radii behind the ball on the pocket line. With r = 5, the
		// ball at (0, 0) and the pocket along +x, C is (-10, 0); angle 0 and back 20 put the cue
		// ball at (-30, 0).
		Vector2f C = T.sub(u.mul(2 * PoolBall.radius));
		Vector2f S = C.sub(u.Rotate2D(Utils.DegToRad(angle)).mul(back));
		shoot(b, S.x, S.y, C.x, C.y, pull);
	}
}
