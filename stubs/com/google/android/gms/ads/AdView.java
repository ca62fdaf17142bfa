// Stand-in for the Google Mobile Ads banner (Play services): an empty view that never shows an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	private AdListener mAdListener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	/** No ad server can be reached: nothing loads and the listener is never called. */
	public void loadAd(AdRequest request) {
	}

	/**
	 * Empty here, as is resume; the real banner pauses and resumes its ad refreshing.
	 */
	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		mAdListener = null;
	}
}
