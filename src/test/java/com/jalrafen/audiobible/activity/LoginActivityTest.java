/*
 * Tests sign-in through the login screen against the test back end: success, wrong password,
 * forgotten password, empty field, no network, an unverified account, too many sign-ins, and names
 * with non-ASCII letters. Each test starts from a running program; tests that need the home menu
 * open sign-in from its row, others build the login screen directly. Helpers fill the fields,
 * press the button and wait until an answer dialog, not the loading dialog, is showing. Checks
 * read both the app's login state and the data the back end stores.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.fragment.DynamicMenuFragmentTest;
import com.jalrafen.audiobible.fragment.PlayerMenuFragment;
import com.jalrafen.audiobible.login.LoginManager;

import org.dortefen.lcmbible.R;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Every test in the class runs on a 360dp by 1600dp screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class LoginActivityTest
{
	@Rule
	public BackEndRule backEnd = new BackEndRule();

	/**
	 * The first screen of the started program; its started intents lead to the main screen.
	 */
	private InitActivity init;
	/**
	 * Set by openSignIn and read later by the test that checks the side menu header.
	 */
	private MainActivity main;

	@Before
	public void start()
	{
		// Sends Android log output to standard error, so it shows in the test output.
		ShadowLog.stream = System.err;
		init = BackEndRule.startProgram();
	}

	/** The sign-in screen, opened by the home menu's sign-in row ("Sign in" in the stand-in's menu, "Account" in the shipped one). */
	private LoginActivity openSignIn()
	{
		// The first intent the start screen records is dropped; the one after it opens the main
		// screen.
		Shadows.shadowOf(init).getNextStartedActivity();
		main = Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(init).getNextStartedActivity()).setup().get();
		// A one-element array because the lambda below may capture only effectively final locals;
		// it holds the title of the sign-in row that was found.
		String[] row = new String[1];
		// Waits until the menu shows either title and keeps the first one found; "Sign in" is
		// tried before "Account".
		BackEndRule.await(() -> (row[0] = Stream.of("Sign in", "Account").filter(title -> DynamicMenuFragmentTest.find(main.getWindow().getDecorView(), title) != null)
				.findFirst().orElse(null)) != null);
		return Robolectric.buildActivity(LoginActivity.class, DynamicMenuFragmentTest.tap(main, row[0])).setup().get();
	}

	private static String dialogText(AlertDialog dialog)
	{
		// Reads the standard message view, so it works for any AlertDialog built with a message.
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** An answer dialog (not the loading dialog) is showing. */
	static boolean shown(BaseLoginActivity activity)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null means no dialog has been created yet; identity with loadingDialog rules out the
		// progress dialog, and isShowing rules out one already dismissed.
		return dialog != null && dialog != activity.loadingDialog && dialog.isShowing();
	}

	/** Signs in through the screen's button and waits for the answer dialog. */
	private static AlertDialog signIn(LoginActivity activity, String email, String password)
	{
		activity.binding.email.setText(email);
		activity.binding.password.setText(password);
		activity.binding.emailSignInButton.performClick();
		// Sign-in runs in the background; the wait ends at the first answer dialog of any kind,
		// success or error.
		BackEndRule.await(() -> shown(activity));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void signsInWithEmailAndPasswordAndKeepsTheUser()
	{
		// Built directly, without the home menu; the screen still finishes with RESULT_OK when
		// sign-in succeeds.
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		activity.binding.email.setText("member@example.org");
		activity.binding.password.setText("member");
		activity.binding.emailSignInButton.performClick();
		BackEndRule.await(activity::isFinishing);

		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
		LoginManager manager = LoginManager.getInstance();
		assertTrue(manager.isLoggedIn());
		assertEquals("member@example.org", manager.getUserInfo().email);
	}

	@Test
	public void wrongPasswordShowsTheServerErrorAndForgotPasswordReportsTheMail()
	{
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		activity.binding.email.setText("member@example.org");
		activity.binding.password.setText("wrongpass");
		activity.binding.emailSignInButton.performClick();
		BackEndRule.await(() -> shown(activity));
		// Only checks that the server's message mentions a password, case-insensitively, not its
		// exact text.
		assertTrue(dialogText(ShadowAlertDialog.getLatestAlertDialog()).toLowerCase().contains("password"));
		assertTrue(!LoginManager.getInstance().isLoggedIn());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// The email field still holds the address from the failed sign-in, so the forgot-password
		// request goes out for it and its reply names it.
		activity.findViewById(org.dortefen.lcmbible.R.id.buttonForgotPassword).performClick();
		BackEndRule.await(() -> shown(activity));
		assertTrue(dialogText(ShadowAlertDialog.getLatestAlertDialog()).contains("member@example.org"));
	}

	@Test
	public void anEmptyEmailOrNoNetworkStopsTheSignInWithTheirMessages()
	{
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		activity.binding.password.setText("member");
		activity.binding.emailSignInButton.performClick();
		// The empty-field check happens before any request, so the error is set at once without
		// waiting.
		assertEquals(activity.getString(org.dortefen.lcmbible.R.string.error_field_required), activity.binding.emailLayout.getError().toString());

		android.net.ConnectivityManager connectivity = activity.getSystemService(android.net.ConnectivityManager.class);
		// Removing the active network's capabilities makes the device appear offline, so the next
		// sign-in attempt stops with the no-network message.
		Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), null);
		activity.binding.email.setText("member@example.org");
		activity.binding.emailSignInButton.performClick();
		BackEndRule.await(() -> shown(activity));
		assertEquals(activity.getString(org.dortefen.lcmbible.R.string.network_not_available), dialogText(ShadowAlertDialog.getLatestAlertDialog()));
		assertTrue(!LoginManager.getInstance().isLoggedIn());
	}

	@Test
	public void anUnverifiedAccountGetsTheResendDialogWhoseButtonRecordsTheMail() throws Exception
	{
		LoginActivity activity = openSignIn();
		AlertDialog notVerified = signIn(activity, "newcomer@example.org", "newcomer");
		assertEquals(activity.getString(org.dortefen.lcmbible.R.string.account_not_verified_msg_title), Shadows.shadowOf(notVerified).getTitle().toString());

		// The positive button of the not-verified dialog asks the server to send the verification
		// mail again.
		notVerified.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String sent = activity.getString(org.dortefen.lcmbible.R.string.account_verification_msg_resent_title);
		BackEndRule.await(() -> shown(activity) && sent.equals(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		// The back end records each mail it would send; the first one must be the resend to the
		// newcomer.
		JSONObject mail = backEnd.db().getJSONArray("mails").getJSONObject(0);
		assertEquals("newcomer@example.org", mail.getString("to"));
		assertEquals("resendverification", mail.getString("kind"));
		assertTrue(!LoginManager.getInstance().isLoggedIn());
	}

	@Test
	public void pastTheAccountsSignInLimitYesSignsInWithoutStaying()
	{
		LoginActivity activity = openSignIn();
		AlertDialog tooMany = signIn(activity, "family@example.org", "family");
		assertEquals(activity.getString(org.dortefen.lcmbible.R.string.error_too_many_logins), Shadows.shadowOf(tooMany).getTitle().toString());

		// Agreeing in the too-many-logins dialog still completes the sign-in for the family
		// account.
		tooMany.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		BackEndRule.await(activity::isFinishing);
		assertTrue(LoginManager.getInstance().isLoggedIn());
	}

	@Test
	public void forgotPasswordForAnUnknownAddressShowsTheError()
	{
		LoginActivity activity = openSignIn();
		activity.binding.email.setText("nobody@example.org");
		activity.findViewById(org.dortefen.lcmbible.R.id.buttonForgotPassword).performClick();
		BackEndRule.await(() -> shown(activity));
		assertEquals(activity.getString(org.dortefen.lcmbible.R.string.account_error), Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(dialogText(ShadowAlertDialog.getLatestAlertDialog()).contains("nobody@example.org"));
	}

	@Test
	public void aUserWhoseTokenClaimsEncodeWithUrlSafeCharactersSignsInAndTheMenuShowsTheName() throws Exception
	{
		// A member named Zoë Růžička: the access token's claims end in her names, whose URL-safe Base64 has '-' or '_' at any alignment.
		Path users = backEnd.dataDir.resolve("users.json");
		// Adds a verified user to the back end's users file before the sign-in screen opens, so
		// the server already knows her when the request arrives.
		Files.writeString(users, new JSONArray(Files.readString(users)).put(new JSONObject().put("id", "u-zoe").put("email", "zoe@example.org")
				.put("userName", "zoe").put("password", "psalm23").put("firstName", "Zoë").put("lastName", "Růžička").put("orgId", "default")
				.put("verified", true)).toString());

		LoginActivity activity = openSignIn();
		activity.binding.email.setText("zoe@example.org");
		activity.binding.password.setText("psalm23");
		activity.binding.emailSignInButton.performClick();
		BackEndRule.await(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
		// The side menu header of the main screen opened by openSignIn must show both names
		// unchanged.
		TextView header = ((PlayerMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.player_menu_fragment)).logoHeaderBinding.playerMenuLogoHeaderTextView;
		assertEquals("Zoë Růžička", header.getText().toString());

		// The token the stand-in issued has them.
		String claims = null;
		// Looks through the keys of the stored tokens; a key of three dot-separated parts is taken
		// as a token and its middle part as its claims, the last such key winning.
		for (java.util.Iterator<String> tokens = backEnd.db().getJSONObject("tokens").keys(); tokens.hasNext(); )
		{
			String[] parts = tokens.next().split("\\.");
			if (parts.length == 3)
				claims = parts[1];
		}
		// Passing the claims as the message shows them in the failure report.
		assertTrue(claims, claims.contains("-") || claims.contains("_"));
	}
}
