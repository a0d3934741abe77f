/*
 * Main menu screen with four game tiles (pool, snooker, carrom, crokinole) and four auxiliary
 * tiles (help, scores, recent, leaderboard), plus rate, get-pro and Facebook buttons. Touch and
 * focus listeners recolour the tiles so that only the active one shows the selection colour, and
 * click listeners record the chosen game in GameSelection before starting the next activity by
 * class name. onCreate first computes a check value from the package signature, debuggable flag
 * and installer, then builds the UI. It then either refuses devices without OpenGL ES 2.0 or
 * routes through the EULA screen. onActivityResult closes or restarts the screen depending on what
 * the EULA and help screens return.
 */
package com.kb.Carrom3D.GameSelection;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.plus.PlusOneButton;
import com.kb.Carrom3D.GlobalState;
import com.kb.Carrom3D.R;
import com.kb.Carrom3D.Settings.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;

public class ActivityMain extends Activity
{
	static ShowAds showAds = new ShowAds();
	PlusOneButton mPlusOneButton;
	private Handler mHandler;


	/**
	 * Keeps game tiles highlighted only while focused; on losing focus each tile goes back to its
	 * own base colour. Non-FrameLayout views are ignored.
	 */
	View.OnFocusChangeListener onGameFocus = new View.OnFocusChangeListener()
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			if (v instanceof FrameLayout)
			{
				if (pool == v)
					v.setBackgroundColor(hasFocus ? selColor : poolColor);
				if (crokinole == v)
					v.setBackgroundColor(hasFocus ? selColor : crokinoleColor);
				if (isOrientationLandscape())
				{
					if (snooker == v)
						v.setBackgroundColor(hasFocus ? selColor : snookerColor);
					if (carrom == v)
						v.setBackgroundColor(hasFocus ? selColor : carromColor);
				}
				else
				{
					if (snooker == v)
						v.setBackgroundColor(hasFocus ? selColor : snookerColor);
					if (carrom == v)
						v.setBackgroundColor(hasFocus ? selColor : carromColor);
				}
			}
		}
	};


	/**
	 * Any FrameLayout gaining focus takes the selection colour; on losing focus the tile is
	 * matched against the four auxiliary tiles to restore its base colour.
	 */
	View.OnFocusChangeListener onAuxFocus = new View.OnFocusChangeListener()
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			if (v instanceof FrameLayout)
			{
				if (hasFocus)
					v.setBackgroundColor(selColor);
				else if (v == help)
					v.setBackgroundColor(helpColor);
				else if (v == cash)
					v.setBackgroundColor(statsColor);
				else if (v == recent)
					v.setBackgroundColor(recentColor);
				else if (v == leaderboard)
					v.setBackgroundColor(leaderboardColor);
			}
		}
	};


	/**
	 * Clears every tile first so that a touch leaves exactly one game tile highlighted. Returning
	 * false leaves the event unconsumed, so the click listener still fires.
	 */
	View.OnTouchListener onGameTouch = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			ClearGameFocus();
			if (pool == v || snooker == v || carrom == v || crokinole == v)
				v.setBackgroundColor(selColor);
			return false;
		}
	};


	/**
	 * Same pattern as onGameTouch, for the auxiliary tiles.
	 */
	View.OnTouchListener onAuxTouch = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			ClearGameFocus();
			if (v == help || v == cash || v == recent || v == leaderboard)
				v.setBackgroundColor(selColor);
			return false;
		}
	};


	/**
	 * Pool and snooker pass SoloOnly=true to the next screen; carrom passes false. Crokinole has a
	 * single board, so it also fixes boardType and skips the sub-game screen, going straight to
	 * OpponentsActivity. A view matching none of the four leaves gameType unchanged and opens
	 * ActivitySubGame with SoloOnly=false.
	 */
	View.OnClickListener onGameClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			boolean soloOnly = false;
			boolean gotoSub = true;
			if (v == pool)
			{
				soloOnly = true;
				GameSelection.gameType = GameSelection.GameType.Pool;
			}
			else if (v == snooker)
			{
				soloOnly = true;
				GameSelection.gameType = GameSelection.GameType.Snooker;
			}
			else if (v == carrom)
				GameSelection.gameType = GameSelection.GameType.Carrom;
			else if (v == crokinole)
			{
				gotoSub = false;
				GameSelection.gameType = GameSelection.GameType.Crokinole;
				GameSelection.boardType = GameSelection.BoardType.Crokinole;
			}

			Intent intent = new Intent();
			intent.putExtra("com.kb.Carrom3D.SoloOnly", soloOnly);
			if (gotoSub)
				intent.setClassName("com.kb.Carrom3D", "com.kb.Carrom3D.GameSelection.ActivitySubGame");
			else
				intent.setClassName("com.kb.Carrom3D", "com.kb.Carrom3D.GameSelection.OpponentsActivity");
			startActivity(intent);
		}
	};

	View.OnClickListener onAuxClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (v == help)
			{
				Intent intent = new Intent();
				intent.putExtra("com.kb.Carrom3D.ShowLanguageSelection", true);
				intent.setClassName("com.kb.Carrom3D", "com.kb.Carrom3D.Help.HelpActivity");
				// Started for a result so that onActivityResult can react to HELP_ACTIVITY's
				// return code.
				startActivityForResult(intent, HELP_ACTIVITY);
			}
			else if (v == cash)
			{
				Intent intent = new Intent();
				intent.setClassName("com.kb.Carrom3D", "com.kb.Carrom3D.ScoresActivity");
				startActivity(intent);
			}
			else if (v == recent)
			{
				Intent intent = new Intent();
				intent.setClassName("com.kb.Carrom3D", "com.kb.Carrom3D.GameSelection.RecentActivity");
				startActivity(intent);
			}
			else if (v == leaderboard)
			{
				Intent intent = new Intent();
				intent.setClassName("com.kb.Carrom3D", "com.kb.Carrom3D.GameSelection.PlayServicesActivity");
				startActivity(intent);
			}
		}
	};


	private ProgressDialog pdlgUpdate = null;
	private FrameLayout pool = null;
	private FrameLayout snooker = null;
	private FrameLayout carrom = null;
	private FrameLayout crokinole = null;
	private FrameLayout help = null;
	private FrameLayout cash = null;
	private FrameLayout recent = null;
	private FrameLayout leaderboard = null;
	private Button btnRate = null;
	private Button btnFB = null;
	private Button btnPro = null;
	/**
	 * Base tile colours in ARGB, restored by ClearGameFocus and the focus listeners; selColor is
	 * the shared highlight applied on touch or focus.
	 */
	private int poolColor = 0xff999a9c;
	private int snookerColor = 0xff747678;
	private int carromColor = 0xff747678;
	private int crokinoleColor = 0xff999a9c;
	private int helpColor = 0xff444648;
	private int statsColor = 0xff343638;
	private int recentColor = 0xff444648;
	private int leaderboardColor = 0xff343638;
	private int selColor  = 0xffeeaa00;


	private static final String APPURL = "https://play.google.com/store/apps/details?id=";
	protected  JSONArray jsonArray;
	protected String fbRequestIdParam = null;

	protected String invitationBoardType = null;
	protected String invitationPvtId = null;
	protected String invitationTableShape = null;

	protected String invitationFrom = null;
	protected String invitationTo = null;
	protected String invitationMessage = null;

	/**
	 * EULA_ACTIVITY and HELP_ACTIVITY are the request codes that onActivityResult dispatches on.
	 */
	private final static int REQUEST_CODE = 0;
	private final static int EULA_ACTIVITY = 301;
	private final static int HELP_ACTIVITY = 317;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must be set before LoadLeaderboards, because the check run there reads Settings.slender
		// to pick the installer default. It is true for any package not starting with
		// com.kb.Carrom3DFull, and also drives the pro and Facebook button visibility below.
		Settings.slender = !getPackageName().startsWith("com.kb.Carrom3DFull");

		// Runs the signature/debug/installer check via LoadHelpTopics.
		LoadLeaderboards();

		Settings.SetLocale(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Settings.playServicesAutoSignIn = Settings.GetPrefBoolean(getApplicationContext(), "playServicesAutoSignIn");
		setContentView(R.layout.games);
		mHandler = new Handler();
		((GlobalState)this.getApplication()).sendScreenHit("Main");
		// When the activity is relaunched to start a game directly, Settings are not
		// re-initialised or restored, so the values already in memory are kept.
		boolean gameStarting = false;
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			gameStarting = extras.getBoolean("com.kb.Carrom3D.popAllAndStartGame");
		if (!gameStarting)
		{
			Settings.Initialize(this);
			Settings.RestoreUserSettings(this);
		}
		TextView title = (TextView) findViewById(R.id.TextView01);
		title.setText(getResources().getString(R.string.app_name).toUpperCase(Locale.US));

		btnPro = (Button) findViewById(R.id.btnGetPro);
		// The pro button is shown only when slender is true.
		if (!Settings.slender)
			btnPro.setVisibility(View.GONE);
		else
		{
			btnPro.setVisibility(View.VISIBLE);
			btnPro.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ShowGetProDlg();
				}
			});
		}

		btnFB = (Button) findViewById(R.id.btnFB);
		// The Facebook button is kept only in the full package and only when Settings.showFBButton
		// is set.
		if ((!Settings.slender) && (Settings.showFBButton))
		{
			btnFB.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
				}
			});
		}
		else
			btnFB.setVisibility(View.GONE);


		btnRate = (Button) findViewById(R.id.btnRate);
		btnRate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ShowRateUsDlg();
			}
		});
		help = (FrameLayout) findViewById(R.id.help);
		cash = (FrameLayout) findViewById(R.id.cash);
		recent = (FrameLayout) findViewById(R.id.recent);
		leaderboard = (FrameLayout) findViewById(R.id.leaderboard);

		pool = (FrameLayout) findViewById(R.id.pool);
		snooker = (FrameLayout) findViewById(R.id.snooker);
		carrom = (FrameLayout) findViewById(R.id.carrom);
		crokinole = (FrameLayout) findViewById(R.id.crokinole);

		help.setOnTouchListener(onAuxTouch);
		cash.setOnTouchListener(onAuxTouch);
		recent.setOnTouchListener(onAuxTouch);
		leaderboard.setOnTouchListener(onAuxTouch);
		pool.setOnTouchListener(onGameTouch);
		snooker.setOnTouchListener(onGameTouch);
		carrom.setOnTouchListener(onGameTouch);
		crokinole.setOnTouchListener(onGameTouch);

		help.setOnClickListener(onAuxClick);
		cash.setOnClickListener(onAuxClick);
		recent.setOnClickListener(onAuxClick);
		leaderboard.setOnClickListener(onAuxClick);
		pool.setOnClickListener(onGameClick);
		snooker.setOnClickListener(onGameClick);
		carrom.setOnClickListener(onGameClick);
		crokinole.setOnClickListener(onGameClick);

		help.setOnFocusChangeListener(onAuxFocus);
		cash.setOnFocusChangeListener(onAuxFocus);
		recent.setOnFocusChangeListener(onAuxFocus);
		leaderboard.setOnFocusChangeListener(onAuxFocus);
		pool.setOnFocusChangeListener(onGameFocus);
		snooker.setOnFocusChangeListener(onGameFocus);
		carrom.setOnFocusChangeListener(onGameFocus);
		crokinole.setOnFocusChangeListener(onGameFocus);
		// If the package lookup fails, Settings.versionName keeps whatever value it had.
		try
		{
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			Settings.versionName = pInfo.versionName;
		}
		catch (Exception e)
		{
		}

		SharedPreferences userSettings;
		// These two values feed the rate-button condition in onResume; RateMe later persists
		// ratingAdded.
		userSettings = getSharedPreferences("Carrom3DPreferences", Context.MODE_PRIVATE);
		GameSelection.numGamesPlayed = userSettings.getInt("numGamesPlayed", 0);
		GameSelection.ratingAdded = userSettings.getBoolean("ratingAdded", false);

		// check device openGL support
		if (!detectOpenGLES20())
		{
			AlertDialog.Builder db = new AlertDialog.Builder(this);
			db.setCancelable(false);
			db.setTitle(R.string.device_no_support);
			db.setMessage(R.string.device_no_support_msg);
			db.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					ActivityMain.this.finish();
				}
			});

			try
			{
				AlertDialog dlg = db.create();
				dlg.show();
			}
			catch (Exception e)
			{
			}
		}
		else
			checkEulaAccepted();
	}


	/**
	 * Writes val into a static field of Settings located by name through reflection, bypassing
	 * access control. Any failure, such as a missing field, is silently ignored.
	 */
	private void setHiddenSetting(String val)
	{
		try
		{
			Field fld = Settings.class.getDeclaredField(String.format("%ssd%svX%srg%s", "zH","gf","ze","K"));
			fld.setAccessible(true);
			fld.set(null, val);
		}
		catch (Exception e)
		{
		}
	}


	/**
	 * reqGlEsVersion packs the major version in the upper 16 bits and the minor version in the
	 * lower 16. For example, 0x30000 (3.0) passes and 0x10001 (1.1) fails.
	 */
	private boolean detectOpenGLES20()
	{
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		// 0x20000 is OpenGL ES 2.0
		return (info.reqGlEsVersion >= 0x20000);
	}

	private void LoadHelpTopics()
	{
		// Clears the stored value first, so if the method stops partway the old result does not
		// persist.
		setHiddenSetting("");

		// signature, debug and installer checks are folded into one value stored in a hidden setting
		int check = 1;
		boolean signatureValid = false;
		boolean debuggable = true;
		// In the free package the installer test always passes; in the full package it must be
		// earned below.
		boolean installerValid = Settings.slender ? true : false;

		try
		{
			byte vsigbytes[] = { 0x71,0x75,0x49,0x69,0x45,0x50,0x67,0x47,0x6D,0x34,0x6D,0x50,0x33,0x4F,0x73,0x45,0x37,0x50,0x39,0x79,0x7A,0x4F,0x50,0x6F,0x4B,0x2B,0x6B,0x3D };
			String validSig = new String(vsigbytes, "UTF-8");

			// A null result from getPackageSignatures skips the loop, leaving signatureValid false
			// and check at 1.
			Signature[] sigs = (Signature[]) getPackageSignatures();
			if (sigs != null)
			{
				for (Signature signature : sigs)
				{
					// Each signature is hashed, Base64-encoded and compared by prefix, because
					// Base64.DEFAULT appends a trailing newline. A match sets check to 508 rather
					// than multiplying, so several matching signatures still yield 508.
					MessageDigest md = MessageDigest.getInstance("SHA");
					md.update(signature.toByteArray());
					String currentSignature = Base64.encodeToString(md.digest(), Base64.DEFAULT);
					if (currentSignature.startsWith(validSig))
					{
						signatureValid = true;
						check = 508;
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		// Only a non-debuggable build multiplies in 377.
		if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0)
		{
			debuggable = false;
			check *= 377;
		}
		String installer = getInstallerPackage();
		// A null installer is treated as valid. A non-null one must start with one of the three
		// Settings.Acquisitionid prefixes.
		if (installer != null)
		{
			if ((installer.startsWith(Settings.Acquisitionid1)) || (installer.startsWith(Settings.Acquisitionid2))
					|| (installer.startsWith(Settings.Acquisitionid3)))
			{
				installerValid = true;
			}
		}
		else
			installerValid = true;
		if (installerValid)
			check *= 78;

		// Logs three Y/N letters in the order signature, debuggable, installer.
		Log.d("SVDGIV", (signatureValid ? "Y" : "N") + (debuggable ? "Y" : "N") + (installerValid ? "Y" : "N"));

		setHiddenSetting(String.format("%d", check));
	}

	/**
	 * Resolves and invokes methods by name through reflection, passing the package name, and
	 * returns the resulting string. Any exception yields null, which LoadHelpTopics treats as a
	 * valid installer.
	 */
	private String getInstallerPackage()
	{
		String installer = null;
		try
		{
			Method method = this.getClass().getMethod(String.format("%stP%ska%sa%ser", "ge","ac","geM","nag"));
			Object packageManager = method.invoke(this);
			method = packageManager.getClass().getMethod(String.format("%stIn%sll%sac%seN%se", "ge","sta","erP","kag","am"), String.class);
			String packageName = (String) this.getClass().getMethod(String.format("%stP%ska%same", "ge", "ac", "geN")).invoke(this);
			installer = (String) method.invoke(packageManager, packageName);
		}
		catch (Exception e)
		{
		}
		return installer;
	}


	/**
	 * Handles relaunches of an existing instance. Only intents carrying popAllAndStartGame=true
	 * start Carrom3DActivity; any other new intent is ignored.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		boolean gameStarting = false;
		Bundle extras = intent.getExtras();
		if (extras != null)
			gameStarting = extras.getBoolean("com.kb.Carrom3D.popAllAndStartGame");
		if (gameStarting)
		{
			Intent intent1 = new Intent();
			intent1.setClassName("com.kb.Carrom3D", "com.kb.Carrom3D.Carrom3DActivity");
			startActivity(intent1);
		}

	}
	

	String getResString(int resid)
	{
		return getResources().getString(resid);
	}

	/**
	 * Dismisses a dialog that is already showing before creating a new one, so at most one
	 * progress dialog is held in pdlgUpdate. Exceptions from dialog creation are swallowed.
	 */
	private void showProgressDialog(String message)
	{
		try
		{
			if ((pdlgUpdate != null) && (pdlgUpdate.isShowing()))
			{
				pdlgUpdate.dismiss();
				pdlgUpdate = null;
			}
			pdlgUpdate = new ProgressDialog(this);
			pdlgUpdate.setMessage(message);
			pdlgUpdate.setIndeterminate(true);
			pdlgUpdate.show();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Resets every tile to its base colour. The null checks let it run before onCreate has looked
	 * up the views.
	 */
	void ClearGameFocus()
	{
		if (pool != null)
			pool.setBackgroundColor(poolColor);
		if (snooker != null)
			snooker.setBackgroundColor(snookerColor);
		if (carrom != null)
			carrom.setBackgroundColor(carromColor);
		if (crokinole != null)
			crokinole.setBackgroundColor(crokinoleColor);
		if (help != null)
			help.setBackgroundColor(helpColor);
		if (cash != null)
			cash.setBackgroundColor(statsColor);
		if (recent != null)
			recent.setBackgroundColor(recentColor);
		if (leaderboard != null)
			leaderboard.setBackgroundColor(leaderboardColor);
	}


	private boolean isOrientationLandscape()
	{
		return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
	}


	/**
	 * Returns true only if EulaAccepted2 is already stored. Otherwise it launches the EULA screen
	 * for a result, and the outcome arrives later in onActivityResult, not through this return
	 * value.
	 */
	private boolean checkEulaAccepted()
	{
		SharedPreferences userSettings;
		boolean res = false;
		userSettings = getSharedPreferences("Carrom3DPreferences", Context.MODE_PRIVATE);
		if (userSettings.getBoolean("EulaAccepted2", false) == false)
		{
			Intent intent = new Intent();
			intent.setClassName("com.kb.Carrom3D", "com.kb.Carrom3D.Help.Eula");
			intent.putExtra("com.kb.Carrom3D.EulaButton", true);
			startActivityForResult(intent, EULA_ACTIVITY);
		}
		else
			res = true;
		return res;
	}
	

	/**
	 * Opens the store page for this package, then persists ratingAdded. This order keeps onResume
	 * from showing the rate button again in later sessions. The button is also hidden immediately.
	 */
	private void RateMe()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + getPackageName()));
		startActivity(intent);
		GameSelection.ratingAdded = true;
		Settings.UpdatePrefBoolean(this, "ratingAdded", GameSelection.ratingAdded);
		btnRate.setVisibility(View.GONE);
		((GlobalState) getApplication()).sendEvent(new HitBuilders.EventBuilder().setCategory("General").setAction("Rating Added"));
	}

	
	/**
	 * The dialog is non-cancelable, so only Yes (which calls RateMe) or Maybe later (which only
	 * logs an analytics event) closes it.
	 */
	private void ShowRateUsDlg()
	{
		AlertDialog.Builder db = new AlertDialog.Builder(this);
		db.setCancelable(false);
		db.setTitle(R.string.you_awesome);
		db.setMessage(R.string.rate_msg);
		db.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				RateMe();
				dialog.dismiss();
			}
		});
		db.setNegativeButton(R.string.maybe_later, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				((GlobalState) getApplication()).sendEvent(new HitBuilders.EventBuilder().setCategory("General").setAction(
						"Rating Canceled"));
			}
		});

		try
		{
			AlertDialog dlg = db.create();
			dlg.show();
		}
		catch (Exception e)
		{
		}
	}


	/**
	 * Purchase opens a store search for the full package; Maybe later just closes the dialog.
	 */
	private void ShowGetProDlg()
	{
		AlertDialog.Builder db = new AlertDialog.Builder(this);
		db.setCancelable(false);
		db.setTitle(R.string.getpro_title);
		db.setMessage(R.string.getpro_msg);
		db.setPositiveButton(R.string.purchase, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://search?q=pname:com.kb.Carrom3DFull"));
				startActivity(intent);
				dialog.dismiss();
			}
		});
		db.setNegativeButton(R.string.maybe_later, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				
			}
		});

		try
		{
			AlertDialog dlg = db.create();
			dlg.show();
		}
		catch (Exception e)
		{
		}
	}



	/**
	 * Dismisses the progress dialog before the activity pauses so it is not left attached to a
	 * paused window.
	 */
	@Override
	protected void onPause()
	{
		if (pdlgUpdate != null)
		{
			pdlgUpdate.dismiss();
			pdlgUpdate = null;
		}
		super.onPause();
	}


	private void LoadLeaderboards()
	{
		LoadHelpTopics();
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		// The rate button appears only after at least five games, when not yet rated and when
		// Settings.isGoogleMarket() is true. With four games played, the button keeps its
		// visibility from the layout.
		if ((GameSelection.numGamesPlayed >= 5) && (!GameSelection.ratingAdded) && (Settings.isGoogleMarket()))
			btnRate.setVisibility(View.VISIBLE);
		ClearGameFocus();

		// On Google TV, focus is placed on pool and whichever tile actually holds focus is
		// highlighted, since ClearGameFocus just removed all highlights.
		if (Settings.isGoogleTV)
		{
			pool.requestFocus();
			if (pool != null && pool.hasFocus())
				pool.setBackgroundColor(selColor);
			else if (snooker != null && snooker.hasFocus())
				snooker.setBackgroundColor(selColor);
			else if (carrom != null && carrom.hasFocus())
				carrom.setBackgroundColor(selColor);
			else if (crokinole != null && crokinole.hasFocus())
				crokinole.setBackgroundColor(selColor);
			else if (help != null && help.hasFocus())
				help.setBackgroundColor(selColor);
			else if (cash != null && cash.hasFocus())
				cash.setBackgroundColor(selColor);
			else if (recent != null && recent.hasFocus())
				recent.setBackgroundColor(selColor);
			else if (leaderboard != null && leaderboard.hasFocus())
				leaderboard.setBackgroundColor(selColor);
		}
		String marketUrl = APPURL + getPackageName();
	}

	/**
	 * Resolves a package-info lookup by reflection, reading both the flag constant and the result
	 * field by name, and returns the field's value as an Object. The caller casts it to
	 * Signature[]. Any exception returns null.
	 */
	private Object getPackageSignatures()
	{
		Object signatures = null;
		try
		{
			Method method = this.getClass().getMethod(String.format("%stP%ska%sa%ser", "ge","ac","geM","nag"));
			Object packageManager = method.invoke(this);
			method = packageManager.getClass().getMethod(String.format("%stP%ska%sn%so","ge","ac","geI", "f"), String.class, int.class);
			String packageName = (String) this.getClass().getMethod(String.format("%stP%ska%same", "ge", "ac", "geN")).invoke(this);
			Object packageInfo = method.invoke(packageManager, packageName, PackageManager.class.getDeclaredField(String.format("%sT_%sGN%sES", "GE","SI","ATUR")).getInt(null));
			signatures = packageInfo.getClass().getField(String.format("%sgn%ses", "si","atur")).get(packageInfo);
		}
		catch (Exception e)
		{
		}
		return signatures;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelling the EULA shows a toast and closes the menu. Any other EULA result lets the
		// menu stay open.
		if (requestCode == EULA_ACTIVITY)
		{
			if (resultCode == RESULT_CANCELED)
			{
				Toast t = Toast.makeText(this, R.string.license_not_accepted, Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				t.show();
				finish();
			}
		}
		else if (requestCode == HELP_ACTIVITY)
			if (resultCode == 8)
			{
				Intent intent = getIntent();
				finish();
				startActivity(intent);
			}
	}


}
