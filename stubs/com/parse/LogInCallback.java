// Stand-in for the Parse Android SDK (sign-in and data service): result of a background log-in.
package com.parse;

public interface LogInCallback {
	void done(ParseUser user, ParseException e);
}
