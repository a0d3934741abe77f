/*
 * Drives the app's menu screens under Robolectric the way a user would: it clicks buttons and list
 * rows, then opens each screen the app asked to start with next. It checks the choices left in the
 * GameSelection and Settings statics, or the intent that hands the game to ActivityMain. The
 * helpers open, next and assertStartsGame are also used by OnlineTest. Because the tests write
 * shared static fields, each one begins from AppStartTest.freshApp().
 */
package com.kb.Carrom3D;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.kb.Carrom3D.GameSelection.*;
import com.kb.Carrom3D.Help.*;
import com.kb.Carrom3D.Settings.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {
	@Before
	public void setUp() {
		// Runs before every test, since the tests below set static fields of GameSelection and
		// Settings that live on in the JVM from one test to the next.
		AppStartTest.freshApp();
	}

	/**
	 * Looks up the target class from the intent's component name and drives it through setup(), so
	 * the returned screen has been created, started and resumed. A class that is not an Activity
	 * makes asSubclass throw ClassCastException.
	 */
	static Activity open(Intent intent) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/**
	 * Builds an explicit intent for cls and opens it as above.
	 */
	static Activity open(Class<? extends Activity> cls) throws Exception {
		return open(new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	/** The screen that the app opened last, opened as Android would. */
	static Activity next(Activity from) throws Exception {
		// getNextStartedActivity removes the intent from the shadow's queue, so a second call for
		// the same start finds nothing and fails the assertion.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen was started", intent);
		return open(intent);
	}

	/**
	 * populateItems makes the ListView lay out its row views. getChildAt counts only the visible
	 * rows, so the view index is pos minus the first visible position, while the listener gets the
	 * adapter position and id as a real tap would.
	 */
	static void clickRow(Activity a, int pos) {
		ListView lv = (ListView) a.findViewById(R.id.ListView01);
		shadowOf(lv).populateItems();
		lv.performItemClick(lv.getChildAt(pos - lv.getFirstVisiblePosition()), pos, lv.getItemIdAtPosition(pos));
	}

	/**
	 * Reads the row view at index pos directly, so it assumes the list is scrolled to the top; the
	 * row layout must hold R.id.text1.
	 */
	static String rowText(Activity a, int pos) {
		ListView lv = (ListView) a.findViewById(R.id.ListView01);
		shadowOf(lv).populateItems();
		return ((TextView) lv.getChildAt(pos).findViewById(R.id.text1)).getText().toString();
	}

	/**
	 * The menus do not open the game screen themselves; they start ActivityMain with the
	 * popAllAndStartGame extra. The intent is returned so a caller can deliver it with newIntent.
	 */
	static Intent assertStartsGame(Activity a) {
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityMain.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("com.kb.Carrom3D.popAllAndStartGame", false));
		return intent;
	}

	@Test
	public void poolWithTableShapeAndComputerSkillStartsTheGame() throws Exception {
		// The controller is kept because newIntent later delivers the start intent to this same
		// ActivityMain.
		ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
		main.get().findViewById(R.id.pool).performClick();
		Activity sub = next(main.get());
		// The rows map to the values asserted below: row 0 here gives Pool8Ball, shape row 3 gives
		// Hexagonal, opponent row 1 the computer, and skill row 3 AP_ROOKIE.
		clickRow(sub, 0);
		Activity shape = next(sub);
		clickRow(shape, 3);
		Activity opponents = next(shape);
		clickRow(opponents, 1);
		Activity skill = next(opponents);
		clickRow(skill, 3);
		Intent start = assertStartsGame(skill);
		assertEquals(GameSelection.BoardType.Pool8Ball, GameSelection.boardType);
		assertEquals(GameSelection.PoolTableShapes.Hexagonal, GameSelection.tableShape);
		assertEquals(GameSelection.Opponent.Droid, GameSelection.opponent);
		assertEquals(Settings.APSkill.AP_ROOKIE, Settings.eAPSkillLevel);
		// Handing the start intent to the live ActivityMain is what starts the game screen,
		// checked here by class name.
		main.newIntent(start);
		assertEquals("com.kb.Carrom3D.Carrom3DActivity", shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void snookerDrillSkipsTheOpponent() throws Exception {
		Activity main = open(ActivityMain.class);
		main.findViewById(R.id.snooker).performClick();
		Activity sub = next(main);
		// Row 3 is the snooker drill, which goes from the shape screen straight to the game with
		// the opponent set to Self, and no opponent screen in between.
		clickRow(sub, 3);
		Activity shape = next(sub);
		clickRow(shape, 0);
		assertStartsGame(shape);
		assertEquals(GameSelection.BoardType.SnookerDrill2, GameSelection.boardType);
		assertEquals(GameSelection.Opponent.Self, GameSelection.opponent);
	}

	@Test
	public void carromAgainstAPersonWithAimLines() throws Exception {
		Activity main = open(ActivityMain.class);
		main.findViewById(R.id.carrom).performClick();
		Activity sub = next(main);
		clickRow(sub, 1);
		Activity opponents = next(sub);
		// Opponent row 4 opens the aim-line screen, and row 5 there sets CollisionVector.None and
		// starts the opponent list again, where row 0 picks Self.
		clickRow(opponents, 4);
		Activity aim = next(opponents);
		clickRow(aim, 5);
		opponents = next(aim);
		clickRow(opponents, 0);
		assertStartsGame(opponents);
		assertEquals(GameSelection.BoardType.HexCarrom, GameSelection.boardType);
		assertEquals(GameSelection.Opponent.Self, GameSelection.opponent);
		assertEquals(Settings.CollisionVector.None, Settings.eCurrentCollisionVector);
	}

	@Test
	public void soloOnlyOffersNoOnlineOpponents() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OpponentsActivity.class);
		intent.putExtra("com.kb.Carrom3D.SoloOnly", true);
		ListView lv = (ListView) open(intent).findViewById(R.id.ListView01);
		// With the SoloOnly extra the opponent list holds three rows.
		assertEquals(3, lv.getAdapter().getCount());
	}

	/**
	 * Picks an item in the latest shown AlertDialog and then dismisses that dialog explicitly.
	 */
	static void chooseInDialog(int item) {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dlg).clickOnItem(item);
		dlg.dismiss();
	}

	@Test
	public void eachSettingsScreenKeepsItsChangeAfterARestart() throws Exception {
		Activity settings = open(SettingsActivity.class);
		// The starting values are kept so the test can check that each one flipped, whichever way
		// it began.
		boolean elastic = Settings.elasticShots, shadows = Settings.showShadows, poll = Settings.pollOnlinePlayers;
		// Each row here opens a sub-screen, and a row click there changes one setting. The
		// SettingsActivity found above stays the one that gets clicked.
		clickRow(settings, 0);
		clickRow(next(settings), 1);
		clickRow(settings, 1);
		clickRow(next(settings), 0);
		// Item 3 in the skill dialog is the one the test later reads back as AP_ROOKIE.
		chooseInDialog(3);
		clickRow(settings, 2);
		clickRow(next(settings), 0);
		clickRow(settings, 3);
		clickRow(next(settings), 0);

		Settings.SaveUserSettings(settings);
		Settings.Initialize(settings);
		// VETERAN is written after Initialize, so the skill assert below can pass only if
		// RestoreUserSettings reads back what SaveUserSettings stored.
		Settings.eAPSkillLevel = Settings.APSkill.AP_VETERAN;
		Settings.RestoreUserSettings(settings);
		assertEquals(!elastic, Settings.elasticShots);
		assertEquals(Settings.APSkill.AP_ROOKIE, Settings.eAPSkillLevel);
		assertEquals(!shadows, Settings.showShadows);
		assertEquals(!poll, Settings.pollOnlinePlayers);
	}

	/**
	 * The delimiter \A matches only at the start of input, so next() returns the whole resource as
	 * one token; an empty resource would throw NoSuchElementException.
	 */
	private static String raw(int id) {
		InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(id);
		return new Scanner(in).useDelimiter("\\A").next();
	}

	/**
	 * Returns the HTML the screen last passed to loadDataWithBaseURL on WebView01.
	 */
	private static String page(Activity a) {
		return shadowOf((WebView) a.findViewById(R.id.WebView01)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void helpOpensAboutEachPageTheTermsAndShortcuts() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class);
		// With this extra the rows are: About at 0, the row the language test uses at 1, the pages
		// array in order at 2 to 8, and the EULA and chat terms at 9 and 10.
		intent.putExtra("com.kb.Carrom3D.ShowLanguageSelection", true);
		Activity help = open(intent);
		clickRow(help, 0);
		assertTrue(next(help) instanceof About);
		int[] pages = {R.raw.genhelp, R.raw.howtopool, R.raw.howtosnooker, R.raw.howtocarrom, R.raw.howtocrok,
				R.raw.scoring, R.raw.shortcutstouch};
		for (int i = 0; i < pages.length; i++) {
			clickRow(help, 2 + i);
			// Both sides are trimmed, so whitespace at either end of the page does not count.
			assertEquals(raw(pages[i]).trim(), page(next(help)).trim());
		}
		clickRow(help, 9);
		assertEquals(raw(R.raw.eula).trim(), page(next(help)).trim());
		clickRow(help, 10);
		assertEquals(raw(R.raw.chatterms).trim(), page(next(help)).trim());
		assertNotNull(open(ShortcutsActivity.class).findViewById(R.id.svShortcuts));
	}

	@Test
	public void changingTheLanguageRestartsTheMainScreen() throws Exception {
		ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
		main.get().findViewById(R.id.help).performClick();
		Intent request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		shadowOf(main.get()).getNextStartedActivity();
		Activity help = open(request);
		clickRow(help, 1);
		// Item 2 in the language dialog saves the locale "fr".
		chooseInDialog(2);
		assertEquals("fr", Settings.GetSavedLocale(help));
		// The help screen sets result code 8 after a language change; fed back to ActivityMain,
		// that code makes it finish and start a fresh ActivityMain.
		assertEquals(8, shadowOf(help).getResultCode());
		shadowOf(main.get()).receiveResult(request, 8, null);
		assertTrue(main.get().isFinishing());
		assertEquals(ActivityMain.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void statisticsShowTheGamesPlayed() throws Exception {
		Activity main = open(ActivityMain.class);
		GameSelection.boardType = GameSelection.BoardType.Pool9Ball;
		// One call counts a win and the other a loss for the current board type, Pool9Ball. The
		// won > 0 check shows that the first call did count as a win.
		GameSelection.UpdateStats(1, 0, 0);
		GameSelection.UpdateStats(0, 1, 0);
		main.findViewById(R.id.cash).performClick();
		String html = page(next(main));
		String row = "<td>" + main.getString(R.string.Menu_Pool9) + "</td><td>" + GameSelection.statsPoolUS9.won + "</td><td>"
				+ GameSelection.statsPoolUS9.lost + "</td>";
		assertTrue(html, GameSelection.statsPoolUS9.won > 0 && html.contains(row));
	}

	@Test
	public void recentGamesAreListedAndStartAgain() throws Exception {
		Activity main = open(ActivityMain.class);
		main.findViewById(R.id.recent).performClick();
		Activity recent = next(main);
		// With no saved games the list shows one placeholder row, and a click on it starts
		// nothing.
		assertEquals(recent.getString(R.string.recent_empty), rowText(recent, 0));
		clickRow(recent, 0);
		assertNull(shadowOf(recent).getNextStartedActivity());

		GameSelection.boardType = GameSelection.BoardType.RoundCarrom;
		GameSelection.opponent = GameSelection.Opponent.Self;
		GameSelection.GameParameters.AddGame(null, main);
		// The board type is changed after AddGame, so the asserts can pass only if the recent
		// entry restores RoundCarrom rather than reading the current value. The screen is reopened
		// so it lists the new entry.
		GameSelection.boardType = GameSelection.BoardType.Pool9Ball;
		recent = open(RecentActivity.class);
		assertEquals(recent.getString(R.string.Menu_CrmR), rowText(recent, 0));
		clickRow(recent, 0);
		assertStartsGame(recent);
		assertEquals(GameSelection.BoardType.RoundCarrom, GameSelection.boardType);
		assertEquals(GameSelection.GameType.Carrom, GameSelection.gameType);
	}

	@Test
	public void aRecentGameAgainstTheComputerStartsAtOnceWithItsSkill() throws Exception {
		Activity main = open(ActivityMain.class);
		GameSelection.boardType = GameSelection.BoardType.Pool9Ball;
		GameSelection.opponent = GameSelection.Opponent.Droid;
		Settings.eAPSkillLevel = Settings.APSkill.AP_ROOKIE;
		GameSelection.GameParameters.AddGame(null, main);
		// The skill is changed after saving, for the same reason: the recent entry must bring back
		// AP_ROOKIE itself.
		Settings.eAPSkillLevel = Settings.APSkill.AP_FLAWLESS;
		Activity recent = open(RecentActivity.class);
		clickRow(recent, 0);
		assertStartsGame(recent);
		assertEquals(Settings.APSkill.AP_ROOKIE, Settings.eAPSkillLevel);
	}

	@Test
	public void leaderboardsWithoutSignIn() throws Exception {
		Activity main = open(ActivityMain.class);
		main.findViewById(R.id.leaderboard).performClick();
		Activity ps = next(main);
		ps.findViewById(R.id.button_sign_in).performClick();
		assertEquals(ps.getString(R.string.sign_in_failed), ((TextView) ps.findViewById(R.id.TextView01)).getText().toString());
	}

	@Test
	public void joiningANetworkGameNeedsAName() throws Exception {
		// With ChatTermsAccepted stored, the join screen does not first open ChatTerms, as
		// networkPlayAsksForTheChatTermsFirst shows it otherwise does.
		RuntimeEnvironment.getApplication().getSharedPreferences("Carrom3DNetworkPrefs", 0).edit()
				.putBoolean("ChatTermsAccepted", true).commit();
		GameSelection.opponent = GameSelection.Opponent.Network;
		Activity opponents = open(OpponentsActivity.class);
		clickRow(opponents, 2);
		Activity join = next(opponents);
		// An empty name opens the choose_screen_name dialog, and no game is started.
		join.findViewById(R.id.btnJoinPub).performClick();
		assertEquals(join.getString(R.string.choose_screen_name),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(shadowOf(join).getNextStartedActivity());
		((EditText) join.findViewById(R.id.txtPlayerName)).setText("Ann<>");
		join.findViewById(R.id.btnJoinPub).performClick();
		assertStartsGame(join);
		// The < and > typed in the name are absent from the stored yourName.
		assertEquals("Ann", GameSelection.yourName);
		assertFalse(GameSelection.joinPvt);
	}

	@Test
	public void networkPlayAsksForTheChatTermsFirst() throws Exception {
		Activity join = open(JoinNetwork.class);
		Intent terms = shadowOf(join).getNextStartedActivityForResult().intent;
		assertEquals(ChatTerms.class.getName(), terms.getComponent().getClassName());
		// Result code 0, the value of RESULT_CANCELED, sent back from the terms screen makes the
		// join screen finish.
		shadowOf(join).receiveResult(terms, 0, null);
		assertTrue(join.isFinishing());
	}

	@Test
	public void socialPlayWithoutTheSocialApp() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("Carrom3DNetworkPrefs", 0).edit()
				.putBoolean("ChatTermsAccepted", true).commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FBActivity.class);
		intent.putExtra("com.kb.Carrom3D.InvokerID", 0);
		Activity fb = open(intent);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(fb.getString(R.string.requires_fb_app), shadowOf(dlg).getTitle().toString());
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the button click posted, after which the screen is
		// finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(fb.isFinishing());
	}
}
