/*
 * Screen for online-play settings with two rows: a checkbox for polling online players and a row
 * showing the current chat mode. Tapping the chat row opens a single-choice dialog. Each choice
 * goes through UpdateSetting, which stores Settings.eOnlineChat and sets the row's label. When the
 * dialog closes, UpdateValue writes that label into the visible row view. Each time the screen
 * pauses, it sets notifyChatAvailability.
 */
package com.kb.Carrom3D.Settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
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

public class GameServerSettings extends KBActivity {
	
	/**
	 * Position 0 toggles the checkbox row. Position 1 opens the dialog with the current chat index
	 * preselected and passes listPos 1, so the later callbacks know which row to update.
	 */
	protected OnItemClickListener listItemClick = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			switch (position) {
			case 0: {
				GenericRowAdapter.ChkRowViewHolder holder = (GenericRowAdapter.ChkRowViewHolder) v.getTag();
				if (holder != null) {
					holder.toggle();

					// rows holds mixed row types; this cast relies on the order set in createRows.
					ChkRow curRow = (ChkRow) rows[0];

					curRow.checked = Settings.pollOnlinePlayers = holder.checked;
				}
			}
				break;
			case 1:
				ShowSelectionDialog(getString(R.string.Settings_Gsvr_Chat),
						R.array.chat, Settings.eOnlineChat.getOnlineChat(), 1);
				break;
			}
		}
	};

	/**
	 * Index 0 holds a ChkRow and index 1 holds an IconRow.
	 */
	Object[] rows = null;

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

		createRows();

		((GlobalState) getApplication()).sendScreenHit("Gameserver Settings");

		ListView lv = (ListView) findViewById(R.id.ListView01);
		lv.setAdapter(new GenericRowAdapter(this, rows, null));
		lv.setOnItemClickListener(listItemClick);
		
		LoadBannerAd();
	}

	/**
	 * The chosen item and the row's label are stored right away on click, while the row on screen
	 * is refreshed when the dialog is dismissed.
	 */
	void ShowSelectionDialog(String title, final int arrayID, int selectedIdx,
			final int listPos) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		// The listener never dismisses the dialog, so each tap calls UpdateSetting and the last
		// tap before closing is the one that stays.
		builder.setSingleChoiceItems(arrayID, selectedIdx,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						UpdateSetting(listPos, item);
					}
				});
		AlertDialog alert = builder.create();
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				UpdateValue(listPos, arrayID);
			}
		});

		alert.show();
	}

	/**
	 * Turns the dialog index into an OnlineChat value, then takes the label at that value's
	 * getOnlineChat index in R.array.chat. Positions other than 1 are ignored.
	 */
	void UpdateSetting(int position, int item) {
		switch (position) {
		case 1:
			Settings.eOnlineChat = Settings.OnlineChat.fromOnlineChat(item);
			((IconRow) rows[1]).text02 = getResources().getStringArray(R.array.chat)[Settings.eOnlineChat.getOnlineChat()];
			break;
		}
	}

	void UpdateValue(int position, int arrayID) {
		// -1 means the position has no setting, and then nothing is redrawn.
		int arrayIdx = -1;

		switch (position) {
		case 1:
			arrayIdx = Settings.eOnlineChat.getOnlineChat();
			break;
		}

		if (arrayIdx != -1) {
			ListView v = (ListView) findViewById(R.id.ListView01);
			// Subtracting the first visible position turns a list position into a child index:
			// with the list at its top, position 1 is child 1.
			View ch = v.getChildAt(position - v.getFirstVisiblePosition());
			GenericRowAdapter.IconRowViewHolder h = (GenericRowAdapter.IconRowViewHolder) ch.getTag();
			String[] arr = getResources().getStringArray(arrayID);
			// The adapter is not notified, so the visible text is set directly on the holder's
			// view.
			h.text02.setText(arr[arrayIdx]);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Set on every pause, whether or not the chat mode changed.
		Settings.notifyChatAvailability = true;
	}

	void createRows() {
		Resources res = getResources();

		// Index order is fixed: the listener, UpdateSetting and UpdateValue all address rows by
		// these indices.
		rows = new Object[2];
		rows[0] = new ChkRow(Settings.pollOnlinePlayers, 
				R.string.Settings_Gsvr_Poll, R.string.Settings_GsvrDesc_Poll);
		rows[1] = new IconRow(R.drawable.arrowr, getString(R.string.Settings_Gsvr_Chat),
				res.getStringArray(R.array.chat)[Settings.eOnlineChat.getOnlineChat()]);
	}
}
