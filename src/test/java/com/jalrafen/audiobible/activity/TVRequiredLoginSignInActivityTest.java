package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.TvStart;
import com.jalrafen.audiobible.login.LoginManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TVRequiredLoginSignInActivityTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	@Test
	public void signsInWithTheDeviceCodeTheUserConfirmsElsewhere() throws Exception
	{
		TvStart.launch(null);
		TVRequiredLoginIntroActivity intro = Robolectric.buildActivity(TVRequiredLoginIntroActivity.class).setup().get();
		intro.openSignIn("modeSignIn");
		Intent signInIntent = shadowOf(intro).getNextStartedActivity();
		TVRequiredLoginSignInActivity signIn = Robolectric.buildActivity(TVRequiredLoginSignInActivity.class, signInIntent).setup().get();

		// The device-flow data arrives asynchronously from the back end, and its value stays null
		// until then.
		BackEndRule.await(() -> signIn.getDeviceFlowData().getValue() != null);
		LoginManager.DeviceFlowInitializationData code = signIn.getDeviceFlowData().getValue();
		// The QR code and the text lead to account creation that returns to the device page with the code.
		assertTrue(code.verificationUrl, code.verificationUrl.endsWith("/identity/Account/Create?returnurl=%2Fdevice%3FuserCode%3D" + code.userCode));

		// The user confirms the code on another device.
		try (InputStream page = new URL("http://127.0.0.1:8377/identity/device?userCode=" + code.userCode + "&username=demo&password=demo").openStream())
		{
			// The back end's page reports "Device connected" once the code and credentials are
			// accepted.
			assertTrue(new String(page.readAllBytes()).contains("Device connected"));
		}

		// The sign-in screen learns of the confirmation asynchronously. The test waits first for
		// the login and then for the screen to start its next activity.
		BackEndRule.await(() -> LoginManager.getInstance().isLoggedIn());
		BackEndRule.await(() -> shadowOf(signIn).peekNextStartedActivity() != null);
		assertEquals(TvMainActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
		// The signed-in user is the "demo" account confirmed above.
		assertEquals("demo@example.org", LoginManager.getInstance().getUser().email);
	}
}
