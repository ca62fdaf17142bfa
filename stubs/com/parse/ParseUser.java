// Stand-in for the Parse Android SDK (sign-in and data service): accounts live in this process's
// own store. The current user is the one of the last log-in or sign-up, until logOut().
package com.parse;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ParseUser extends ParseObject {

	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

	/** Signed-up accounts, passwords included. */
	private static final List<ParseUser> sUsers = new ArrayList<ParseUser>();
	private static ParseUser sCurrentUser;

	private String mPassword;

	public ParseUser() {
		super("_User");
	}

	public void setUsername(String username) {
		put("username", username);
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	public void setEmail(String email) {
		put("email", email);
	}

	/** Creates no anonymous user: getCurrentUser() stays null until a log-in or sign-up. */
	public static void enableAutomaticUser() {
	}

	public static synchronized ParseUser getCurrentUser() {
		return sCurrentUser;
	}

	public static synchronized void logOut() {
		sCurrentUser = null;
	}

	/**
	 * Here the password check and the new current user take effect at once on the calling thread,
	 * before the callback posted to the main looper runs; the real call logs in on a background
	 * thread.
	 */
	public static void logInInBackground(String username, String password, final LogInCallback callback) {
		ParseUser user = null;
		ParseException error = null;
		try {
			user = logIn(username, password);
		} catch (ParseException e) {
			error = e;
		}
		final ParseUser result = user;
		final ParseException failure = error;
		runOnMainThread(() -> callback.done(result, failure));
	}

	public static void requestPasswordResetInBackground(String email, final RequestPasswordResetCallback callback) {
		final ParseException failure;
		synchronized (ParseUser.class) {
			// No mail can be sent from here; an address with an account is simply accepted.
			failure = find("email", email) == null
					? new ParseException(ParseException.EMAIL_NOT_FOUND, "no user found with email " + email)
					: null;
		}
		runOnMainThread(() -> callback.done(failure));
	}

	public void signUpInBackground(final SignUpCallback callback) {
		ParseException error = null;
		try {
			signUp();
		} catch (ParseException e) {
			error = e;
		}
		final ParseException failure = error;
		runOnMainThread(() -> callback.done(failure));
	}

	private static synchronized ParseUser logIn(String username, String password) throws ParseException {
		ParseUser account = find("username", username);
		if (account == null || password == null || !password.equals(account.mPassword))
			throw new ParseException(ParseException.OBJECT_NOT_FOUND, "invalid login parameters");
		ParseUser user = new ParseUser();
		account.copyInto(user);
		sCurrentUser = user;
		return user;
	}

	private void signUp() throws ParseException {
		String username = (String) value("username");
		String email = (String) value("email");
		// As Parse's client does, a blank name or password is refused at the call, before any request.
		if (username == null || username.isEmpty())
			throw new IllegalArgumentException("Username cannot be missing or blank");
		if (mPassword == null || mPassword.isEmpty())
			throw new IllegalArgumentException("Password cannot be missing or blank");
		if (email != null && !EMAIL.matcher(email).matches())
			throw new ParseException(ParseException.INVALID_EMAIL_ADDRESS, "invalid email address");
		synchronized (ParseUser.class) {
			if (find("username", username) != null)
				throw new ParseException(ParseException.USERNAME_TAKEN, "username " + username + " already taken");
			if (email != null && find("email", email) != null)
				throw new ParseException(ParseException.EMAIL_TAKEN, "the email address " + email + " has already been taken");
			mObjectId = newObjectId();
			ParseUser account = new ParseUser();
			copyInto(account);
			account.mPassword = mPassword;
			sUsers.add(account);
			mPassword = null;
			sCurrentUser = this;
		}
	}

	/** The account whose username (exactly) or email (in any case) is the given one. */
	private static ParseUser find(String key, String wanted) {
		for (ParseUser account : sUsers) {
			String value = (String) account.value(key);
			if (value != null && ("email".equals(key) ? value.equalsIgnoreCase(wanted) : value.equals(wanted)))
				return account;
		}
		return null;
	}
}
