/*
 * Shows the game server's chat messages in a list, lets the player send text and closes itself on
 * Cancel. onCreateView inflates the views and starts a Handler loop that calls GetMsgRows every
 * 500 ms after a 200 ms delay. onResume restarts that loop, and onPause stops it and sets the
 * client's toast and icon counters to the current message count. Sending goes through the shared
 * GameBoard.gsvrClient and only happens when its board allows chat.
 */
package com.kb.Carrom3D;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.kb.Carrom3D.Settings.ChatRow;
import com.kb.Carrom3D.Settings.GenericRowAdapter;
import com.kb.Carrom3D.Settings.Settings;

public class ChatFragment extends Fragment implements View.OnClickListener {
	/**
	 * Static, so it is shared by all instances; CloseChat resets it to false.
	 */
	static boolean chatWindowOpen = false;
	private EditText edit;
	private ListView lv;
	private Button btnSend;
	private Button btnCancel;
	/**
	 * Number of server messages already shown; a higher chatMsgCount means new messages have
	 * arrived.
	 */
	int curMsgCnt = 0;
	/**
	 * Forces the list to be rebuilt on the next poll even if no new message came in.
	 */
	boolean refreshList = false;
	private Handler uiHandler;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Activity act = getActivity();
		if(act != null)
			Settings.SetLocale(act);
		View v = null;
		// With no container nothing is inflated and uiHandler stays null, so onResume starts no
		// polling.
		if (container == null) {
			return null;
		}
		v = inflater.inflate(R.layout.chatwnd, container, false);
		edit = (EditText) v.findViewById(R.id.txtMsg);
		lv = (ListView) v.findViewById(R.id.ListView01);
		lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		btnSend = (Button) v.findViewById(R.id.btnSend);
		btnSend.setOnClickListener(this);
		btnCancel = (Button) v.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		refreshList = true;
		this.uiHandler = new Handler();
		// Removing first keeps a single pending poll chain.
		this.uiHandler.removeCallbacks(uiUpdateTask);
		this.uiHandler.postDelayed(uiUpdateTask, 200);
		edit.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Send is enabled only while the field holds text.
				btnSend.setEnabled(edit.getText().toString().length() > 0);
			}
			});
		return v;
	}
	
	// polls the game server client for new chat messages
	private Runnable uiUpdateTask = new Runnable()
	{
		@Override
		public void run() {
			GetMsgRows();
			// Reposts itself, so polling continues until onPause removes the callbacks.
			uiHandler.postDelayed(this, 500);
		}
	};
	
	/**
	 * Does nothing while detached. It rebuilds the whole adapter from GetChatMsgRows when the
	 * count has grown or a refresh was requested. A smaller chatMsgCount never lowers curMsgCnt
	 * and so triggers no refresh.
	 */
	void GetMsgRows(){
		Activity act = getActivity();
		if (act == null)
			return;
		if (GameBoard.gsvrClient != null) {
			if (curMsgCnt < GameBoard.gsvrClient.chatMsgCount){
				refreshList = true;
				curMsgCnt = GameBoard.gsvrClient.chatMsgCount;
			}
			if (refreshList) {
				refreshList = false;
				ChatRow[] rows = GameBoard.gsvrClient.GetChatMsgRows();
				if (rows != null) {
					GenericRowAdapter gra = new GenericRowAdapter(act, rows, null);
					lv.setAdapter(gra);
					// Posting the scroll lets the ListView take in the new adapter before jumping
					// to the last row.
					lv.post(new Runnable() {
						@Override
						public void run() {
							lv.setSelection(lv.getCount() - 1);
						}
					});
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// uiHandler is null until onCreateView has inflated the view.
		if (this.uiHandler != null) {
			refreshList = true;
			this.uiHandler.removeCallbacks(uiUpdateTask);
			this.uiHandler.postDelayed(uiUpdateTask, 200);
		}
	}

	@Override
	public void onPause() {
		// Removes every pending callback, which stops the poll loop.
		this.uiHandler.removeCallbacksAndMessages(null);
		super.onPause();
		if (GameBoard.gsvrClient != null) {
			// Setting both counters to chatMsgCount marks all current messages as counted for the
			// toast and the icon flash.
			GameBoard.gsvrClient.chatToastCnt = GameBoard.gsvrClient.chatIconFlashCnt = GameBoard.gsvrClient.chatMsgCount;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnSend) {
			InputMethodManager imm = (InputMethodManager) this.getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
			if (GameBoard.gsvrClient != null) {
				// The message is sent only when a board exists with allowChat nonzero; otherwise a
				// dialog explains that chat is disabled.
				if (GameBoard.gsvrClient.virtualBoard != null
						&& GameBoard.gsvrClient.virtualBoard.allowChat != 0) {
					GameBoard.gsvrClient.SendChatMsg(edit.getText()
							.toString());
					// The refresh makes the sent message appear on the next poll; an analytics
					// event records the send.
					refreshList = true;
					((GlobalState)getActivity().getApplication()).sendEvent(new HitBuilders.EventBuilder()
			        .setCategory("GameService")
			        .setAction("Chat Sent"));
				} 
				else {
					ShowChatDisallowedDlg();
				}
			}
			// The field is cleared and Send disabled even when nothing was sent.
			edit.setText("");
			btnSend.setEnabled(false);
		} else if (v.getId() == R.id.btnCancel) {
			CloseChat();
		}
	}

	public void CloseChat() {
		chatWindowOpen = false;
		getActivity().getFragmentManager().beginTransaction().remove(this)
				.commit();
	}

	private void ShowChatDisallowedDlg() {
		AlertDialog.Builder db = new AlertDialog.Builder(getActivity());
		db.setCancelable(false);
		db.setTitle(R.string.chat_disabled);
		db.setMessage(R.string.chat_disabled_msg);
		// The OK button only dismisses the dialog.
		db.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// If the dialog cannot be created or shown, the exception is swallowed and no dialog
		// appears.
		try {
			AlertDialog dlg = db.create();
			dlg.show();
		} catch (final Exception e) {
		}
	}

}
