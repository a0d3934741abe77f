package com.kb.Carrom3D;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.kb.Carrom3D.GameBoard.GameState;
import com.kb.Carrom3D.GameSelection.GameSelection;
import com.kb.Carrom3D.Settings.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The game on the game screen, as a player starts it: GLView's renderer builds the board and
 * draws the frames that advance it. Pieces are placed as earlier strokes would leave them;
 * strokes are aimed and powered as the player's drag does, then shot with the shoot key.
 */
@RunWith(RobolectricTestRunner.class)
public class GameBoardTest {
	private Carrom3DActivity screen;

	@Before
	public void setUp() {
		AppStartTest.freshApp();
		Settings.resumeLastSession = false;
		GameSelection.numPlayers = 2;
	}

	@Test
	public void crokinoleDiscInTheHoleCountsForItsTeam() {
		GameBoard b = crokinole(GameSelection.Opponent.Self);
		shoot(b, 0, 0, 28);
		finishStroke(b);
		assertEquals(1, b.arrTeams[0].nCoinCnt);
		// nCoinsArray holds the index of each disc the team has scored.
		assertEquals(11, b.arrTeams[0].nCoinsArray[0]);
		assertEquals("taken off to the team's rack", Coin.Status.Inactive, b.aCoins[11].eActive);
		assertEquals(1, b.nCurPlayer);
	}

	/** On the round's last shot a disc left outside the 15 circle, with no disc to hit, scores nothing. */
	@Test
	public void crokinoleDiscTakenOffOnTheLastShotDoesNotScore() {
		GameBoard b = crokinole(GameSelection.Opponent.Self);
		// Leaves neither player a disc to play, so this shot is the round's last.
		b.arrPlayers[0].nCoinIdx = b.arrPlayers[1].nCoinIdx = -1;
		shoot(b, 0, 0, 10);
		finishStroke(b);
		assertEquals(GameState.eBoardOver, b.State);
		assertEquals(Coin.Status.ActiveInWell, b.aCoins[11].eActive);
		assertEquals(0, b.arrTeams[0].nTotalPoints);
	}

	/** With the centre open, the computer's disc drops in the hole. */
	@Test
	public void computerPlaysForTheOpenHole() {
		Settings.eAPSkillLevel = Settings.APSkill.AP_FLAWLESS;
		GameBoard b = crokinole(GameSelection.Opponent.Droid);
		shoot(b, 0, 0, 120);
		finishStroke(b);
		// Up to 200 steps of 50 ms for the computer to finish its turn.
		for (int i = 0; i < 200 && b.nCurPlayer == 1; i++)
			run(50);
		assertEquals(1, b.arrTeams[1].nCoinCnt);
	}

	@Test
	public void poolStrokeHitsABallBothStopAndTheTurnPasses() {
		// The cue ball is 100 to the left of the ball at the origin and is aimed straight at it.
		PoolRegular8Ball b = poolTable(-100, 0);
		place(b, 1, 0, 0);
		shoot(b, 0, 0, 40);
		finishStroke(b);
		// The ball has to travel more than 50 units.
		assertTrue("the ball was hit", b.aCoins[1].pos.x > 50);
		assertAtRest(b);
		assertEquals(1, b.nCurPlayer);
		assertEquals(GameState.eShootStriker, b.State);
		assertEquals(0, b.arrTeams[0].nTotalPoints);
	}

	@Test
	public void poolPottedBallScoresAndKeepsTheTurn() {
		// The cue ball, the ball and the aim point all lie on x = 0.
		PoolRegular8Ball b = poolTable(0, 70);
		place(b, 1, 0, 85);
		shoot(b, 0, 106, 14.5f);
		finishStroke(b);
		assertEquals(Coin.Status.Inactive, b.aCoins[1].eActive);
		assertEquals(1, b.arrTeams[0].nTotalPoints);
		assertEquals("player 0 takes the solids", 1, b.tableOpen);
		assertEquals(0, b.nCurPlayer);
		assertEquals(GameState.eShootStriker, b.State);
		assertPanelShowsScores(b);
	}

	@Test
	public void poolScratchIsCalledAsAFoul() {
		PoolRegular8Ball b = poolTable(0, 60);
		// The ball sits 9.5 off the cue ball's line, so the cue ball only clips it.
		place(b, 1, 9.5f, 75);
		shoot(b, 0, 106, 20);
		finishStroke(b);
		String foul = b._S(R.string.foul_scratch);
		// The toast shows the string without its last character.
		assertEquals(foul.substring(0, foul.length() - 1), ShadowToast.getTextOfLatestToast());
		assertEquals(1, b.nCurPlayer);
		assertEquals("ball in hand", GameState.ePositionStriker, b.State);
		assertEquals(Coin.Status.RePosition, b.aCoins[0].eActive);
		// 2 is ball in hand anywhere; 1 is the value the break leaves.
		assertEquals(2, b.ballInHand);
	}

	/**
	 * After the player's stroke the computer knocks off the player's disc that lies just inside
	 * its baseline. Its own disc meets that one before crossing the line, so it stays in play
	 * (the player's disc before it had crossed its own line).
	 */
	@Test
	public void computerPlaysItsTurnOnItsOwn() {
		Settings.eAPSkillLevel = Settings.APSkill.AP_FLAWLESS;
		GameBoard b = crokinole(GameSelection.Opponent.Droid);
		// Player 0's disc, index 0, lies just inside the computer's baseline.
		place(b, 0, 0, 92);
		shoot(b, 0, 0, 28);
		finishStroke(b);
		assertEquals(1, b.nCurPlayer);
		for (int i = 0; i < 200 && b.nCurPlayer == 1; i++)
			run(50);
		run(1000);
		assertEquals(0, b.nCurPlayer);
		assertEquals(GameState.ePositionStriker, b.State);
		assertEquals("the player's disc knocked off", Coin.Status.ActiveInWell, b.aCoins[0].eActive);
		assertEquals(Coin.Status.Active, b.aCoins[23].eActive);
		assertAtRest(b);
	}

	@Test
	public void poolFrameEndsWithTheScoreShownThenTheOtherPlayerBreaks() {
		PoolRegular8Ball b = poolTable(0, 70);
		// Player 0 already holds the solids.
		b.tableOpen = 1;
		place(b, 8, 0, 85);
		place(b, 9, 100, 50);
		shoot(b, 0, 106, 14.5f);
		finishStroke(b);
		assertEquals(GameState.eBoardOver, b.State);
		assertEquals(3, b.arrTeams[0].nTotalPoints);
		assertEquals(1, b.arrTeams[0].framesWon);
		assertPanelShowsScores(b);
		run(4000);
		assertEquals(1, b.nCurPlayer);
		assertEquals(GameState.ePositionStriker, b.State);
		assertTrue(b.bOpeningShot);
		assertEquals(Coin.Status.Active, b.aCoins[8].eActive);
	}

	/** The 8 potted on the open table loses the frame: the message names the winner whole. */
	@Test
	public void poolEightPottedEarlyNamesTheWinner() {
		PoolRegular8Ball b = poolTable(0, 70);
		place(b, 8, 0, 85);
		shoot(b, 0, 106, 14.5f);
		finishStroke(b);
		assertEquals(1, b.arrTeams[1].framesWon);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("\n" + b._S(R.string.player) + " 2 " + b._S(R.string.wins).trim()));
	}

	@Test
	public void onePocketNamesItsWinner() {
		PoolRegular8Ball b = table(GameSelection.BoardType.OnePocket, 0, 0);
		// Seven points already, so this pot ends the board.
		b.arrTeams[0].nTotalPoints = 7;
		// u points from the board centre toward the called pocket. The cue ball is placed 40 in
		// from the pocket and the ball 20 in, on that line.
		Vector2f p = b.pockets[b.calledPocket], u = p.UnitVector();
		b.aCoins[0].SetPos(p.x - 40 * u.x, p.y - 40 * u.y);
		place(b, 1, p.x - 20 * u.x, p.y - 20 * u.y);
		shoot(b, p.x, p.y, 15);
		finishStroke(b);
		assertEquals(GameState.eBoardOver, b.State);
		assertEquals(b._S(R.string.you_win).trim(), ShadowToast.getTextOfLatestToast());
	}

	/** The drill's called ball in its pocket earns cash, on the panel and in the statistics; strokes are not breaks. */
	@Test
	public void poolDrillPotEarnsCash() {
		long cash = GameSelection.statsPoolDrill.cash;
		PoolRegular8Ball b = (PoolRegular8Ball) start(GameSelection.BoardType.PoolDrill, GameSelection.Opponent.Self);
		assertFalse(b.bOpeningShot);
		b.nPickedCoin = 0;
		// Drops the cue ball so the drill leaves placement and can be shot.
		b.DropCoin(true, 0, 0);
		// Starts at 2, keeping the cue ball and ball 1.
		for (int i = 2; i < b.MAXCOINS; i++)
			b.aCoins[i].SetActive(Coin.Status.Inactive);
		b.aCoins[0].SetPos(0, 70);
		place(b, 1, 0, 85);
		b.calledBall = 1;
		b.calledPocket = 0;
		run(500);
		shoot(b, 0, 106, 14.5f);
		finishStroke(b);
		assertEquals(cash + 1, GameSelection.statsPoolDrill.cash);
		assertTrue(((TextView) screen.findViewById(R.id.TextView01)).getText().toString().endsWith("Cash  1"));
	}

	/** A scratch on a push-out gives the opponent the cue ball in hand anywhere, not behind the head string. */
	@Test
	public void pushOutScratchGivesBallInHandAnywhere() {
		for (GameSelection.BoardType type : new GameSelection.BoardType[] {
				GameSelection.BoardType.Pool9Ball, GameSelection.BoardType.Pool10Ball, GameSelection.BoardType.Pool7Ball }) {
			PoolRegular8Ball b = table(type, 0, 60);
			b.ballInHand = 1;	// as the break leaves it
			b.calledBall = -2;	// push-out called
			place(b, 1, 9.5f, 75);
			shoot(b, 0, 106, 20);
			finishStroke(b);
			assertEquals(type.name(), 1, b.nCurPlayer);
			assertEquals(GameState.ePositionStriker, b.State);
			assertEquals(type.name(), 2, b.ballInHand);
		}
	}

	/** UK 8-ball: the 8 potted on the break re-racks, and the next stroke is judged as a break again. */
	@Test
	public void ukEightPottedOnTheBreakIsReRackedAndBrokenAgain() {
		PoolRegular8Ball b = table(GameSelection.BoardType.Pool8BallUK, 0, 70);
		b.breakingShot = true;
		String reRack = b._S(R.string.rerack_8_potted);
		for (int rack = 0; rack < 2; rack++) {
			if (rack > 0) {
				b.nPickedCoin = 0;
				b.DropCoin(true, 0, 0);
				for (int i = 1; i < b.MAXCOINS; i++)
					b.aCoins[i].SetActive(Coin.Status.Inactive);
				b.aCoins[0].SetPos(0, 70);
				run(2000);
			}
			place(b, 8, 0, 85);
			shoot(b, 0, 106, 14.5f);
			finishStroke(b);
			// As with the scratch, the toast drops the string's last character.
			assertEquals(reRack.substring(0, reRack.length() - 1), ShadowToast.getTextOfLatestToast());
			assertEquals(0, b.nCurPlayer);
			assertEquals(Coin.Status.Active, b.aCoins[8].eActive);
		}
		assertEquals(0, b.arrTeams[1].framesWon);
	}

	/** The computer places the cue ball in hand, then checks its stroke for a scratch. */
	@Test
	public void computersScratchCheckPlaysTheCueBallFromHand() {
		PoolRegular8Ball b = poolTable(0, 70);
		b.autoPlayStrikerPos.x = 0;
		b.autoPlayStrikerPos.y = 70;
		// Both checks use the same stroke: first with the cue ball on the table, then with it in
		// hand.
		b.autoPlayStrokeVec.y = 40;
		assertTrue(b.CheckIfStrikerWillBePocketed());
		b.aCoins[0].SetActive(Coin.Status.RePosition);
		assertTrue(b.CheckIfStrikerWillBePocketed());
	}

	/**
	 * Along the line of centres momentum is kept and the closing speed comes back times the
	 * restitution; across it the cue ball keeps its speed. Frictionless cloth and a heavier cue
	 * ball, which is the first of the pair on the 8-ball table and the second in carom billiards.
	 */
	@Test
	public void collisionKeepsMomentumAndTakesRestitution() {
		Settings.rollingFric = 0;
		Settings.poolSlidingFric = 0;
		Settings.poolCueMassRatio = 1.8f;
		assertCollisionKeepsMomentum(GameSelection.BoardType.Pool8Ball, 1);
		assertCollisionKeepsMomentum(GameSelection.BoardType.CaromBilliards, 0);
	}

	private void assertCollisionKeepsMomentum(GameSelection.BoardType type, int target) {
		PoolRegular8Ball b = table(type, -100, 0);
		int cueIdx = b.GetStrikerIndex();
		// Four units off the aim line, so the hit is off-centre and the cue ball keeps a sideways
		// part of its velocity.
		place(b, target, 0, 4);
		shoot(b, 0, 0, 30);
		Vector2f before = new Vector2f();
		// Keeps the cue ball's velocity from the frame before the target starts to move.
		for (int i = 0; i < 300 && b.aCoins[target].vel.IsZeroVector(); i++) {
			before.CopyOf(b.aCoins[cueIdx].vel);
			run(16);
		}
		Vector2f cue = b.aCoins[cueIdx].vel, ball = b.aCoins[target].vel;
		// A ball at rest moves off along the line of centres, so its direction is the contact
		// normal.
		Vector2f n = ball.UnitVector();
		// Momentum along n with cue mass 1.8 and ball mass 1.
		assertEquals(1.8f * before.Dot(n), 1.8f * cue.Dot(n) + ball.Dot(n), 1e-3f);
		// The ball was at rest, so the separation speed equals e times the cue ball's approach
		// speed.
		assertEquals(b.e * before.Dot(n), ball.Dot(n) - cue.Dot(n), 1e-3f);
		// The part across n does not change.
		assertEquals(before.Cross(n), cue.Cross(n), 1e-3f);
	}

	private GameBoard start(GameSelection.BoardType type, GameSelection.Opponent opponent) {
		GameSelection.boardType = type;
		GameSelection.opponent = opponent;
		screen = Robolectric.buildActivity(Carrom3DActivity.class).setup().get();
		run(100);
		return GLView.renderer.board;
	}

	/** Player 0 has put the disc down on the middle of the baseline. */
	private GameBoard crokinole(GameSelection.Opponent opponent) {
		GameBoard b = start(GameSelection.BoardType.Crokinole, opponent);
		b.DropCoin(true, 0, 0);
		assertEquals(GameState.eShootStriker, b.State);
		return b;
	}

	/** After the break, an open table and player 0 to shoot: only the cue ball left on it. */
	private PoolRegular8Ball poolTable(float cueX, float cueY) {
		return table(GameSelection.BoardType.Pool8Ball, cueX, cueY);
	}

	private PoolRegular8Ball table(GameSelection.BoardType type, float cueX, float cueY) {
		PoolRegular8Ball b = (PoolRegular8Ball) start(type, GameSelection.Opponent.Self);
		int cue = b.GetStrikerIndex();
		b.nPickedCoin = cue;
		b.DropCoin(true, 0, 0);
		assertEquals(GameState.eShootStriker, b.State);
		// Clears the break flags so the next stroke is not judged as a break.
		b.bOpeningShot = b.breakingShot = false;
		b.nNumBreakShots = 0;
		for (int i = 0; i < b.MAXCOINS; i++) {
			if (i != cue)
				b.aCoins[i].SetActive(Coin.Status.Inactive);
		}
		b.aCoins[cue].SetPos(cueX, cueY);
		run(2000);
		return b;
	}

	private static void place(GameBoard b, int idx, float x, float y) {
		b.aCoins[idx].SetPos(x, y);
		b.aCoins[idx].SetActive(Coin.Status.Active);
	}

	/**
	 * Aims at (x, y) with the cue pulled back by power, as the drag leaves them: the aim is taken
	 * in the view, which the board turns by the camera's rotation. Then the shoot key.
	 */
	private void shoot(GameBoard b, float x, float y, float power) {
		Coin c = b.aCoins[b.GetStrikerIndex()];
		// The aim is read in the view, so the board direction is turned back by the camera's
		// rotation.
		Vector2f d = new Vector2f(x - c.pos.x, y - c.pos.y).Rotate2D(-Utils.DegToRad(GLView.renderer.fCameraRotY));
		b.cueTarget.x = c.pos.x + d.x;
		b.cueTarget.y = c.pos.y + d.y;
		b.cueTipOffset = power;
		b.bStroke = true;
		run(100);
		screen.onKeyDown(KeyEvent.KEYCODE_PERIOD, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PERIOD));
	}

	/** Frames until the stroke has been played out and judged, then the pieces' moves after it. */
	private static void finishStroke(GameBoard b) {
		for (int i = 0; i < 100 && b.State != GameState.eStrokeStarted; i++)
			run(16);
		// Up to 600 steps of 50 ms for the stroke to end. The second after it lets the rules move
		// the pieces.
		for (int i = 0; i < 600 && b.State == GameState.eStrokeStarted; i++)
			run(50);
		run(1000);
	}

	private static void assertAtRest(GameBoard b) {
		for (int i = 0; i < b.MAXCOINS; i++)
			assertTrue("piece " + i + " at rest", b.aCoins[i].vel.IsZeroVector());
	}

	/** GLView's score panels show the players' current scores. */
	private void assertPanelShowsScores(GameBoard b) {
		// A '~' in the score string is shown as a line break.
		assertEquals(b.GetPlayerScore(0).replace('~', '\n'), ((TextView) screen.findViewById(R.id.TextView01)).getText().toString());
		assertEquals(b.GetPlayerScore(1).replace('~', '\n'), ((TextView) screen.findViewById(R.id.TextView02)).getText().toString());
	}

	private static void run(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
