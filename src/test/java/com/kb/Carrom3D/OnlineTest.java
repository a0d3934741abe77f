/*
 * Plays online square carrom through a GameServerStandIn running on this machine. setUp starts the
 * server and rewrites GameServerClient's private static service URIs to reach it, and tearDown
 * closes both clients, stops the server and puts the saved URIs back. Most tests pair the two
 * sides with startAndPair, then drive both of them. The helper until advances the main looper 50
 * ms at a time and sleeps briefly in real time, because the clients' traffic with the server does
 * not run on the looper. GameBoard.gsvrClient, GameBoard.networkPlay and the GameSelection fields
 * are statics shared with the app, so setUp and tearDown reset them.
 */
package com.kb.Carrom3D;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.kb.Carrom3D.GameBoard.GameState;
import com.kb.Carrom3D.GameSelection.ActivityMain;
import com.kb.Carrom3D.GameSelection.GameSelection;
import com.kb.Carrom3D.GameSelection.JoinNetwork;
import com.kb.Carrom3D.GameServer.GameServerClient;
import com.kb.Carrom3D.GameServer.GameServerClient.BoardStatus;
import com.kb.Carrom3D.Settings.Settings;

import gameserver.GameServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Online square carrom through the game server stand-in: the app on the game screen is player 0
 * of a private board; the test plays player 1 with a second GameServerClient, and with a board of
 * its own standing in for player 1's device.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
	/**
	 * Started anew in each setUp and stopped in tearDown.
	 */
	private GameServerStandIn server;
	/**
	 * Bob's GameServerClient, made by joinOther; it stays null in tests where Bob never joins.
	 */
	private GameServerClient other;
	private Carrom3DActivity screen;
	private ActivityController<Carrom3DActivity> screenCtl;
	/**
	 * The app's own board, taken from GLView.renderer once the game screen is up.
	 */
	private GameBoard board;
	/**
	 * The service URIs that GameServerClient had before setUp, put back by tearDown.
	 */
	private String[] codeUris;

	@Before
	public void setUp() throws Exception {
		AppStartTest.freshApp();
		// With the terms stored as accepted, the join screen goes straight to the name and board
		// fields.
		RuntimeEnvironment.getApplication().getSharedPreferences("Carrom3DNetworkPrefs", 0).edit()
				.putBoolean("ChatTermsAccepted", true).commit();
		// A 100 ms poll keeps each until wait short.
		Settings.pollInterval = 100;
		// Clears a client or an open chat window that an earlier test may have left in these
		// statics.
		GameBoard.gsvrClient = null;
		ChatFragment.chatWindowOpen = false;
		GameSelection.numPlayers = 2;
		GameSelection.yourName = null;
		GameSelection.boardType = GameSelection.BoardType.SquareCarrom;
		GameSelection.opponent = GameSelection.Opponent.Network;
		// server.port() later gives the port it listens on, which pointClientsAt writes into the
		// URIs.
		server = new GameServerStandIn(0);
		server.start();
		// The original values are read before pointClientsAt overwrites them.
		codeUris = new String[] { (String) UriField("serviceUri").get(null), (String) UriField("serviceAsyncUri").get(null) };
		pointClientsAt(server.port());
	}

	@After
	public void tearDown() throws Exception {
		// Each client is closed, so no poll keeps running against the stopped server.
		if (other != null)
			other.Close();
		if (GameBoard.gsvrClient != null)
			GameBoard.gsvrClient.Close();
		GameBoard.gsvrClient = null;
		server.stop();
		UriField("serviceUri").set(null, codeUris[0]);
		UriField("serviceAsyncUri").set(null, codeUris[1]);
		// The games started here leave the recent-games list (cached in a static) as it was
		RuntimeEnvironment.getApplication().getSharedPreferences("RecentlyPlayed", 0).edit().clear().commit();
		// Reloads the cached list from the preferences just cleared.
		GameSelection.GameParameters.LoadRecentGames(RuntimeEnvironment.getApplication());
	}

	@Test
	public void theAppJoinsAPrivateBoardAndASecondClientJoinsIt() throws Exception {
		startGame("Ann", "den1");
		until(() -> board.State == GameState.eNetworkWaitingForPlayer, "the app waits on its board");
		// The app created the board, so it holds player slot 0.
		assertEquals("den1", GameBoard.gsvrClient.myBoardID);
		assertEquals(0, GameBoard.gsvrClient.myPlayerID);
		joinOther("den1");
		assertEquals(1, other.myPlayerID);
		// Bob's client sees the app's screen name in slot 0.
		assertEquals("Ann", other.virtualBoard.players[0].name);
		// Bob's arrival gives the app the opening turn.
		until(() -> board.State == GameState.ePositionStriker, "the app's opening turn");
		assertEquals("Bob", board.GetPlayerName(1));
		Activity info = MenusTest.open(InfoActivity.class);
		assertEquals("Bob", ((TextView) info.findViewById(R.id.PlayerName)).getText().toString());
		// InfoActivity shows the opponent's name and device, as Bob's client reported them.
		assertEquals("(on Android)", ((TextView) info.findViewById(R.id.Device)).getText().toString());
	}

	@Test
	public void strokesAlternateAndBothSidesSeeTheSamePositions() throws Exception {
		startAndPair("den2");
		// A second renderer gives a separate GameBoard, on which the test replays each stroke
		// itself.
		GameBoard mine = new Carrom3DRenderer(RuntimeEnvironment.getApplication()).board;	// player 1's device

		shootFromTheApp(40f);
		// strokeCount on Bob's side rises when the server has the app's stroke.
		until(() -> other.virtualBoard.strokeCount == 1, "the app's stroke reaches the board");
		GameServerClient.VirtualBoard vb = other.virtualBoard;
		// The striker position sent to the server is the one the app logged in aCoinsHistorical[0]
		// before the stroke.
		assertEquals(board.aCoinsHistorical[0].pos.x, vb.strikerPos.x, 0f);
		assertEquals(board.aCoinsHistorical[0].pos.y, vb.strikerPos.y, 0f);
		play(mine, vb.strikerPos.x, vb.strikerPos.y, vb.strokeDir.x, vb.strokeDir.y);
		// Tells the server that player 1's device has finished replaying the stroke.
		other.StrokeCompleted();
		// Nothing was pocketed, so the turn passes to player 1 once the app's board is at rest.
		until(() -> other.virtualBoard.curPlayerID == 1 && AtRest(board), "the app passes the turn");
		assertEquals(1, board.nCurPlayer);
		// Exact equality with a delta of 0 requires both boards to simulate the stroke
		// identically.
		assertSamePositions(mine, board);

		float x = mine.aCoins[0].pos.x, y = mine.aCoins[0].pos.y;
		// Bob shoots from where the striker rests on his board, toward a point halfway to the
		// centre (direction -0.5x, -0.5y), and plays the same stroke on that board.
		other.PositionAndShootStriker(x, y, -0.5f * x, -0.5f * y, mine.initOpeningShotAngle, 1f, mine.getCueSpinAndTilt(), 0, true);
		play(mine, x, y, -0.5f * x, -0.5f * y);
		other.StrokeCompleted();
		until(() -> other.virtualBoard.strokeCount == 2 && other.virtualBoard.HasStrokeCompletedForAll() && AtRest(board),
				"the app replays the stroke");
		assertEquals(x, board.aCoinsHistorical[0].pos.x, 0f);
		assertEquals(y, board.aCoinsHistorical[0].pos.y, 0f);
		// After Bob's stroke both boards give the turn back to player 0.
		assertEquals(0, mine.nCurPlayer);
		assertEquals(0, board.nCurPlayer);
		assertSamePositions(mine, board);
		// The server is told of the next player, and only then does the app offer its turn again.
		other.SetNextPlayer(0);
		until(() -> board.State == GameState.ePositionStriker, "the app's turn again");

		shootFromTheApp(30f);
		until(() -> other.virtualBoard.strokeCount == 3, "the app's second stroke reaches the board");
		vb = other.virtualBoard;
		play(mine, vb.strikerPos.x, vb.strikerPos.y, vb.strokeDir.x, vb.strokeDir.y);
		other.StrokeCompleted();
		until(() -> other.virtualBoard.curPlayerID == 1 && AtRest(board), "the app passes the turn again");
		assertSamePositions(mine, board);
	}

	@Test
	public void chatGoesBothWaysOnce() throws Exception {
		startAndPair("den3");
		// The C key opens the chat window.
		screen.onKeyDown(KeyEvent.KEYCODE_C, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C));
		until(() -> screen.findViewById(R.id.txtMsg) != null, "the chat window opens");
		((EditText) screen.findViewById(R.id.txtMsg)).setText("hello Bob");
		screen.findViewById(R.id.btnSend).performClick();
		until(() -> other.chatMsgCount == 1, "Bob gets the message");
		assertEquals("hello Bob", other.GetLastChatMsg().msg);
		assertEquals("Ann", other.GetLastChatMsg().from);

		other.SendChatMsg("hi Ann");
		until(() -> ChatTexts().contains("hi Ann"), "the app's chat window shows the answer");
		// A further second of polling leaves both counts at 1, so neither side received the
		// message twice.
		run(1000);
		assertEquals(1, GameBoard.gsvrClient.chatMsgCount);
		assertEquals(1, other.chatMsgCount);

		// After a pause and resume the open window must still get new messages.
		screenCtl.pause().resume();
		other.SendChatMsg("back?");
		until(() -> ChatTexts().contains("back?"), "the open window still shows new messages after a pause");

		screen.findViewById(R.id.btnCancel).performClick();
		other.SendChatMsg("still there?");
		// With the window closed, the message shows as a toast "from: message".
		until(() -> "Bob: still there?".equals(ShadowToast.getTextOfLatestToast()), "a message with the window closed shows as a notice");
	}

	@Test
	public void aConcededFrameGoesToTheOtherSide() throws Exception {
		startAndPair("den4");
		// Bob concedes, and the app's acknowledgement sets player 1 to open the next frame.
		other.ConcedeFrame();
		until(() -> other.virtualBoard.curPlayerID == 1, "the app acknowledges, with player 1 to open the next frame");
		assertEquals(BoardStatus.ReadyToPlay, other.virtualBoard.status);
		assertEquals(screen.getString(R.string.frm_conceded_msg) + " " + screen.getString(R.string.you_win_frame), ShadowToast.getTextOfLatestToast());
		// The frame is credited to the team of player 0, the app.
		assertEquals(1, board.arrTeams[board.arrPlayers[0].nTeamIdx].framesWon);
		until(() -> board.State == GameState.eNetworkPlayerActive && board.nCurPlayer == 1 && board.bOpeningShot, "player 1 opens the next frame");
	}

	@Test
	public void theUserConcedesAFrameFromBackAndTheOtherSideWinsIt() throws Exception {
		startAndPair("den7");
		screen.onBackPressed();
		// The positive answer concedes the frame; the neutral one, used in
		// leavingAbandonsTheBoard, leaves the game.
		GameScreenTest.answer(R.string.confirm_concede_exit_online, DialogInterface.BUTTON_POSITIVE);
		until(() -> other.virtualBoard.status == BoardStatus.FrameConceded
				&& board.arrTeams[board.arrPlayers[1].nTeamIdx].framesWon == 1, "the app concedes and player 1 wins the frame");
		// Bob acknowledges so the next frame can begin; the screen stays open.
		other.AcknowledgeConceding(1);
		until(() -> board.State == GameState.eNetworkPlayerActive && board.nCurPlayer == 1 && board.bOpeningShot, "player 1 opens the next frame");
		assertFalse(screen.isFinishing());
	}

	@Test
	public void leavingAbandonsTheBoard() throws Exception {
		startAndPair("den5");
		screen.onBackPressed();
		GameScreenTest.answer(R.string.confirm_concede_exit_online, DialogInterface.BUTTON_NEUTRAL);
		until(() -> other.virtualBoard.status == BoardStatus.BoardAbandoned, "the board is abandoned");
		// Leaving clears the static client before the screen finishes.
		assertNull(GameBoard.gsvrClient);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void leavingWhileWaitingLeavesNoClientAndNoWaitingBoard() throws Exception {
		startGame("Ann", "den8");
		until(() -> board.State == GameState.eNetworkWaitingForPlayer, "the app waits on its board");
		screen.onBackPressed();
		// While still waiting, Back asks confirm_exit_online instead of the concede question.
		GameScreenTest.answer(R.string.confirm_exit_online, DialogInterface.BUTTON_POSITIVE);
		until(() -> !GameServerClient.IsGameWaiting("den8"), "the board is abandoned");
		// The check is repeated after half a second, so a late poll must not have put the board
		// back on the waiting list.
		run(500);
		assertNull(GameBoard.gsvrClient);
		assertFalse(GameServerClient.IsGameWaiting("den8"));
	}

	@Test
	public void aClosedScreenAbandonsTheBoardItHolds() throws Exception {
		startGame("Ann", "den9");
		until(() -> board.State == GameState.eNetworkWaitingForPlayer, "the app waits on its board");
		screen.finish();
		// The client is cleared as soon as destroy returns; the server hears of the abandonment
		// later.
		screenCtl.pause().stop().destroy();
		assertNull(GameBoard.gsvrClient);
		until(() -> !GameServerClient.IsGameWaiting("den9"), "the board is abandoned");
	}

	@Test
	public void thePollStopsWhileTheScreenIsPaused() throws Exception {
		startAndPair("den10");
		screenCtl.pause();
		// The real-time sleeps are needed because polling does not run on the looper clock.
		Thread.sleep(500);		// a poll under way ends
		other.SendChatMsg("paused?");
		// 700 ms covers several 100 ms poll intervals, so a count of 0 shows that no poll ran
		// while the screen was paused.
		Thread.sleep(700);
		assertEquals(0, GameBoard.gsvrClient.chatMsgCount);
		screenCtl.resume();
		until(() -> GameBoard.gsvrClient.chatMsgCount == 1, "the poll goes on");
	}

	@Test
	public void jInAnOfflineGameOffersToJoinAWaitingPlayerAndJoins() throws Exception {
		// With a stored screen name, J joins without asking for one.
		RuntimeEnvironment.getApplication().getSharedPreferences("Carrom3DNetworkPrefs", 0).edit()
				.putString("yourName", "Ann").commit();
		joinFromAnOfflineGame(offlineGameWithBobWaiting());
		assertJoinedAs("Ann");
		// Bob made the public board, so the app joins as player 1.
		assertEquals(1, GameBoard.gsvrClient.myPlayerID);
	}

	@Test
	public void jWithNoScreenNameAsksForItOnTheJoinScreen() throws Exception {
		Carrom3DActivity game = offlineGameWithBobWaiting();
		joinFromAnOfflineGame(game);
		Intent ask = shadowOf(game).getNextStartedActivityForResult().intent;
		// Cancelling the name screen leaves the offline game against the computer.
		shadowOf(game).receiveResult(ask, Activity.RESULT_CANCELED, null);	// back: the game goes on
		assertEquals(GameSelection.Opponent.Droid, GameSelection.opponent);
		joinFromAnOfflineGame(game);
		// The second J opens the join screen again, now driven through its fields.
		Activity join = MenusTest.next(game);
		((EditText) join.findViewById(R.id.txtPlayerName)).setText("Cy");
		join.findViewById(R.id.btnJoinPub).performClick();
		startFromTheJoinScreen(join);
		assertJoinedAs("Cy");
	}

	@Test
	public void chatRefusedByTheSettingIsNotShown() throws Exception {
		startAndPair("den11");
		Settings.eOnlineChat = Settings.OnlineChat.Disable;
		// With chat disabled, this flag makes the client report that to the board.
		Settings.notifyChatAvailability = true;		// as the game-server settings screen leaves it
		until(() -> other.virtualBoard.allowChat == 0, "the board hears that the app refuses chat");
		other.SendChatMsg("hi Ann");
		run(1000);
		assertEquals(0, GameBoard.gsvrClient.chatMsgCount);
		// A refused message is neither counted nor shown as a toast.
		assertFalse(ShadowToast.showedToast("Bob: hi Ann"));
	}

	@Test
	public void joiningWithNoServerShowsTheFailure() throws Exception {
		int port;
		// Binding port 0 gets a free port and the socket is then closed, so nothing listens there
		// when the client connects.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = closed.getLocalPort();
		}
		pointClientsAt(port);
		startGame("Ann", "den6");
		// A failed join puts the board back in eNone.
		until(() -> board.State == GameState.eNone, "the join fails");
		assertEquals(screen.getString(R.string.network_unavail), ShadowToast.getTextOfLatestToast());
	}

	/*
	 * Helpers
	 */
	/** GameServerClient's service URIs (package-visible statics) go to the stand-in on port. */
	private static void pointClientsAt(int port) throws Exception {
		// Both URIs go to the same server; only the service path differs.
		UriField("serviceUri").set(null, "http://127.0.0.1:" + port + "/gsvc/GameServiceEx.asmx");
		UriField("serviceAsyncUri").set(null, "http://127.0.0.1:" + port + "/gsvc/GameService.asmx");
	}

	private static Field UriField(String name) throws Exception {
		// The fields are not public, so they are reached by reflection with setAccessible.
		Field f = GameServerClient.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** The player's way in: name and private board on the join screen, then the game screen. */
	private void startGame(String name, String boardName) throws Exception {
		Activity join = MenusTest.open(JoinNetwork.class);
		((EditText) join.findViewById(R.id.txtPlayerName)).setText(name);
		((EditText) join.findViewById(R.id.txtBoardName)).setText(boardName);
		// The private-board button uses the board name typed above.
		join.findViewById(R.id.btnJoinPvt).performClick();
		startFromTheJoinScreen(join);
	}

	private void startFromTheJoinScreen(Activity join) throws Exception {
		// A fresh ActivityMain takes the start intent. Its own start record is removed first, so
		// the next started activity is the game screen.
		Intent start = MenusTest.assertStartsGame(join);
		ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
		shadowOf(main.get()).getNextStartedActivity();
		main.newIntent(start);
		screenCtl = Robolectric.buildActivity(Carrom3DActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
		screen = screenCtl.get();
		// Lets the game screen set up its renderer, whose static board is then read.
		run(100);
		board = GLView.renderer.board;
	}

	/** Carrom against the computer, told that Bob waits on a public board. */
	private Carrom3DActivity offlineGameWithBobWaiting() throws Exception {
		Carrom3DActivity game = GameScreenTest.startGame(R.id.carrom, 0, 1, 3).get();
		board = GameScreenTest.board();
		// An empty board name puts Bob on a public board, which the offline game is told about.
		joinOther("");
		String notice = game.getString(R.string.msg_online);
		until(() -> ShadowToast.showedToast(notice), "the user is told of the player waiting");
		return game;
	}

	/** J, then "Join now". */
	private static void joinFromAnOfflineGame(Carrom3DActivity game) throws Exception {
		// J is handled on key up.
		game.onKeyUp(KeyEvent.KEYCODE_J, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_J));
		run(100);
		// The positive button is "Join now".
		GameScreenTest.answer(R.string.join_online_msg, DialogInterface.BUTTON_POSITIVE);
	}

	/** The app joined Bob's board, where Bob sees it under name. */
	private void assertJoinedAs(String name) throws Exception {
		until(() -> other.virtualBoard.numPlayers == 2 && GameScreenTest.board().State == GameState.eNetworkPlayerActive, "the app joins the waiting board");
		// players fills in separately from numPlayers, so this waits for the app's name as well.
		until(() -> other.virtualBoard.players.length == 2, "Bob hears the app's name");
		assertEquals(name, other.virtualBoard.players[1].name);
	}

	private void joinOther(String boardName) throws Exception {
		other = new GameServerClient(100);
		// The board type comes from the app's board, so Bob joins a board of the same game.
		other.JoinVirtualBoard(boardName, board.GetGameSvrBoardType(), "Bob", "");
		until(() -> other.syncState == GameServerClient.SyncState.JoinedBoard, "Bob joins");
	}

	private void startAndPair(String boardName) throws Exception {
		startGame("Ann", boardName);
		until(() -> board.State == GameState.eNetworkWaitingForPlayer, "the app waits on its board");
		joinOther(boardName);
		until(() -> board.State == GameState.ePositionStriker, "the app's turn");
	}

	/** The user drops the striker where it stands, pulls the cue back and shoots. */
	private void shootFromTheApp(float pull) {
		// Dropping the striker in place moves the board to aiming.
		board.DropCoin(true, 0f, 0f);
		assertEquals(GameState.eShootStriker, board.State);
		// The pull is set directly, as drawing the cue back would leave it.
		board.cueTipOffset = pull;
		board.bStroke = true;
		screen.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	/**
	 * Player 1's device plays a stroke it received or made: the board runs it frame by frame as a
	 * game off line would (no client on this side), until everything rests.
	 */
	private static void play(GameBoard b, float x, float y, float vx, float vy) {
		// The flag is static and shared with the app's board, so it is turned off only while this
		// board plays, and the finally block restores it even if the play throws.
		GameBoard.networkPlay = false;
		try {
			Coin s = b.aCoins[b.GetStrikerIndex()];
			s.pos.x = x;
			s.pos.y = y;
			s.SetActive(Coin.Status.Active);
			b.strokePt.x = x + vx;
			b.strokePt.y = y + vy;
			b.bStroke = true;
			b.selfPlayer = false;		// the stroke is given, not aimed with the cue here
			b.nPickedCoin = b.GetStrikerIndex();
			b.SetState(GameState.eBeginStroke);
			// A made-up clock steps 16 ms a frame from 1000; 20000 frames cap a stroke that never
			// settles.
			long t = 1000;
			for (int i = 0; i < 20000 && !AtRest(b); i++)
				b.Render(t += 16);
		} finally {
			GameBoard.networkPlay = true;
		}
	}

	private static boolean AtRest(GameBoard b) {
		// A board is at rest when no nMarshalCnt work is pending and it is in none of the four
		// stroke-playing states.
		return b.nMarshalCnt == 0 && b.State != GameState.eBeginStroke && b.State != GameState.eAnimateBeginStroke
				&& b.State != GameState.eStrokeStarted && b.State != GameState.eReplayAnimateStroke;
	}

	private static void assertSamePositions(GameBoard expected, GameBoard actual) {
		// Compares every piece's position exactly, together with its active status.
		for (int i = 0; i < expected.MAXCOINS; i++) {
			assertEquals("piece " + i + " x", expected.aCoins[i].pos.x, actual.aCoins[i].pos.x, 0f);
			assertEquals("piece " + i + " y", expected.aCoins[i].pos.y, actual.aCoins[i].pos.y, 0f);
			assertEquals("piece " + i, expected.aCoins[i].eActive, actual.aCoins[i].eActive);
		}
	}

	private String ChatTexts() {
		ListView lv = (ListView) screen.findViewById(R.id.ListView01);
		StringBuilder sb = new StringBuilder();
		// The chat list exists only while the window is open; otherwise the text is empty.
		if (lv == null || lv.getAdapter() == null)
			return "";
		shadowOf(lv).populateItems();
		// Collects the msgText of each laid-out row, one line each.
		for (int i = 0; i < lv.getChildCount(); i++)
			sb.append(((TextView) lv.getChildAt(i).findViewById(R.id.msgText)).getText()).append('\n');
		return sb.toString();
	}

	private static void run(long ms) throws Exception {
		// Moves only the looper's clock; no real time passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the app (its clock 50 ms at a time) until cond holds; at most 20 s of real time. */
	private static void until(BooleanSupplier cond, String what) throws Exception {
		// The deadline counts real time. The 10 ms sleep gives the client threads time to work,
		// and the assert fails with the step's description once the deadline is passed.
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			run(50);
			Thread.sleep(10);
		}
	}
}
