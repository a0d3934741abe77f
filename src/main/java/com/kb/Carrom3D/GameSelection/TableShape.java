/*
 * Shows a list of four table shapes, stores the tapped one in the shared static
 * GameSelection.tableShape and then moves on to the next screen. onCreate resets the shape to
 * Regular and reads the solo, no-opponent and option extras. Only then does it build the rows from
 * tsOption, so the extras must be read before createRows runs. A tap sets the shape by list
 * position, and StartAndClose either returns to ActivityMain to start the game or opens
 * OpponentsActivity.
 */
package com.kb.Carrom3D.GameSelection;

import android.content.Intent;
import android.content.res.Resources;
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

public class TableShape extends KBActivity {

	/**
	 * Maps the row position straight to a shape: 0 Regular, 1 Regular8, 2 Regular9, 3 Hexagonal.
	 * Any other position keeps the current value, and the next screen opens either way.
	 */
	protected AdapterView.OnItemClickListener listItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

			switch(pos) {
				case 0:
					GameSelection.tableShape = GameSelection.PoolTableShapes.Regular;
					break;

				case 1:
					GameSelection.tableShape = GameSelection.PoolTableShapes.Regular8;
					break;

				case 2:
					GameSelection.tableShape = GameSelection.PoolTableShapes.Regular9;
					break;

				case 3:
					GameSelection.tableShape = GameSelection.PoolTableShapes.Hexagonal;
					break;

				default:
					break;
			}

			StartAndClose();
		}
	};

	IconRow[] icons = null;

	/**
	 * Both flags come from the launching intent and stay false when it carries no extras.
	 */
	boolean soloOnly = false;
	boolean noOpponent = false;
	/**
	 * Chooses between the two row label sets in createRows; "Snooker" in any letter case picks the
	 * first set.
	 */
	String tsOption = null;	

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Settings.SetLocale(this);
		// Window features have to be requested before setContentView installs the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main);

		((GlobalState)getApplication()).sendScreenHit("Select Table Shape");

		// Reset on every creation so a shape from an earlier visit never carries over; leaving
		// without a tap keeps Regular.
		GameSelection.tableShape = GameSelection.PoolTableShapes.Regular; //default
		Bundle b = getIntent().getExtras();
		if(b != null) {
			soloOnly = b.getBoolean("com.kb.Carrom3D.SoloOnly");
			noOpponent = b.getBoolean("com.kb.Carrom3D.NoOpponent");
			tsOption = b.getString("com.kb.Carrom3D.TableShapeOption");
		}

		icons = createRows();
		ListView lv = (ListView)findViewById(R.id.ListView01);

		lv.setAdapter(new GenericRowAdapter(this, icons, null));
		lv.setOnItemClickListener(listItemClick);

		LoadBannerAd();
	}
	
	void StartAndClose()
	{
		//hook up next screen
		if(noOpponent == true) {
			Intent intent = new Intent();
			// With CLEAR_TOP and SINGLE_TOP, an existing ActivityMain is brought forward and the
			// activities above it, this one included, are closed instead of a new instance being
			// created.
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
	
	IconRow[] createRows() {
		Resources res = getResources();
		IconRow[] rows = null;
		
		// Both label sets have four rows with the hexagon last, so the fixed position mapping in
		// the click listener applies to either set.
		if(tsOption.equalsIgnoreCase("Snooker")) {
			rows = new IconRow[] {
				new IconRow(R.drawable.poolrect, res.getString(R.string.poolRect)),
				new IconRow(R.drawable.poolrect, res.getString(R.string.poolRect7)),
				new IconRow(R.drawable.poolrect, res.getString(R.string.poolRect9)),
				new IconRow(R.drawable.poolhex, res.getString(R.string.poolHex))
			};
		}
		else {
			rows = new IconRow[] {
				new IconRow(R.drawable.poolrect, res.getString(R.string.poolRect7)),
				new IconRow(R.drawable.poolrect, res.getString(R.string.poolRect8)),
				new IconRow(R.drawable.poolrect, res.getString(R.string.poolRect9)),
				new IconRow(R.drawable.poolhex, res.getString(R.string.poolHex))
			};
		}
		return rows;		
	}
}
