/*
 * Screen of checkbox rows for display options. createRows copies the static Settings flags into 13
 * ChkRows, and the click listener's switch depends on that fixed order. Tapping a row toggles its
 * view holder and writes the new state into both the row and the matching Settings field, so
 * nothing needs saving on pause. Only the zoom, menu and extras button toggles also set
 * Settings.settingsModified.
 */
package com.kb.Carrom3D.Settings;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.kb.Carrom3D.GameSelection.KBActivity;
import com.kb.Carrom3D.GlobalState;
import com.kb.Carrom3D.R;

public class DisplaySettings extends KBActivity {
	/**
	 * Reads the holder from the clicked view's tag and ignores a view that has none. The position
	 * picks both the row and the Settings field: for example, tapping position 7 flips
	 * showZoomButton and marks the settings modified.
	 */
	protected OnItemClickListener listItemClick = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			GenericRowAdapter.ChkRowViewHolder holder = (GenericRowAdapter.ChkRowViewHolder) v.getTag();
			if (holder != null) {
				holder.toggle();

				// Position maps one-to-one onto the array built in createRows.
				ChkRow curRow = rows[position];

				switch (position) {
				case 0:
					// Copying the new state into the row keeps the adapter's data matching what
					// the view now shows.
					curRow.checked = Settings.showShadows = holder.checked;
					break;
				case 1:
					curRow.checked = Settings.showPocketNets = holder.checked;
					break;
				case 2:
					curRow.checked = Settings.showScenery = holder.checked;
					break;
				case 3:
					curRow.checked = Settings.showPedestal = holder.checked;
					break;
				case 4:
					curRow.checked = Settings.hideOffBoardGamePieces = holder.checked;
					break;
				case 5:
					curRow.checked = Settings.hidePrompts = holder.checked;
					break;
				case 6:
					curRow.checked = Settings.trainingCueBall = holder.checked;
					break;
				case 7:
					curRow.checked = Settings.showZoomButton = holder.checked;
					// Cases 7 to 9 set settingsModified; every other case changes only its own
					// flag.
					Settings.settingsModified = true;
					break;
				case 8:
					curRow.checked = Settings.showMenuButton = holder.checked;
					Settings.settingsModified = true;
					break;
				case 9:
					curRow.checked = Settings.showExtrasButton = holder.checked;
					Settings.settingsModified = true;
					break;
				case 10:
					curRow.checked = Settings.showReplayButton = holder.checked;
					break;
				case 11:
					curRow.checked = Settings.showCueContactImage = holder.checked;
					break;
				case 12:
					curRow.checked = Settings.useImmersiveMode = holder.checked;
					break;
				}

			}
		}
	};
	
	/**
	 * The adapter and the listener share this one array, so both see the same row objects.
	 */
	ChkRow[] rows = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Settings.SetLocale(this);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main);

		// Must run before setAdapter, because rows stays null until it does.
		createRows();
		
		((GlobalState) getApplication()).sendScreenHit("Display Settings");

		ListView lv = (ListView) findViewById(R.id.ListView01);
		lv.setAdapter(new GenericRowAdapter(this, rows, null));
		lv.setOnItemClickListener(listItemClick);
		
		LoadBannerAd();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	protected void createRows()
	{
		// Size 13 matches switch cases 0 to 12 in the listener, so adding a row means adding an
		// index in both places.
		rows = new ChkRow[13];
		rows[0] = new ChkRow(Settings.showShadows,
				R.string.Settings_Disp_Shadows);
		rows[1] = new ChkRow(Settings.showPocketNets,
				R.string.Settings_Disp_Nets);
		rows[2] = new ChkRow(Settings.showScenery,
				R.string.Settings_Disp_Scenery);
		rows[3] = new ChkRow(Settings.showPedestal,
				R.string.Settings_Disp_Pedestal);
		rows[4] = new ChkRow(Settings.hideOffBoardGamePieces,
				R.string.Settings_Disp_OffBoardPieces);
		rows[5] = new ChkRow(Settings.hidePrompts,
				R.string.Settings_Disp_Prompts);
		rows[6] = new ChkRow(Settings.trainingCueBall,
				R.string.Settings_Disp_Training);
		rows[7] = new ChkRow(Settings.showZoomButton,
				R.string.Settings_Disp_Zoom);
		rows[8] = new ChkRow(Settings.showMenuButton,
				R.string.Settings_Disp_Menu);
		rows[9] = new ChkRow(Settings.showExtrasButton,
				R.string.Settings_Disp_Extras);
		rows[10] = new ChkRow(Settings.showReplayButton,
				R.string.Settings_Disp_Replay);
		rows[11] = new ChkRow(Settings.showCueContactImage,
				R.string.Settings_Disp_CueContact);
		rows[12] = new ChkRow(Settings.useImmersiveMode,
				R.string.Settings_Disp_ImmersiveMode);
	}
}
