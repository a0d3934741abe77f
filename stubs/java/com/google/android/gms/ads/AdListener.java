package com.google.android.gms.ads;

/** Stand-in for the ads library's listener. */
public abstract class AdListener {
	public void onAdLoaded() {}
	public void onAdFailedToLoad(int errorCode) {}
	public void onAdOpened() {}
	public void onAdClosed() {}
	public void onAdLeftApplication() {}
}
