/*
 * Drives the account screens under Robolectric and checks what each leaves behind. A test builds a
 * screen with setup(), fills its fields and clicks its button through submit, then calls
 * TestApp.idle so background Parse callbacks run before asserting. Checks cover the latest toast,
 * the "databaseOwner" and "lastSyncTime" preferences, whether the screen is finishing and which
 * activity it started next. The current Parse user and the default preferences are shared between
 * steps, and logOut after each test keeps a logged-in user from carrying over.
 */
package com.telrelin.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The sign-up, log-in, logged-in and forgot-password screens against the Parse stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	/**
	 * Read with defaults "not_claimed" for "databaseOwner" and 0 for "lastSyncTime", so an unset
	 * key reads as that default.
	 */
	private SharedPreferences mPrefs;

	@Before
	public void setUp() {
		TestApp.reset();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void logOut() {
		// Tests that assert getCurrentUser() is null depend on no user surviving from an earlier
		// test.
		ParseUser.logOut();
	}

	/** An account made as the stand-in's own client would, then logged out. */
	static void createAccount(String username, String email) {
		// Every account gets the password "secret1", which the log-in tests then use; email may be
		// null.
		ParseUser user = new ParseUser();
		user.setUsername(username);
		user.setEmail(email);
		user.setPassword("secret1");
		// The empty callback ignores any failure, so a sign-up that fails shows up only in later
		// assertions.
		user.signUpInBackground(new SignUpCallback() {
			public void done(ParseException e) {
			}
		});
		// Idling first lets the background sign-up finish, so the account exists before logOut
		// clears the user it signed in.
		TestApp.idle();
		ParseUser.logOut();
	}

	/** Types into the screen's fields and presses its button. */
	static void submit(Activity activity, int emailId, String email, int passwordId, String password, int buttonId) {
		((EditText) activity.findViewById(emailId)).setText(email);
		// A null password skips the second field, which lets the one-field forgot-password screen
		// share this helper with 0 as its id.
		if (password != null)
			((EditText) activity.findViewById(passwordId)).setText(password);
		activity.findViewById(buttonId).performClick();
		// Without idling, the toast and finish from the screen's callbacks would not yet have
		// happened when the test asserts.
		TestApp.idle();
	}

	private static String string(int id) {
		// Expected toast text comes from the app's resources, so the tests follow any wording
		// change.
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private SignUpActivity signUp(String email) {
		// setup() runs the screen's lifecycle through resume, so its views exist before submit
		// looks them up.
		SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
		submit(activity, R.id.asuEmail, email, R.id.asuPassword, "secret1", R.id.asuSignUpButton);
		return activity;
	}

	@Test
	public void signUpCreatesAccountClaimsDatabaseAndCloses() {
		SignUpActivity activity = signUp("accounts.signup@example.com");

		assertEquals(string(R.string.signed_up_toast) + "accounts.signup@example.com", ShadowToast.getTextOfLatestToast());
		// A successful sign-up records the new email as the database owner.
		assertEquals("accounts.signup@example.com", mPrefs.getString("databaseOwner", "not_claimed"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void signUpWithTakenEmailShowsUsernameTaken() {
		createAccount("accounts.taken@example.com", "accounts.taken@example.com");

		SignUpActivity activity = signUp("accounts.taken@example.com");

		assertEquals(string(R.string.username_taken), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertTrue(activity.findViewById(R.id.asuSignUpButton).isEnabled());
	}

	@Test
	public void signUpWithInvalidAddressClearsField() {
		// The address has no domain, so sign-up is refused, the email field is emptied and the
		// owner keeps its default.
		SignUpActivity activity = signUp("accounts.invalid@");

		assertEquals(string(R.string.username_invalid), ShadowToast.getTextOfLatestToast());
		assertEquals("", ((EditText) activity.findViewById(R.id.asuEmail)).getText().toString());
		assertEquals("not_claimed", mPrefs.getString("databaseOwner", "not_claimed"));
	}

	@Test
	public void signUpWithoutPasswordIsRefusedAndCanBeRetried() {
		SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
		submit(activity, R.id.asuEmail, "accounts.nopassword@example.com", R.id.asuPassword, "", R.id.asuSignUpButton);

		// The expected text is a literal here rather than a string resource.
		assertEquals("Sign up failed, try again", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.findViewById(R.id.asuSignUpButton).isEnabled());
		assertFalse(activity.isFinishing());
	}

	private LogInActivity logIn(String email, String password) {
		// The service is started before the screen and idled after it, so the screen can reach it
		// when log-in succeeds.
		TestApp.startService();
		LogInActivity activity = Robolectric.buildActivity(LogInActivity.class).setup().get();
		TestApp.idle();
		submit(activity, R.id.aliEmail, email, R.id.aliPassword, password, R.id.aliLogInButton);
		return activity;
	}

	@Test
	public void logInClaimsDatabaseTellsServiceAndReturnsToMainScreen() throws InterruptedException {
		createAccount("accounts.login@example.com", "accounts.login@example.com");

		LogInActivity activity = logIn("accounts.login@example.com", "secret1");

		assertEquals(string(R.string.logged_in_toast), ShadowToast.getTextOfLatestToast());
		assertEquals("accounts.login@example.com", mPrefs.getString("databaseOwner", "not_claimed"));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PedometerActivity.class.getName(), next.getComponent().getClassName());
		// onLogIn syncs in the background and records the sync time when done
		for (int i = 0; i < 100 && mPrefs.getLong("lastSyncTime", 0) == 0; i++) {
			// Up to 100 rounds of 20 ms, about two seconds, before the check below fails.
			Thread.sleep(20);
			TestApp.idle();
		}
		assertTrue(mPrefs.getLong("lastSyncTime", 0) > 0);
	}

	@Test
	public void logInWithWrongPasswordFailsAndReenablesButton() {
		createAccount("accounts.wrong@example.com", "accounts.wrong@example.com");

		LogInActivity activity = logIn("accounts.wrong@example.com", "not-the-password");

		assertEquals(string(R.string.log_in_fail_toast), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.findViewById(R.id.aliLogInButton).isEnabled());
		// A refused log-in leaves no current user and starts no other screen.
		assertNull(ParseUser.getCurrentUser());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void logInWithMalformedAddressSendsNoRequest() {
		// The backend would accept these credentials, so only the screen's own check refuses them
		createAccount("accounts malformed", null);

		// The name has a space and no "@", so the screen refuses it before any request.
		LogInActivity activity = logIn("accounts malformed", "secret1");

		assertEquals(string(R.string.log_in_fail_toast), ShadowToast.getTextOfLatestToast());
		assertNull(ParseUser.getCurrentUser());
		assertTrue(activity.findViewById(R.id.aliLogInButton).isEnabled());
	}

	@Test
	public void logOutClearsUserAndOpensLogIn() {
		createAccount("accounts.logout@example.com", "accounts.logout@example.com");
		// Logs in through the client directly, so LoggedInActivity opens with a current user.
		ParseUser.logInInBackground("accounts.logout@example.com", "secret1", (user, e) -> { });
		TestApp.idle();
		LoggedInActivity activity = Robolectric.buildActivity(LoggedInActivity.class).setup().get();

		// No idle follows the click, so the logout and the start of LogInActivity have already
		// happened when the click returns.
		activity.findViewById(R.id.log_out_button).performClick();

		assertNull(ParseUser.getCurrentUser());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LogInActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void forgotPasswordForKnownAddressSendsAndCloses() {
		createAccount("accounts.forgot@example.com", "accounts.forgot@example.com");
		ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();

		// The screen has no password field, so 0 and null are passed.
		submit(activity, R.id.afpEmail, "accounts.forgot@example.com", 0, null, R.id.afpSubmitButton);

		assertEquals("Reset instructions sent to accounts.forgot@example.com", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void forgotPasswordForUnknownAddressStays() {
		ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();

		submit(activity, R.id.afpEmail, "accounts.nobody@example.com", 0, null, R.id.afpSubmitButton);

		// Each test uses its own address, so no account made by another test can match this one.
		assertEquals("Email not recognized, did you mistype?", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}
}
