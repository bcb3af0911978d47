/*
 * Tests account creation while signed out. The side menu's account header leads to the sign-in
 * screen, its create button to the account creator, and the creator's organization field to a
 * picker filled from the server's list. The picker's result is passed back by hand with
 * receiveResult, because each activity here is built separately. The account is then created, and
 * the back end's stored accounts are checked for the new record and its organization id.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.fragment.PlayerMenuFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class FSAccountCreatorActivityTest
{
	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void createsTheAccountInTheOrganizationPickedFromTheServersList() throws Exception
	{
		// Signed out, the side menu's account header opens the sign-in screen, which offers to create an account.
		MainActivity main = BackEndRule.startHome();
		((PlayerMenuFragment) main.getSupportFragmentManager().findFragmentById(org.dortefen.lcmbible.R.id.player_menu_fragment)).logoHeaderBinding.rootLayout.performClick();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		login.binding.createAccountButton.performClick();
		FSAccountCreatorActivity creator = Robolectric.buildActivity(FSAccountCreatorActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		// Before a pick, the organization field shows the selector title as its prompt.
		assertEquals(creator.getString(org.dortefen.lcmbible.R.string.account_available_org_selector_title), creator.binding.textOrganization.getText().toString());
		creator.binding.textOrganization.performClick();
		// The field starts the picker for a result, so the intent is read from the for-result
		// record.
		Intent pick = shadowOf(creator).getNextStartedActivityForResult().intent;
		FSLoginOrgPickerActivity picker = Robolectric.buildActivity(FSLoginOrgPickerActivity.class, pick).setup().get();
		ListView list = picker.binding.listView;
		BackEndRule.await(() -> list.getAdapter() != null);
		// row stays -1 if no item has the organization's name; if several match, the scan keeps
		// the last one.
		int row = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof JSONObject && "Grace Church".equals(((JSONObject) list.getAdapter().getItem(i)).optString("name")))
				row = i;
		assertTrue("the server's organization is listed", row >= 0);
		list.performItemClick(null, row, row);
		// Picking a row sets the picker's result and finishes it.
		assertTrue(picker.isFinishing());
		shadowOf(creator).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals("Grace Church", creator.binding.textOrganization.getText().toString());

		creator.binding.editEmailAddress.setText("new.reader@example.org");
		creator.binding.editNewPassword.setText("Psalm-23-Reader");
		creator.binding.editFirstName.setText("New");
		creator.binding.editLastname.setText("Reader");
		creator.binding.buttonCreateAccount.performClick();
		// The loading dialog is an alert dialog too, so the wait skips it and ends on the next
		// dialog that is showing.
		BackEndRule.await(() -> ShadowAlertDialog.getLatestAlertDialog() != creator.loadingDialog
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(creator.getString(org.dortefen.lcmbible.R.string.account_created_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		JSONArray accounts = backEnd.db().getJSONArray("accounts");
		// made stays null if no stored account has the new email, so the getString below would
		// then throw.
		JSONObject made = null;
		for (int i = 0; i < accounts.length(); i++)
			if ("new.reader@example.org".equals(accounts.getJSONObject(i).optString("email")))
				made = accounts.getJSONObject(i);
		assertEquals("New", made.getString("firstName"));
		// The record stores the organization's id, not the name that was shown in the picker.
		assertEquals("gracechurch", made.getString("orgId"));
	}
}
