/*
 * Displays the licence agreement from a raw HTML resource in a WebView, with an accept button
 * whose visibility the caller sets through the EulaButton extra. Accepting sets EulaAccepted2 to
 * true in the Carrom3DPreferences store, returns result code 1 and finishes.
 */
package com.kb.Carrom3D.Help;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.kb.Carrom3D.R;
import com.kb.Carrom3D.Settings.Settings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Eula extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Settings.SetLocale(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.agreement2);

		WebView wv = (WebView) findViewById(R.id.WebView01);

		InputStream htmlStream = getResources().openRawResource(R.raw.eula);
		InputStreamReader isr = new InputStreamReader(htmlStream);
		BufferedReader is = new BufferedReader(isr);
		
		StringBuilder sb = new StringBuilder();
		try {
			String s;
			// Lines are rejoined with '\n'. A read error is swallowed, and the text read so far is
			// still shown.
			while(null != (s = is.readLine()))
				sb.append(s).append('\n');
		}
		catch (Exception e) {}

		// The raw resource folder as base URL lets relative references in the page resolve to
		// other raw resources.
		wv.loadDataWithBaseURL("file:///android_res/raw/", sb.toString(), "text/html", "UTF-8", null);
		wv.setBackgroundColor(0xff000000);
		Helpers.DisableWebViewHardwareAccel(wv);

		View btn = findViewById(R.id.BtnAccept);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences userSettings = getSharedPreferences("Carrom3DPreferences", MODE_PRIVATE);
				SharedPreferences.Editor editor = userSettings.edit();
				editor.putBoolean("EulaAccepted2", true);
				// commit writes before returning, so the accepted flag is stored before result
				// code 1 reaches the caller.
				editor.commit();
				setResult(1);
				finish();
			}
		});

		Bundle b = getIntent().getExtras();
		// With no extras the button keeps whatever visibility the layout gives it.
		if(b != null) {
			boolean showBtn = b.getBoolean("com.kb.Carrom3D.EulaButton");
			if(showBtn)
				btn.setVisibility(View.VISIBLE);
			else
				btn.setVisibility(View.GONE);				
		}
	}
}
