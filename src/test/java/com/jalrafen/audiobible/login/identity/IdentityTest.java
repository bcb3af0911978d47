/*
 * Runs the identity-server sign-in and the licence-terms flow end to end. In the first test
 * IdentityLoginActivity loads the server's discovery document. The browser step is done by
 * fetching the authorization URL over HTTP and turning its redirect into an AppAuth response. That
 * response goes back through the activity's own launcher, and then tokens, profile and sign-out
 * are checked. The second test signs in, opens the terms page from the home screen and follows its
 * accept link through the web view's client. It then checks that the answer is stored locally and
 * reached the server. Private fields are read by reflection through field.
 */
package com.jalrafen.audiobible.login.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.activity.InitActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.WebActivity;
import com.jalrafen.audiobible.network.CryptoSupport;
import com.jalrafen.audiobible.login.LoginManager;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;

import org.dortefen.lcmbible.R;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IdentityTest
{
	@Rule
	public BackEndRule backEnd = new BackEndRule();

	/**
	 * Reads a field declared on the object's own class; getDeclaredField does not search
	 * superclasses, so an inherited field throws NoSuchFieldException.
	 */
	private static Object field(Object owner, String name) throws Exception
	{
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void signsInThroughTheIdentityServerAndOut() throws Exception
	{
		BackEndRule.startProgram();

		// The screen reads the identity server's discovery document, then offers its sign-in.
		ActivityController<IdentityLoginActivity> controller = Robolectric.buildActivity(IdentityLoginActivity.class).setup();
		IdentityLoginActivity activity = controller.get();
		BackEndRule.await(() -> activity.findViewById(R.id.auth_container).getVisibility() == View.VISIBLE);

		// The browser step: no allow-listed custom-tab browser is installed here, so the request the screen
		// prepared is answered by signing in at the stand-in's authorization page directly.
		AuthorizationRequest request = ((AtomicReference<Map<String, AuthorizationRequest>>) field(activity, "authRequests")).get().get("external");
		// The credentials ride as query parameters, and redirects are not followed so that the
		// Location header still holds the redirect back to the app, carrying the authorization
		// code.
		HttpURLConnection page = (HttpURLConnection) new URL(request.toUri() + "&username=member%40example.org&password=member").openConnection();
		page.setInstanceFollowRedirects(false);
		// AppAuth builds a response for this request from the redirect's parameters; toIntent
		// packs it as the activity result the launcher's callback reads.
		Intent answer = new AuthorizationResponse.Builder(request).fromUri(Uri.parse(page.getHeaderField("Location"))).build().toIntent();
		ActivityResultLauncher<Intent> launcher = (ActivityResultLauncher<Intent>) field(activity, "startAuthLauncher");
		// Launching records a started activity, which receiveResult then answers with RESULT_OK
		// and the response, as the browser would.
		launcher.launch(new Intent(Intent.ACTION_VIEW, request.toUri()));
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, answer);
		// Pausing and resuming lets the activity go on as when it returns from the browser, before
		// the token exchange is awaited.
		controller.pause().resume();

		// The code is exchanged for tokens and the user signed in with the identity server's profile.
		BackEndRule.await(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(LoginManager.getInstance().isLoggedIn());
		assertEquals("member@example.org", LoginManager.getInstance().getUserInfo().email);
		assertTrue(AuthStateManager.Companion.getInstance(activity).getCurrent().isAuthorized());

		// Signing out drops the tokens and keeps the server's configuration.
		Robolectric.buildActivity(IdentityLogoutActivity.class).setup();
		assertFalse(AuthStateManager.Companion.getInstance(activity).getCurrent().isAuthorized());
		assertTrue(AuthStateManager.Companion.getInstance(activity).getCurrent().getAuthorizationServiceConfiguration() != null);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theLicenceTermsAnswerIsStoredAndPushedToTheServer() throws Exception
	{
		InitActivity init = BackEndRule.startProgram();
		BackEndRule.signIn("member@example.org", "member");

		// The home screen's launcher opens the terms page of the identity server in the web screen.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(init).getNextStartedActivity()).setup().get();
		((ActivityResultLauncher<EulaInfo.EulaActivityResultModel>) field(main, "eulaLauncher")).launch(new EulaInfo.EulaActivityResultModel());
		// This one intent both builds the web screen and, below, delivers that screen's result
		// back to the home screen.
		Intent pageIntent = shadowOf(main).getNextStartedActivity();
		WebActivity web = Robolectric.buildActivity(WebActivity.class, pageIntent).setup().get();
		WebView view = web.findViewById(R.id.web_view);
		// The \A delimiter makes Scanner return the whole page body as one token.
		String page = new Scanner(new URL(shadowOf(view).getLastLoadedUrl()).openStream()).useDelimiter("\\A").next();

		// Accepting follows the page's link back to the app's own scheme, which closes the web screen.
		String accept = page.replaceAll("(?s).*id='accept' href='([^']*)'.*", "$1").replace("&amp;", "&");
		// An anonymous request describes a main-frame GET from a user gesture on that link, so the
		// web view's client handles it as a tap.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, new WebResourceRequest()
		{
			public Uri getUrl() { return Uri.parse(accept); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Map.of(); }
		});
		assertTrue(web.isFinishing());
		// The web screen's result code and intent reach the home screen as the launcher's result,
		// which starts storing and sending the answer.
		shadowOf(main).receiveResult(pageIntent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());

		// The stored terms record is JSON in secure storage; once its syncedWithLoginServer flag
		// is true, the back end's eula record is read for the Accepted answer.
		BackEndRule.await(() -> CryptoSupport.getSecureStorageItem(EulaInfo.EULA_INFO_STORAGE_ITEM_KEY).contains("\"syncedWithLoginServer\":true"));
		JSONObject answers = backEnd.db().getJSONObject("eula");
		assertTrue(answers.toString(), answers.toString().contains("\"Accepted\":true"));
	}
}
