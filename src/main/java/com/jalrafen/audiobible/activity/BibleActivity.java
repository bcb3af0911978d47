/*
 * Hosts the Bible player screen: a player fragment and a player menu fragment inside a drawer
 * layout. onCreate sets up the views, registers one local receiver under seven broadcast names,
 * optionally checks the server for newer Bible content, and then handles the starting intent.
 * processIntent routes intents by action to the player fragment, both at launch and when later
 * intents arrive in onNewIntent. The receiver shows toasts for login, logout and sync events while
 * the app is in the foreground, and onDestroy unregisters it. A back press closes the drawer
 * first, then lets the player fragment take it, and only then falls back to the default.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.drawerlayout.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.Toast;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bible.RelatedMaterial;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.fragment.PlayerFragment;
import com.jalrafen.audiobible.fragment.PlayerMenuFragment;
import com.jalrafen.audiobible.login.appcontent.BibleAppContentItem;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BibleActivity extends BaseActivity
{
	/**
	 * Intent action handled by processIntent; the POSITION_START and POSITION_END extras carry
	 * BiblePosition parcelables.
	 */
	public static final String ACTION_NEW_POSITION = "newPosition";
	public static final String POSITION_START = "positionStart";
	public static final String POSITION_END = "positionEnd";

	/**
	 * Action whose extras give a playlist UUID plus section and item indexes; each index defaults
	 * to 0 when absent.
	 */
	public static final String ACTION_NEW_PLAYLIST = "newPlaylist";
	public static final String PLAYLIST_UUID = "playlistUUID";
	public static final String PLAYLIST_SECTION = "playlistSection";
	public static final String PLAYLIST_SECTION_ITEM = "playlistSectionItem";

	/**
	 * Action with no extras that tells the player fragment to leave playlist mode.
	 */
	public static final String ACTION_EXIT_PLAYLIST = "exitPlaylist";


	private PlayerFragment _playerFragment;
	private PlayerMenuFragment _playerMenuFragment;

	private DrawerLayout _drawerLayout;

	private Logger _logger;
	/**
	 * Creates the logger on first use; the anonymous callbacks and dialog listeners below also go
	 * through this getter.
	 */
	private Logger getLogger(){
		if( _logger == null ){
			_logger = LoggerFactory.getLogger(BibleActivity.class);
		}
		return _logger;
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);

		// All setup, including receiver registration and intent handling, runs only when the
		// activity is not already finishing.
		if( !this.isFinishing() ) {
			setContentView(R.layout.activity_bible);

			this.setTitle("");

			// screenName is a field inherited from BaseActivity.
			screenName = "Bible Player";

			FragmentManager fm = this.getSupportFragmentManager();

			_drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
			// Both fragments are declared in the layout, so they can only be looked up after
			// setContentView.
			_playerFragment = (PlayerFragment) fm.findFragmentById(R.id.player_fragment);
			_playerMenuFragment = (PlayerMenuFragment) fm.findFragmentById(R.id.player_menu_fragment);

			_localBroadcastReceiver = new LocalBroadcastReceiver();

			// LocalBroadcastManager keeps one instance per process, so the instance fetched with
			// this activity in onDestroy is the same one used for registration here.
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(BibleApplication.getContext());
			// Each call adds another filter for the same receiver object; the single
			// unregisterReceiver call in onDestroy removes all seven.
			lbm.registerReceiver(_localBroadcastReceiver, new IntentFilter("UserloggedInNotification"));
			lbm.registerReceiver(_localBroadcastReceiver, new IntentFilter("UserloggedOutNotification"));
			lbm.registerReceiver(_localBroadcastReceiver, new IntentFilter("ContentSyncStartedNotification"));
			lbm.registerReceiver(_localBroadcastReceiver, new IntentFilter("ContentSyncFinishedNotification"));
			lbm.registerReceiver(_localBroadcastReceiver, new IntentFilter("enteredBackground"));
			lbm.registerReceiver(_localBroadcastReceiver, new IntentFilter("enteredForeground"));
			lbm.registerReceiver(_localBroadcastReceiver, new IntentFilter("storageUnavailable"));

			// The content check only starts the request here, and its result arrives later through
			// the callback, so processIntent runs before any dialog appears.
			checkForNewBibleContent();

			processIntent(this.getIntent());
		}
	}

	private void checkForNewBibleContent(){
		// The check runs only when the user setting is on; it defaults to off.
		if( UserSettings.getBoolean("autoCheckForNewBibleContent", false) ){

			getLogger().info("Bible Activity started. Checking for new Bible content.");

			LoginManager lm = Managers.get(LoginManager.class);
			lm.getAppContentList("application/fs.bible", null, new ManagerHelper.CallbackUIWithResult<List<BibleAppContentItem>>() {
				@Override
				public void onSuccess(List<BibleAppContentItem> result) {
					// The result is dropped if the activity is finishing, because the dialog below
					// needs a live activity, or if the list is null.
					if (!isFinishing() && result != null) {
						Library library = Managers.get(Library.class);
						if (library != null) {
							getLogger().info("Check Bible content returned.");

							boolean bNewContent = false;
							// Stops at the first item that is either missing from the local
							// library or newer than the installed copy; for example, installed
							// version 2 against available version 3 triggers the prompt, while
							// equal versions do not.
							for (BibleAppContentItem availableBibleContent : result) {
								Bible bible = library.getBible(availableBibleContent.getId());
								if (bible == null) {
									bNewContent = true;
									getLogger().info("New Bible content available.");
									break;
								} else if (bible.getVersion() < availableBibleContent.getVersionNumber()) {
									bNewContent = true;
									getLogger().info("New Bible content available.");
									break;
								}
							}
							if (bNewContent) {
								// The dialog offers cancel and view buttons, plus a checkbox that
								// mirrors the auto-check setting so the user can turn it off from
								// here.
								new AlertDialog.Builder(BibleActivity.this)
										.setTitle(getString(R.string.new_bible_content_available_for_download))

										.setOnCancelListener(new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialogInterface) {
												getLogger().info("User didn't want to view the new Bible content.");
											}
										})

										.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialogInterface, int i) {
												getLogger().info("User didn't want to view the new Bible content.");
											}
										})
										.setPositiveButton(getString(R.string.string_view), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialogInterface, int i) {
												getLogger().info("User chose to view the Bible new content.");

												Intent startBiblesIntent = new Intent(BibleActivity.this, BiblesActivity.class);
												// The true extra asks BiblesActivity to open on its
												// available page.
												startBiblesIntent.putExtra("START_WITH_AVAILABLE_PAGE", true);
												BibleActivity.this.startActivity(startBiblesIntent);
											}
										})
										.setMultiChoiceItems(
												new String[]{getString(R.string.user_settings_general_category_auto_bible_check)},
												new boolean[]{UserSettings.getBoolean("autoCheckForNewBibleContent", false)},
												new DialogInterface.OnMultiChoiceClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which, boolean isChecked) {
														// Each toggle writes the setting immediately,
														// whichever button closes the dialog.
														UserSettings.setBoolean("autoCheckForNewBibleContent", isChecked);
													}
												})
										.show();
							}
						}
					}
				}

				@Override
				public void onError(int nErrorCode, String error) {
					getLogger().warn(String.format(Locale.US, "Error checking for new Bible content: %d : %s", nErrorCode, error));
				}
			});
		}
	}



	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		// Short-circuit order matters: an open drawer consumes the press, then the player fragment
		// may consume it, and only when neither does the default back behaviour run.
		if( !hideNavigationDrawer() && !_playerFragment.onBackPressed() ) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// A reused activity instance receives later actions here, and they are handled the same
		// way as the launch intent.
		processIntent(intent);
	}

	private void processIntent(Intent intent){
		String action = intent.getAction();
		// Intents without an action, such as a plain launch, are ignored.
		if( action != null ) {
			if( action.equals(ACTION_NEW_POSITION) ) {
				// POSITION_START must be present, because when no end is given its verse field is
				// read directly.
				BiblePosition positionStart = intent.getParcelableExtra(POSITION_START);
				BiblePosition positionEnd = intent.getParcelableExtra(POSITION_END);
				// Without an end position the start verse is selected.
				int selected = 0;
				if (positionEnd == null) {
					selected = positionStart.verse;
				}
				_playerFragment.jumpToPosition(positionStart, positionEnd, selected);
			} else if (action.equals(ACTION_NEW_PLAYLIST)) {
				String playlistUUID = intent.getStringExtra(PLAYLIST_UUID);
				// Missing section or item extras fall back to index 0.
				int playlistSection = intent.getIntExtra(PLAYLIST_SECTION, 0);
				int playlistSectionItem = intent.getIntExtra(PLAYLIST_SECTION_ITEM, 0);
				_playerFragment.jumpToPlaylist(playlistUUID, playlistSection, playlistSectionItem);
			} else if (action.equals(ACTION_EXIT_PLAYLIST)) {
				_playerFragment.exitPlaylist();
			}
		}
	}

	private class LocalBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			// Every registered filter names an action, so the value is one of the seven strings;
			// storageUnavailable has no case, and the background and foreground cases do nothing.
			switch( action ){
				case "UserloggedInNotification":
					// Toasts are shown only while the app is not in the background.
					if( !BibleApplication.isInBackground() ) {
						String emailAddress = intent.getStringExtra("UserLoggedinEventEmailAddress");
						// A missing email extra becomes an empty string, so the toast never shows
						// the text null.
						if( emailAddress == null ) emailAddress = "";
						Toast.makeText(BibleActivity.this, getString(R.string.user_logged_in_toast, emailAddress), Toast.LENGTH_SHORT).show();
					}
					break;
				case "UserloggedOutNotification":
					if( !BibleApplication.isInBackground() ) {
						// The logout toast reads the same extra key as the login toast.
						String emailAddress = intent.getStringExtra("UserLoggedinEventEmailAddress");
						if( emailAddress == null ) emailAddress = "";
						Toast.makeText(BibleActivity.this, getString(R.string.user_logged_out_toast, emailAddress), Toast.LENGTH_SHORT).show();
					}
					break;
				case "ContentSyncStartedNotification":
					if( !BibleApplication.isInBackground() ) {
						Toast.makeText(BibleActivity.this, getString(R.string.syncing_content_started_toast), Toast.LENGTH_SHORT).show();
					}
					break;
				case "ContentSyncFinishedNotification":
					if( !BibleApplication.isInBackground() ) {
						Boolean contentUpdated = intent.getBooleanExtra("ContentSyncUpdatedField", false);
						Toast.makeText(BibleActivity.this, getString(R.string.syncing_content_finished_toast), Toast.LENGTH_SHORT).show();
					}
					break;
				case "enteredBackground":
					break;
				case "enteredForeground":
					break;

			}
		}
	}
	private LocalBroadcastReceiver _localBroadcastReceiver;


	@Override
	protected void onDestroy() {
		super.onDestroy();

		// This resolves to the same process-wide manager used for registration in onCreate.
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.unregisterReceiver(_localBroadcastReceiver);
	}

	/**
	 * Returns true only when this call opened the drawer, and false when it was already open.
	 */
	public boolean showNavigationDrawer(){
		boolean bResult = false;
		if( !_drawerLayout.isDrawerOpen(Gravity.LEFT) ) {
			_drawerLayout.openDrawer(Gravity.LEFT);
			bResult = true;
		}
		return bResult;
	}

	/**
	 * Returns true only when it closed an open drawer, which onBackPressed treats as the press
	 * being consumed.
	 */
	public boolean hideNavigationDrawer(){
		boolean bResult = false;
		if( _drawerLayout.isDrawerOpen(Gravity.LEFT) ) {
			_drawerLayout.closeDrawer(Gravity.LEFT);
			bResult = true;
		}
		return bResult;
	}


	public void setBibleRelatedMaterials( List<RelatedMaterial> relatedMaterials ) {
		_playerMenuFragment.setBibleRelatedMaterials(relatedMaterials);
	}

	public void setBookRelatedMaterials( List<RelatedMaterial> relatedMaterials, BiblePosition biblePosition ) {
		_playerMenuFragment.setBookRelatedMaterials(relatedMaterials, biblePosition);
	}
}
