/*
 * Shows one bundled HTML help page full-screen in a WebView. onCreate chooses a raw resource from
 * the "helpidx" intent extra and reads it line by line into a string. It loads that string with a
 * base URL inside the app's raw resources, then makes the view transparent, turns off its hardware
 * acceleration through Helpers, and loads a banner ad.
 */
package com.kb.Carrom3D.Help;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.kb.Carrom3D.GameSelection.KBActivity;
import com.kb.Carrom3D.GlobalState;
import com.kb.Carrom3D.R;
import com.kb.Carrom3D.Settings.Settings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class WebViewActivity extends KBActivity {
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Settings.SetLocale(this);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.webview);
		
		((GlobalState) getApplication()).sendScreenHit("Webview Help Activity");
		
		WebView wv = (WebView) findViewById(R.id.WebView01);

		// This is the default page, kept for any index that no case matches, such as 0 or 7.
		int res = R.raw.genhelp;

		switch (getIntent().getExtras().getInt("helpidx"))
		{
		case 1:
			res = R.raw.howtopool;
			break;
		case 2:
			res = R.raw.howtosnooker;
			break;
		case 3:
			res = R.raw.howtocarrom;
			break;
		case 4:
			res = R.raw.howtocrok;
			break;
		case 5:
			res = R.raw.scoring;
			break;
		case 6:
			// Index 6 picks a shortcuts page by input type: the Google TV flag selects the key
			// version, otherwise the touch version.
			if (Settings.isGoogleTV)
				res = R.raw.shortcuts;
			else
				res = R.raw.shortcutstouch;
			break;
		}
		
		InputStream htmlStream = getResources().openRawResource(res);
		
		InputStreamReader isr = new InputStreamReader(htmlStream);
		BufferedReader is = new BufferedReader(isr);
		
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			// readLine strips line endings, so '\n' is put back after each line. If a read fails,
			// the loop stops and the text read so far is still loaded.
			while ((line = is.readLine()) != null) {
				sb.append(line).append('\n');
			}
		} catch (Exception e) {
		}

		// Relative links and images in the page resolve against the app's raw resource folder.
		wv.loadDataWithBaseURL("file:///android_res/raw/", sb.toString(), "text/html", "UTF-8", null);
		wv.setBackgroundColor(0); // transparent
		
		Helpers.DisableWebViewHardwareAccel(wv);
		
		LoadBannerAd();
	}
	
}
