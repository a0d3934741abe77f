package com.kb.Carrom3D.GameSelection;

import android.app.Activity;
import android.view.View;

import com.kb.Carrom3D.R;

/**
 * Base of the app's screens. Its subclasses call LoadBannerAd after setting their content.
 */
public class KBActivity extends Activity {

	/** No ad is ever served (see the ads stand-in), so the banner's holder is hidden. */
	public void LoadBannerAd() {
		View holder = findViewById(R.id.adHolder);
		// Layouts without an adHolder view return null here, so the call does nothing for them.
		if (holder != null)
			holder.setVisibility(View.GONE);
	}
}
