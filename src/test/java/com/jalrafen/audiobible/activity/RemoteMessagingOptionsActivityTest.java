/*
 * A Robolectric test for notification topics. Start-up registers a push token and an SNS endpoint,
 * fetches the topic list, and subscribes the defaults. The test then opens the Notifications
 * screen from the side menu and toggles the "News" switch on and off. Each step is checked against
 * the back end's recorded SNS state.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.fragment.PlayerMenuFragment;
import com.jalrafen.audiobible.messaging.MessagingManager;
import com.jalrafen.audiobible.widget.SectionedListAdapter;

import org.dortefen.lcmbible.R;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/** The notification topics: listed from the server's topic list, switched on and off through SNS. */
@RunWith(RobolectricTestRunner.class)
public class RemoteMessagingOptionsActivityTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	/**
	 * The "sns" object is read again on every call, so each assertion sees the back end's latest
	 * records.
	 */
	private JSONObject sns() throws Exception
	{
		return backEnd.db().getJSONObject("sns");
	}

	@Test
	public void topicsFromTheServerAreSubscribedAndUnsubscribedThroughSns() throws Exception
	{
		// The start registers with the device's push service (ADM here, without Google services) and makes the SNS endpoint of its token.
		InitActivity init = BackEndRule.startProgram();
		MessagingManager manager = MessagingManager.getInstance();
		// The endpoint recorded under this device's ARN must carry the token that the push
		// provider issued.
		assertEquals(manager.getProvider().getToken(), sns().getJSONObject("endpoints").getJSONObject(MessagingManager.getEndpointArn()).getString("token"));

		// The list arrives; the topics on by default in the device's language (en-US) are subscribed, not the Spanish one.
		BackEndRule.await(() -> manager.topics.topics.size() == 3 && manager.topics.topics.get(0).subscriptionArn != null);
		assertNull(manager.topics.topics.get(2).subscriptionArn);

		// Side menu → Notifications.
		shadowOf(init).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(init).getNextStartedActivity()).setup().get();
		ListView menu = ((PlayerMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.player_menu_fragment)).mainBinding.playerMenuListView;
		// Each drawer row titled Notifications is clicked; the screen is built from the earliest
		// intent started.
		for (int i = 0; i < menu.getCount(); i++)
			if (menu.getItemAtPosition(i) instanceof SectionedListAdapter.ItemInfo
					&& main.getString(R.string.notifications_title).equals(((SectionedListAdapter.ItemInfo) menu.getItemAtPosition(i)).title))
				menu.performItemClick(null, i, menu.getItemIdAtPosition(i));
		RemoteMessagingOptionsActivity screen = Robolectric.buildActivity(RemoteMessagingOptionsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		RecyclerView list = screen.binding.messageTopicsRecyclerView;
		// A fixed measure and layout make the RecyclerView create view holders. Without them,
		// findViewHolderForAdapterPosition returns null.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		RemoteMessagingOptionsActivity.MessagingOptionsAdapter.ViewHolder news =
				(RemoteMessagingOptionsActivity.MessagingOptionsAdapter.ViewHolder) list.findViewHolderForAdapterPosition(1);
		assertEquals("News", news.binding.optiontitle.getText().toString());
		assertEquals("News about the app", news.binding.optionDescription.getText().toString());
		assertTrue(((RemoteMessagingOptionsActivity.MessagingOptionsAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0)).binding.optionSwitch.isChecked());

		// Switching News on subscribes it asynchronously, so the test waits for its subscription
		// ARN to be set.
		news.binding.optionSwitch.performClick();
		BackEndRule.await(() -> screen.adapter.topics.get(1).subscriptionArn != null);
		// The back end's subscription record must link the news topic to this device's endpoint.
		JSONObject subscription = sns().getJSONObject("subscriptions").getJSONObject(screen.adapter.topics.get(1).subscriptionArn);
		assertEquals("arn:local:topic:news", subscription.getString("topic"));
		assertEquals(MessagingManager.getEndpointArn(), subscription.getString("endpoint"));

		news.binding.optionSwitch.performClick();
		BackEndRule.await(() -> screen.adapter.topics.get(1).subscriptionArn == null);
		// After News is switched off, one subscription remains, which matches the first topic's
		// default one alone.
		assertEquals(1, sns().getJSONObject("subscriptions").length());
	}
}
