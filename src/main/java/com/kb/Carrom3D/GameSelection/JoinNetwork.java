/*
 * Collects a screen name and an optional private board name before a network game is joined.
 * onCreate loads the saved values from the "Carrom3DNetworkPrefs" preferences into GameSelection
 * and the text fields. If chat terms have not been accepted, it opens the terms screen for a
 * result, and onActivityResult closes this screen when that result is 0. A join tap checks and
 * sanitizes the name, saves both values back to preferences and GameSelection, and then brings
 * ActivityMain to the front with popAllAndStartGame set.
 */
package com.kb.Carrom3D.GameSelection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.kb.Carrom3D.GlobalState;
import com.kb.Carrom3D.R;
import com.kb.Carrom3D.Settings.Settings;

public class JoinNetwork extends Activity implements View.OnClickListener
{
	private Button btnJoinPub;
	private Button btnJoinPvt;
	private EditText tbPlayerName;
	private EditText tbBoardName;

	// =========================================================================
	@Override
    protected void onCreate(Bundle icicle)
	{
        super.onCreate(icicle);
		Settings.SetLocale(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.networkdlg);

		((GlobalState)getApplication()).sendScreenHit( "Join Network Activity" );

		// The same preferences file name and keys are used when saving in onClick, so both places
		// must stay in step.
		SharedPreferences userSettings = JoinNetwork.this.getSharedPreferences("Carrom3DNetworkPrefs", MODE_PRIVATE);
		boolean chatTermsAccepted = userSettings.getBoolean("ChatTermsAccepted", false);

		if ( !chatTermsAccepted )
		{
			Intent intent = new Intent();
			intent.setClassName("com.kb.Carrom3D", "com.kb.Carrom3D.Help.ChatTerms");
			// Request code 401 is the value checked in onActivityResult.
			startActivityForResult(intent, 401);
		}

		btnJoinPub = (Button)findViewById(R.id.btnJoinPub);
		btnJoinPvt = (Button)findViewById(R.id.btnJoinPvt);
		tbPlayerName = (EditText)findViewById(R.id.txtPlayerName);
		tbBoardName = (EditText)findViewById(R.id.txtBoardName);

		// Both values are null until a join has saved them once.
		GameSelection.yourName = userSettings.getString("yourName", null);
		GameSelection.privateBoardId = userSettings.getString("privateBoardId", null);

		tbPlayerName.setText(GameSelection.yourName);
		tbBoardName.setText(GameSelection.privateBoardId);

		// The private button starts enabled only for a non-empty saved board id; the watcher below
		// keeps it in step as the user edits.
		btnJoinPvt.setEnabled( GameSelection.privateBoardId != null && GameSelection.privateBoardId.length() > 0 );

		btnJoinPub.setOnClickListener(this);
		btnJoinPvt.setOnClickListener(this);

		tbBoardName.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s,int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Reads the field rather than s, so any character, including spaces, enables the
				// private join.
				btnJoinPvt.setEnabled( tbBoardName.getText().toString().length() > 0 );
			}
		});
	}

	// =========================================================================
	protected void dismissSoftKeyboard()
	{
		// Returns at once, so the call in onResume has no effect.
		return;
	}

	// =========================================================================
	@Override
	protected void onResume()
	{
		super.onResume();
		dismissSoftKeyboard();
	}

	// =========================================================================
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if ( requestCode == 401 )
		{
			// 0 is Activity.RESULT_CANCELED, so leaving the terms screen without accepting also
			// closes this screen.
			if ( resultCode == 0 )
			{
				Toast t = Toast.makeText(JoinNetwork.this, R.string.must_accept_chat_terms, Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				t.show();
				JoinNetwork.this.finish();
			}
		}
	}

	// =========================================================================
	protected String Sanitize( String s, int len )
	{
		// Turns newline and carriage return into spaces, removes < > : ; / =, turns & # and
		// character 0x1a into dashes, then cuts the result to len characters. For example,
		// "a<b>/c\nd" becomes "abc d". s must not be null; the callers pass strings built from the
		// text fields.
		String str;
		str = s.replace('\n', ' ');
		str = str.replace("<", "");
		str = str.replace(">", "");
		str = str.replace('&', '-');
		str = str.replace('#', '-');
		str = str.replace(":", "");
		str = str.replace(";", "");
		str = str.replace("/", "");
		str = str.replace("=", "");
		str = str.replace('\r', ' ');
		str = str.replace((char)0x1a, '-');
		str = str.replace((char)0x1a, '-');	
		// Truncation happens after the replacements, so len counts the cleaned characters.
		if ( str.length() > len )
			str = str.substring(0,len);
		return str;
	}

	// =========================================================================
	// Handle when a button is clicked or pressed
	public void onClick(View v)
	{
		int btnID = v.getId();

		switch ( btnID )
		{
			// Both buttons share one path; btnID tells them apart below.
			case R.id.btnJoinPub:
			case R.id.btnJoinPvt:
				String playerName = tbPlayerName.getText().toString().trim();
				// A name that is empty after trimming shows a dialog and ends the click, leaving
				// both buttons enabled.
				if ( playerName.length() == 0 )
				{
					AlertDialog.Builder db = new AlertDialog.Builder(this); 
					db.setCancelable( false );
					db.setTitle( R.string.choose_screen_name );
					db.setMessage( R.string.choose_screen_name_msg );
					db.setPositiveButton( R.string.ok, new AlertDialog.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					// If the dialog cannot be shown, the exception is ignored and the click simply
					// ends.
					try
					{
						AlertDialog dlg = db.create();
						dlg.show();
					}
					catch ( Exception e )
					{
					}
					break;
				}

				String boardName = tbBoardName.getText().toString();
				GameSelection.joinPvt = btnID == R.id.btnJoinPvt;
				// A public join always proceeds, while a private join needs a board name. The
				// board name is not trimmed, and it is saved even on a public join.
				if ( btnID == R.id.btnJoinPub || boardName.length() > 0 )
				{
					// Both buttons are disabled before the hand-off so that a second tap cannot
					// start a second join.
					btnJoinPub.setEnabled(false);
					btnJoinPvt.setEnabled(false);
					GameSelection.yourName = tbPlayerName.getText().toString().trim();
					// "you" in any case, such as "YOU", is replaced by "_You_", which fits within
					// the 12-character limit.
					if ( GameSelection.yourName.toLowerCase().compareTo("you") == 0
						)
					{
						GameSelection.yourName = "_You_";
					}
					GameSelection.yourName = Sanitize(GameSelection.yourName,12);
					GameSelection.privateBoardId = Sanitize(boardName, 20);
					SharedPreferences userSettings = JoinNetwork.this.getSharedPreferences("Carrom3DNetworkPrefs", MODE_PRIVATE);
					SharedPreferences.Editor editor = userSettings.edit();
					editor.putString("yourName", GameSelection.yourName);
					editor.putString("privateBoardId", GameSelection.privateBoardId);
					// commit writes synchronously, and its boolean result is ignored.
					editor.commit();

					((GlobalState)getApplication()).sendEvent( new HitBuilders.EventBuilder().setCategory("General")
						.setAction( GameSelection.joinPvt ? "Starting Private Game" : "Starting Public Game" ) );

					Intent intent = new Intent();
					// Same hand-off as the solo path in ActivitySubGame: the existing ActivityMain
					// is reused, the activities above it are removed, and it is told to start the
					// game.
					intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
					intent.setClassName( "com.kb.Carrom3D", "com.kb.Carrom3D.GameSelection.ActivityMain" );
					intent.putExtra( "com.kb.Carrom3D.popAllAndStartGame", true );
					startActivity(intent);
				}
				break;
		}
	}
}
