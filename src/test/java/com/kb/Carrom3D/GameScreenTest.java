/*
 * Drives each game end to end under Robolectric, from the app's first screen to strokes on the
 * table. startGame clicks through the menu screens from ActivityMain and builds Carrom3DActivity
 * from the intent that ActivityMain starts. The tests then send touches, keys, trackball moves and
 * HUD taps while idle() moves the main looper's clock, which is what runs the game's frames. All
 * state is read from static fields: GLView.renderer, whose board every check reads through
 * board(), and the Settings fields that some tests change directly. Aim lines are measured from
 * the line vertices that ShadowDeviceGLES20 records during one idled frame.
 */
package com.kb.Carrom3D;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.kb.Carrom3D.GameBoard.GameState;
import com.kb.Carrom3D.GameSelection.*;
import com.kb.Carrom3D.Help.HelpActivity;
import com.kb.Carrom3D.host.ShadowDeviceGLES20;
import com.kb.Carrom3D.Settings.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Each game from the app's start: the menus as a user clicks them, ActivityMain starting the game
 * screen, then touches and keys on the game screen while the clock runs the game.
 */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
	@Before
	public void setUp() {
		AppStartTest.freshApp();
		// The renderer is a static field, so it is cleared here; otherwise board() could read the
		// previous test's board, and the checks that expect no renderer would start from a stale
		// one.
		GLView.renderer = null;
	}

	@Test
	public void carromAgainstTheComputerUntilACoinIsPocketed() throws Exception {
		Carrom3DActivity game = startGame(R.id.carrom, 0, 1, 3).get();
		assertTrue(board() instanceof CarromBoardSquare);
		assertTrue(board().arrPlayers[1].bComputer);
		// Allows up to 600 simulated seconds. play shoots only on the user's turns, so the
		// computer's strokes come from the game itself.
		play(game, 600, () -> board().arrTeams[0].nCoinCnt + board().arrTeams[1].nCoinCnt > 0);
	}

	@Test
	public void crokinoleAgainstYourself() throws Exception {
		Carrom3DActivity game = startGame(R.id.crokinole, 0).get();
		assertTrue(board() instanceof CrokBoard);
		shoot(game);
		// Both seats are human here, so after the turn passes to player 1 the test shoots again
		// for that seat.
		play(game, 30, () -> board().nCurPlayer == 1 && board().State == GameState.ePositionStriker);
		shoot(game);
		play(game, 30, () -> board().nCurPlayer == 0 && board().State == GameState.ePositionStriker);
	}

	@Test
	public void theOverviewTurnsToTheSeatOfThePlayerWhoseTurnItIsAgainstYourself() throws Exception {
		Carrom3DActivity game = startGame(R.id.crokinole, 0).get();
		shoot(game);
		tapHUD(game, GameBoard.HUD_BIRDSEYE);
		play(game, 30, () -> board().nCurPlayer == 1 && board().State == GameState.ePositionStriker);
		// Gives the bird's-eye camera three seconds to turn before the picking ray from the screen
		// corner is read.
		idle(3000);
		Vector3f eye = new Vector3f(), dir = new Vector3f();
		GLView.renderer.GeneratePickingRay(0, 0, eye, dir);
		assertTrue("from player 2's side of the board", eye.z > 0);
	}

	@Test
	public void undoThenRedoAgainstYourselfFromTheHUD() throws Exception {
		Carrom3DActivity game = startGame(R.id.carrom, 0, 0).get();
		float[] before = positions();
		shoot(game);
		play(game, 30, () -> board().State == GameState.ePositionStriker);
		// Lets the board settle after the stroke so that the later undo and redo compare against
		// the resting positions.
		idle(1000);
		float[] after = positions();
		tapHUD(game, GameBoard.HUD_UNDO);
		// Undo must put every piece back to the snapshot taken before the shot, within 0.01 board
		// units.
		assertArrayEquals(before, positions(), 0.01f);
		idle(1000);
		tapHUD(game, GameBoard.HUD_REDO);
		assertArrayEquals(after, positions(), 0.01f);
	}

	@Test
	public void undoAgainstTheComputerGoesBackToYourStroke() throws Exception {
		Carrom3DActivity game = startGame(R.id.pool, 0, 0, 1, 3).get();
		playUntilTheComputerHasPlayed(game);
		idle(1000);
		float[] now = positions();
		tapHUD(game, GameBoard.HUD_UNDO);
		// The undo goes back past the computer's stroke, so the pieces must differ from the
		// current table.
		assertFalse(Arrays.equals(now, positions()));
		idle(3000);
		assertEquals(0, board().nCurPlayer);
		assertTrue(board().State == GameState.ePositionStriker || board().State == GameState.eShootStriker);
	}

	@Test
	public void backTakesTheAimedCueBallBackInHandThenOffersToLeave() throws Exception {
		Carrom3DActivity game = startGame(R.id.pool, 0, 0, 0).get();
		// Enter picks up the cue ball in hand and moves the game from ePositionStriker to
		// eShootStriker.
		game.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		idle(100);
		assertEquals(GameState.eShootStriker, board().State);
		// Back during aiming only returns the ball to hand and shows a toast, with no dialog. A
		// second back, through onBackPressed, brings up the end-game confirmation.
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(100);
		assertEquals(GameState.ePositionStriker, board().State);
		assertEquals(game.getString(R.string.revert_cue_repos), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		game.onBackPressed();
		latestDialog(R.string.confirm_end);
	}

	@Test
	public void trackballMovesThePoolCueBallInHand() throws Exception {
		Carrom3DActivity game = startGame(R.id.pool, 0, 0, 0).get();
		Vector2f from = board().aCoins[0].pos.Clone();
		// A trackball move of 1 along x is expected to shift the cue ball about 5 board units,
		// with a tolerance of 0.5.
		game.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1f, 0f, 0));
		idle(100);
		assertEquals(5f, board().aCoins[0].pos.sub(from).Length(), 0.5f);
	}

	/**
	 * Long object ball line chosen in the menus, then each cue ball line; the pool's cue draws a
	 * line of its own before them.
	 */
	@Test
	public void poolAimLinesAndTheHintAreDrawn() throws Exception {
		Carrom3DActivity game = startGame(R.id.pool, 0, 0, 4, 3, 0).get();
		game.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// Thirty DPAD_DOWN presses change the aim before the lines are measured.
		for (int i = 0; i < 30; i++)
			game.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		idle(500);
		float[] objLong = lineLengths();
		// With the long object-ball setting the frame draws three lines. The third, which is 60
		// long, is the object ball's line, and the second runs past 100.
		assertEquals(3, objLong.length);
		assertEquals(60f, objLong[2], 0.01f);
		assertTrue("the cue ball's whole way to the rack", objLong[1] > 100f);
		// Changing Settings.eCollisionVector between frames alters the next frame's lines without
		// going back to the menus. CueShort keeps the first line and draws the cue ball's path as
		// 20 long.
		Settings.eCollisionVector = Settings.CollisionVector.CueShort;
		assertArrayEquals(new float[] {objLong[0], 20f}, lineLengths(), 0.01f);
		Settings.eCollisionVector = Settings.CollisionVector.CueLong;
		assertArrayEquals(Arrays.copyOf(objLong, 2), lineLengths(), 0.01f);

		// H asks for the hint. The board switches to eAutoPlayDisplayPoints and draws just one
		// line, the plan.
		game.onKeyDown(KeyEvent.KEYCODE_H, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_H));
		idle(1000);
		assertEquals(GameState.eAutoPlayDisplayPoints, board().State);
		assertEquals("the plan", 1, lineLengths().length);
	}

	@Test
	public void nineBallOffersThePushOutAfterTheBreakThenTheHandOver() throws Exception {
		Carrom3DActivity game = startGame(R.id.pool, 1, 0, 0).get();
		PoolRegular9Ball b = (PoolRegular9Ball) board();
		shoot(game);
		play(game, 30, () -> b.nCurPlayer == 1 && b.State == GameState.eShootStriker);
		tapHUD(game, GameBoard.HUD_ACTION);
		answer(R.string.pushout_title, DialogInterface.BUTTON_POSITIVE);
		// Accepting the push-out sets calledBall to -2.
		assertEquals(-2, b.calledBall);
		shoot(game);
		idle(1000);
		assertEquals(game.getString(R.string.pushout_called), ShadowToast.getTextOfLatestToast());

		play(game, 30, () -> b.nCurPlayer == 0 && b.State == GameState.eShootStriker);
		tapHUD(game, GameBoard.HUD_ACTION);
		answer(R.string.forceshoot_title, DialogInterface.BUTTON_POSITIVE);
		idle(1000);
		// The expected toast is assembled from string resources, for example "Player 2 takes next
		// shot".
		assertEquals(game.getString(R.string.player) + " 2 " + game.getString(R.string.takes_next_shot), ShadowToast.getTextOfLatestToast());
		play(game, 30, () -> b.nCurPlayer == 1);
	}

	@Test
	public void straightPoolAsksToNominateOrCallSafety() throws Exception {
		Carrom3DActivity game = startGame(R.id.pool, 7, 0, 1, 3).get();
		shoot(game);
		// The nominate dialog cannot be cancelled, so the user has to pick a ball or, with the
		// negative button, call safety.
		assertFalse(shadowOf(latestDialog(R.string.nominate_ball)).isCancelable());
		answer(R.string.nominate_ball, DialogInterface.BUTTON_NEGATIVE);
		idle(1000);
		assertEquals(GameState.eStrokeStarted, board().State);
		assertEquals(game.getString(R.string.safety_called), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void threeCushionBilliardsAgainstTheComputer() throws Exception {
		Carrom3DActivity game = startGame(R.id.pool, 10, 0, 1, 3).get();
		assertTrue(board() instanceof CaromBilliards);
		playUntilTheComputerHasPlayed(game);
	}

	@Test
	public void poolDrillKeepsTheTableToYou() throws Exception {
		Carrom3DActivity game = startGame(R.id.pool, 14, 0).get();
		assertTrue(board() instanceof PoolDrill);
		assertTrue(leftPanel(game).startsWith(game.getString(R.string.pot_nomin)));
		// startGame idles for 2000 ms before returning, so the drill's clock should read 0:01 or
		// 0:02.
		assertTrue(((TextView) game.findViewById(R.id.txtClock)).getText().toString().matches("0:0[12]"));
		shoot(game);
		play(game, 30, () -> board().State == GameState.ePositionStriker || board().State == GameState.eShootStriker);
		assertEquals(0, board().nCurPlayer);
	}

	@Test
	public void snookerAgainstTheComputer() throws Exception {
		Carrom3DActivity game = startGame(R.id.snooker, 0, 0, 1, 3).get();
		assertTrue(board() instanceof Snooker);
		playUntilTheComputerHasPlayed(game);
	}

	@Test
	public void gameMenuRestartsResumesAndOpensTheScreens() throws Exception {
		ActivityController<Carrom3DActivity> c = startGame(R.id.pool, 0, 0, 1, 3);
		Carrom3DActivity game = c.get();
		playUntilTheComputerHasPlayed(game);
		float[] saved = positions();
		shoot(game);
		idle(300);
		// A shot after the saved state moves the pieces, so the later resume has something to
		// restore.
		assertFalse(Arrays.equals(saved, positions()));
		menu(game, R.id.resume);
		answer(R.string.resume_msg, DialogInterface.BUTTON_POSITIVE);
		// Resume brings back the table as it stood at the start of that turn, within 0.001 units.
		assertArrayEquals(saved, positions(), 0.001f);

		menu(game, R.id.restart);
		answer(R.string.restart_msg, DialogInterface.BUTTON_POSITIVE);
		assertTrue(board() instanceof PoolRegular8Ball);
		assertEquals(GameState.ePositionStriker, board().State);
		assertFalse(Arrays.equals(saved, positions()));
		assertNotNull(adFragment(game));
		// The ad fragment is shown at restart and removed once Carrom3DActivity.AD_WAIT_MS has
		// passed. The extra 100 ms covers the post that removes it.
		idle(Carrom3DActivity.AD_WAIT_MS + 100);
		assertNull(adFragment(game));

		assertTrue(Settings.preventSleep);
		menu(game, R.id.settings);
		// The game is paused the way leaving it for the Settings screen would pause it.
		// GeneralSettings is then built from the intent that the Settings screen started.
		c.pause();
		Activity settings = MenusTest.next(game);
		MenusTest.clickRow(settings, 1);
		ActivityController<? extends Activity> general = Robolectric.buildActivity(GeneralSettings.class,
				shadowOf(settings).getNextStartedActivity()).setup();
		// Row 11 of GeneralSettings switches preventSleep off, as the assertions after the resume
		// show.
		MenusTest.clickRow(general.get(), 11);
		general.pause();
		c.resume();
		idle(100);
		// After the game resumes, settingsModified must be cleared, FLAG_KEEP_SCREEN_ON must be
		// off, and the new value must be saved to preferences.
		assertFalse(Settings.settingsModified);
		assertEquals(0, game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertFalse(game.getSharedPreferences("Carrom3DPreferences", Context.MODE_PRIVATE).getBoolean("preventSleep", true));

		menu(game, R.id.help);
		assertTrue(MenusTest.next(game) instanceof HelpActivity);
		menu(game, R.id.cash);
		assertTrue(MenusTest.next(game) instanceof ScoresActivity);
		menu(game, R.id.info);
		assertTrue(MenusTest.next(game) instanceof InfoActivity);
	}

	@Test
	public void leaveAGameAndStartAnotherOfAnotherKind() throws Exception {
		ActivityController<Carrom3DActivity> c = startGame(R.id.carrom, 0, 1, 3);
		// The abandoned count is read before conceding, so that the later check can expect exactly
		// one more.
		int conceded = GameSelection.statsSquareCarrom.abandoned;
		c.get().onBackPressed();
		answer(R.string.confirm_concede_exit, DialogInterface.BUTTON_POSITIVE);
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		idle(100);
		assertNull(GLView.renderer);

		Carrom3DActivity game = startGame(R.id.crokinole, 0).get();
		assertEquals("kept when leaving", conceded + 1, GameSelection.statsSquareCarrom.abandoned);
		// setUp starts a fresh app and two games have been started since, so numGamesPlayed is 2.
		assertEquals(2, game.getSharedPreferences("Carrom3DPreferences", Context.MODE_PRIVATE).getInt("numGamesPlayed", 0));
		assertTrue(board() instanceof CrokBoard);
		assertNotNull(adFragment(game));
		shoot(game);
		play(game, 30, () -> board().nCurPlayer == 1);
		// The ad shown at the second game's start has gone by the time player 1 is to play.
		assertNull(adFragment(game));
	}

	@Test
	public void aConcededGameIsNotResumed() throws Exception {
		ActivityController<Carrom3DActivity> c = startGame(R.id.carrom, 0, 1, 3);
		float[] rack = positions();
		shoot(c.get());
		play(c.get(), 60, () -> board().nCurPlayer == 0 && board().State == GameState.ePositionStriker);
		c.get().onBackPressed();
		latestDialog(R.string.confirm_concede_exit).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		c.pause().stop().destroy();		// before the next frame
		idle(100);

		startGame(R.id.carrom, 0, 1, 3);
		// The new carrom game starts from the original rack rather than from the conceded
		// position.
		assertArrayEquals(rack, positions(), 0.001f);
	}

	@Test
	public void tableColourPickerFromKeyN() throws Exception {
		Carrom3DActivity game = startGame(R.id.pool, 0, 0, 1, 3).get();
		// The N key opens the table colour picker as a dialog.
		game.onKeyDown(KeyEvent.KEYCODE_N, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_N));
		idle(100);
		Dialog picker = ShadowDialog.getLatestDialog();
		ViewGroup scroll = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		// The picker's content holds a scrolling view. Its first child is a row of swatches, and
		// the swatch at index 2 is tapped.
		View swatch = ((ViewGroup) scroll.getChildAt(0)).getChildAt(2);
		swatch.performClick();
		idle(100);
		assertFalse(picker.isShowing());
		// The mask keeps only the low 24 bits of the swatch colour, the RGB part without alpha,
		// which is how Settings.poolTableColor is compared.
		assertEquals(((ColorDrawable) swatch.getBackground()).getColor() & 0xFFFFFF, Settings.poolTableColor);
	}

	@Test
	public void gameScreenReopenedWithoutAChosenGameCloses() throws Exception {
		GameSelection.boardType = GameSelection.BoardType.Unknown;
		// With BoardType.Unknown, the game screen finishes during setup and never creates a
		// renderer.
		assertTrue(Robolectric.buildActivity(Carrom3DActivity.class).setup().get().isFinishing());
		assertNull(GLView.renderer);
	}

	@Test
	public void displaySettingsShowAndHideTheHUDButtons() throws Exception {
		ActivityController<Carrom3DActivity> c = startGame(R.id.crokinole, 0);
		Carrom3DActivity game = c.get();
		shoot(game);
		idle(1000);
		GameBoard b = board();
		// At the start the zoom buttons are hidden and the menu, extras and replay buttons are
		// shown.
		int[] huds = {GameBoard.HUD_ZOOM, GameBoard.HUD_MENU, GameBoard.HUD_EXTRAS, GameBoard.HUD_REPLAY};
		for (int i = 0; i < huds.length; i++)
			assertEquals("zoom buttons start off", i > 0, b.IsHUDVisible(huds[i]));
		tapHUD(game, GameBoard.HUD_EXTRAS);
		assertFalse("extras hide the tools", b.IsHUDVisible(GameBoard.HUD_REPLAY));
		idle(500);	// not a double tap
		tapHUD(game, GameBoard.HUD_EXTRAS);
		idle(500);
		tapHUD(game, GameBoard.HUD_MENU);
		// The Settings screen is reached here from the HUD menu's dialog rather than from the MENU
		// key.
		ShadowDialog.getLatestDialog().findViewById(R.id.settings).performClick();
		ActivityController<? extends Activity> display = settings(c, 2);
		// Rows 7 to 10 of the display settings are each clicked once. After returning, all four
		// buttons have flipped: zoom is shown and the others are hidden.
		for (int row = 7; row <= 10; row++)
			MenusTest.clickRow(display.get(), row);
		back(c, display);
		for (int i = 0; i < huds.length; i++)
			assertEquals(i == 0, b.IsHUDVisible(huds[i]));
	}

	@Test
	public void tappingTheScorePanelHidesItWhereTheSettingsAllow() throws Exception {
		ActivityController<Carrom3DActivity> c = startGame(R.id.crokinole, 0);
		// Tapping the strip switches the left score panel between GONE and VISIBLE.
		View strip = c.get().findViewById(R.id.FrameLayout01), panel = c.get().findViewById(R.id.LeftPnl);
		strip.performClick();
		idle(100);
		assertEquals(View.GONE, panel.getVisibility());
		strip.performClick();
		idle(100);
		assertEquals(View.VISIBLE, panel.getVisibility());
		menu(c.get(), R.id.settings);
		ActivityController<? extends Activity> general = settings(c, 1);
		// Row 15 of GeneralSettings turns that off, so a later tap leaves the panel visible.
		MenusTest.clickRow(general.get(), 15);
		back(c, general);
		strip.performClick();
		idle(100);
		assertEquals(View.VISIBLE, panel.getVisibility());
	}

	@Test
	public void eachControlsLayoutPlacesOrShowsTheHUD() throws Exception {
		ActivityController<Carrom3DActivity> c = startGame(R.id.crokinole, 0);
		for (int layout = 0; layout < 3; layout++) {
			menu(c.get(), R.id.settings);
			ActivityController<? extends Activity> general = settings(c, 1);
			// Row 7 opens the controls-layout choice, and chooseInDialog picks the layout for this
			// pass: 0, 1 or 2.
			MenusTest.clickRow(general.get(), 7);
			MenusTest.chooseInDialog(layout);
			back(c, general);
			// Unified: the tools beside the shoot button; Transparent: the table shows through
			assertEquals(layout == 0, board().huds[GameBoard.HUD_BIRDSEYE].xpos > GLView.renderer.clientWidth / 2);
			// Only layout 2 draws the HUD at 0.4 alpha. The zero delta requires the exact values.
			assertEquals(layout == 2 ? 0.4f : 1f, board().hudAlpha, 0f);
		}
	}

	@Test
	public void theChatChoiceKeepsItsLabelWhenTheListIsRedrawn() throws Exception {
		ActivityController<Carrom3DActivity> c = startGame(R.id.crokinole, 0);
		menu(c.get(), R.id.settings);
		Activity server = settings(c, 3).get();
		MenusTest.clickRow(server, 1);
		MenusTest.chooseInDialog(2);
		ListView lv = (ListView) server.findViewById(R.id.ListView01);
		// The row is built with a null convertView, which forces a fresh view. Its second text
		// must still show chat option 2.
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals(server.getResources().getStringArray(R.array.chat)[2], ((TextView) row.findViewById(R.id.rowText02)).getText().toString());
	}

	/* ---------------------------------------------------------------- helpers */

	static void idle(long ms) {
		// idleFor moves the paused main looper's clock forward and runs everything that falls due,
		// frame callbacks and posted delays included.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static GameBoard board() {
		// Only valid once a game screen has set GLView.renderer; after setUp it is null.
		return GLView.renderer.board;
	}

	/**
	 * Starts the app, clicks the main screen's tile and then the given row on each screen that
	 * follows, hands the last screen's request to ActivityMain and opens the game screen it
	 * starts; the first frames run.
	 */
	static ActivityController<Carrom3DActivity> startGame(int tile, int... rows) throws Exception {
		ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
		main.get().findViewById(tile).performClick();
		Activity screen = main.get();
		for (int row : rows) {
			screen = MenusTest.next(screen);
			MenusTest.clickRow(screen, row);
		}
		// The intent that MenusTest.assertStartsGame returns from the last menu screen goes to
		// ActivityMain as a new intent. The game intent that ActivityMain starts in response is
		// then read back.
		main.newIntent(MenusTest.assertStartsGame(screen));
		Intent game = shadowOf(main.get()).getNextStartedActivity();
		ActivityController<Carrom3DActivity> c = Robolectric.buildActivity(Carrom3DActivity.class, game).setup();
		// Two simulated seconds let the first frames run and the board settle before the test
		// acts.
		idle(2000);
		return c;
	}

	/** Runs the game, shooting on each of the user's turns, until done holds. */
	static void play(Carrom3DActivity game, int maxSecs, BooleanSupplier done) {
		// Each pass is one simulated second, so maxSecs bounds the number of passes. done is
		// checked before every pass, so a condition that already holds costs nothing.
		for (int s = 0; s < maxSecs && !done.getAsBoolean(); s++) {
			GameBoard b = board();
			if ((b.State == GameState.ePositionStriker || b.State == GameState.eShootStriker)
					&& !b.arrPlayers[b.nCurPlayer].bComputer)
				shoot(game);
			idle(1000);
		}
		// On failure, the message includes the board state at the time.
		assertTrue("not reached in " + maxSecs + " s; state " + board().State, done.getAsBoolean());
	}

	static void playUntilTheComputerHasPlayed(Carrom3DActivity game) {
		// The one-element array lets the lambda latch a value across calls.
		boolean[] computerPlayed = {false};
		// The |= latches true once a check finds a computer seat to play. done then also needs
		// player 0 back in a positioning or shooting state.
		play(game, 120, () -> (computerPlayed[0] |= board().arrPlayers[board().nCurPlayer].bComputer)
				&& board().nCurPlayer == 0 && (board().State == GameState.ePositionStriker || board().State == GameState.eShootStriker));
	}

	/**
	 * As a user: a piece in hand is tapped where it lies, then the cue is pulled back by a drag
	 * down from the piece, and '.' shoots.
	 */
	static void shoot(Carrom3DActivity game) {
		GameBoard b = board();
		GLView view = (GLView) game.findViewById(R.id.glview);
		// GetStrikerIndex names the piece the current player shoots with: the striker, or the cue
		// ball in pool games.
		Coin piece = b.aCoins[b.GetStrikerIndex()];
		// A piece in hand is first tapped where it lies, and one second passes before aiming
		// starts.
		if (b.State == GameState.ePositionStriker) {
			float[] p = onScreen(piece);
			touch(view, MotionEvent.ACTION_DOWN, p[0], p[1]);
			touch(view, MotionEvent.ACTION_UP, p[0], p[1]);
			idle(1000);
		}
		// The screen point is found again, because the positioning step and its wait come in
		// between.
		float[] p = onScreen(piece);
		touch(view, MotionEvent.ACTION_DOWN, p[0], p[1]);
		// Ten moves 20 ms apart drag 10 px each, ending 100 px below the piece; that drag pulls
		// the cue back.
		for (int i = 1; i <= 10; i++) {
			idle(20);
			touch(view, MotionEvent.ACTION_MOVE, p[0], p[1] + 10 * i);
		}
		touch(view, MotionEvent.ACTION_UP, p[0], p[1] + 100);
		// The period key fires the shot.
		game.onKeyDown(KeyEvent.KEYCODE_PERIOD, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PERIOD));
		idle(100);
	}

	/**
	 * Shared between calls: it is set on ACTION_DOWN so that the MOVE and UP events of the same
	 * gesture carry that down time.
	 */
	private static long downTime;

	static void touch(GLView view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN)
			downTime = now;
		MotionEvent e = MotionEvent.obtain(downTime, now, action, x, y, 0);
		view.onTouchEvent(e);
		// The event goes back to MotionEvent's pool once onTouchEvent returns, so the view must
		// not keep it.
		e.recycle();
	}

	/** The screen point whose picking ray passes nearest the piece's centre. */
	static float[] onScreen(Coin c) {
		Carrom3DRenderer r = GLView.renderer;
		Vector3f o = new Vector3f(), d = new Vector3f();
		// Holds x, y and the best squared measure found so far. It starts at MAX_VALUE so the
		// first pixel always replaces it.
		float[] best = {0, 0, Float.MAX_VALUE};
		// Every second pixel in both directions is tried, which is about a quarter of the screen's
		// points.
		for (int x = 0; x < r.clientWidth; x += 2)
			for (int y = 0; y < r.clientHeight; y += 2) {
				r.GeneratePickingRay(x, y, o, d);
				// Vector from the ray origin to the piece centre. Board x maps to world x, board y
				// to world z, and the height boardBaseY + centerOffset to world y.
				float ox = c.pos.x - o.x, oy = c.boardBaseY + c.centerOffset - o.y, oz = c.pos.y - o.z;
				float cx = oy * d.z - oz * d.y, cy = oz * d.x - ox * d.z, cz = ox * d.y - oy * d.x;
				// |(c−o)×d|² equals the squared distance from the centre to the ray times |d|². It
				// is a plain squared distance when d has unit length.
				float d2 = cx * cx + cy * cy + cz * cz;
				if (d2 < best[2])
					best = new float[] {x, y, d2};
			}
		return best;
	}

	/** Taps a HUD button where the board lays it out (its y grows upwards). */
	static void tapHUD(Carrom3DActivity game, int id) {
		HUDObject o = board().huds[id];
		// HUD ypos counts up from the bottom, so it is flipped against clientHeight for a touch.
		// Example: height 480, ypos 10 and button height 40 give y = 480 − 30 = 450, the button's
		// centre.
		float x = o.xpos + o.width / 2, y = GLView.renderer.clientHeight - (o.ypos + o.height / 2);
		GLView view = (GLView) game.findViewById(R.id.glview);
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
		idle(100);
	}

	static float[] positions() {
		GameBoard b = board();
		// Two floats per slot, x then y, for all MAXCOINS slots, so arrays from different moments
		// compare element by element.
		float[] p = new float[2 * b.MAXCOINS];
		for (int i = 0; i < b.MAXCOINS; i++) {
			p[2 * i] = b.aCoins[i].pos.x;
			p[2 * i + 1] = b.aCoins[i].pos.y;
		}
		return p;
	}

	/** The length on the board of each line one frame draws. */
	static float[] lineLengths() {
		ShadowDeviceGLES20.lines.clear();
		// The line list is cleared and 16 ms are idled, so only one frame's lines are measured.
		idle(16);
		float[] len = new float[ShadowDeviceGLES20.lines.size()];
		for (int i = 0; i < len.length; i++) {
			float[] v = ShadowDeviceGLES20.lines.get(i);
			// Vertices are stored as x, y, z triples. Each segment's length uses only x and z, the
			// board plane. For example, (0,0,0) to (3,1,4) adds 5.
			for (int k = 3; k < v.length; k += 3)
				len[i] += (float) Math.hypot(v[k] - v[k - 3], v[k + 2] - v[k - 1]);
		}
		return len;
	}

	static void menu(Carrom3DActivity game, int item) {
		// MENU must be consumed by the activity and open the menu dialog. Clicking an item must
		// close it.
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		Dialog menu = ShadowDialog.getLatestDialog();
		menu.findViewById(item).performClick();
		assertFalse(menu.isShowing());
	}

	/**
	 * With the game's Settings screen just started: the game pauses and the settings screen at
	 * row screen opens; back() leaves it and resumes the game.
	 */
	static ActivityController<? extends Activity> settings(ActivityController<Carrom3DActivity> c, int screen) throws Exception {
		// The game is paused first, as when it is left for the Settings screen. The class of the
		// chosen screen is taken from the started intent's component.
		c.pause();
		Activity settings = MenusTest.next(c.get());
		MenusTest.clickRow(settings, screen);
		Intent intent = shadowOf(settings).getNextStartedActivity();
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
	}

	static void back(ActivityController<Carrom3DActivity> c, ActivityController<? extends Activity> screen) {
		// Pausing the settings screen and resuming the game stands in for going back. 100 ms let
		// the resume's posted work run.
		screen.pause();
		c.resume();
		idle(100);
	}

	static AlertDialog latestDialog(int message) {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dlg != null && dlg.isShowing());
		String text = dlg.getContext().getString(message);
		// The resource text must match either the dialog's title or its message.
		assertTrue(text.equals(String.valueOf(shadowOf(dlg).getTitle())) || text.equals(String.valueOf(shadowOf(dlg).getMessage())));
		return dlg;
	}

	static void answer(int message, int button) {
		latestDialog(message).getButton(button).performClick();
		// The 100 ms let the work that the click posts run.
		idle(100);
	}

	static String leftPanel(Carrom3DActivity game) {
		return ((TextView) game.findViewById(R.id.TextView01)).getText().toString();
	}

	@SuppressWarnings("deprecation")
	static NativeAdFragment adFragment(Carrom3DActivity game) {
		// Pending fragment transactions are run first, so the lookup sees adds and removals that
		// are only queued.
		game.getFragmentManager().executePendingTransactions();
		return (NativeAdFragment) game.getFragmentManager().findFragmentById(R.id.AbsoluteLayout01);
	}
}
