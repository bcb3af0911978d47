package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.login.LoginManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest
{
	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Before
	public void start()
	{
		ShadowLog.stream = System.err;
		BackEndRule.startProgram();
	}

	private static String dialogText(AlertDialog dialog)
	{
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** An answer dialog (not the loading dialog) is showing. */
	static boolean shown(BaseLoginActivity activity)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog != activity.loadingDialog && dialog.isShowing();
	}

	@Test
	public void signsInWithEmailAndPasswordAndKeepsTheUser()
	{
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
		assertTrue(dialogText(ShadowAlertDialog.getLatestAlertDialog()).toLowerCase().contains("password"));
		assertTrue(!LoginManager.getInstance().isLoggedIn());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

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
		assertEquals(activity.getString(org.dortefen.lcmbible.R.string.error_field_required), activity.binding.emailLayout.getError().toString());

		android.net.ConnectivityManager connectivity = activity.getSystemService(android.net.ConnectivityManager.class);
		Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), null);
		activity.binding.email.setText("member@example.org");
		activity.binding.emailSignInButton.performClick();
		BackEndRule.await(() -> shown(activity));
		assertEquals(activity.getString(org.dortefen.lcmbible.R.string.network_not_available), dialogText(ShadowAlertDialog.getLatestAlertDialog()));
		assertTrue(!LoginManager.getInstance().isLoggedIn());
	}
}
