package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.login.LoginManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FSAccountDetailsActivityTest
{
	@Rule
	public BackEndRule backEnd = new BackEndRule();

	private void signIn(String user, String password)
	{
		BackEndRule.startProgram();
		BackEndRule.signIn(user, password);
	}

	private JSONObject account(String id) throws Exception
	{
		JSONArray accounts = new JSONObject(Files.readString(backEnd.dataDir.resolve("state/db.json"))).getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++)
			if (id.equals(accounts.getJSONObject(i).optString("id")))
				return accounts.getJSONObject(i);
		return null;
	}

	/** The dialog that answers the one just clicked (neither it nor the loading dialog). */
	private static AlertDialog answer(BaseLoginActivity activity, AlertDialog clicked)
	{
		BackEndRule.await(() -> ShadowAlertDialog.getLatestAlertDialog() != activity.loadingDialog && ShadowAlertDialog.getLatestAlertDialog() != clicked
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void editsTheProfileAndMovesToThePickedOrganization() throws Exception
	{
		signIn("demo@example.org", "demo");
		FSAccountDetailsActivity details = Robolectric.buildActivity(FSAccountDetailsActivity.class).setup().get();
		details.editAccount(null);
		FSEditAccountActivity edit = Robolectric.buildActivity(FSEditAccountActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		assertEquals("Demo", edit.binding.editFirstName.getText().toString());

		edit.showOrganizations(null);
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("orgID", "gracechurch").putExtra("name", "Grace Church"));
		edit.binding.editFirstName.setText("Chapel");
		edit.updateAccount(null);
		BackEndRule.await(() -> "gracechurch".equals(OrganizationSettings.Companion.getOrgSetting("OrgSettingsOrgID"))
				&& "Grace Church".equals(OrganizationSettings.Companion.getOrgSetting("OrgSettingsOrgName"))
				&& "Chapel".equals(LoginManager.getInstance().getUserInfo().firstName));

		assertEquals("Chapel", account("u-demo").getString("firstName"));
		assertEquals("gracechurch", account("u-demo").getString("orgId"));
	}

	@Test
	public void aCodeWithoutAPurchaseIsRefusedAndDeletingTheAccountSignsOut() throws Exception
	{
		signIn("member@example.org", "member");
		FSAccountDetailsActivity details = Robolectric.buildActivity(FSAccountDetailsActivity.class).setup().get();
		details.enterCode(null);
		AlertDialog codeDialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) codeDialog.findViewById(org.dortefen.lcmbible.R.id.edit_text)).setText("FREE-BIBLE");
		codeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog refused = answer(details, codeDialog);
		assertTrue(shadowOf(refused).getMessage().toString().contains("FREE-BIBLE"));
		refused.dismiss();

		details.deleteMyAccount(null);
		AlertDialog passwordDialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) passwordDialog.findViewById(org.dortefen.lcmbible.R.id.edit_text)).setText("member");
		passwordDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		answer(details, passwordDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		BackEndRule.await(details::isFinishing);

		assertFalse(LoginManager.getInstance().isLoggedIn());
		assertEquals(null, account("u-church"));
	}

	@Test
	public void changesThePasswordOnlyWhenStrongAndKeepsTheEmailOptions() throws Exception
	{
		signIn("member@example.org", "member");
		FSAccountDetailsActivity details = Robolectric.buildActivity(FSAccountDetailsActivity.class).setup().get();
		details.editAccount(null);
		FSEditAccountActivity edit = Robolectric.buildActivity(FSEditAccountActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// A weak password is refused before anything is sent; a strong one replaces the old.
		edit.binding.editCurrentPassword.setText("member");
		edit.binding.editNewPassword.setText("weakpassword");
		edit.updateAccount(null);
		assertEquals(edit.getString(org.dortefen.lcmbible.R.string.password_required_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("member", account("u-church").getString("password"));
		edit.binding.editNewPassword.setText("Str0ng!Pass");
		edit.updateAccount(null);
		BackEndRule.await(() -> edit.binding.editNewPassword.getText().length() == 0);
		assertEquals("Str0ng!Pass", account("u-church").getString("password"));

		// E-mail options: the server's list with the user's choices; a tap changes the choice there.
		details.emailOptions(null);
		FSAccountEmailOptionsActivity options = Robolectric.buildActivity(FSAccountEmailOptionsActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
		BackEndRule.await(() -> options.listView.getCount() == 2);
		assertTrue(options.listView.isItemChecked(0));
		shadowOf(options.listView).performItemClick(0);
		BackEndRule.await(() -> {
			try { return Files.readString(backEnd.dataDir.resolve("state/db.json")).contains("\"news\":false"); }
			catch (java.io.IOException e) { throw new AssertionError(e); }
		});
	}
}
