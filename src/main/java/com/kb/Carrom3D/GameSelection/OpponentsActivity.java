/*
 * Builds the opponent list, shows it with an aiming-lines row added at the end, and on a tap
 * records the chosen opponent and hands off to StartNextStep. The SoloOnly extra and
 * GameSelection.AllowNetworkPlay decide which opponents appear. StartNextStep is shared with
 * RecentActivity, which sets the GameSelection state itself before calling it. The switch reads
 * only GameSelection.opponent and the kind of activity that calls it.
 */
package com.kb.Carrom3D.GameSelection;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.kb.Carrom3D.GlobalState;
import com.kb.Carrom3D.R;
import com.kb.Carrom3D.Settings.GenericRowAdapter;
import com.kb.Carrom3D.Settings.IconRow;
import com.kb.Carrom3D.Settings.Settings;

/**
 * Lets the player pick who to play against, stores it in GameSelection.opponent and opens the
 * next step. A SoloOnly game offers no network or social opponents. The last row sets the aiming
 * lines, which come back here.
 */
public class OpponentsActivity extends KBActivity {
	/**
	 * icons holds one row per entry of choices plus one extra last row, so a list position below
	 * choices.length indexes choices directly.
	 */
	IconRow[] icons = null;
	GameSelection.Opponent[] choices = null;
	boolean soloOnly = false;
	/** The name of each GameSelection.Opponent, in its order. */
	static final int[] opponentNames = {R.string.opp_solo, R.string.opp_droid, R.string.opp_network, R.string.opp_facebook};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Settings.SetLocale(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		((GlobalState)getApplication()).sendScreenHit("Select Opponent");

		// The extras may be absent, in which case soloOnly stays false and the full list is
		// offered whenever network play is allowed.
		Bundle b = getIntent().getExtras();
		if (b != null)
			soloOnly = b.getBoolean("com.kb.Carrom3D.SoloOnly");
		createRows();

		ListView lv = (ListView)findViewById(R.id.ListView01);
		lv.setAdapter(new GenericRowAdapter(this, icons, null));
		lv.setOnItemClickListener(listItemClick);
		LoadBannerAd();
	}

	void createRows() {
		// Solo-only or no network play gives just Self and Droid; otherwise every Opponent in enum
		// order, so opponentNames must keep the enum's order and length.
		if (soloOnly || !GameSelection.AllowNetworkPlay())
			choices = new GameSelection.Opponent[] {GameSelection.Opponent.Self, GameSelection.Opponent.Droid};
		else
			choices = GameSelection.Opponent.values();
		icons = new IconRow[choices.length + 1];
		for (int i = 0; i < choices.length; i++)
			icons[i] = new IconRow(GameSelection.OpponentIconResId(choices[i]), getString(opponentNames[choices[i].ordinal()]));
		icons[choices.length] = new IconRow(R.drawable.arrowr, getString(R.string.opp_aimlines));
	}

	protected OnItemClickListener listItemClick = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			Intent intent = new Intent();
			// The aim-lines row sits at index choices.length; with two choices, position 2 opens
			// TrajActivity, passing soloOnly on, and returns without setting an opponent.
			if (pos >= choices.length) {
				intent.putExtra("com.kb.Carrom3D.SoloOnly", soloOnly);
				intent.setClassName("com.kb.Carrom3D", "com.kb.Carrom3D.GameSelection.TrajActivity");
				startActivity(intent);
				return;
			}
			GameSelection.opponent = choices[pos];
			// Starting from this screen makes the saved aiming-line setting the current one.
			Settings.eCurrentCollisionVector = Settings.eCollisionVector;
			StartNextStep(OpponentsActivity.this, intent);
		}
	};

	/**
	 * Opens the step that follows the choice of GameSelection.opponent. A recent game against the
	 * computer holds its skill and starts at once.
	 */
	static void StartNextStep(KBActivity from, Intent intent) {
		switch (GameSelection.opponent) {
		case Network:
			intent.setClassName("com.kb.Carrom3D", "com.kb.Carrom3D.GameSelection.JoinNetwork");
			break;
		case Facebook:
			intent.putExtra("com.kb.Carrom3D.InvokerID", 0);
			intent.setClassName("com.kb.Carrom3D", "com.kb.Carrom3D.GameSelection.FBActivity");
			break;
		// From RecentActivity a Droid game falls through to default with its skill already
		// restored, skipping AISkillActivity; from any other activity the skill screen comes
		// first.
		case Droid:
			if (!(from instanceof RecentActivity)) {
				intent.setClassName("com.kb.Carrom3D", "com.kb.Carrom3D.GameSelection.AISkillActivity");
				break;
			}
		default:
			// CLEAR_TOP with SINGLE_TOP reuses an ActivityMain already in the task and removes the
			// screens above it, so finished selection screens do not stay behind.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.setClassName("com.kb.Carrom3D", "com.kb.Carrom3D.GameSelection.ActivityMain");
			intent.putExtra("com.kb.Carrom3D.popAllAndStartGame", true);
			break;
		}
		from.startActivity(intent);
	}
}
