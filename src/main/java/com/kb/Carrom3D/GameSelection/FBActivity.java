/*
 * Shows the signed-in user's Facebook friends and lets the user pick one to receive either an app
 * invite or a private-game request, chosen by the invoker ID in the starting intent. In game mode,
 * a user who has not accepted the chat terms goes through that screen first, and authorization
 * waits for its result in onActivityResult. fbAuthorize opens or reuses the active session. The
 * session status callback runs requestFriends when the session opens and empties the list when it
 * closes. The friends query fills the shared jsonArray, which FriendListAdapter reads, and then
 * requestUserData loads the user's name and registers the uid with the game server. UI work from
 * SDK callbacks is posted through mHandler.
 */
package com.kb.Carrom3D.GameSelection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.kb.Carrom3D.Facebook.FriendsGetProfilePics;
import com.kb.Carrom3D.Facebook.Utility;
import com.kb.Carrom3D.GameServer.GameServerClient;
import com.kb.Carrom3D.R;
import com.kb.Carrom3D.Settings.Settings;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the item-click listener for the friends list and as the click listener for the logout
 * and help buttons.
 */
public class FBActivity extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	
	private ListView friendsList = null;
	
	private TextView mText = null;
	private Button btnLogout = null;
	private Button btnFBHelp = null;
	/**
	 * Progress dialog shown while the friends query runs; it is dismissed when the query completes
	 * and in onPause.
	 */
	private ProgressDialog dialog = null;
	/**
	 * Created on the UI thread in onCreate, so runnables posted from SDK callbacks run on that
	 * thread.
	 */
	private Handler mHandler;
	/**
	 * Rows of the friends query. It is null until the first query returns and is replaced by an
	 * empty array when the session closes. FriendListAdapter reads it directly.
	 */
	protected JSONArray jsonArray;
	
	private Context context = null;
	/**
	 * Private game ID of the latest game request. onItemClick sets it before the dialog opens, and
	 * the dialog's completion handler copies it into GameSelection.
	 */
	private String pvtGameGuid = null;
	
	/**
	 * A value of 1 selects invite mode and any other value takes the game-request branches; only 0
	 * also triggers the chat-terms check. The value stays 0 when the extra is absent.
	 */
	private int invokerID = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Settings.SetLocale(this);

		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.fbfriends);
		
		mHandler = new Handler();
		context = this;

		
		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			invokerID = b.getInt("com.kb.Carrom3D.InvokerID");
		}
		
		TextView tvTitle = (TextView) findViewById(R.id.txtTitle);
		tvTitle.setText(invokerID == 1 ? R.string.send_invite : R.string.start_new_game);
		
		mText = (TextView) findViewById(R.id.txtName);
		btnLogout = (Button) findViewById(R.id.btnLogout);
		btnFBHelp = (Button) findViewById(R.id.btnFBHelp);

		friendsList = (ListView) findViewById(R.id.ListView01);
		friendsList.setOnItemClickListener(this);
		// The adapter is attached while jsonArray is still null, so the list shows zero rows until
		// friends arrive.
		friendsList.setAdapter(new FriendListAdapter(this));

		btnLogout.setOnClickListener(this);
		btnFBHelp.setOnClickListener(this);
		
		// Authorization is deferred when the terms screen is launched. Request code 401 is the
		// code matched in onActivityResult, which either finishes or calls fbAuthorize.
		boolean deferAuth = false;
		if (invokerID == 0) { 
			SharedPreferences networkPreferences = getSharedPreferences(
			"Carrom3DNetworkPrefs", 0);
			if (!networkPreferences.getBoolean(
			"ChatTermsAccepted", false)) {
				deferAuth = true;
				Intent intent = new Intent();
				intent.setClassName("com.kb.Carrom3D",
							"com.kb.Carrom3D.Help.ChatTerms");
				startActivityForResult(intent, 401);
			}
		}
		if (!deferAuth)
			fbAuthorize();
	}
	
	/**
	 * Without the Facebook app, shows a non-cancelable alert whose OK button finishes the
	 * activity. When fbNeedsLogin is set, nothing happens here and the user must press the login
	 * button. With no active session, a new one is opened and the callback later requests friends;
	 * an already opened session requests friends at once. A session in any other state gets no
	 * action here.
	 */
	private void fbAuthorize() {
		if (!Utility.isFacebookAppInstalled(this)) {
			AlertDialog.Builder db = new AlertDialog.Builder(this);
			db.setCancelable(false);
			db.setTitle(R.string.requires_fb_app);
			db.setMessage(R.string.requires_fb_app_msg);
			db.setPositiveButton(R.string.ok,
			    	   new DialogInterface.OnClickListener() { 
			    		   public void onClick(DialogInterface dialog,
			    				   int which) {
			    			   dialog.dismiss();
			    			   finish();
			    		   } 
			    	   }); 
			// Any exception from creating or showing the alert is ignored.
			try {
				AlertDialog dlg = db.create();
				dlg.show();
			}
			catch (Exception e) {}
		}
		else {
			if (!Utility.fbNeedsLogin) {
				Session fbSession = Session.getActiveSession();
				if (fbSession == null) {
					openFBSession();
				} else {
					if (fbSession.isOpened()) {
						requestFriends();
					}
				}
			}
		}
	}
	
	private Session openFBSession() {
		// Passing fbSessionCallback lets state changes of the new session reach this activity.
		return Utility.openFBSession(this, fbSessionCallback);
	}
	
	String getStringRes(int resid) {
		return getResources().getString(resid);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tag is the ViewHolder set in getView; a row view without one is ignored.
		ViewHolder holder = (ViewHolder)view.getTag();

		if (holder != null) {
			if (holder.enabled) {
				Bundle params = new Bundle();
				if (invokerID == 1) {
					params.putString("message", "Would you like to try out this 3D billiards app called Pool Break?");
					params.putString("to", holder.uid);
				}
				else {
					params.putString("message", "Would you like to join me for an online game in Pool Break?");
					params.putString("to", holder.uid);
					// Game mode creates a fresh "FCBK_"-prefixed UUID and sends it as JSON in the
					// request's data field, together with the board type and table shape enum
					// names, e.g.
					// {"gametype":"<board>","pvtid":"FCBK_<uuid>","tblshape":"<shape>"}.
					pvtGameGuid = "FCBK_" + UUID.randomUUID().toString();
					String msg = "{\"gametype\":\"" + GameSelection.boardType.name()
							+	"\",\"pvtid\":\"" + pvtGameGuid
							+	"\",\"tblshape\":\"" + GameSelection.tableShape.name()
							+	"\"}";
					params.putString("data", msg);
				}
	
				WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(FBActivity.this,
						Session.getActiveSession(),
						params))
						.setOnCompleteListener(new WebDialog.OnCompleteListener() {
	
							@Override
							public void onComplete(Bundle values,
									FacebookException error) {
								if (error != null) {
									if (error instanceof FacebookOperationCanceledException) {
										Toast.makeText(getApplicationContext(), 
												R.string.req_cancel, 
												Toast.LENGTH_LONG)
												.show();                    			
									}
									else {
										Toast.makeText(getApplicationContext(), 
												R.string.network_unavail, 
												Toast.LENGTH_LONG)
												.show();
									}
								} else {
									// A success result carries a request ID, and a null ID shows
									// the failure toast. In game mode, success stores the user
									// name and private ID in GameSelection, sets joinPvt, and
									// brings ActivityMain to the top with CLEAR_TOP and SINGLE_TOP
									// so it receives the start-game extra.
									final String returnId = values.getString("request");
									if (returnId != null) {
										if (invokerID == 0) {
											GameSelection.yourName = Utility.userName;
											GameSelection.privateBoardId = pvtGameGuid;
											GameSelection.joinPvt = true;
										    Intent intent = new Intent();
										    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
										    intent.setClassName("com.kb.Carrom3D", "com.kb.Carrom3D.GameSelection.ActivityMain");
										    intent.putExtra("com.kb.Carrom3D.popAllAndStartGame", true);
										    startActivity(intent);
										}
										else
			                                Toast.makeText(getApplicationContext(), 
			                                		R.string.req_sent, 
			                                		Toast.LENGTH_LONG)
			                                		.show();                    			
									} else {
		 								Toast.makeText(getApplicationContext(), 
		 										R.string.req_fail, 
		 										Toast.LENGTH_LONG)
		 										.show();
									}
								}
							}
	
						}
						).build();
				requestsDialog.show();
			}
			else {
				// Disabled rows explain themselves. The message uses the friend's name, or a
				// generic phrase when the name is empty, followed by the already-registered text
				// in invite mode or the not-registered text in game mode.
				String msg = null;
				if (holder.name != null)
					msg = (String)holder.name.getText();
				if (msg == null || msg.length() == 0)
					msg = getStringRes(R.string.this_friend);
				msg += " " + (invokerID == 1 ? getStringRes(R.string.fb_already_reg)
											: getStringRes(R.string.fb_not_reg));
			
				AlertDialog.Builder db = new AlertDialog.Builder(this);
				db.setCancelable(false);
				db.setTitle(R.string.action_unavail);
				db.setMessage(msg);
				db.setPositiveButton(R.string.ok,
				    	   new DialogInterface.OnClickListener() { 
				    		   public void onClick(DialogInterface dialog,
				    				   int which) {
				    			   dialog.dismiss();
				    		   } 
				    	   }); 
				try {
					AlertDialog dlg = db.create();
					dlg.show();
				}
				catch (Exception e) {}
			
			}
		}
	}

	/**
	 * The logout button toggles. An open session is closed with its token cleared, which reaches
	 * the callback's closed branch and resets the screen. Otherwise a new session is opened for
	 * login.
	 */
	public void onClick(View v) {
		if (v == btnLogout) {
			Session fbSession = Session.getActiveSession();
	    	if (fbSession != null && fbSession.isOpened()) {
	    		fbSession.closeAndClearTokenInformation();
	    	} else {
	    		openFBSession();
	    	}
		}
		else if (v == btnFBHelp) {
			int title, messageId;
			if (invokerID == 1) {
				title = R.string.send_invite;
				messageId = R.string.action_unavail_msg1;
			}
			else {
				title = R.string.start_new_game;
				messageId = R.string.action_unavail_msg2;
			}
			
			AlertDialog.Builder db = new AlertDialog.Builder(this);
			db.setCancelable(false);
			db.setTitle(title);
			db.setMessage(messageId);
			// The listener is empty because an AlertDialog button dismisses the dialog on its own.
			db.setPositiveButton(R.string.ok,
			    	   new DialogInterface.OnClickListener() { 
			    		   public void onClick(DialogInterface dialog,
			    				   int which) {
			    		   } 
			    	   }); 
			try {
				AlertDialog dlg = db.create();
				dlg.show();
			}
			catch (Exception e) {}
		}
	}

	/**
	 * The callback is removed here and re-added in onResume, so session changes are handled only
	 * while this activity is in the foreground.
	 */
	@Override
	public void onPause()
	{
		if (dialog != null)
			dialog.dismiss();
		super.onPause();
		Session session = Session.getActiveSession();
	    if (session != null) {
	    	session.removeCallback(fbSessionCallback);
	    }
	}

	@Override
	public void onResume() {
		super.onResume();
	    Session session = Session.getActiveSession();
	    if (session != null) {
	    	session.addCallback(fbSessionCallback);
	        // A session whose cached token is loaded but not yet opened is opened here. This fires
	        // the callback and then the friends query.
	        if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState())) {
				session.openForRead(null);
	        }
	    }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the active session's state in the outgoing bundle.
		Session.saveSession(Session.getActiveSession(), outState);
	}

	/**
	 * Requests the current user from the Graph API after each successful friends query. It stores
	 * the name and ID in Utility statics, then on the UI thread runs registration and shows the
	 * welcome text.
	 */
	private void requestUserData() {
		Request.executeMeRequestAsync(Session.getActiveSession(), 
				new Request.GraphUserCallback() {
			// callback after Graph API response with user object
			@Override
			public void onCompleted(GraphUser user, Response response) {
				if (response != null) {
					// An exception here, such as from a null user, is printed, and the welcome
					// text and button label stay unchanged.
					try {
						Utility.userName = user.getName();
						Utility.userUID = user.getId();
						mHandler.post(new Runnable() {
							public void run() {
								RegisterFBUser();
								mText.setText(getStringRes(R.string.welcome) + " " + Utility.userName + "!");
								btnLogout.setText(R.string.fb_logout_btn);
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}); 
	}

	/**
	 * Registers only a non-empty uid that differs from the last registered one. For example,
	 * logging in again with the same uid starts no task, while a different uid does. compareTo
	 * returning 0 means the strings are equal.
	 */
	private void RegisterFBUser() {
		if (Utility.userUID != null && Utility.userUID.length() > 0) {
			if (Utility.fbRegisteredUserID == null
			  || Utility.userUID.compareTo(Utility.fbRegisteredUserID) != 0) {
				new RegisterFBUserTask().execute(Utility.userUID, "Y");
			}
		}
	}

	private class RegisterFBUserTask extends AsyncTask<String, Void, Boolean> {
		  
	    @Override
	    protected Boolean doInBackground(String... params) {
	    	// Runs the server call off the UI thread; the flag "Y" becomes true.
	    	return GameServerClient.RegisterFBUser(params[0], params[1].compareTo("Y") == 0);
	    }

	    @Override
	    protected void onPostExecute(Boolean result) {
	    	// The uid is stored and the toast shown only when the server accepts the registration,
	    	// so a false result is tried again on a later login.
	    	if (!result)
	    		return;
	    	Utility.fbRegisteredUserID = Utility.userUID;
			SharedPreferences userSettings = getSharedPreferences("Carrom3DPreferences", 0);
			SharedPreferences.Editor editor = userSettings.edit();
			// Persists the registered uid under fbRegisteredUserID in the Carrom3DPreferences
			// file.
			editor.putString("fbRegisteredUserID", Utility.fbRegisteredUserID);
			editor.commit();
	    	Toast.makeText(getApplicationContext(), 
	    			R.string.user_reg, 
	    			Toast.LENGTH_LONG)
	    			.show();
	    }
	}
	/**
	 * Keeps friend queries from overlapping. getAndSet returns false only to the caller that flips
	 * the flag, and the flag is cleared on an error result or after a successful parse.
	 */
	private AtomicBoolean friendRequestInProgress = new AtomicBoolean(false);
	private void requestFriends() {
		if (friendRequestInProgress.getAndSet(true) == false) {
			// The progress dialog is indeterminate and cancelable.
			dialog = ProgressDialog.show(this, "", "Please wait...", true, true);
			String query;
			// Invite mode lists all friends. Game mode adds is_app_user=1 so only friends who use
			// the app appear. Both queries sort by name.
			if (invokerID == 1)
				query = "select name, current_location, uid, pic_square, is_app_user from user where uid in ("
						+ "select uid2 from friend where uid1=me()) order by name";
			else
				query = "select name, current_location, uid, pic_square, is_app_user from user where uid in ("
						+ "select uid2 from friend where uid1=me()) and is_app_user=1 order by name";
			Bundle params = new Bundle();
			params.putString("q", query);
	
			Session fbSession = Session.getActiveSession();
			Request request = new Request(fbSession,
					"/fql",
					params,
					HttpMethod.GET,
					new Request.Callback(){ 
	
				public void onCompleted(Response response) {
		            FacebookRequestError error = response.getError();
		            if (error != null) {
		            	friendRequestInProgress.set(false);
		    			if (dialog != null)
		        			dialog.dismiss();
		            	String msg = error.getErrorMessage();
		            	// Errors whose message text shows a revoked or invalid token close the
		            	// session and open a new one on the UI thread. Other errors show the
		            	// no-friend-list toast.
		            	if (msg.contains("has not authorized application") ||
		            		msg.contains("Error validating access token")) {
		            		mHandler.post(new Runnable() {
		            			public void run() {
		            				Session fbSession = Session.getActiveSession();
		            				if (fbSession != null)
		            					fbSession.close();
		    		    			openFBSession();
		            			}
		            		});
		            	}
		            	else {
							mHandler.post(new Runnable() {
								public void run() {
									Toast.makeText(getApplicationContext(), 
											R.string.no_friend_list, 
											Toast.LENGTH_LONG)
											.show();
								}
							});
		            	}
	                } else {
		    			if (dialog != null)
		        			dialog.dismiss();
	                    GraphObject graphObject = response.getGraphObject();
	                    if (graphObject != null) {
	                        // The "data" property is turned back into text and reparsed as a
	                        // JSONArray. The list refresh and the user-data request are then
	                        // posted to the UI thread.
	                        Object objData = graphObject.getProperty("data");
	                        if (objData != null) {
		                        String data = objData.toString();
		                        try {
					                jsonArray = new JSONArray(data);
		        					friendRequestInProgress.set(false);
									mHandler.post(new Runnable() {
										public void run() {
					                        ((BaseAdapter)friendsList.getAdapter()).notifyDataSetChanged();
					                        requestUserData();
										}
									});
		                        } catch (JSONException e) {}
	                        }
	                    }
	                }
				}}
			);
			Request.executeBatchAsync(request);
		}
	}
	   
    /**
     * A failed login toasts the exception's message. An opened state clears fbNeedsLogin, saves
     * it, and fetches friends. A closed state sets the flag, saves it, resets the labels, and
     * empties the list. Each branch runs through mHandler.
     */
    Session.StatusCallback fbSessionCallback = new Session.StatusCallback() {

        @Override
        public void call(final Session session, 
                SessionState state, final Exception exception) {
        	if (state == SessionState.CLOSED_LOGIN_FAILED) {
            	mHandler.post(new Runnable() {
                    public void run() {
        				Toast.makeText(context, exception.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });        		
            }
            else if (state.isOpened()) {
            	mHandler.post(new Runnable() {
                    public void run() {
        				Utility.fbNeedsLogin = false;
        				Settings.UpdatePrefBoolean(context, "fbNeedsLogin", Utility.fbNeedsLogin);
                    	requestFriends();
                    }
                });
            }
        	else if (state.isClosed()) {
            	mHandler.post(new Runnable() {
                    public void run() {
        				Utility.fbNeedsLogin = true;
        				Settings.UpdatePrefBoolean(context, "fbNeedsLogin", Utility.fbNeedsLogin);
                		mText.setText(R.string.not_logged_in);
            			btnLogout.setText(R.string.fb_login_btn);
        				jsonArray = new JSONArray();
                		((BaseAdapter)friendsList.getAdapter()).notifyDataSetChanged();
                    }
                });
        	}
        }
	};

	/**
	 * Uses one FriendsGetProfilePics instance shared in Utility.model, creating it if absent, and
	 * registers this adapter as its listener.
	 */
	public class FriendListAdapter extends BaseAdapter  {
		private LayoutInflater mInflater;
		
	    public FriendListAdapter(Context context) {
	    	if (Utility.model == null)
	    		Utility.model = new FriendsGetProfilePics();
	    	Utility.model.setListener(this);
			mInflater = LayoutInflater.from(context);
		}
		
		public int getCount() {
			return jsonArray != null ? jsonArray.length() : 0;
		}
		
		public Object getItem(int position) {
			// Returns null because onItemClick reads row data from the view's tag.
			return null;
		}
		
		public long getItemId(int position) {
			return 0;
		}
		
		/**
		 * Reuses convertView and its ViewHolder when given. Every holder field is recomputed for
		 * each row, so a recycled row keeps no state from its previous friend.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			JSONObject jsonObject=null;
			try {
				jsonObject = jsonArray.getJSONObject(position);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			View hView = convertView;
			ViewHolder holder;
			
			if (convertView == null)  {
				hView = mInflater.inflate(R.layout.friendrow, null);

				holder = new ViewHolder();
				holder.image = (ImageView)hView.findViewById(R.id.rowImage);
				holder.checkImg = (ImageView)hView.findViewById(R.id.rowCheck);
				holder.name = (TextView)hView.findViewById(R.id.rowText);

				hView.setTag(holder);
			}
			else {
				holder = (ViewHolder)hView.getTag();
			}
			
			holder.enabled = true;
			try {
				// Looks up the cached picture by uid and URL. A null result hides the images and
				// disables the row.
				FriendsGetProfilePics.ItemInfo info = Utility.model.getInfo(jsonObject.getString("uid"),
					      						jsonObject.getString("pic_square"));
				if (info !=  null) {
					holder.image.setVisibility(View.VISIBLE);
					holder.image.setImageBitmap(info.image);
					// The check mark marks app users. In game mode a row is enabled when the
					// friend is an app user; in invite mode it is enabled when the friend is not.
					// For example, an app user in invite mode becomes false after the flip, so the
					// row is disabled.
					boolean registered = jsonObject.getBoolean("is_app_user");
					holder.checkImg.setVisibility(registered ? View.VISIBLE : View.INVISIBLE);
					// invites only make sense for friends who don't use the app yet
					if (invokerID == 1)
						registered = !registered;
					holder.enabled = registered;
				}
				else {
					holder.image.setVisibility(View.INVISIBLE);
					holder.checkImg.setVisibility(View.INVISIBLE);
					holder.enabled = false;
				}
			} catch (JSONException e) {
				holder.image.setVisibility(View.INVISIBLE);
				holder.checkImg.setVisibility(View.INVISIBLE);
				holder.enabled = false;
			}
			try {
				holder.name.setText(jsonObject.getString("name"));
			} catch (JSONException e3) {
				holder.name.setText("");
			}
			try {
				// The uid falls back to null when it is missing, and it is then used as the
				// request's recipient.
				holder.uid = jsonObject.getString("uid");
			} catch (JSONException e) {
				holder.uid = null;
			}
			hView.setEnabled(holder.enabled);
			// ARGB colors: opaque white for enabled rows, translucent white for disabled ones.
			holder.name.setTextColor(holder.enabled ? 0xffffffff : 0x66ffffff);

			return hView;
		}	
	}
	
	class ViewHolder {
		ImageView image;
		ImageView checkImg;
		TextView name;
		boolean enabled;
		String uid;
	}

    @Override
    public void onActivityResult(int requestCode,
            int resultCode, Intent data) {
        // Every result is forwarded to the active session so the SDK's login flow can complete,
        // before the chat-terms code is checked.
        super.onActivityResult(requestCode, resultCode, data);
        Session fbSession = Session.getActiveSession();
	    if (fbSession != null) {
	    	fbSession.onActivityResult(this, requestCode, resultCode, data);
	    }
		if (requestCode == 401) {
			// Canceling the terms shows a centered toast and closes the activity; any other result
			// continues to authorization.
			if (resultCode == RESULT_CANCELED) {
				Toast t = Toast.makeText(this, R.string.must_accept_chat_terms, Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				t.show();
				finish();
			}
			else
				fbAuthorize();
		}
    }
}
