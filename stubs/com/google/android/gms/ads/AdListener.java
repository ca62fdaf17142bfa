// Stand-in for the Google Mobile Ads listener (Play services).
package com.google.android.gms.ads;

public abstract class AdListener {

	/**
	 * Only this callback exists here; the real listener also has onAdLoaded, onAdOpened and
	 * onAdClosed.
	 */
	public void onAdLeftApplication() {
	}
}
