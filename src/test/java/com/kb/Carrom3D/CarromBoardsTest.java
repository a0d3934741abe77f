/*
 * Robolectric tests of the carrom rules, played on the real game screen. Each test starts a
 * Carrom3DActivity for a board type, opponent and player count, then reads the board from the
 * static renderer. Helpers put a man and the striker in place, aim through cueTarget and
 * cueTipOffset and press enter. The main looper is then advanced in 16 ms frames until the pieces
 * rest. Outcomes come from the board's fields and from the latest toast, which pot, miss and
 * sinkStriker return.
 */
package com.kb.Carrom3D;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import com.kb.Carrom3D.GameBoard.GameState;
import com.kb.Carrom3D.GameBoard.QueenStatus;
import com.kb.Carrom3D.GameSelection.GameSelection;
import com.kb.Carrom3D.GameSelection.GameSelection.BoardType;
import com.kb.Carrom3D.GameSelection.GameSelection.Opponent;
import com.kb.Carrom3D.Settings.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CarromBoardsTest {
	/**
	 * pot sets the man 25 units from the pocket on the striker's line, and this cueTipOffset is
	 * enough to sink it.
	 */
	private static final float POT = 20f;		// pull-back that pockets a man lined up in front of a pocket

	private ActivityController<Carrom3DActivity> screen;
	private GameBoard b;

	@Before
	public void setUp() {
		AppStartTest.freshApp();
		// Turned off so each start gets a new board; with prompts hidden, the toasts carry the
		// rule messages.
		Settings.resumeLastSession = false;
		Settings.hidePrompts = true;
		GLView.renderer = null;
	}

	@After
	public void tearDown() {
		close();
	}

	@Test
	public void aStrokeFromTheBaselineMovesTheMenAndTheWallsHoldThem() {
		// Each pass calls start, which closes the screen from the previous pass before building a
		// new one.
		for (BoardType type : new BoardType[] {BoardType.SquareCarrom, BoardType.HexCarrom, BoardType.RoundCarrom}) {
			start(type, Opponent.Self, 2);
			GameBoard.Player p = b.arrPlayers[0];
			Vector2f[] rack = positions();
			// Strikes from the middle of the baseline, the average of its two ends, toward the
			// board centre at the largest pull-back the board allows.
			shoot(p.StrikerPt1.add(p.StrikerPt2).mul(0.5f), new Vector2f(0f, 0f), b.maxCueTipOffset);
			float closest = Float.MAX_VALUE;
			// Each 16 ms frame of the stroke keeps the smallest wall gap of any active piece; a
			// negative gap means a piece overlaps a wall.
			while (b.State == GameState.eBeginStroke || b.State == GameState.eAnimateBeginStroke || b.State == GameState.eStrokeStarted) {
				run(16);
				for (Coin c : b.aCoins)
					if (c.eActive == Coin.Status.Active)
						closest = Math.min(closest, gapToWall(c));
			}
			// The -0.01 allows float rounding at contact, and the 0.5 bound proves a piece
			// actually reached a wall.
			assertTrue(type + " let a piece through a wall: " + closest, closest > -0.01f);
			assertTrue(type + ": no piece reached a wall", closest < 0.5f);
			int moved = 0;
			// Starts at 1 to skip piece 0, the striker, and counts men that moved more than one
			// unit from the rack.
			for (int i = 1; i < b.MAXCOINS; i++)
				if (b.aCoins[i].pos.sub(rack[i]).Length() > 1f)
					moved++;
			assertTrue(type + ": " + moved + " men moved", moved > 5);
		}
	}

	@Test
	public void aPocketedManScoresForItsOwner() {
		start(BoardType.SquareCarrom, Opponent.Self, 2);
		// null means the stroke showed no message.
		assertNull(pot(3, POT));			// player 0 opens and plays white
		assertEquals(1, b.arrTeams[0].nCoinCnt);
		assertEquals(Coin.Status.Inactive, b.aCoins[3].eActive);
		assertEquals(b.arrTeams[0].CoinRackPos.x, b.aCoins[3].pos.x, 0.01f);
		// Potting an own man leaves the turn with player 0.
		assertEquals(0, b.nCurPlayer);		// an own man earns another stroke

		// Player 0 now pots a black man, which is credited to team 1 and passes the turn.
		assertNull(pot(12, POT));			// a black man goes to black's side
		assertEquals(1, b.arrTeams[1].nCoinCnt);
		assertEquals(b.arrTeams[1].CoinRackPos.x, b.aCoins[12].pos.x, 0.01f);
		assertEquals(1, b.nCurPlayer);
	}

	@Test
	public void pocketingTheStrikerIsAFoul() {
		start(BoardType.SquareCarrom, Opponent.Self, 2);
		pot(3, POT);
		// The striker goes down after man 3 was pocketed, so man 3 returns to the board and the
		// count drops back to 0.
		assertEquals(text(R.string.foul_stkr_sunk_return_dues), sinkStriker());
		assertEquals(0, b.arrTeams[0].nCoinCnt);
		assertEquals(Coin.Status.Active, b.aCoins[3].eActive);
		assertTrue(b.aCoins[3].pos.Length() < 30f);		// back in the middle
		assertEquals(1, b.nCurPlayer);

		// Player 1 has no man to give back, so the due is kept as a penalty point.
		assertEquals(text(R.string.foul_stkr_sunk_dues_accrued), sinkStriker());	// nothing to give back
		assertEquals(1, b.arrTeams[1].penaltyPoints);
		miss();
		// With the due owed, player 1's next potted man goes back on the board, so both the due
		// and the count stay at 0.
		assertEquals(text(R.string.ret_dues), pot(12, POT));		// the due is paid with the next man
		assertEquals(0, b.arrTeams[1].penaltyPoints);
		assertEquals(0, b.arrTeams[1].nCoinCnt);
		assertEquals(Coin.Status.Active, b.aCoins[12].eActive);
	}

	@Test
	public void theQueenMustBeCovered() {
		start(BoardType.SquareCarrom, Opponent.Self, 2);
		// Pocketing the queen first is a foul: it returns and the turn passes to player 1.
		assertEquals(text(R.string.foul_queen_sunk_first), pot(1, POT));
		assertEquals(Coin.Status.Active, b.aCoins[1].eActive);
		assertEquals(1, b.nCurPlayer);

		pot(12, POT);
		assertEquals(text(R.string.queen_needs_cover), pot(1, POT));
		assertEquals(QueenStatus.QUEEN_POCKETED, b.eQueenStatus);
		assertEquals(1, b.nCurPlayer);
		// Player 1's miss leaves the queen uncovered, so it comes back and the turn returns to
		// player 0.
		assertEquals(text(R.string.queen_not_covered), miss());
		assertEquals(Coin.Status.Active, b.aCoins[1].eActive);
		assertEquals(0, b.nCurPlayer);

		pot(3, POT);
		assertEquals(text(R.string.queen_needs_cover), pot(1, POT));
		// Man 4, potted right after the queen, covers it, and player 0 keeps the turn.
		assertEquals(text(R.string.queen_taken), pot(4, POT));
		assertEquals(QueenStatus.QUEEN_COVERED, b.eQueenStatus);
		assertEquals(Coin.Status.Inactive, b.aCoins[1].eActive);
		assertEquals(0, b.nCurPlayer);
	}

	@Test
	public void theQueenGoesBackAfterAFoulOrWhileADueIsOwed() {
		start(BoardType.SquareCarrom, Opponent.Self, 2);
		// A pull-back of 2.5 × 20 = 50 sends the striker after the queen, so the queen returns and
		// a due is owed.
		String msg = pot(1, 2.5f * POT);		// the striker follows the queen in
		assertTrue(msg, msg.startsWith(text(R.string.ret_queen)));
		assertEquals(1, b.arrTeams[0].penaltyPoints);
		assertEquals(Coin.Status.Active, b.aCoins[1].eActive);
		// Player 1 misses, so the turn comes back to player 0, who still owes the due.
		miss();
		// A queen sunk while a due is owed goes back, and the turn passes.
		assertEquals(text(R.string.queen_sunk_due), pot(1, POT));
		assertEquals(QueenStatus.QUEEN_ACTIVE, b.eQueenStatus);
		assertEquals(Coin.Status.Active, b.aCoins[1].eActive);
		assertEquals(1, b.nCurPlayer);
	}

	/** The computer tries its planned stroke first: one that would sink the striker is seen. */
	@Test
	public void theComputerSeesAStrokeThatSinksTheStriker() {
		start(BoardType.SquareCarrom, Opponent.Droid, 2);
		// Seat 1 is the computer; its planned stroke is set directly, so no game animation runs.
		Vector2f s = b.arrPlayers[1].StrikerPt2;
		b.autoPlayStrikerPos.CopyOf(s);
		// Aims from the baseline end straight at its nearest pocket with 40 × maxCuePower.
		b.autoPlayStrokeVec.CopyOf(nearestPocket(s).sub(s).UnitVector().mul(40f * b.maxCuePower));
		assertTrue(b.CheckIfStrikerWillBePocketed());
		// A 5-unit stroke along the baseline toward its other end, which heads at no pocket.
		b.autoPlayStrokeVec.CopyOf(b.arrPlayers[1].StrikerPt1.sub(s).UnitVector().mul(5f));
		assertFalse(b.CheckIfStrikerWillBePocketed());
	}

	/** A stroke that sinks both sides' last men sank the opponent's last: the board is the opponent's. */
	@Test
	public void sinkingBothLastMenGivesTheBoardToTheOpponent() {
		start(BoardType.SquareCarrom, Opponent.Self, 2);
		// Leaves player 0 with only man 10 before the queen, so potting the queen (covered by
		// those men) takes it.
		for (int i = 2; i < 10; i++)
			b.aCoins[i].SetActive(Coin.Status.InPocket);
		assertEquals(text(R.string.queen_taken), pot(1, POT));
		miss();
		// The range includes white's last man 10 and black's men up to 18, so when player 1 pots
		// 19, the stroke sinks both sides' last men.
		for (int i = 10; i < 19; i++)
			b.aCoins[i].SetActive(Coin.Status.InPocket);
		pot(19, POT);
		assertEquals(GameState.eBoardOver, b.State);
		assertEquals(1, b.arrTeams[0].framesWon);
		assertEquals(0, b.arrTeams[1].framesWon);
	}

	@Test
	public void theComputerFindsReboundsOffTheSideCushions() {
		start(BoardType.SquareCarrom, Opponent.Droid, 2);
		Vector2f[] pts = new Vector2f[6], normals = new Vector2f[6];
		// The expected point lies on the right side wall at the centre distance where a man
		// touches it, x = wallDist - radius, between the two y values.
		int n = b.GetReboundPoints(new Vector2f(60f, 40f), new Vector2f(60f, -40f), pts, normals, 2);
		float side = ((CarromBoardSquare) b).wallDist - CarromCoin.radius;
		boolean found = false;
		for (int i = 0; i < n; i++)
			found |= Math.abs(pts[i].x - side) < 0.01f && pts[i].y > -40f && pts[i].y < 40f;
		assertTrue(found);
	}

	@Test
	public void aBoardEndsAndTheNextOneStarts() {
		// Four players, so the seat that opens the next board is player 1.
		start(BoardType.SquareCarrom, Opponent.Self, 4);
		Vector2f[] rack = positions();
		winBoard();
		assertEquals(GameState.eBoardOver, b.State);
		// The board winner's points are shown; 12 is the total this win produces.
		assertEquals(text(R.string.win_board_by) + " 12 " + text(R.string.points), ShadowToast.getTextOfLatestToast());
		// 4.5 s of frames covers the pause before the next board is racked.
		run(4500);
		assertEquals(GameState.ePositionStriker, b.State);
		assertEquals(1, b.nCurPlayer);			// the next seat opens
		assertEquals(12, b.arrTeams[0].nTotalPoints);
		assertEquals(0, b.arrTeams[0].nCoinCnt);
		assertEquals(QueenStatus.QUEEN_ACTIVE, b.eQueenStatus);
		// Player 1 faces the rack player 0 faced, turned with the seat
		Vector2f m0 = b.arrPlayers[0].StrikerPt1.add(b.arrPlayers[0].StrikerPt2), m1 = b.arrPlayers[1].StrikerPt1.add(b.arrPlayers[1].StrikerPt2);
		// The angle from seat 0's baseline direction to seat 1's; turning each old white position
		// by it should land on a white man now.
		float seat = (float) (Math.atan2(m1.y, m1.x) - Math.atan2(m0.y, m0.x));
		for (int i = 2; i < 2 + 9; i++) {
			Vector2f q = rack[i].Rotate2D(seat);
			boolean white = false;
			for (int j = 2; j < 2 + 9; j++)
				white |= b.aCoins[j].eActive == Coin.Status.Active && b.aCoins[j].pos.sub(q).Length() < 0.01f;
			assertTrue("no white man at " + q.x + "," + q.y, white);
		}

		// Raising team 1's total makes this board's win end the game.
		b.arrTeams[1].nTotalPoints = 20;
		winBoard();								// player 1's side plays white now
		assertEquals(GameState.eGameOver, b.State);
		assertEquals(text(R.string.team) + " 2 " + text(R.string.wins), ShadowToast.getTextOfLatestToast());
		// After 6.5 s of frames a new game has started, and both totals are zeroed.
		run(6500);
		assertEquals(GameState.ePositionStriker, b.State);
		assertEquals(0, b.arrTeams[0].nTotalPoints);
		assertEquals(0, b.arrTeams[1].nTotalPoints);
	}

	/*
	 * Helpers
	 */
	private void start(BoardType type, Opponent opponent, int players) {
		// Closing first keeps a single game screen alive; the GameSelection statics must be set
		// before setup builds the board.
		close();
		GameSelection.boardType = type;
		GameSelection.opponent = opponent;
		GameSelection.numPlayers = players;
		screen = Robolectric.buildActivity(Carrom3DActivity.class).setup();
		// 100 ms of frames lets the renderer create the board that the next line reads.
		run(100);
		b = GLView.renderer.board;
		// Clears toasts from setup so the first stroke's result is its own.
		ShadowToast.reset();
	}

	private void close() {
		if (screen == null)
			return;
		screen.get().finish();
		// Finish, then pause, stop and destroy to run the full teardown lifecycle.
		screen.pause().stop().destroy();
		screen = null;
		GLView.renderer = null;
	}

	/**
	 * The side in turn pockets its men 2..10 and the queen: seven go down with the queen (which
	 * they cover), then the last two one stroke each.
	 */
	private void winBoard() {
		// Men 2 to 8 are marked in pocket without a stroke: seven men that cover the queen,
		// leaving 9 and 10.
		for (int i = 2; i < 9; i++)
			b.aCoins[i].SetActive(Coin.Status.InPocket);
		assertEquals(text(R.string.queen_taken), pot(1, POT));
		pot(9, POT);
		pot(10, POT);
	}

	/**
	 * Lines piece idx up between the right end of the baseline in turn and the pocket nearest it,
	 * and strokes the striker straight at it. Returns the message the stroke shows, or null.
	 */
	private String pot(int idx, float pull) {
		// StrikerPt2 is the baseline's right end, and u points from the nearest pocket toward it.
		// For example, a pocket at (100, 100) with the striker at (100, 40) gives u = (0, -1), and
		// the man goes to (100, 75).
		Vector2f s = b.arrPlayers[b.nCurPlayer].StrikerPt2, pocket = nearestPocket(s);
		Vector2f u = s.sub(pocket).UnitVector();
		b.aCoins[idx].SetPos(pocket.x + 25f * u.x, pocket.y + 25f * u.y);
		shoot(s, b.aCoins[idx].pos, pull);
		return settle();
	}

	private String sinkStriker() {
		Vector2f s = b.arrPlayers[b.nCurPlayer].StrikerPt2;
		// A full 40 pull-back straight at the nearest pocket.
		shoot(s, nearestPocket(s), 40f);
		return settle();
	}

	/**
	 * A short stroke along the baseline that touches nothing.
	 */
	private String miss() {
		GameBoard.Player p = b.arrPlayers[b.nCurPlayer];
		// From the baseline's left end toward its right end, with a light pull.
		shoot(p.StrikerPt1, p.StrikerPt2, 5f);
		return settle();
	}

	private Vector2f nearestPocket(Vector2f s) {
		CarromBoard cb = (CarromBoard) b;
		Vector2f best = null;
		// A linear scan; on a tie the pocket with the lower index is kept.
		for (int k = 0; k < cb.NumPockets(); k++)
			if (best == null || cb.pockets[k].sub(s).Length() < best.sub(s).Length())
				best = cb.pockets[k];
		return best;
	}

	/**
	 * The player in turn drags the striker to at on the baseline, drops it, aims at target with
	 * the given pull-back and presses enter.
	 */
	private void shoot(Vector2f at, Vector2f target, float pull) {
		assertEquals(GameState.ePositionStriker, b.State);
		ShadowToast.reset();
		// The striker must be the picked piece for PositionStriker to move it; the 3D point maps
		// board y to z.
		b.nPickedCoin = b.GetStrikerIndex();
		b.PositionStriker(new Vector3f(at.x, 4f, at.y));
		b.DropCoin(true, 0f, 0f);
		assertEquals(GameState.eShootStriker, b.State);
		// cueTarget is taken in the view, which is turned by the camera's rotation, so the board
		// direction is turned back by the negative angle before the target is placed 50 units out.
		Vector2f d = target.sub(at).UnitVector().Rotate2D(Utils.DegToRad(-GLView.renderer.fCameraRotY));
		b.cueTarget.x = at.x + 50f * d.x;
		b.cueTarget.y = at.y + 50f * d.y;
		b.cueTipOffset = pull;
		b.bStroke = true;
		// One short run lets a frame take in the armed stroke before enter fires it.
		run(50);
		screen.get().onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	/**
	 * Runs until the pieces rest and the rules have handed the turn on; returns the message shown.
	 */
	private String settle() {
		// At most 1000 frames of 16 ms, about 16 s of game time. If no rest state comes, the
		// latest toast is returned anyway.
		for (int i = 0; i < 1000; i++) {
			run(16);
			if (b.nMarshalCnt == 0 && (b.State == GameState.ePositionStriker || b.State == GameState.eAutoPlayBegin
					|| b.State == GameState.eBoardOver || b.State == GameState.eGameOver))
				break;
		}
		return ShadowToast.getTextOfLatestToast();
	}

	private float gapToWall(Coin c) {
		// The cast comes first, so the round board must be a CarromBoardSquare subclass.
		CarromBoardSquare sq = (CarromBoardSquare) b;
		if (b instanceof CarromBoardRound)
			return sq.wallDist - c.GetRadius() - c.pos.Length();
		float gap = Float.MAX_VALUE;
		for (int w = 0; w < sq.NumPockets(); w++)
			gap = Math.min(gap, c.pos.sub(sq.walls[w].Pt1).Dot(sq.walls[w].uNormal) - c.GetRadius());
		return gap;
	}

	private Vector2f[] positions() {
		Vector2f[] p = new Vector2f[b.MAXCOINS];
		for (int i = 0; i < b.MAXCOINS; i++)
			p[i] = b.aCoins[i].pos.Clone();
		return p;
	}

	private String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static void run(long ms) {
		// idleFor moves the looper clock forward and runs every task that falls due, which is what
		// drives the game frames.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
