package com.kb.Carrom3D.GameSelection;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.kb.Carrom3D.GlobalState;
import com.kb.Carrom3D.R;
import com.kb.Carrom3D.Settings.Settings;

/**
 * Leaderboards and achievements. They need the player signed in to the games service, and no
 * sign-in can succeed here (no games-service client is available), so the screen says so.
 */
public class PlayServicesActivity extends KBActivity implements View.OnClickListener {
	TextView status;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Settings.SetLocale(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.playservices);

		((GlobalState)getApplication()).sendScreenHit("Play Services");

		status = (TextView)findViewById(R.id.TextView01);
		findViewById(R.id.btnLeaderboards).setOnClickListener(this);
		findViewById(R.id.btnAchievements).setOnClickListener(this);
		findViewById(R.id.button_sign_in).setOnClickListener(this);
		LoadBannerAd();
	}

	@Override
	public void onClick(View v) {
		// The leaderboard and achievement buttons only show why sign-in is needed.
		if (v.getId() == R.id.button_sign_in) {
			// Turns automatic sign-in off both in memory and in the saved preferences, so it stays
			// off on later launches.
			Settings.playServicesAutoSignIn = false;
			Settings.UpdatePrefBoolean(this, "playServicesAutoSignIn", false);
			status.setText(R.string.sign_in_failed);
		} else
			status.setText(R.string.sign_in_explanation);
	}
}
