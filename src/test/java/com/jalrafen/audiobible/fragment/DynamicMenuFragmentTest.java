package com.jalrafen.audiobible.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.BibleTab;
import com.jalrafen.audiobible.activity.BiblesActivity;
import com.jalrafen.audiobible.activity.InitActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.WebActivity;
import com.jalrafen.audiobible.widget.BannerRotatorView;

import org.dortefen.lcmbible.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;


@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class DynamicMenuFragmentTest
{
	@Rule
	public BackEndRule backEnd = new BackEndRule();

	private static MainActivity startMain()
	{
		return BackEndRule.startHome();
	}

	/** The shown view whose text is the given one, or null. */
	public static View find(View view, String text)
	{
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Taps the menu item showing the given title and returns the screen it opened. */
	public static Intent tap(Activity main, String title)
	{
		View view = find(main.getWindow().getDecorView(), title);
		assertNotNull(title, view);
		while (!view.hasOnClickListeners())
			view = (View) view.getParent();
		view.performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	private static int centre(ImageView view)
	{
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // images are drawn as on a device
	public void homeMenuShowsTheShippedSectionsAndItsItemsOpenTheirScreens()
	{
		MainActivity main = startMain();
		View home = main.getWindow().getDecorView();
		// The organisation's menu from the stand-in (it replaces the shipped one once fetched): items of both its sections.
		BackEndRule.await(() -> find(home, "Daily readings") != null);
		// The feedback item has no image of its own: it shows the built-in feedback icon, an orange disc.
		View item = find(home, "Send feedback");
		while (item.findViewById(R.id.dynamic_menu_item_image_view) == null)
			item = (View) item.getParent();
		ImageView icon = item.findViewById(R.id.dynamic_menu_item_image_view);
		BackEndRule.await(() -> centre(icon) == 0xFFFF8F00); // in place of the placeholder it shows while the icon loads

		assertEquals(BiblesActivity.class.getName(), tap(main, "Read and listen").getComponent().getClassName());
		Intent web = tap(main, "Help");
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(main.getString(R.string.help_url), web.getStringExtra("url"));
	}

	@Test
	public void homeMenuShowsTheTitleOfASection()
	{
		MainActivity main = startMain();
		View home = main.getWindow().getDecorView();
		BackEndRule.await(() -> find(home, "Daily readings") != null);
		// The stand-in's menu names its second section "More".
		assertNotNull("section title More", find(home, "More"));
	}

	@Test
	public void anExchangedLinkOpensTheStandInsUrlWithTheAccountsOneTimeCode() throws Exception
	{
		MainActivity main = startMain();
		BackEndRule.signIn("demo@example.org", "demo");
		BackEndRule.await(() -> find(main.getWindow().getDecorView(), "Parish portal") != null);
		tap(main, "Parish portal");
		Intent[] opened = new Intent[1];
		BackEndRule.await(() -> (opened[0] = shadowOf(main).getNextStartedActivity()) != null);
		WebActivity web = Robolectric.buildActivity(WebActivity.class, opened[0]).setup().get();
		String url = shadowOf(web.binding.webView).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://127.0.0.1:8377/portal/welcome?code="));
		assertEquals("portal", backEnd.db().getJSONObject("urlCodes").getJSONObject("u-demo").getString(url.substring(url.indexOf("code=") + 5)));
	}

	@Test
	public void aPlainHttpPageWhoseAddressMentionsHttpsIsOpenedWithoutTheAccountsToken() throws Exception
	{
		// The organisation's menu links a plain-http page that asks for the account (fsli=1) and names an https return address.
		Path menu = backEnd.dataDir.resolve("orgs/default.menu.json");
		String help = "{\"action\": \"help\", \"title\": \"Help\"},";
		Files.writeString(menu, Files.readString(menu).replace(help,
				"{\"action\": \"web\", \"title\": \"Prayer requests\", \"value\": \"{{BASE}}/prayer?fsli=1&return=https%3A%2F%2Fexample.org\"}," + help));

		MainActivity main = startMain();
		BackEndRule.signIn("demo@example.org", "demo");
		BackEndRule.await(() -> find(main.getWindow().getDecorView(), "Prayer requests") != null);
		WebActivity web = Robolectric.buildActivity(WebActivity.class, tap(main, "Prayer requests")).setup().get();
		// Only https pages get the user and login token; this one is loaded as the menu names it.
		assertEquals("http://127.0.0.1:8377/prayer?fsli=1&return=https%3A%2F%2Fexample.org", shadowOf(web.binding.webView).getLastLoadedUrl());
	}

	@Test
	public void languageItemStoresTheChosenLanguageAndTheRestartedAppShowsIt()
	{
		MainActivity main = startMain();
		tap(main, "Language");
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);

		assertEquals("es", main.getSharedPreferences("user_settings", Context.MODE_PRIVATE).getString("preferredLanguage", null));
		assertTrue(main.isFinishing());
		Intent restart = shadowOf(main.getApplication()).getNextStartedActivity();
		assertEquals(InitActivity.class.getName(), restart.getComponent().getClassName());
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("es", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
	}

	@Test
	public void aDefaultOrganisationUserSignsInWhenItsMenuHasNoSections() throws Exception
	{
		// The default organisation's menu has a banner and no sections.
		Files.writeString(backEnd.dataDir.resolve("orgs/default.menu.json"),
				"{\"layout\": \"default\", \"banners\": [{\"action\": \"help\", \"title\": \"Help\", \"image\": \"{{BASE}}/resources/banner.png\"}]}");
		InitActivity init = BackEndRule.startProgram();
		shadowOf(init).getNextStartedActivity(); // the first-run guide
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, shadowOf(init).getNextStartedActivity()).setup();
		View home = controller.get().getWindow().getDecorView();
		BackEndRule.await(() -> rotator(home) != null);

		// A user of the default organisation signs in (which fails if the menu cannot be built) and comes back to the home, which shows that menu.
		controller.pause().stop();
		BackEndRule.signIn("demo@example.org", "demo");
		controller.restart().start().resume();
		BibleTab.pass(0);
		assertNotNull(rotator(home));
		assertNull(find(home, "Daily Readings"));
	}

	@Test
	public void homeMenuBannersAdvanceOnePageEveryFiveSeconds() throws Exception
	{
		// The default organisation's menu has three banners.
		Path menu = backEnd.dataDir.resolve("orgs/default.menu.json");
		StringBuilder banners = new StringBuilder("\"banners\": [");
		for (int i = 1; i <= 3; i++)
			banners.append(i > 1 ? ", " : "").append("{\"action\": \"help\", \"title\": \"Banner ").append(i).append("\", \"image\": \"{{BASE}}/resources/banner").append(i).append(".png\"}");
		Files.writeString(menu, Files.readString(menu).replace("\"sections\": [", banners + "],\n  \"sections\": ["));
		MainActivity main = startMain();
		View home = main.getWindow().getDecorView();
		BackEndRule.await(() -> find(home, "Daily readings") != null && rotator(home) != null);
		BannerRotatorView rotator = rotator(home);

		int first = rotator.getCurrentItem();
		BibleTab.pass(5000);
		assertEquals(first + 1, rotator.getCurrentItem());
		BibleTab.pass(5000);
		assertEquals(first + 2, rotator.getCurrentItem());
	}

	/** The shown banner rotator, or null. */
	private static BannerRotatorView rotator(View view)
	{
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof BannerRotatorView)
			return (BannerRotatorView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				BannerRotatorView found = rotator(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}
}
