// Stand-in for Google Analytics (Play services): a tracker that sends nothing.
package com.google.android.gms.analytics;

/**
 * There is no send or set here, unlike the real tracker.
 */
public class Tracker {

	Tracker() {
	}
}
