package com.kb.Carrom3D.Help;

import android.view.View;
import android.webkit.WebView;

/**
 * Holds only static helpers.
 */
public class Helpers {
	/** Software layer, so that a WebView's transparent background shows. */
	static public void DisableWebViewHardwareAccel(WebView wv) {
		wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
}
