package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.messaging.FSMessageProvider;
import com.jalrafen.audiobible.messaging.MessagingManager;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.Map;

/** The notification topics: listed from the server's topic list, switched on and off through SNS. */
@RunWith(RobolectricTestRunner.class)
public class RemoteMessagingOptionsActivityTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	private static void start()
	{
		BackEndRule.startProgram();
	}

	private JSONObject sns() throws Exception
	{
		return new JSONObject(Files.readString(backEnd.dataDir.resolve("state/db.json"))).getJSONObject("sns");
	}

	@Test
	public void withoutGoogleServicesTheTopicsScreenClosesItself()
	{
		start();
		// The configured Firebase provider refuses without Google services, so no messaging manager is registered.
		assertNull(MessagingManager.getInstance());
		assertTrue(Robolectric.buildActivity(RemoteMessagingOptionsActivity.class).setup().get().isFinishing());
	}

	@Test
	public void topicsFromTheServerAreSubscribedAndUnsubscribedThroughSns() throws Exception
	{
		start();
		// What a device with a push service has: the manager with its provider holding the device token.
		MessagingManager manager = new MessagingManager();
		manager.provider = new DevicePushService();
		manager.providerAvailable = true;
		manager.initialize();
		Managers.register(MessagingManager.class, manager);
		assertEquals("device-token-1", sns().getJSONObject("endpoints").getJSONObject(MessagingManager.getEndpointArn()).getString("token"));

		// The list arrives; the topics on by default in the device's language (en-US) are subscribed, not the Spanish one.
		manager.postInitialize();
		BackEndRule.await(() -> manager.topics.topics.size() == 3 && manager.topics.topics.get(0).subscriptionArn != null);
		assertNull(manager.topics.topics.get(2).subscriptionArn);
		RemoteMessagingOptionsActivity screen = Robolectric.buildActivity(RemoteMessagingOptionsActivity.class).setup().get();
		RecyclerView list = screen.binding.messageTopicsRecyclerView;
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		RemoteMessagingOptionsActivity.MessagingOptionsAdapter.ViewHolder news =
				(RemoteMessagingOptionsActivity.MessagingOptionsAdapter.ViewHolder) list.findViewHolderForAdapterPosition(1);
		assertEquals("News", news.binding.optiontitle.getText().toString());
		assertEquals("News about the app", news.binding.optionDescription.getText().toString());
		assertTrue(((RemoteMessagingOptionsActivity.MessagingOptionsAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0)).binding.optionSwitch.isChecked());

		news.binding.optionSwitch.performClick();
		BackEndRule.await(() -> screen.adapter.topics.get(1).subscriptionArn != null);
		JSONObject subscription = sns().getJSONObject("subscriptions").getJSONObject(screen.adapter.topics.get(1).subscriptionArn);
		assertEquals("arn:local:topic:news", subscription.getString("topic"));
		assertEquals(MessagingManager.getEndpointArn(), subscription.getString("endpoint"));

		news.binding.optionSwitch.performClick();
		BackEndRule.await(() -> screen.adapter.topics.get(1).subscriptionArn == null);
		assertEquals(1, sns().getJSONObject("subscriptions").length());
	}

	/** The device's push service: the token it gave this device. */
	static final class DevicePushService extends FSMessageProvider
	{
		@Override public boolean _initialize() { return true; }
		@Override public void applicationEnteredForeground() { }
		@Override public void applicationEnteredBackground() { }
		@Override public void onMessage(Map<String, String> payload) { }
		@Override public void OnTokenUpdated(String token) { }
		@Override public void OnRegistrationError(String error) { }
		@Override public void shutdown() { }
		@Override public String getToken() { return "device-token-1"; }
	}
}
