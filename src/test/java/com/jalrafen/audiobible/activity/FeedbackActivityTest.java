/*
 * Sends feedback from the feedback screen and checks the back end stored it. The program has to be
 * started before the screen is built, and the send runs in the background, so the check waits
 * until the screen closes before reading the server's first "feedback" entry.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;

import com.jalrafen.audiobible.BackEndRule;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest
{
	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void sentFeedbackIsKeptByTheServer() throws Exception
	{
		BackEndRule.startProgram();

		FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		activity.binding.feedbackEmailAddress.setText("reader@example.org");
		activity.binding.userFeedback.setText("The audio stops in Genesis 2.");
		activity.binding.sendFeedbackButton.performClick();
		BackEndRule.await(activity::isFinishing);

		JSONObject received = backEnd.db()
				.getJSONArray("feedback").getJSONObject(0);
		assertEquals("reader@example.org", received.getString("email"));
		assertEquals("The audio stops in Genesis 2.", received.getString("notes"));
	}
}
