/*
 * Robolectric tests of the player's controls. Key presses go to GLView.HandleKeyDown, touches are
 * built as MotionEvents, and undo, redo and replay are queued on the renderer. Each input is
 * followed by simulated time on the main looper so frames run. Piece positions are compared as
 * flat arrays of x and y with zero tolerance, so undo, redo, replay and resume must restore exact
 * floats. screenPoint finds the touch pixel for a board point by searching picking rays.
 */
package com.kb.Carrom3D;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.kb.Carrom3D.GameBoard.GameState;
import com.kb.Carrom3D.GameSelection.GameSelection;
import com.kb.Carrom3D.Settings.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.time.Duration;

/**
 * The player's controls on the game screen, through GLView as the screen hands it keys and
 * touches, and through the renderer's commands.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
	private ActivityController<Carrom3DActivity> screen;
	private GLView view;

	@Before
	public void setUp() {
		AppStartTest.freshApp();
		Settings.resumeLastSession = false;
		// Two seats, so after a stroke the turn can pass to player 1.
		GameSelection.numPlayers = 2;
	}

	@Test
	public void aimAndShootWithKeys() {
		GameBoard b = start(GameSelection.BoardType.SquareCarrom, GameSelection.Opponent.Self);
		assertEquals(GameState.ePositionStriker, b.State);
		Vector2f start = b.aCoins[0].pos.Clone();
		for (int i = 0; i < 3; i++)
			key(KeyEvent.KEYCODE_DPAD_LEFT);
		// Three left presses must move the striker along the baseline (x) and leave its y
		// unchanged.
		assertNotEquals(start.x, b.aCoins[0].pos.x, 0.5f);
		assertEquals(start.y, b.aCoins[0].pos.y, 0.01f);
		// Enter drops the striker and starts the aiming state.
		key(KeyEvent.KEYCODE_ENTER);
		assertEquals(GameState.eShootStriker, b.State);

		// Twenty-five down presses pull the cue back far enough to arm the stroke.
		pullBack(25);
		assertTrue(b.bStroke);
		float aim = strokeAngle(b);
		for (int i = 0; i < 5; i++)
			key(KeyEvent.KEYCODE_DPAD_RIGHT);
		// 1.5 s of frames lets the aim settle before it is measured.
		run(1500);
		assertNotEquals(aim, strokeAngle(b), 2f);
		for (int i = 0; i < 5; i++)
			key(KeyEvent.KEYCODE_DPAD_LEFT);
		run(1500);
		// Five presses back to the left return the aim to within half a degree.
		assertEquals(aim, strokeAngle(b), 0.5f);

		float[] before = positions(b);
		key(KeyEvent.KEYCODE_PERIOD);
		run(100);
		assertNotEquals(GameState.eShootStriker, b.State);
		waitForRest(b);
		// Counts pieces from index 1, so the striker's own move does not count.
		assertTrue("the men were struck", moved(before, positions(b), 1));
	}

	@Test
	public void placeCueBallAndShootByTouch() {
		GameBoard b = start(GameSelection.BoardType.Pool8Ball, GameSelection.Opponent.Self);
		assertEquals(GameState.ePositionStriker, b.State);
		Coin cue = b.aCoins[0];
		// The cue ball's centre height, so the touch ray passes through the ball itself.
		float y = cue.boardBaseY + cue.centerOffset;
		PointF from = screenPoint(cue.pos.x, y, cue.pos.y);
		// The drop point is 15 units further along board y, on the table plane at height 4.
		PointF to = screenPoint(cue.pos.x, 4f, cue.pos.y + 15f);
		float z = cue.pos.y + 15f;
		drag(from, to, 6);
		assertEquals(GameState.eShootStriker, b.State);
		assertEquals(z, cue.pos.y, 1f);

		PointF grip = screenPoint(cue.pos.x, y, cue.pos.y);
		// Dragging 180 pixels down from the ball pulls the cue back and arms the stroke.
		drag(grip, new PointF(grip.x, grip.y + 180f), 12);
		assertTrue(b.bStroke);
		float[] before = positions(b);
		HUDObject shoot = b.huds[GameBoard.HUD_SHOOT];
		// HUD positions are measured from the bottom of the screen, so the tap's y is clientHeight
		// minus the button's centre.
		tap(shoot.xpos + shoot.width / 2, GLView.renderer.clientHeight - (shoot.ypos + shoot.height / 2));
		run(100);
		assertNotEquals(GameState.eShootStriker, b.State);
		waitForRest(b);
		assertTrue("the rack was broken", moved(before, positions(b), 1));
	}

	@Test
	public void undoThenRedoReturnsThePieces() {
		GameBoard b = start(GameSelection.BoardType.SquareCarrom, GameSelection.Opponent.Self);
		float[] before = positions(b);
		shootStraight(b);
		float[] after = positions(b);
		assertTrue(moved(before, after, 1));

		command(UserCommandType.UndoStroke);
		// Zero tolerance: the undo must restore the exact stored floats, not recompute them.
		assertArrayEquals(before, positions(b), 0f);
		assertEquals(0, b.nCurPlayer);
		assertEquals(GameState.ePositionStriker, b.State);

		command(UserCommandType.RedoStroke);
		assertArrayEquals(after, positions(b), 0f);
	}

	@Test
	public void replayPlaysTheLastStrokeAgain() {
		GameBoard b = start(GameSelection.BoardType.Pool8Ball, GameSelection.Opponent.Self);
		float[] before = positions(b);
		key(KeyEvent.KEYCODE_ENTER);
		pullBack(30);
		key(KeyEvent.KEYCODE_PERIOD);
		// Taken as the stroke ends, before any rules move pieces afterward.
		float[] struck = strokeEnd(b);
		waitForRest(b);
		float[] after = positions(b);
		int player = b.nCurPlayer;

		command(UserCommandType.ReplayStroke);
		assertEquals(GameState.eReplayAnimateStroke, b.State);
		assertTrue(b.isReplay);
		assertArrayEquals("back where the stroke found them", before, positions(b), 0f);
		// The object balls end as they did; the rules, which move a scratched cue ball, judged the stroke once.
		assertArrayEquals("the stroke runs as it did", Arrays.copyOfRange(struck, 2, struck.length),
				Arrays.copyOfRange(strokeEnd(b), 2, struck.length), 0f);
		waitForRest(b);
		run(100);
		// After the replay ends, the board returns to its state after the stroke, with the same
		// player to play and replay mode off.
		assertArrayEquals(after, positions(b), 0f);
		assertEquals(player, b.nCurPlayer);
		assertFalse(b.isReplay);
	}

	@Test
	public void boardLeftMidGameComesBack() {
		// With resume on, destroying the screen keeps the board, and the next start restores it.
		Settings.resumeLastSession = true;
		GameBoard b = start(GameSelection.BoardType.SquareCarrom, GameSelection.Opponent.Self);
		shootStraight(b);
		// Extra frames so the post-stroke state is stored before the screen goes away.
		run(500);
		float[] after = positions(b);
		int player = b.nCurPlayer, team0 = b.arrTeams[0].nCoinCnt, team1 = b.arrTeams[1].nCoinCnt;
		screen.pause().stop().destroy();

		GameBoard again = start(GameSelection.BoardType.SquareCarrom, GameSelection.Opponent.Self);
		assertNotSame(b, again);
		assertArrayEquals(after, positions(again), 0f);
		assertEquals(player, again.nCurPlayer);
		assertEquals(team0, again.arrTeams[0].nCoinCnt);
		assertEquals(team1, again.arrTeams[1].nCoinCnt);
		// A restored board does not treat the next stroke as the opening shot.
		assertFalse(again.bOpeningShot);
		assertEquals(GameState.ePositionStriker, again.State);
	}

	@Test
	public void birdsEyeViewToggles() {
		GameBoard b = start(GameSelection.BoardType.SquareCarrom, GameSelection.Opponent.Self);
		key(KeyEvent.KEYCODE_ENTER);
		run(2000);
		Carrom3DRenderer r = GLView.renderer;
		// In the normal view, the camera looks at the striker's board y.
		assertEquals(b.aCoins[0].pos.y, r.at.z, 1f);

		key(KeyEvent.KEYCODE_B);
		run(3000);
		assertTrue(b.birdsEyeView);
		// In bird's-eye view, the camera looks at the board centre.
		assertEquals(0f, r.at.z, 1f);
		// the aiming bar turns the aim, not the striker
		float rot = b.birdsEyeViewRot;
		Vector2f striker = b.aCoins[0].pos.Clone();
		HUDObject bar = b.huds[GameBoard.HUD_AIMBAR];
		// The bar's centre converted to touch coordinates, which count from the top.
		float barY = r.clientHeight - (bar.ypos + bar.height / 2);
		drag(new PointF(bar.xpos + 20, barY), new PointF(bar.xpos + 200, barY), 10);
		assertNotEquals(rot, b.birdsEyeViewRot, 0.5f);
		// Zero tolerance proves the drag turned only the view and left the striker where it was.
		assertEquals(striker.x, b.aCoins[0].pos.x, 0f);

		key(KeyEvent.KEYCODE_B);
		run(3000);
		assertFalse(b.birdsEyeView);
		assertEquals(b.aCoins[0].pos.y, r.at.z, 1f);
	}

	/* Helpers */

	private GameBoard start(GameSelection.BoardType type, GameSelection.Opponent opponent) {
		GameSelection.boardType = type;
		GameSelection.opponent = opponent;
		screen = Robolectric.buildActivity(Carrom3DActivity.class).setup();
		view = (GLView) screen.get().findViewById(R.id.glview);
		// 3 s of frames lets the board build and the camera settle before keys or touches rely on
		// it.
		run(3000);
		return GLView.renderer.board;
	}

	private static void run(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void key(int code) {
		// Calls GLView directly, skipping the activity's own key handling.
		view.HandleKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		run(50);
	}

	private void command(UserCommandType type) {
		GLView.renderer.AddUserCommand(type);
		run(50);
	}

	private void pullBack(int presses) {
		for (int i = 0; i < presses; i++)
			key(KeyEvent.KEYCODE_DPAD_DOWN);
	}

	/** From the start of a board, the striker where it stands, straight at the centre. */
	private void shootStraight(GameBoard b) {
		key(KeyEvent.KEYCODE_ENTER);
		run(1500);
		pullBack(25);
		key(KeyEvent.KEYCODE_PERIOD);
		waitForRest(b);
	}

	private static void waitForRest(GameBoard b) {
		// At most 400 × 50 ms = 20 s of game time. eShootStriker counts as rest because a table
		// game can hand the next player straight to aiming.
		for (int i = 0; i < 400; i++) {
			run(50);
			if (b.nMarshalCnt == 0 && (b.State == GameState.ePositionStriker || b.State == GameState.eShootStriker
					|| b.State == GameState.eAutoPlayBegin))
				return;
		}
		fail("the board did not come to rest: " + b.State);
	}

	/** The pieces where the stroke about to start leaves them, frame by frame. */
	private static float[] strokeEnd(GameBoard b) {
		// First waits for the stroke to start, up to 300 frames, then for it to end, up to 1000.
		for (int i = 0; i < 300 && b.State != GameState.eStrokeStarted; i++)
			run(16);
		for (int i = 0; i < 1000 && b.State == GameState.eStrokeStarted; i++)
			run(16);
		assertNotEquals(GameState.eStrokeStarted, b.State);
		return positions(b);
	}

	private static float strokeAngle(GameBoard b) {
		// The angle in degrees from the striker to the stroke point, in board x and y.
		return Utils.RadToDeg((float) Math.atan2(b.strokePt.y - b.aCoins[0].pos.y, b.strokePt.x - b.aCoins[0].pos.x));
	}

	private static float[] positions(GameBoard b) {
		// The layout is x0, y0, x1, y1 and so on, so piece i sits at elements 2i and 2i + 1.
		float[] p = new float[2 * b.MAXCOINS];
		for (int i = 0; i < b.MAXCOINS; i++) {
			p[2 * i] = b.aCoins[i].pos.x;
			p[2 * i + 1] = b.aCoins[i].pos.y;
		}
		return p;
	}

	/** Whether a piece from index first on has moved. */
	private static boolean moved(float[] before, float[] after, int first) {
		// 2 × first turns a piece index into its x element, so first = 1 skips piece 0.
		for (int i = 2 * first; i < before.length; i++)
			if (Math.abs(before[i] - after[i]) > 0.01f)
				return true;
		return false;
	}

	private void touch(int action, float x, float y, long downTime) {
		// Every event in one gesture shares the down time; the event time is the current uptime.
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		view.onTouchEvent(e);
		// Returns the event to the pool after the view has handled it.
		e.recycle();
	}

	private void drag(PointF from, PointF to, int steps) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, from.x, from.y, down);
		for (int i = 1; i <= steps; i++) {
			run(16);
			// Moves are linear steps. For example, from (0, 0) to (60, 120) in 6 steps, step 3 is
			// at (30, 60).
			touch(MotionEvent.ACTION_MOVE, from.x + (to.x - from.x) * i / steps, from.y + (to.y - from.y) * i / steps, down);
		}
		run(16);
		touch(MotionEvent.ACTION_UP, to.x, to.y, down);
		// Half a second after the release lets the drop or stroke take effect.
		run(500);
	}

	private void tap(float x, float y) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x, y, down);
		run(50);
		touch(MotionEvent.ACTION_UP, x, y, down);
	}

	/** The screen point whose picking ray passes nearest the board point (x, y, z). */
	private static PointF screenPoint(float x, float y, float z) {
		Carrom3DRenderer r = GLView.renderer;
		PointF best = new PointF();
		float bestD = Float.MAX_VALUE;
		// A coarse-to-fine search: first every 8 pixels over the whole screen, then every 2 pixels
		// within ±8 of the best so far. Step 2 / 4 = 0 ends the loop, so the result is within 2
		// pixels.
		for (int step = 8, x0 = 0, y0 = 0, x1 = r.clientWidth, y1 = r.clientHeight; step >= 1; step /= 4) {
			for (int sx = x0; sx <= x1; sx += step)
				for (int sy = y0; sy <= y1; sy += step) {
					float d = rayDistance2(r, sx, sy, x, y, z);
					// bestD is not reset between passes, so a finer pass only replaces the best
					// with a nearer ray.
					if (d < bestD) {
						bestD = d;
						best.set(sx, sy);
					}
				}
			// The window for the next pass is ±step around the best pixel; it can reach past the
			// screen edges.
			x0 = (int) best.x - step;
			x1 = (int) best.x + step;
			y0 = (int) best.y - step;
			y1 = (int) best.y + step;
		}
		return best;
	}

	private static float rayDistance2(Carrom3DRenderer r, float sx, float sy, float x, float y, float z) {
		Vector3f o = new Vector3f(), d = new Vector3f();
		r.GeneratePickingRay(sx, sy, o, d);
		Vector3f op = new Vector3f(x - o.x, y - o.y, z - o.z);
		// With d of unit length, t is the distance along the ray to the point's projection. t is
		// not clamped, so a point behind the origin is measured to the full line.
		float t = op.x * d.x + op.y * d.y + op.z * d.z;
		float ex = op.x - d.x * t, ey = op.y - d.y * t, ez = op.z - d.z * t;
		// The squared length of the part of op perpendicular to the ray; comparisons need no
		// square root.
		return ex * ex + ey * ey + ez * ez;
	}
}
