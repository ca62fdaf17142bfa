// Stand-in for the Parse Android SDK (sign-in and data service): result of a password reset request.
package com.parse;

public interface RequestPasswordResetCallback {
	void done(ParseException e);
}
