/*
 * Checks push messages end to end from two delivery paths, Firebase and ADM. In every test the
 * message becomes the notification with id 1492. Tapping it starts InitActivity, which hands over
 * to MainActivity, and the menu action there starts the screen the message names. The last test
 * restarts the app with its stored registration kept. It collects uncaught errors from the app's
 * worker threads and checks the endpoint the back end records. Each test starts the program
 * through start, so tap sees only the activities that the tap itself causes.
 */
package com.jalrafen.audiobible.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.messaging.RemoteMessage;
import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.activity.DailyReadingsActivity;
import com.jalrafen.audiobible.activity.FeedbackActivity;
import com.jalrafen.audiobible.activity.InitActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.messaging.adm.ADMLegacyMessageHandler;
import com.jalrafen.audiobible.messaging.firebase.FSFirebaseMessagingService;
import com.jalrafen.audiobible.util.ThreadUtils;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Push messages show a notification; its tap starts the app, which performs the message's menu action. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	private final Application app = ApplicationProvider.getApplicationContext();

	private void start()
	{
		BackEndRule.startProgram();
		// Clearing the screens the startup queued keeps tap's getNextStartedActivity from
		// returning them.
		shadowOf(app).clearNextStartedActivities();
	}

	/** Taps the notification: the launcher passes it to the home screen, whose menu performs the action. */
	private Intent tap(Notification notification)
	{
		// The notification's content PendingIntent is read back through its shadow, and it must
		// target InitActivity.
		Intent launch = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(InitActivity.class.getName(), launch.getComponent().getClassName());
		InitActivity init = Robolectric.buildActivity(InitActivity.class, launch).setup().get();
		// InitActivity finishes after it has started the home screen, whose intent is then taken
		// from the application's queue.
		BackEndRule.await(init::isFinishing);
		Intent home = shadowOf(app).getNextStartedActivity();
		Robolectric.buildActivity(MainActivity.class, home).setup();
		BackEndRule.await(() -> Library.getInstance().currentBible != null); // the first run's Bible install ends with the test
		// After the home screen's setup, the first queued intent that has a component is the
		// screen the menu action opened; intents with no component are passed over.
		Intent next = shadowOf(app).getNextStartedActivity();
		while (next != null && next.getComponent() == null) // the home's permission request
			next = shadowOf(app).getNextStartedActivity();
		return next;
	}

	@Test
	public void firebaseMessageShowsANotificationWhoseTapPerformsTheMenuAction()
	{
		start();
		FSFirebaseMessagingService service = Robolectric.setupService(FSFirebaseMessagingService.class);
		// The data map gives the notification's title and body; type menuaction with action
		// feedback leads the tap to FeedbackActivity.
		service.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").addData("title", "New feedback form")
				.addData("body", "Tell us what you think").addData("type", "menuaction").addData("action", "feedback").build());

		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1492);
		assertEquals("New feedback form", shadowOf(shown).getContentTitle().toString());
		assertEquals(FeedbackActivity.class.getName(), tap(shown).getComponent().getClassName());
	}

	@Test
	public void theNotificationOfASecondMessageOpensTheSecondMessagesScreen()
	{
		start();
		FSFirebaseMessagingService service = Robolectric.setupService(FSFirebaseMessagingService.class);
		service.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").addData("title", "New feedback form")
				.addData("body", "Tell us what you think").addData("type", "menuaction").addData("action", "feedback").build());
		service.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").addData("title", "Today's readings")
				.addData("body", "Read along today").addData("type", "menuaction").addData("action", "daily-readings").build());

		// Both messages use id 1492, so the second notification has replaced the first; its title
		// and tap must be the second message's.
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1492);
		assertEquals("Today's readings", shadowOf(shown).getContentTitle().toString());
		assertEquals(DailyReadingsActivity.class.getName(), tap(shown).getComponent().getClassName());
	}

	@Test
	public void admMessageDoesTheSame()
	{
		start();
		// The device's push service sends the message to the app's ADM receiver, which starts its handler; the host runs it.
		app.sendBroadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE").setPackage(app.getPackageName()).addCategory(app.getPackageName())
				.putExtra("title", "Sign in").putExtra("body", "Your account").putExtra("type", "menuaction").putExtra("action", "feedback"));
		// Idling delivers the broadcast to the receiver, which starts the handler service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent handler = shadowOf(app).getNextStartedService();
		// The startup's registration also started the handler, so only the intent that carries a
		// title extra belongs to this message.
		while (!handler.hasExtra("title")) // the start's registration reached the handler the same way
			handler = shadowOf(app).getNextStartedService();
		assertEquals(ADMLegacyMessageHandler.class.getName(), handler.getComponent().getClassName());
		// The handler is created and given one start command, with startId 1, as the system would
		// run it.
		Robolectric.buildService(ADMLegacyMessageHandler.class, handler).create().startCommand(0, 1);

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The ADM handler posts the notification asynchronously, so the test waits for it before
		// reading it.
		BackEndRule.await(() -> shadowOf(notifications).getNotification(1492) != null);
		Notification shown = shadowOf(notifications).getNotification(1492);
		assertEquals("Sign in", shadowOf(shown).getContentTitle().toString());
		assertEquals(FeedbackActivity.class.getName(), tap(shown).getComponent().getClassName());
	}

	@Test
	public void aSecondStartWithAKeptRegistrationRunsWithoutACrashAndTellsTheServerOfTheToken() throws Exception
	{
		start();
		BackEndRule.signIn("demo@example.org", "demo");
		// The token from the first run; after the restart, the back end's stored endpoint must
		// still hold this value.
		String token = MessagingManager.getInstance().getProvider().getToken();
		BackEndRule.endProcess(); // the app's data and the registration id are kept

		List<Throwable> thrown = new CopyOnWriteArrayList<>();
		// The host's handler is saved so that finally can restore it and the replacement cannot
		// reach later tests.
		Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			// Only failures on threads named like ThreadUtils' executors are collected; exceptions
			// on other threads are dropped here.
			if (thread.getName().matches("(Background|Default|Scheduled)Executor #\\d+")) // the app's own workers (ThreadUtils)
				thrown.add(e);
		});
		try
		{
			start();
			// The wait needs both the recorded endpoints and an idle background executor with an
			// empty queue, so any worker error has been caught before thrown is checked.
			BackEndRule.await(() -> backEnd.db().has("pushEndpoints") && ThreadUtils.backgroundExecutor.getActiveCount() == 0 && ThreadUtils.backgroundExecutor.getQueue().isEmpty());
			assertEquals(List.of(), thrown);
			// The endpoint is read from the first entry under u-demo; it must hold the first run's
			// token and the current endpoint ARN.
			JSONObject kept = backEnd.db().getJSONObject("pushEndpoints").getJSONArray("u-demo").getJSONObject(0);
			assertEquals(token, kept.getString("token"));
			assertEquals(MessagingManager.getEndpointArn(), kept.getString("endpointArn"));
		}
		finally
		{
			Thread.setDefaultUncaughtExceptionHandler(host);
		}
	}
}
