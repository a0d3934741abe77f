/*
 * Shows the shortcuts screen full screen. When the launching intent carries extras, it paints the
 * scroll view black: fully opaque if ShortcutsOpaque is true, partly see-through otherwise.
 */
package com.kb.Carrom3D.Help;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.kb.Carrom3D.R;
import com.kb.Carrom3D.Settings.Settings;

public class ShortcutsActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Settings.SetLocale(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shortcuts);
		
		Bundle b = getIntent().getExtras();
		if(b != null) {
			View sv = findViewById(R.id.svShortcuts);
			boolean opaque = b.getBoolean("com.kb.Carrom3D.ShortcutsOpaque");
			// An alpha of 0xC0 is 192 of 255, about three quarters opaque, so the screen beneath
			// shows through faintly. Without extras the layout's own background is kept.
			if(opaque == true)
				sv.setBackgroundColor(0xFF000000);
			else
				sv.setBackgroundColor(0xC0000000);			
		}
	}
}
