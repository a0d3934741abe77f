/*
 * Shows the version from Settings.versionName after the about label, hides the social button,
 * wires the share button to a text share, and hides the banner holder.
 */
package com.kb.Carrom3D.Help;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.kb.Carrom3D.GameSelection.KBActivity;
import com.kb.Carrom3D.GlobalState;
import com.kb.Carrom3D.R;
import com.kb.Carrom3D.Settings.Settings;

/** The about screen: the app's name and version, and a way to share it. */
public class About extends KBActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Settings.SetLocale(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout must be set before the findViewById calls below, which would return null
		// without it.
		setContentView(R.layout.about);

		((GlobalState)getApplication()).sendScreenHit("About");

		((TextView)findViewById(R.id.TextView02)).setText(getString(R.string.about_ver) + " " + Settings.versionName);
		// The social page needs the social app, which the free build does not offer.
		findViewById(R.id.btnFB).setVisibility(View.GONE);
		// Share sends a plain-text message of the app name and a store link built from the running
		// package name, through a chooser so the user picks the app each time.
		findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name)
						+ " https://play.google.com/store/apps/details?id=" + getPackageName());
				startActivity(Intent.createChooser(share, getString(R.string.share)));
			}
		});
		LoadBannerAd();
	}
}
