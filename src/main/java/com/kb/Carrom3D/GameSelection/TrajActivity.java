/*
 * Lets the user pick which aiming lines are drawn and keeps the choice in the shared static
 * Settings.eCollisionVector. It saves the choice as the "ShowTrajectory" preference, then goes on
 * to the opponent list or straight back to the game. Rows come from two string arrays, and the row
 * whose index equals the current vector value gets a radio icon. The flags from the launching
 * intent decide whether the game starts at once or the opponent list opens.
 */
package com.kb.Carrom3D.GameSelection;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.kb.Carrom3D.GlobalState;
import com.kb.Carrom3D.R;
import com.kb.Carrom3D.Settings.GenericRowAdapter;
import com.kb.Carrom3D.Settings.IconRow;
import com.kb.Carrom3D.Settings.Settings;

public class TrajActivity extends KBActivity {

	protected AdapterView.OnItemClickListener listItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

			// Positions 0, 1, 3, 4 and 5 map to their own vectors. Position 2 and any unlisted
			// position fall back to ObjShort, so a tap always sets some value.
			switch(pos) {
				case 0:
					Settings.eCollisionVector = Settings.CollisionVector.CueShort;
					break;

				case 1:
					Settings.eCollisionVector = Settings.CollisionVector.CueLong;
					break;

				case 3:
					Settings.eCollisionVector = Settings.CollisionVector.ObjLong;
					break;

				case 4:
					Settings.eCollisionVector = Settings.CollisionVector.CueObjShort;
					break;

				case 5:
					Settings.eCollisionVector = Settings.CollisionVector.None;
					break;

				case 2:
				default:
					Settings.eCollisionVector = Settings.CollisionVector.ObjShort;
					break;

			}
			StartAndClose();
		}
	};

	IconRow[] icons = null;

	boolean soloOnly = false;
	boolean noOpponent = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Settings.SetLocale(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main);
		
		// Building rows before the extras are read has no effect on them, since createRows uses
		// only the current vector and resources.
		createRows();
		
		((GlobalState)getApplication()).sendScreenHit("Select Aiming Lines");

		Bundle b = getIntent().getExtras();
		if(b != null) {
			soloOnly = b.getBoolean("com.kb.Carrom3D.SoloOnly");
			noOpponent = b.getBoolean("com.kb.Carrom3D.NoOpponent");
		}

		ListView lv = (ListView)findViewById(R.id.ListView01);

		lv.setAdapter(new GenericRowAdapter(this, icons, null));
		lv.setOnItemClickListener(listItemClick);

		LoadBannerAd();
	}

	void StartAndClose() {
		// Stores the same integer that createRows compares with row indices, so the next visit
		// marks the row whose index equals this number.
		Settings.UpdatePrefInt(this, "ShowTrajectory", Settings.eCollisionVector.getVec());

        // The no-opponent case brings ActivityMain back to the front and asks it to start the
        // game; otherwise the solo flag is passed on to the opponent list.
        if(noOpponent == true) {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setClassName("com.kb.Carrom3D", "com.kb.Carrom3D.GameSelection.ActivityMain");
            intent.putExtra("com.kb.Carrom3D.popAllAndStartGame", true);
            startActivity(intent);
        }
        else {
            Intent intent = new Intent();
            intent.putExtra("com.kb.Carrom3D.SoloOnly", soloOnly);
            intent.setClassName("com.kb.Carrom3D", "com.kb.Carrom3D.GameSelection.OpponentsActivity");
            startActivity(intent);
        }
	}

	/**
	 * listDesc is read at the same index as list, so collVectorDesc needs at least as many entries
	 * as collVector. Rows that are not selected get -1 in place of a drawable id.
	 */
	void createRows() {
		String[] list = getResources().getStringArray(R.array.collVector);
		String [] listDesc = getResources().getStringArray(R.array.collVectorDesc);
		int len = list.length;
		icons = new IconRow[len];

		for(int i = 0; i < len; i++) {
			boolean b = (i == Settings.eCollisionVector.getVec());
			icons[i] = new IconRow(b ? R.drawable.radio : -1, list[i], listDesc[i]);
		}
	}
}
