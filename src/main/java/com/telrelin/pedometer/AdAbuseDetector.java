/*
 * Tracks clicks that take the user out of the app through an ad, and bans the user from ads when
 * those clicks come too close together. Each click moves a suspicion level. That level, the last
 * click time, the ban flag and the ban start are all kept in default SharedPreferences, so the
 * state survives restarts. A level of 3 or more bans the user. The ban ends once 24 hours have
 * passed since the banning click, which is checked on a later click or by updateStatus.
 */
package com.telrelin.pedometer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.Time;

import com.google.android.gms.ads.AdListener;

public class AdAbuseDetector extends AdListener {
	
	private static final String TAG = "AdAbuseDetector";

	private Context mContext;
	private SharedPreferences mPreferences;

	public boolean isBanned;

	private int mSuspicionLevel;
	private long mLastClickMs;

	public long bannedAtMs;
	private static final long LONG_TIME = 86400000/2; // Half a day
	private static final long SHORT_TIME = 1000*60*15; // 15 minutes
	private static final long BAN_DURATION = 24*60*60*1000; // 24 hrs
	
	
	public AdAbuseDetector(Context context) {
		mContext = context;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		isBanned = mPreferences.getBoolean("isBannedFromAds", false);
		mSuspicionLevel = mPreferences.getInt("adSuspicionLevel", 0);
		mLastClickMs = mPreferences.getLong("lastClickMs", 0);
		bannedAtMs = mPreferences.getLong("bannedAtMs", 0);
	}
	
	@Override
	public void onAdLeftApplication() {
		onClickDetected();
	}
	
	/**
	 * The gap is measured from the stored last click. On the very first click that is 0, but level
	 * 0 ignores the gap. Example: clicks at 0, 10 min and 2 h move the level to 1, 2 and 3, and
	 * the user is banned at the third click.
	 */
	private void onClickDetected() {
		// First, get time since the last click
		Time lastClick = new Time();
		lastClick.set(mLastClickMs);
		
		Time now = new Time();
		now.setToNow();
		
		long timeGapMs = now.toMillis(false) - lastClick.toMillis(false);
		
		if (mSuspicionLevel == 0) {
			mSuspicionLevel = 1;
			mLastClickMs = now.toMillis(false);
		}
		else if (mSuspicionLevel == 1) {
			if (timeGapMs <= SHORT_TIME) {
				mSuspicionLevel = 2;
			}
			else if (timeGapMs <= LONG_TIME) {
				mSuspicionLevel = 1;
			}
			else if (timeGapMs > LONG_TIME) {
				mSuspicionLevel = 0;
			}
			mLastClickMs = now.toMillis(false);
		}
		else if (mSuspicionLevel >= 2) {
			if (timeGapMs <= LONG_TIME) {
				mSuspicionLevel++;
			}
			else {mSuspicionLevel--;}
			mLastClickMs = now.toMillis(false);
		}
		
		// Update current banning status
		if (mSuspicionLevel >= 3) {
			if (!isBanned) {
				// mLastClickMs was already set to this click above, so the ban is timed from this
				// click.
				banUser();
			}
			else if (now.toMillis(false) - bannedAtMs >= BAN_DURATION) {
				unbanUser();
			}
		}
		
		// Persist ban status, suspicion level and last click time
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean("isBannedFromAds", isBanned);
		editor.putInt("adSuspicionLevel", mSuspicionLevel);
		editor.putLong("lastClickMs", mLastClickMs);
		editor.commit();
	}
	
	private void banUser() {
		isBanned = true;
		bannedAtMs = mLastClickMs;
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putLong("bannedAtMs", bannedAtMs);
		editor.commit();
	}
	
	private void unbanUser() {
		isBanned = false;
		// Dropping to 1 means a next click within 15 minutes goes to 2, not straight back to a
		// ban.
		mSuspicionLevel = 1;
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putLong("bannedAtMs", bannedAtMs);
		editor.putBoolean("isBannedFromAds", isBanned);
		editor.putInt("adSuspicionLevel", mSuspicionLevel);
		editor.commit();
	}
	
	public void updateStatus() {
		Time now = new Time();
		now.setToNow();
		// Only a ban ends here; the suspicion of a user who was never banned stays.
		if (isBanned && now.toMillis(false) - bannedAtMs >= BAN_DURATION) {
			unbanUser();
		}
	}
}
