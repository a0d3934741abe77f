/*
 * Reads the recent games through GameParameters.GetRecentGames and shows one row per game with its
 * date, game name and opponent. A tap copies that game's board, derived game type, opponent, table
 * shape, private-join flag, skill and aim-line into GameSelection and Settings, then calls
 * OpponentsActivity.StartNextStep. The games list and the rows share indices, so a tap position
 * picks the matching entry.
 */
package com.kb.Carrom3D.GameSelection;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.kb.Carrom3D.GlobalState;
import com.kb.Carrom3D.R;
import com.kb.Carrom3D.Settings.GenericRowAdapter;
import com.kb.Carrom3D.Settings.RecentRow;
import com.kb.Carrom3D.Settings.Settings;

import java.text.DateFormat;
import java.util.LinkedList;

/**
 * Lists the recently played games; choosing one restores its choices and leads on as the
 * opponent screen does.
 */
public class RecentActivity extends KBActivity {
	/**
	 * Kept from onCreate so the click listener can map a list position back to its game; row i
	 * shows games.get(i).
	 */
	LinkedList<GameSelection.GameParameters> games;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Settings.SetLocale(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		((GlobalState)getApplication()).sendScreenHit("Recent Games");

		games = GameSelection.GameParameters.GetRecentGames(this);
		RecentRow[] rows;
		// An empty history still shows one placeholder row, giving the list a position 0 that
		// games does not cover.
		if (games.isEmpty())
			rows = new RecentRow[] {new RecentRow(-1, "", getString(R.string.recent_empty), "")};
		else {
			rows = new RecentRow[games.size()];
			String[] skills = getResources().getStringArray(R.array.skillLevel);
			for (int i = 0; i < rows.length; i++) {
				GameSelection.GameParameters gp = games.get(i);
				// Games from the current day show the today label instead of a short locale date.
				String date = DateUtils.isToday(gp.date.getTime()) ? getString(R.string.today)
						: DateFormat.getDateInstance(DateFormat.SHORT).format(gp.date);
				// Names come from OpponentsActivity.opponentNames by enum ordinal; for a computer
				// game the skill name from the skillLevel array is appended in parentheses.
				String opp = getString(OpponentsActivity.opponentNames[gp.opponent.ordinal()]);
				if (gp.opponent == GameSelection.Opponent.Droid)
					opp += " (" + skills[gp.skill.ordinal()] + ")";
				rows[i] = new RecentRow(GameSelection.GameIconResId(gp.boardType), date,
						getString(GameSelection.GameNameResId(gp.boardType)), opp);
			}
		}

		ListView lv = (ListView)findViewById(R.id.ListView01);
		lv.setAdapter(new GenericRowAdapter(this, rows, null));
		lv.setOnItemClickListener(listItemClick);
		LoadBannerAd();
	}

	protected OnItemClickListener listItemClick = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			// Ignores the placeholder row: with no games, pos 0 is not below size 0.
			if (pos >= games.size())
				return;
			GameSelection.GameParameters gp = games.get(pos);
			GameSelection.boardType = gp.boardType;
			// The game type is derived from the board: the three carrom boards, crokinole, the
			// four snooker boards, and any other board counts as pool.
			switch (gp.boardType) {
			case SquareCarrom:
			case HexCarrom:
			case RoundCarrom:
				GameSelection.gameType = GameSelection.GameType.Carrom;
				break;
			case Crokinole:
				GameSelection.gameType = GameSelection.GameType.Crokinole;
				break;
			case Snooker:
			case Snooker6:
			case Snooker10:
			case SnookerDrill2:
				GameSelection.gameType = GameSelection.GameType.Snooker;
				break;
			default:
				GameSelection.gameType = GameSelection.GameType.Pool;
				break;
			}
			GameSelection.opponent = gp.opponent;
			GameSelection.tableShape = gp.tableShape;
			GameSelection.joinPvt = gp.joinPvt;
			// Skill is restored only for computer games; other opponents leave the current skill
			// setting as it is.
			if (gp.opponent == GameSelection.Opponent.Droid)
				Settings.eAPSkillLevel = gp.skill;
			// The stored aim-line becomes both the saved and the current setting, so StartNextStep
			// has nothing left to copy.
			Settings.eCollisionVector = Settings.eCurrentCollisionVector = gp.aimLine;
			OpponentsActivity.StartNextStep(RecentActivity.this, new Intent());
		}
	};
}
