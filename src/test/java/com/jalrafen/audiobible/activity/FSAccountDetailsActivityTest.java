/*
 * Drives the account screens end to end against the test back end: each test signs a user in,
 * opens the account details screen through the side menu's header, then checks both the screen's
 * state and the server's stored data. Shared helpers open the screen, tap views, look up a stored
 * account by id, and wait for the dialog that replies to a click. Every Robolectric activity is
 * built from the intent the previous screen started, so the calls have to follow the order in
 * which the screens would open. The demo user is stored as "u-demo" and the member user as
 * "u-church".
 */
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
import com.jalrafen.audiobible.fragment.PlayerMenuFragment;
import com.jalrafen.audiobible.login.LoginManager;

import org.dortefen.lcmbible.R;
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

	/** Starts the program, signs in and opens the account screen by the side menu's account header. */
	private static FSAccountDetailsActivity openAccount(String user, String password)
	{
		// The home screen must be running before signing in, because the side menu fragment read
		// on the next line belongs to it.
		MainActivity main = BackEndRule.startHome();
		BackEndRule.signIn(user, password);
		((PlayerMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.player_menu_fragment)).logoHeaderBinding.rootLayout.performClick();
		// The header click only records a start intent; building the details activity from that
		// same intent gives it the extras the menu passed.
		return Robolectric.buildActivity(FSAccountDetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** Taps the button of the shown layout. */
	private static void tap(Activity activity, int id)
	{
		activity.findViewById(id).performClick();
	}

	private JSONObject account(String id) throws Exception
	{
		// Reads the back end's stored data and scans its "accounts" array one entry at a time.
		JSONArray accounts = backEnd.db().getJSONArray("accounts");
		// optString gives an empty string for an entry without an "id", so such entries never
		// match and never throw.
		for (int i = 0; i < accounts.length(); i++)
			if (id.equals(accounts.getJSONObject(i).optString("id")))
				return accounts.getJSONObject(i);
		// Null means no stored account has the id, which the deletion test relies on.
		return null;
	}

	/** The dialog that answers the one just clicked (neither it nor the loading dialog). */
	private static AlertDialog answer(BaseLoginActivity activity, AlertDialog clicked)
	{
		// Loading and reply dialogs are told apart by object identity, so a dialog that is still
		// showing is not taken for the answer; the isShowing check skips one that was created and
		// already dismissed.
		BackEndRule.await(() -> ShadowAlertDialog.getLatestAlertDialog() != activity.loadingDialog && ShadowAlertDialog.getLatestAlertDialog() != clicked
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void editsTheProfileAndMovesToThePickedOrganization() throws Exception
	{
		// The demo user's data is stored under "u-demo", which the checks at the end read back.
		FSAccountDetailsActivity details = openAccount("demo@example.org", "demo");
		tap(details, R.id.buttonEdit);
		FSEditAccountActivity edit = Robolectric.buildActivity(FSEditAccountActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
		// The edit screen opens with a dialog on top, which is dismissed before its fields are
		// used.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		assertEquals("Demo", edit.binding.editFirstName.getText().toString());

		tap(edit, R.id.textOrganization);
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		// Hands back the result a picker would give, with extras "orgID" and "name", without
		// running the picker itself.
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("orgID", "gracechurch").putExtra("name", "Grace Church"));
		edit.binding.editFirstName.setText("Chapel");
		tap(edit, R.id.buttonUpdateAccount);
		// The update runs in the background; the wait ends only once the organization id, its name
		// and the cached first name all hold the new values.
		BackEndRule.await(() -> "gracechurch".equals(OrganizationSettings.Companion.getOrgSetting("OrgSettingsOrgID"))
				&& "Grace Church".equals(OrganizationSettings.Companion.getOrgSetting("OrgSettingsOrgName"))
				&& "Chapel".equals(LoginManager.getInstance().getUserInfo().firstName));

		// Checks the server's copy, not just the app's cache, so the update must really have
		// reached the back end.
		assertEquals("Chapel", account("u-demo").getString("firstName"));
		assertEquals("gracechurch", account("u-demo").getString("orgId"));
	}

	@Test
	public void aCodeWithoutAPurchaseIsRefusedAndDeletingTheAccountSignsOut() throws Exception
	{
		// The member account is stored under "u-church", which is checked again after the
		// deletion.
		FSAccountDetailsActivity details = openAccount("member@example.org", "member");
		tap(details, R.id.buttonCode);
		AlertDialog codeDialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) codeDialog.findViewById(org.dortefen.lcmbible.R.id.edit_text)).setText("FREE-BIBLE");
		codeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// answer skips both the code dialog and the loading dialog, so the returned dialog is the
		// server's refusal, whose message repeats the code.
		AlertDialog refused = answer(details, codeDialog);
		assertTrue(shadowOf(refused).getMessage().toString().contains("FREE-BIBLE"));
		refused.dismiss();

		tap(details, R.id.buttonDeleteMyAccount);
		AlertDialog passwordDialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) passwordDialog.findViewById(org.dortefen.lcmbible.R.id.edit_text)).setText("member");
		passwordDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The first reply to the password dialog is a confirmation, and its positive button
		// carries out the deletion.
		answer(details, passwordDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Closing the details screen is the last visible step of signing out after the deletion.
		BackEndRule.await(details::isFinishing);

		assertFalse(LoginManager.getInstance().isLoggedIn());
		// Null from account shows the server no longer holds the member's record.
		assertEquals(null, account("u-church"));
	}

	@Test
	public void changesThePasswordOnlyWhenStrongAndOpensTheEmailAndSyncOptions() throws Exception
	{
		FSAccountDetailsActivity details = openAccount("member@example.org", "member");
		tap(details, R.id.buttonEdit);
		FSEditAccountActivity edit = Robolectric.buildActivity(FSEditAccountActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// A weak password is refused before anything is sent; a strong one replaces the old.
		edit.binding.editCurrentPassword.setText("member");
		edit.binding.editNewPassword.setText("weakpassword");
		// The weak password is refused before anything is sent, so the dialog exists right after
		// the tap with no wait, and the stored password remains "member".
		tap(edit, R.id.buttonUpdateAccount);
		assertEquals(edit.getString(org.dortefen.lcmbible.R.string.password_required_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("member", account("u-church").getString("password"));
		edit.binding.editNewPassword.setText("Str0ng!Pass");
		tap(edit, R.id.buttonUpdateAccount);
		// The new-password field is cleared only after a successful update, which makes an empty
		// field the signal to stop waiting.
		BackEndRule.await(() -> edit.binding.editNewPassword.getText().length() == 0);
		assertEquals("Str0ng!Pass", account("u-church").getString("password"));

		// E-mail options: the server's list with the user's choices; a tap changes the choice there.
		tap(details, R.id.buttonEmailOptions);
		FSAccountEmailOptionsActivity options = Robolectric.buildActivity(FSAccountEmailOptionsActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
		// The list fills from the server, so the wait holds until both options have arrived.
		BackEndRule.await(() -> options.listView.getCount() == 2);
		assertTrue(options.listView.isItemChecked(0));
		shadowOf(options.listView).performItemClick(0);
		// Files.readString throws a checked IOException, which a BooleanSupplier lambda cannot
		// throw, so it is rethrown as an AssertionError; the wait ends once the stored state holds
		// news as false after the first option is unchecked.
		BackEndRule.await(() -> {
			try { return Files.readString(backEnd.dataDir.resolve("state/db.json")).contains("\"news\":false"); }
			catch (java.io.IOException e) { throw new AssertionError(e); }
		});

		tap(details, R.id.buttonSyncOptions);
		// For sync options only the target class of the started intent is checked; that screen is
		// never built.
		assertEquals(SyncSettingsActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theMenusSignOutItemSignsOutAndClosesTheScreen()
	{
		FSAccountDetailsActivity details = openAccount("member@example.org", "member");
		// performIdentifierAction returns true only when the menu holds and handles the sign-out
		// item.
		assertTrue(details.toolbar.getMenu().performIdentifierAction(R.id.login_action_select, 0));
		BackEndRule.await(details::isFinishing);
		assertFalse(LoginManager.getInstance().isLoggedIn());
	}
}
