package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Stand-in for the ads library's native ad view: no ad network is reachable, so no ad ever loads. */
public class NativeExpressAdView extends View {
	public static final int ERROR_CODE_NO_FILL = 3;
	private AdListener listener;

	public NativeExpressAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Always fails with no fill, unlike the library.
	 */
	public void loadAd(AdRequest request) {
		post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
			}
		});
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}
}
