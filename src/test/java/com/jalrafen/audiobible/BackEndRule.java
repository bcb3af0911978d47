package com.jalrafen.audiobible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.jalrafen.audiobible.activity.InitActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.app.AudioService;
import com.jalrafen.audiobible.app.DownloadService;
import com.jalrafen.audiobible.app.SleepTimerService;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.data.sync.SyncManager;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubs.server.BackEnd;

/**
 * Starts the back-end stand-in on the port the app's endpoint resources name, over a fresh copy of
 * stubs/server/data, and stops it after the test. The device's storage is mounted and the app's services can be bound.
 */
public final class BackEndRule extends ExternalResource
{
	public BackEnd server;
	public Path dataDir;

	@Override
	protected void before() throws IOException
	{
		dataDir = Files.createTempDirectory("backend");
		Path source = Paths.get("stubs/server/data");
		try (Stream<Path> files = Files.walk(source))
		{
			for (Path from : (Iterable<Path>) files::iterator)
			{
				Path to = dataDir.resolve(source.relativize(from).toString());
				if (from.startsWith(source.resolve("state")))
					continue;
				if (Files.isDirectory(from))
					Files.createDirectories(to);
				else
					Files.copy(from, to);
			}
		}
		server = BackEnd.start(8377, dataDir);

		// Each test starts the program afresh: no manager of an earlier test's app is left registered.
		Managers.managers.clear();
		SyncManager.syncing = false; // a sync that an earlier test's end cut short
		BillingManager.lastSubscriptionSyncMs = BillingManager.lastExpiredCheckMs = 0; // the subscription checks, timed from the process's start
		// A fresh install starts on the default organisation and the shipped menu, as OrganizationSettings' first load
		// sets them; that load runs once in this JVM, and each test's settings start empty.
		OrganizationSettings.resetToDefault();

		// The device's app storage is mounted, as on a phone.
		for (File dir : ApplicationProvider.getApplicationContext().getExternalFilesDirs(null))
			ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);

		// Binding the app's services hands out the running service's binder, as the system does.
		Application app = ApplicationProvider.getApplicationContext();
		for (Class<? extends Service> service : Arrays.asList(AudioService.class, DownloadService.class, SleepTimerService.class))
		{
			Intent intent = new Intent(app, service);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
					Robolectric.setupService(service).onBind(intent));
		}
	}

	@Override
	protected void after()
	{
		// Work the test left posted runs now: Compose's UI dispatcher, which the JVM keeps, posts again only once it has run.
		shadowOf(Looper.getMainLooper()).idle();
		// The app's process ends with the test: its managers stop listening to the app events that the JVM-kept notifiers
		// would bring them from later tests (two apps' managers would otherwise work on one test's data), and the tracker
		// manager, a singleton the JVM keeps, starts afresh next time.
		Managers.shutdownAll();
		server.stop();
		// FileProvider keeps each authority's roots (under this test's data folder) in a static map; the next test has its own.
		try
		{
			java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
			roots.setAccessible(true);
			((java.util.Map<?, ?>) roots.get(null)).clear();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The app's process ends: its managers stop listening to the JVM-kept app events and are gone; its data stays. */
	public static void endProcess()
	{
		Managers.shutdownAll();
		Managers.managers.clear();
	}

	/** What the stand-in has kept (its state/db.json). */
	public JSONObject db()
	{
		try
		{
			return new JSONObject(Files.readString(dataDir.resolve("state/db.json")));
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	/** Starts the program as the launcher does; returns its first screen once that has handed on. */
	public static InitActivity startProgram()
	{
		InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
		await(init::isFinishing);
		return init;
	}

	/** Starts the program as the launcher does and opens the home screen it hands on to after the first-run guide. */
	public static MainActivity startHome()
	{
		InitActivity init = startProgram();
		shadowOf(init).getNextStartedActivity(); // the first-run guide
		return Robolectric.buildActivity(MainActivity.class, shadowOf(init).getNextStartedActivity()).setup().get();
	}

	/** Signs the user in to the stand-in with e-mail and password, as the login screen does. */
	public static void signIn(String user, String password)
	{
		final boolean[] signedIn = new boolean[1];
		LoginManager.getInstance().refreshAndSignIn(user, password, false, new ManagerHelper.CallbackUIWithResult<Object>()
		{
			@Override
			public void onSuccess(Object result) { signedIn[0] = true; }

			@Override
			public void onError(int error, String description) { throw new AssertionError(description); }
		});
		await(() -> signedIn[0] && LoginManager.getInstance().isLoggedIn());
	}

	/** Runs the main looper until the condition holds, for work that background threads post back. */
	public static void await(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 60_000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}
}
