// Stand-in for the Parse Android SDK (sign-in and data service): result of a background sign-up.
package com.parse;

public interface SignUpCallback {
	void done(ParseException e);
}
