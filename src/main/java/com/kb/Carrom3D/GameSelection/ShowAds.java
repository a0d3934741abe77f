package com.kb.Carrom3D.GameSelection;

/** Holder for the interstitial ads; with the ads stand-in there are none to show. */
public class ShowAds {
	/**
	 * Nothing is set up; constructing it has no effect.
	 */
	public ShowAds() {
	}
}
