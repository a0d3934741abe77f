package com.kb.Carrom3D;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kb.Carrom3D.GameSelection.GameSelection;
import com.kb.Carrom3D.GameSelection.NativeAdFragment;
import com.kb.Carrom3D.Settings.Settings;

/**
 * The game screen: hosts GLView and its score panel, shows what the boards ask for through the
 * alert handler, forwards keys to GLView and offers the in-game menu.
 */
public class Carrom3DActivity extends Activity
{
	// Messages the boards send to the alert handler (GameBoard's own codes are ALERT_*)
	static final int MSG_NOMINATE_OR_SAFETY = 15;	// obj: the board
	static final int MSG_PUSHOUT = 28;				// obj: the PoolRegular9Ball
	static final int MSG_FORCE_SHOOT = 29;			// obj: the PoolRegular9Ball
	static final int MSG_SHOW_COLOR_PICKER = 31;
	static final int MSG_HIDE_COLOR_PICKER = 32;

	// Pseudo key codes the renderer turns into commands
	static final int KEY_RESUME = 10000;
	static final int KEY_RESTART = 10500;
	static final int REQ_SCREEN_NAME = 402;

	static final long AD_WAIT_MS = 3000;

	/** Games started since the process began; an ad is offered between games, not before the first. */
	private static int gamesThisRun = 0;

	private GLView glView = null;
	private Carrom3DRenderer myRenderer = null;
	private TextView txtClock = null;
	private Toast statusToast = null;
	private boolean statusIsAction = false;
	private Dialog colorPicker = null;
	private Dialog gameMenu = null;
	private NativeAdFragment adFragment = null;
	private GameSelection.Opponent offlineOpponent = null;	// this game's opponent while the join screen asks for a name

	private final Handler alertHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			HandleAlert(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without a known board there is nothing to play; the renderer never sees Unknown.
		if (GameSelection.boardType == GameSelection.BoardType.Unknown)
		{
			finish();
			return;
		}
		Settings.SetLocale(this);
		// Window features have to be requested before setContentView below, or the request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// A fresh start is a new game choice: the static renderer is dropped so GLView builds a
		// new one with a board of GameSelection.boardType. A re-created screen keeps its board.
		boolean newGame = (savedInstanceState == null);
		// A re-created screen keeps the static renderer and the board on it.
		if (newGame)
			GLView.renderer = null;

		setContentView(R.layout.board);
		((GlobalState) getApplication()).sendScreenHit("Game Activity");

		glView = (GLView) findViewById(R.id.glview);
		glView.scoreBkgnd = (FrameLayout) findViewById(R.id.ScoreBkgnd);
		glView.leftPnl = (LinearLayout) findViewById(R.id.LeftPnl);
		glView.rightPnl = (LinearLayout) findViewById(R.id.RightPnl);
		glView.textView1 = (TextView) findViewById(R.id.TextView01);
		glView.textView2 = (TextView) findViewById(R.id.TextView02);
		glView.imgPlayer1 = (ImageView) findViewById(R.id.imgPlayer1);
		glView.imgPlayer2 = (ImageView) findViewById(R.id.imgPlayer2);
		txtClock = (TextView) findViewById(R.id.txtClock);
		// onDestroy clears GLView.renderer only while it is still this one.
		myRenderer = GLView.renderer;
		// A tap on the score panel hides it where the settings allow, and a tap on what is left
		// of it (the clock) brings it back.
		findViewById(R.id.FrameLayout01).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				RunOnGLThread(new Runnable()
				{
					public void run()
					{
						GameBoard b = myRenderer.board;
						if (b != null)
						{
							// With hiding switched off in the settings this always ends false, so
							// a tap can only show the panel.
							b.userHidScorePanels = !b.userHidScorePanels && Settings.enableScorePanelHiding;
							b.RefreshScorePanel();
						}
					}
				});
			}
		});
		glView.setAlertHandler(alertHandler);

		if (newGame)
			GameStarted();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (glView == null)
			return;
		glView.onResume();
		// The network client's thread stops in onPause and starts again here.
		if (GameBoard.gsvrClient != null)
			GameBoard.gsvrClient.ResumeThread();
		ApplyWindowSettings();
		if (Settings.settingsModified)
		{
			// The board takes the changed settings (physics, meshes, skin); projection, HUD layout
			// and score panel are rebuilt once the surface has a size (a surface sized later uses
			// them anyway).
			Settings.settingsModified = false;
			Settings.SaveUserSettings(this);
			final Carrom3DRenderer r = myRenderer;
			glView.queueEvent(new Runnable()
			{
				public void run()
				{
					if (r.board != null)
						r.board.ApplyModifiedSettings();
					// A size of 1 or less means the surface has not been sized yet.
					if (r.clientWidth > 1 && r.clientHeight > 1)
						r.onSurfaceChanged(r.board != null ? r.board.gl : null, r.clientWidth, r.clientHeight);
				}
			});
		}
		// Starts the once-a-second clock chain; onPause removes it so that resuming never runs two
		// chains.
		alertHandler.post(clockTask);
		// The ad's wait restarts on every resume; a paused screen never closes an ad.
		if (adFragment != null)
			alertHandler.postDelayed(adCheckTask, AD_WAIT_MS);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (glView == null)
			return;
		// Keeps the clock and the ad check from running while the screen is hidden.
		alertHandler.removeCallbacks(clockTask);
		alertHandler.removeCallbacks(adCheckTask);
		if (statusToast != null)
			statusToast.cancel();
		glView.onPause();
		if (GameBoard.gsvrClient != null)
			GameBoard.gsvrClient.PauseThread();
		Settings.SaveUserSettings(this);
	}

	/**
	 * Back from the join screen without joining: this offline game goes on against its own
	 * opponent (a join finishes this screen, which then gets no result).
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any result, even a cancel, restores the opponent saved before the join screen opened.
		if (requestCode == REQ_SCREEN_NAME)
			GameSelection.opponent = offlineOpponent;
	}

	@Override
	protected void onDestroy()
	{
		// Drops queued board messages as well as the clock and ad tasks, so none of them runs
		// against a destroyed screen.
		alertHandler.removeCallbacksAndMessages(null);
		DismissDialog(colorPicker);
		DismissDialog(gameMenu);
		colorPicker = gameMenu = null;
		// A game left for good takes its renderer along and ends its network play; a newer game's
		// renderer is left alone.
		if (isFinishing() && myRenderer != null && GLView.renderer == myRenderer)
		{
			if (myRenderer.board != null)
				myRenderer.board.EndNetworkPlay();
			GLView.renderer = null;
		}
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// The window flags are set again each time focus comes back, for example after a dialog or
		// another screen closes.
		if (hasFocus && glView != null)
			ApplyWindowSettings();
	}

	/**
	 * Keep-screen-on and immersive mode as the settings say.
	 */
	@SuppressWarnings("deprecation")
	private void ApplyWindowSettings()
	{
		if (Settings.preventSleep)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		View decor = getWindow().getDecorView();
		if (Settings.useImmersiveMode)
			decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		else
			decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	}

	/**
	 * Counts a started game (kept in the numGamesPlayed pref ActivityMain reads) and, between
	 * games, offers the native ad.
	 */
	private void GameStarted()
	{
		GameSelection.numGamesPlayed++;
		Settings.UpdatePrefInt(this, "numGamesPlayed", GameSelection.numGamesPlayed);
		// Post-increment: the first game sees 0 and shows no ad, and each later one sees 1 or
		// more. The count goes up whether or not an ad is shown.
		if (gamesThisRun++ > 0 && Settings.slender)
			ShowNativeAd();
	}

	private void ShowNativeAd()
	{
		// Only one ad fragment exists at a time.
		if (adFragment != null)
			return;
		adFragment = new NativeAdFragment();
		getFragmentManager().beginTransaction().add(R.id.AbsoluteLayout01, adFragment).commit();
	}

	/** The ad fragment closes itself when dismissed; one whose ad never arrives is closed here. */
	private final Runnable adCheckTask = new Runnable()
	{
		public void run()
		{
			NativeAdFragment ad = adFragment;
			// Cleared first so the next game can add a new ad. An ad that did arrive stays up
			// until it closes itself.
			adFragment = null;
			if (ad != null && ad.isAdded() && !ad.adReceived)
				ad.dismissNative();
		}
	};

	/** Shows the time played since the game started, every second while the screen is up. */
	private final Runnable clockTask = new Runnable()
	{
		public void run()
		{
			// Clamped at 0 so a start time later than now never shows a negative clock. For
			// example, 125 s shows "2:05".
			long secs = Math.max(0, (SystemClock.elapsedRealtime() - GameSelection.gameStartTime) / 1000);
			if (txtClock != null)
				txtClock.setText(String.format("%d:%02d", secs / 60, secs % 60));
			alertHandler.postDelayed(this, 1000);
		}
	};

	// Alert handler: messages from the boards (sent from the GL thread)
	void HandleAlert(Message msg)
	{
		// No toasts or dialogs for a screen that is on its way out.
		if (isFinishing())
			return;
		switch (msg.what)
		{
		case GameBoard.ALERT_STATUS_MSG:
			// arg1 == 1 marks a foul, which gets the long toast. arg2 == 1 marks an action status.
			ShowStatus((String) msg.obj, msg.arg1 == 1, msg.arg2 == 1);
			break;

		case GameBoard.ALERT_CLEAR_MSG:
			// A clear with arg2 == 1 drops only an action status. Any other clear drops whatever
			// status is shown.
			if (statusToast != null && (msg.arg2 != 1 || statusIsAction))
			{
				statusToast.cancel();
				statusToast = null;
			}
			break;

		case MSG_NOMINATE_OR_SAFETY:
			AskNominateOrSafety((GameBoard) msg.obj);
			break;

		case MSG_PUSHOUT:
		{
			// The sender must put a PoolRegular9Ball in obj, or this cast throws.
			final PoolRegular9Ball b = (PoolRegular9Ball) msg.obj;
			AskYesNo(R.string.pushout_title, R.string.pushout_msg, new Runnable()
			{
				public void run()
				{
					b.CallPushout(true);
				}
			});
			break;
		}

		case MSG_FORCE_SHOOT:
		{
			final PoolRegular9Ball b = (PoolRegular9Ball) msg.obj;
			AskYesNo(R.string.forceshoot_title, R.string.forceshoot_msg, new Runnable()
			{
				public void run()
				{
					b.ForceOpponentToShoot(true);
				}
			});
			break;
		}

		case Snooker.ALERT_FREE_BALL:
		{
			final Snooker b = (Snooker) msg.obj;
			AskYesNo(R.string.freeball_title, R.string.freeball_msg, new Runnable()
			{
				public void run()
				{
					b.TakeFreeBall();
				}
			});
			break;
		}

		case MSG_SHOW_COLOR_PICKER:
			ShowColorPicker();
			break;

		case MSG_HIDE_COLOR_PICKER:
			DismissDialog(colorPicker);
			colorPicker = null;
			break;

		case GameBoard.ALERT_OPEN_CHAT:
			OpenChat();
			break;

		case GameBoard.ALERT_GAME_MENU:
			ShowGameMenu();
			break;

		case GameBoard.ALERT_JOIN_ONLINE:
			AskJoinOnline();
			break;

		default:
			Log.d("Carrom3DActivity", "unhandled alert " + msg.what);
			break;
		}
	}

	/** The chat window of an online game, over the board; it closes itself. */
	private void OpenChat()
	{
		// At most one chat window, found by its "chat" tag.
		if (getFragmentManager().findFragmentByTag("chat") != null)
			return;
		ChatFragment.chatWindowOpen = true;
		getFragmentManager().beginTransaction().add(R.id.AbsoluteLayout01, new ChatFragment(), "chat").commit();
	}

	private void ShowStatus(String text, boolean foul, boolean isAction)
	{
		// Null or empty text leaves the current status showing.
		if (text == null || text.length() == 0)
			return;
		// The old toast is cancelled so a quick series of statuses does not queue up.
		if (statusToast != null)
			statusToast.cancel();
		statusToast = Toast.makeText(this, text, foul ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		statusIsAction = isAction;
		statusToast.show();
	}

	/** Runs a board callback on the GL thread, where the board lives. */
	private void RunOnGLThread(Runnable r)
	{
		// Before the view exists, the callback is dropped.
		if (glView != null)
			glView.queueEvent(r);
	}

	/**
	 * The called-shot games hold the stroke until one of the two answers arrives, so the dialog
	 * cannot be cancelled.
	 */
	private void AskNominateOrSafety(final GameBoard b)
	{
		AlertDialog.Builder db = new AlertDialog.Builder(this);
		db.setCancelable(false);
		db.setTitle(R.string.nominate_ball);
		db.setMessage(R.string.nominate_ball_msg);
		db.setPositiveButton(R.string.nominate, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				RunOnGLThread(new Runnable()
				{
					public void run()
					{
						b.NominateBall();
					}
				});
			}
		});
		db.setNegativeButton(R.string.safety, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				RunOnGLThread(new Runnable()
				{
					public void run()
					{
						b.CallSafety();
					}
				});
			}
		});
		ShowDialog(db.create());
	}

	private void AskYesNo(int title, int message, final Runnable onYesOnGLThread)
	{
		AlertDialog.Builder db = new AlertDialog.Builder(this);
		// Cancelling the dialog counts as No: nothing is sent to the board.
		db.setCancelable(true);
		db.setTitle(title);
		db.setMessage(message);
		db.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				RunOnGLThread(onYesOnGLThread);
			}
		});
		db.setNegativeButton(R.string.no, null);
		ShowDialog(db.create());
	}

	/**
	 * Players wait online: joining them ends this game and starts a public online game of its
	 * type, which joins the waiting board (J's join, on the GL thread).
	 */
	private void AskJoinOnline()
	{
		AlertDialog.Builder db = new AlertDialog.Builder(this);
		db.setCancelable(true);
		db.setTitle(R.string.join_online);
		db.setMessage(R.string.join_online_msg);
		db.setPositiveButton(R.string.join_now, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Saved so onActivityResult can restore it if the join screen returns without
				// joining.
				offlineOpponent = GameSelection.opponent;
				GameSelection.opponent = GameSelection.Opponent.Network;
				GameSelection.joinPvt = false;
				if (GameSelection.yourName == null)
					GameSelection.yourName = Settings.GetUserScreenName(Carrom3DActivity.this);
				if (GameSelection.yourName == null || GameSelection.yourName.length() == 0)
				{
					// No screen name yet: the join screen asks for one, and its public join starts
					// the online game of this type
					Intent intent = new Intent();
					intent.setClassName("com.kb.Carrom3D", "com.kb.Carrom3D.GameSelection.JoinNetwork");
					startActivityForResult(intent, REQ_SCREEN_NAME);
					return;
				}
				// The restart is sent before J, in that order, to the same key path.
				SendPseudoKey(KEY_RESTART);
				glView.HandleKeyDown(KeyEvent.KEYCODE_J, null);
			}
		});
		db.setNegativeButton(R.string.cancel, null);
		ShowDialog(db.create());
	}

	/**
	 * A scrolling row of the pool cloth colours; a pick goes to the current board's SetTableColor.
	 */
	private void ShowColorPicker()
	{
		DismissDialog(colorPicker);
		final Dialog dlg = new Dialog(this);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		// 48 dp in pixels; for example, density 2 gives 96 px.
		int size = (int) (48 * getResources().getDisplayMetrics().density);
		for (final int color : PoolRegular8Ball.tableClothColors)
		{
			View swatch = new View(this);
			// The listed colours carry no alpha, so full alpha is ORed in. For example, 0x123456
			// becomes 0xFF123456.
			swatch.setBackgroundColor(0xFF000000 | color);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			// These margins are raw pixels, not dp.
			lp.setMargins(4, 4, 4, 4);
			swatch.setLayoutParams(lp);
			swatch.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// The renderer is read at tap time. A null renderer or board drops the pick.
					final Carrom3DRenderer r = myRenderer;
					RunOnGLThread(new Runnable()
					{
						public void run()
						{
							if (r != null && r.board != null)
								r.board.SetTableColor(color);
						}
					});
					dlg.dismiss();
				}
			});
			row.addView(swatch);
		}
		HorizontalScrollView scroll = new HorizontalScrollView(this);
		scroll.addView(row);
		dlg.setContentView(scroll);
		// Kept so MSG_HIDE_COLOR_PICKER and onDestroy can close it.
		colorPicker = dlg;
		ShowDialog(dlg);
	}

	/**
	 * Any exception from show() is swallowed, so a dialog that cannot be shown simply does not
	 * appear.
	 */
	private static void ShowDialog(Dialog dlg)
	{
		try
		{
			dlg.show();
		}
		catch (Exception e)
		{
		}
	}

	private static void DismissDialog(Dialog dlg)
	{
		try
		{
			// A null or hidden dialog is left as it is.
			if (dlg != null && dlg.isShowing())
				dlg.dismiss();
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (glView == null)
			return super.onKeyDown(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back goes through onBackPressed, so the board sees it before the exit dialog.
			onBackPressed();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			ShowGameMenu();
			return true;
		}
		// Keys GLView does not take go on to the default handling.
		if (glView.HandleKeyDown(keyCode, event))
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// J is also handled on key-up: it confirms joining an available network board.
		if (glView != null && keyCode == KeyEvent.KEYCODE_J)
		{
			glView.HandleKeyDown(keyCode, event);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event)
	{
		if (glView != null && glView.HandleTrackballEvent(event))
			return true;
		return super.onTrackballEvent(event);
	}

	/**
	 * Back goes to the board first (a cue ball or striker being aimed goes back in hand); the
	 * exit dialog opens when the board does not take it.
	 */
	@Override
	public void onBackPressed()
	{
		if (glView == null)
			super.onBackPressed();
		else if (!glView.HandleKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
			ConfirmExit();
	}

	/** Sends a pseudo key code (10000 resume, 10500 restart) to the renderer. */
	private void SendPseudoKey(int keyCode)
	{
		if (glView != null)
			glView.HandleKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	/**
	 * Leaving asks first: an online game is left, or its frame in play conceded (the frame goes
	 * to the other side and the game goes on); a game against the computer is conceded, any other
	 * game is ended.
	 */
	private void ConfirmExit()
	{
		final GameBoard b = (myRenderer != null) ? myRenderer.board : null;
		final boolean online = GameBoard.networkPlay && GameBoard.gsvrClient != null;
		// Online, a frame can be conceded only once the board is in sync. Offline, only a game
		// against the computer can be conceded.
		final boolean concede = b != null && b.canConcede
				&& (online ? b.netSynced : GameSelection.opponent == GameSelection.Opponent.Droid);

		AlertDialog.Builder db = new AlertDialog.Builder(this);
		db.setCancelable(true);
		db.setMessage(online ? (concede ? R.string.confirm_concede_exit_online : R.string.confirm_exit_online)
				: (concede ? R.string.confirm_concede_exit : R.string.confirm_end));
		db.setPositiveButton(concede ? R.string.concede : R.string.exit, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// An online concession is queued as a command and the screen stays; the neutral
				// button is the way out.
				if (online && concede)
					myRenderer.AddUserCommand(UserCommandType.ConcedeGame);
				else
					LeaveGame(b, concede);
			}
		});
		if (online && concede)
			db.setNeutralButton(R.string.exit, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					LeaveGame(b, false);
				}
			});
		db.setNegativeButton(R.string.cancel, null);
		ShowDialog(db.create());
	}

	private void LeaveGame(final GameBoard b, final boolean concede)
	{
		// The application context outlives this screen, which finishes before the queued save
		// runs.
		final android.content.Context app = getApplicationContext();
		RunOnGLThread(new Runnable()
		{
			public void run()
			{
				if (b != null)
				{
					if (concede)
						b.ConcedeGame();
					b.EndNetworkPlay();
				}
				Settings.SaveUserSettings(app);
			}
		});
		// Finishes at once, without waiting for the GL thread to end the game.
		finish();
	}

	// In-game menu (layout gamemenu)
	private void ShowGameMenu()
	{
		DismissDialog(gameMenu);
		final Dialog dlg = new Dialog(this);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(R.layout.gamemenu);
		View.OnClickListener listener = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The menu closes before the item acts, so any dialog the item opens is not
				// stacked on it.
				dlg.dismiss();
				OnGameMenuItem(v.getId());
			}
		};
		int[] items = {R.id.resume, R.id.restart, R.id.settings, R.id.help, R.id.cash, R.id.info};
		for (int id : items)
		{
			View v = dlg.findViewById(id);
			// Items the layout lacks are skipped.
			if (v != null)
				v.setOnClickListener(listener);
		}
		gameMenu = dlg;
		ShowDialog(dlg);
	}

	void OnGameMenuItem(int id)
	{
		if (id == R.id.resume)
			ConfirmResume();
		else if (id == R.id.restart)
			ConfirmRestart();
		else if (id == R.id.settings)
			StartScreen("com.kb.Carrom3D.Settings.SettingsActivity");
		else if (id == R.id.help)
			StartScreen("com.kb.Carrom3D.Help.HelpActivity");
		else if (id == R.id.cash)
			StartScreen("com.kb.Carrom3D.ScoresActivity");
		else if (id == R.id.info)
			StartScreen("com.kb.Carrom3D.InfoActivity");
	}

	private void ConfirmRestart()
	{
		AlertDialog.Builder db = new AlertDialog.Builder(this);
		db.setCancelable(true);
		db.setMessage(R.string.restart_msg);
		db.setPositiveButton(R.string.restart, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				SendPseudoKey(KEY_RESTART);
				// A restart counts as a new game and may show the ad. onResume does not run here,
				// so the ad check is scheduled below.
				GameStarted();
				if (adFragment != null)
					alertHandler.postDelayed(adCheckTask, AD_WAIT_MS);
			}
		});
		db.setNegativeButton(R.string.cancel, null);
		ShowDialog(db.create());
	}

	/** Resume brings back the last saved game, in place of the one on the table. */
	private void ConfirmResume()
	{
		AlertDialog.Builder db = new AlertDialog.Builder(this);
		db.setCancelable(true);
		db.setMessage(R.string.resume_msg);
		db.setPositiveButton(R.string.resume, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				SendPseudoKey(KEY_RESUME);
			}
		});
		db.setNegativeButton(R.string.cancel, null);
		ShowDialog(db.create());
	}

	private void StartScreen(String className)
	{
		Intent intent = new Intent();
		// An explicit class name inside this package; no intent filter is needed.
		intent.setClassName("com.kb.Carrom3D", className);
		startActivity(intent);
	}
}
