package com.telrelin.pedometer;

import android.content.Context;
import android.content.res.Configuration;

public class CommonUtils {

	/**
	 * Returns 1 for a small screen, 2 for normal, 3 for large or bigger, 0 if undefined.
	 */
	public static int getScreenSize(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		switch (size) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			return 1;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			return 2;
		case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
			return 0;
		default:
			return 3;
		}
	}

	public static int convertDpToPx(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
