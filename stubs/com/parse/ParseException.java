// Stand-in for the Parse Android SDK (sign-in and data service): the error a request fails with.
package com.parse;

public class ParseException extends Exception {

	public static final int OBJECT_NOT_FOUND = 101;
	public static final int INVALID_EMAIL_ADDRESS = 125;
	public static final int USERNAME_TAKEN = 202;
	public static final int EMAIL_TAKEN = 203;
	public static final int EMAIL_NOT_FOUND = 205;

	private final int mCode;

	public ParseException(int code, String message) {
		super(message);
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}
}
