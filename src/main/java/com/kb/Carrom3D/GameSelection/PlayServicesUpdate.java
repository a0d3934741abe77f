package com.kb.Carrom3D.GameSelection;

import android.content.Context;

/**
 * Sends a score to a games-service leaderboard. Submitting needs a signed-in player, and the
 * sign-in stand-in never signs in, so nothing is sent.
 */
public class PlayServicesUpdate {
	/**
	 * The context is not kept, and update ignores every id and score, including -1.
	 */
	public PlayServicesUpdate(Context ctx) {
	}

	/** leaderboardId is an R.string id holding the leaderboard, or -1 when the game has none. */
	public void update(int leaderboardId, long score) {
	}
}
