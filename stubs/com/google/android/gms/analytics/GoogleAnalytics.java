// Stand-in for Google Analytics (Play services): an outside service, so nothing is reported.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics sInstance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null)
			sInstance = new GoogleAnalytics();
		return sInstance;
	}

	public void reportActivityStart(Activity activity) {
	}

	public void reportActivityStop(Activity activity) {
	}

	/**
	 * The configuration resource is ignored here; the real call reads the tracker settings from
	 * that XML.
	 */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
