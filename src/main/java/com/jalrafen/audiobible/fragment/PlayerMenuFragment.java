/*
 * Builds and runs the navigation drawer menu beside the player in the host MainActivity.
 * onCreateView binds the views by hand, and onViewCreated wires clicks, binds the sleep timer
 * service and fills the list. populateMenu rebuilds the whole sectioned list from the billing
 * products, the stored Bible extensions, the current verse and the resource flags, then shows only
 * the social buttons the organization menu names. Taps reach onItemClick by row id and open
 * activities, web pages, dialogs or share sheets. Listeners registered with the app's managers in
 * onAttach call populateMenu again when login, billing, extensions, downloads, playback or
 * settings change, and onDestroy removes them.
 */
package com.jalrafen.audiobible.fragment;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.activity.AboutActivity;
import com.jalrafen.audiobible.activity.BibleExtensionCategoriesActivity;
import com.jalrafen.audiobible.activity.DailyReadingsActivity;
import com.jalrafen.audiobible.activity.DownloadAllActivity;
import com.jalrafen.audiobible.activity.FeedbackActivity;
import com.jalrafen.audiobible.activity.GeneralSettingsActivity;
import com.jalrafen.audiobible.activity.LogViewerActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.PurchaseActivity;
import com.jalrafen.audiobible.activity.RemoteMessagingOptionsActivity;
import com.jalrafen.audiobible.activity.TagsActivity;
import com.jalrafen.audiobible.activity.WebActivity;
import com.jalrafen.audiobible.activity.WhatsNewActivity;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.app.DownloadService;
import com.jalrafen.audiobible.app.ServiceConnection;
import com.jalrafen.audiobible.app.SleepTimerService;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bible.RelatedMaterial;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtensionManager;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.menu.DynamicMenu;
import com.jalrafen.audiobible.data.menu.DynamicMenuAction;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.databinding.FragmentPlayerMenuBinding;
import com.jalrafen.audiobible.databinding.PlayerMenuLogoHeaderBinding;
import com.jalrafen.audiobible.databinding.PlayerMenuSocialsFooterBinding;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.LoginManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.InsetsHelper;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.audiobible.util.ShareUtils;
import com.jalrafen.audiobible.widget.SectionedListAdapter;
import com.jalrafen.billing.Product;

import java.util.ArrayList;
import java.util.List;

import org.dortefen.lcmbible.R;

import unnamed.ActivityClickListener;
import unnamed.AppLogger;
import unnamed.CancelClickListener;
import unnamed.DialogOkListener;
import unnamed.SocialLinkClickListener;
import unnamed.ViewBindingErrors;

/**
 * Lifecycle order matters here: onAttach registers listeners and captures mainActivity,
 * onCreateView creates mainBinding, onViewCreated uses both, onDestroyView drops the bindings and
 * service, and onDestroy removes the listeners.
 */
public class PlayerMenuFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Row ids given to SectionedListAdapter.ItemInfo. onItemClick compares the clicked row id
     * against each constant, so the values must stay distinct.
     */
    private final static long BILLING_GROUP = 1000;
    private final static long DAILY_READING_ACTION = 1001;
    private final static long BIBLE_SETTINGS_ACTION = 1002;
    private final static long SLEEP_TIMER_ACTION = 1003;
    private final static long TAGS_ACTION = 1004;
    private final static long HELP_ACTION = 1005;
    private final static long WHATS_NEW_ACTION = 1006;
    private final static long ABOUT_ACTION = 1007;
    private final static long FEEDBACK_ACTION = 1008;
    private final static long SHARE_ACTION = 1009;
    private final static long SHOW_LOG_ACTION = 1010;
    private final static long RESTORE_PURCHASE = 1011;
    private final static long PURCHASE_COMPONENT = 1012;
    private final static long SHOW_ALL_RELATED_MATERIAL_ACTION = 1013;
    private final static long SHOW_CURRENT_VERSE_RELATED_MATERIAL_ACTION = 1014;
    private final static long VERIFY_RELATED_MATERIAL_ACTION = 1015;
    private final static long SHOW_NOTIFICATIONS_SETTINGS = 1016;
    private final static long SHOW_DOWNLOAD_ALL_ACTION = 1017;
    private final static long SHOW_BUSINESS_DIRECTORY_ACTION = 1018;
    private final static long TOGGLE_SMART_TRACK_ACTION = 1019;

    /**
     * Set only by onCreateView and reset to null in onDestroyView. populateMenu returns early
     * while it is null.
     */
    public FragmentPlayerMenuBinding mainBinding;
    public PlayerMenuLogoHeaderBinding logoHeaderBinding;
    public PlayerMenuSocialsFooterBinding socialsFooterBinding;

    /**
     * Set in onAttach only when the host is a MainActivity. Most intents, the service binding and
     * the drawer closing go through it.
     */
    public MainActivity mainActivity;

    /**
     * Filled in by the connection callback once the service is connected, so it is null before
     * that and after onDestroyView.
     */
    public SleepTimerService sleepTimerService;

    /**
     * Non-null means a binding is held. onDestroyView and onDestroy both null it after unbinding,
     * so unbindService runs at most once per binding.
     */
    public ServiceConnection sleepTimerConnection;

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // Every row tap is routed to onItemClick, which dispatches on the row id.
        mainBinding.playerMenuListView.setOnItemClickListener(this);

        logoHeaderBinding = mainBinding.playerMenuLogoHeader;
        // The header's behaviour lives in ActivityClickListener and is selected by the byte code
        // passed here.
        logoHeaderBinding.rootLayout.setOnClickListener(new ActivityClickListener(this, (byte) 7));

        socialsFooterBinding = mainBinding.playerMenuSocialsFooter;

        // Lets the footer take the window insets into account so the social buttons sit clear of
        // the system bars.
        InsetsHelper.applyWindowInsets(socialsFooterBinding.playerMenuSocialsFooter, false, true);

        // Bind service to local field for this fragment
        sleepTimerConnection = new ServiceConnection() {
            // The cast only holds if SleepTimerService returns its SleepTimerServiceBinder from
            // onBind.
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                SleepTimerService.SleepTimerServiceBinder binder = (SleepTimerService.SleepTimerServiceBinder)service;
                sleepTimerService = binder.service;
            }
        };

        // The binding is made on the activity, not the fragment, so it must be released with
        // mainActivity.unbindService as onDestroyView and onDestroy do. BIND_AUTO_CREATE creates
        // the service if it is not yet running.
        Intent sleepTimerIntent = new Intent(mainActivity, SleepTimerService.class);
        mainActivity.bindService(sleepTimerIntent, sleepTimerConnection, Context.BIND_AUTO_CREATE);

        // Runs after the binding fields above are assigned, because populateMenu needs mainBinding
        // and socialsFooterBinding, and updateLoginHeader needs logoHeaderBinding.
        populateMenu();
        updateLoginHeader();
    }

    /**
     * Starts the given activity and closes the drawer.
     * @param data a Intent representing the new Activity to start.
     */
    @Override
    public final void startActivity(Intent data) {
        // Every activity the menu opens goes through this override, so the drawer closes after
        // each launch. Branches that do not start an activity, such as restore purchases, close it
        // themselves.
        super.startActivity(data);

        mainActivity.closeDrawerIfOpen();
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Each removal mirrors a registration in onAttach. The same null checks on the singletons
        // keep removal from failing when a manager was never created.
        if (LoginManager.getInstance() != null) {
            LoginManager.getInstance().removeEventSync(loginSync);
        }

        if (BillingManager.getInstance() != null) {
            BillingManager.getInstance().removeEventSync(billingSync);
        }

        if (BibleExtensionManager.getInstance() != null) {
            BibleExtensionManager.getInstance().removeEventSync(extensionSync);
        }

        UserSettings.removeEventSync(settingsSync);
        SleepTimerService.notifier.removeSync(sleepTimerSync);
        DownloadService.notifier.removeSync(downloadSync);
        PlaybackPositionNotifier.instance.removeSync(playbackSync);

        if (Library.getInstance() != null) {
            Library.getInstance().removeEventSync(librarySync);
        }

        // The connection is normally released in onDestroyView; this covers one still held here.
        if (sleepTimerConnection != null) {
            // Uses the activity that made the binding, matching the bindService call in
            // onViewCreated.
            mainActivity.unbindService(sleepTimerConnection);
            sleepTimerConnection = null;
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        // Once the view is gone these are null, so populateMenu and updateLoginHeader become
        // no-ops. This matters because the listeners stay registered until onDestroy and may still
        // fire.
        mainBinding = null;
        logoHeaderBinding = null;
        socialsFooterBinding = null;

        // The service reference is cleared with the connection so nothing keeps calling a service
        // that has been unbound.
        if (sleepTimerConnection != null) {
            mainActivity.unbindService(sleepTimerConnection);
            sleepTimerConnection = null;
            sleepTimerService = null;
        }
    }

    /**
     * True while the fragment is attached to a context. Every event callback checks this before
     * rebuilding, because populateMenu calls requireActivity, which throws when detached.
     */
    public final boolean isContextAvailable() {
        return getContext() != null;
    }

    /**
     * Older screens hand over the related materials they found. The menu reads related content
     * from BibleExtensionManager itself, so these only rebuild it.
     */
    public final void setBibleRelatedMaterials(List<RelatedMaterial> relatedMaterials) {
        if (isContextAvailable()) {
            populateMenu();
        }
    }

    /**
     * Like setBibleRelatedMaterials, it ignores both arguments. The position populateMenu uses
     * comes from UserSettings, not from biblePosition.
     */
    public final void setBookRelatedMaterials(List<RelatedMaterial> relatedMaterials, BiblePosition biblePosition) {
        if (isContextAvailable()) {
            populateMenu();
        }
    }

    /**
     * Each call builds a fresh adapter and fills up to three sections in order: purchases, related
     * content, settings. One list object is cleared and refilled for each section. The result
     * replaces the list view's adapter, and then the social footer is reset.
     */
    public final void populateMenu() {
        // A finishing activity or a missing view binding means there is nothing to draw into.
        if (requireActivity().isFinishing() || mainBinding == null) {
            return;
        }

        SectionedListAdapter adapter = new SectionedListAdapter(mainActivity);
        adapter.showHeaderAsFooter = true;

        List<SectionedListAdapter.ItemInfo> list = new ArrayList<>();

        // Purchase UI
        if (BibleApplication.getInstance().getResources().getBoolean(R.bool.show_purchase_flow)) {
            BillingManager manager = Managers.get(BillingManager.class);
            List<Product> availableProducts = manager.getAvailableProducts();

            // The purchase entry needs at least one available product. The restore entry is added
            // whenever the section is shown.
            if (!availableProducts.isEmpty()) {
                list.add(new SectionedListAdapter.ItemInfo(getString(R.string.purchase_menu_option_string), R.drawable.ic_in_app_purchases, PURCHASE_COMPONENT));
            }

            list.add(new SectionedListAdapter.ItemInfo(getString(R.string.restore_purchases_menu_option_string), R.drawable.ic_restore_outline, RESTORE_PURCHASE));

            adapter.addSection(getString(R.string.purchase_content_menu_section_string), list);
        }

        // Related Material UI
        BiblePosition currentlySelectedBibleVerse = UserSettings.getObject("currentlySelectedBibleVerse", BiblePosition.class);
        if (AppSettings.Companion.getBoolean("showrelatedbibleextensionsinmenu")) {
            // Check whether any extensions are stored at all
            BibleExtensionManager extensionManager = BibleExtensionManager.getInstance();
            boolean hasExtensions = false;
            // Counts the rows in the extensions table. For example, a count of 0 leaves
            // hasExtensions false and no related content section. The try-with-resources closes
            // the cursor even if reading fails.
            if (extensionManager.databaseAvailable) {
                try (Cursor cursor = extensionManager.getDatabaseHelper().getReadableDatabase().rawQuery("select count(*) from extensions", null)) {
                    cursor.moveToFirst();
                    hasExtensions = cursor.getInt(0) > 0;
                }
            }

            if (hasExtensions) {
                // Show 'related material for all bible content' item regardless of where we are in the bible
                list.clear();
                list.add(new SectionedListAdapter.ItemInfo(getString(R.string.all), R.drawable.ic_uc_tree, SHOW_ALL_RELATED_MATERIAL_ACTION));

                // Show 'related material for current position' if it is available
                if ((currentlySelectedBibleVerse != null) && BibleExtensionManager.getInstance().isContentAvailableForPosition(currentlySelectedBibleVerse)) {
                    list.add(new SectionedListAdapter.ItemInfo(currentlySelectedBibleVerse.toFormalName(), R.drawable.ic_uc_tree, SHOW_CURRENT_VERSE_RELATED_MATERIAL_ACTION));
                }

                adapter.addSection(getString(R.string.related_content_string), list);
            }
        }

        // Reset again, because the list may still hold purchase or related content rows.
        list.clear();

        // Bible UI
        list.add(new SectionedListAdapter.ItemInfo(getString(R.string.settings), R.drawable.ic_settings_outline, BIBLE_SETTINGS_ACTION));
        list.add(new SectionedListAdapter.ItemInfo(getString(R.string.sleep_timer_title), R.drawable.ic_sleep_timer_24, SLEEP_TIMER_ACTION));
        list.add(new SectionedListAdapter.ItemInfo(getString(R.string.notifications_title), R.drawable.ic_notifications_outline, SHOW_NOTIFICATIONS_SETTINGS));
        list.add(new SectionedListAdapter.ItemInfo(getString(R.string.player_menu_help), R.drawable.ic_help_outline, HELP_ACTION));
        list.add(new SectionedListAdapter.ItemInfo(getString(R.string.player_menu_whats_new), R.drawable.ic_guide_outline, WHATS_NEW_ACTION));
        list.add(new SectionedListAdapter.ItemInfo(getString(R.string.about), R.drawable.ic_info_outline, ABOUT_ACTION));
        list.add(new SectionedListAdapter.ItemInfo(getString(R.string.player_menu_feedback), R.drawable.ic_feedback_outline, FEEDBACK_ACTION));
        list.add(new SectionedListAdapter.ItemInfo(getString(R.string.player_menu_share), R.drawable.ic_uc_share, SHARE_ACTION));

        // The business directory entry appears only when the URL resource is non-empty, since
        // TextUtils.isEmpty is true for "".
        if (!TextUtils.isEmpty(getString(R.string.business_dir_url))) {
            list.add(new SectionedListAdapter.ItemInfo(getString(R.string.player_menu_business_directory), R.drawable.ic_business_directory, SHOW_BUSINESS_DIRECTORY_ACTION));
        }

        // This section reuses the settings string as its heading.
        adapter.addSection(getString(R.string.settings), list);

        // Replacing the adapter redraws the whole menu, which is why each event handler can simply
        // call populateMenu.
        mainBinding.playerMenuListView.setAdapter(adapter);


        if (socialsFooterBinding != null) {

            // All four buttons are hidden first so a link that has left the organization menu
            // disappears on the next rebuild.
            socialsFooterBinding.playerMenuFacebookButtonContainer.setVisibility(View.GONE);
            socialsFooterBinding.playerMenuTwitterButtonContainer.setVisibility(View.GONE);
            socialsFooterBinding.playerMenuInstagramButtonContainer.setVisibility(View.GONE);
            socialsFooterBinding.playerMenuYoutubeButtonContainer.setVisibility(View.GONE);

            final DynamicMenu socialDynamicMenu = OrganizationSettings.socialLinksDynamicMenu;

            // With no menu or no actions, all four buttons stay hidden.
            if (socialDynamicMenu != null && socialDynamicMenu.getActions() != null) {

                for (final DynamicMenuAction action : socialDynamicMenu.getActions()) {

                    // Names are matched without regard to case, and unknown names are skipped. If
                    // a name occurs twice, the later listener replaces the earlier one because
                    // setOnClickListener keeps only the last listener set.
                    if (action.action.equalsIgnoreCase("facebook")) {
                        socialsFooterBinding.playerMenuFacebookButtonContainer.setVisibility(View.VISIBLE);
                        socialsFooterBinding.playerMenuFacebookButton.setOnClickListener(new SocialLinkClickListener(this, action, (byte) 0));
                    }
                    else if (action.action.equalsIgnoreCase("twitter")) {
                        socialsFooterBinding.playerMenuTwitterButtonContainer.setVisibility(View.VISIBLE);
                        socialsFooterBinding.playerMenuTwitterButton.setOnClickListener(new SocialLinkClickListener(this, action, (byte) 1));
                    }
                    else if (action.action.equalsIgnoreCase("instagram")) {
                        socialsFooterBinding.playerMenuInstagramButtonContainer.setVisibility(View.VISIBLE);
                        socialsFooterBinding.playerMenuInstagramButton.setOnClickListener(new SocialLinkClickListener(this, action, (byte) 2));
                    }
                    else if (action.action.equalsIgnoreCase("youtube")) {
                        socialsFooterBinding.playerMenuYoutubeButtonContainer.setVisibility(View.VISIBLE);
                        socialsFooterBinding.playerMenuYoutubeButton.setOnClickListener(new SocialLinkClickListener(this, action, (byte) 3));
                    }
                }
            }
        }
    }

    /**
     * Shows the signed-in user's display name, or the sign-in prompt otherwise. It does nothing
     * once the view is destroyed.
     */
    public final void updateLoginHeader()
    {
        if (logoHeaderBinding != null)
        {
            if (LoginManager.getInstance().isLoggedIn())
            {
                logoHeaderBinding.playerMenuLogoHeaderTextView.setText(LoginManager.getInstance().getCurrentUser().displayName);
            }
            else
            {
                logoHeaderBinding.playerMenuLogoHeaderTextView.setText(R.string.guide_sign_in);
            }
        }
    }

    /**
     * Called when an item in the list is clicked or tapped.
     * @param parent The AdapterView where the click happened.
     * @param view The view.
     * @param position The position of the view in the adapter.
     * @param id The row id of the item that was clicked.
     */
    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A chain of id comparisons. An id that matches no branch does nothing.
        if (id == BILLING_GROUP) {
            if (mainBinding.playerMenuListView.getItemAtPosition(position) instanceof RelatedMaterialItemInfo) {
                BillingManager manager = Managers.get(BillingManager.class);
                // Related material items are not supported
                throw null;
            }
        } else if (id == DAILY_READING_ACTION) {
            startActivity(new Intent(mainActivity, DailyReadingsActivity.class));
        } else if (id == BIBLE_SETTINGS_ACTION) {
            startActivity(new Intent(mainActivity, GeneralSettingsActivity.class));
        } else if (id == SLEEP_TIMER_ACTION) {
            // Defaults to 0 when no playback state has been saved. The bottom sheet receives it as
            // given.
            int playbackState = UserSettings.getInt("currentPlaybackState", 0);
            SleepTimerBottomSheet.Companion.show(getParentFragmentManager(), playbackState);
        } else if (id == TAGS_ACTION) {
            startActivity(new Intent(mainActivity, TagsActivity.class));
        } else if (id == HELP_ACTION) {
            // WebActivity is handed the page through the "title" and "url" extras. The business
            // directory branch uses the same keys.
            final String url = requireActivity().getString(R.string.help_url);
            final String title = getString(R.string.player_menu_help);
            final Intent webViewIntent;
            webViewIntent = new Intent(mainActivity, WebActivity.class);
            webViewIntent.putExtra("title", title);
            webViewIntent.putExtra("url", url);
            startActivity(webViewIntent);
        } else if (id == WHATS_NEW_ACTION) {
            startActivity(new Intent(mainActivity, WhatsNewActivity.class));
        } else if (id == ABOUT_ACTION) {
            startActivity(new Intent(mainActivity, AboutActivity.class));
        } else if (id == SHOW_LOG_ACTION) {
            startActivity(new Intent(mainActivity, LogViewerActivity.class));
        } else if (id == PURCHASE_COMPONENT) {
            // Re-checks the same resource flag that decided whether the item was listed.
            if (BibleApplication.getInstance().getResources().getBoolean(R.bool.show_purchase_flow)) {
                startActivity(new Intent(mainActivity, PurchaseActivity.class));
            }
        } else if (id == RESTORE_PURCHASE) {
            // A signed-in user restores at once with the flag true. Otherwise a yes/no dialog asks
            // them to log in, and its yes handler is chosen by the byte code given to
            // DialogOkListener.
            if (Managers.get(LoginManager.class).isLoggedIn()) {
                BillingManager manager = Managers.get(BillingManager.class);
                manager.restorePurchases(true);
            }
            else {
                new AlertDialog.Builder(mainActivity)
                        .setTitle(mainActivity.getString(R.string.login_to_app_account_dialog_title))
                        .setMessage(mainActivity.getString(R.string.login_to_restore_dialog_msg_string))
                        .setNegativeButton(getString(R.string.no), new CancelClickListener((byte) 5))
                        .setPositiveButton(getString(R.string.yes), new DialogOkListener(this, (byte) 3))
                        .create()
                        .show();
            }

            // No activity is started on this path, so the drawer is closed here instead of in
            // startActivity.
            mainActivity.closeDrawerIfOpen();
        } else if (id == FEEDBACK_ACTION) {
            startActivity(new Intent(mainActivity, FeedbackActivity.class));
        } else if (id == SHARE_ACTION) {
            // title and url both read shareAppLink, so the anchor's href and the trailing
            // paragraph carry the same link, while the anchor text is shareAppLinkText.
            final String title = getString(R.string.shareAppLink);
            final String text = getString(R.string.shareAppLinkText);
            final String url = getString(R.string.shareAppLink);
            String htmlText = "<a href=\"" + title + "\">" + text + "</a></br></br>" + "<p>" + url + "</p>";
            // Fallback for share targets without HTML: the share text, a newline, then the link.
            String plainText = getString(R.string.shareAppLinkText) + "\n" + getString(R.string.shareAppLink);

            String imageUrl = getString(R.string.shareAppImageLink);
            // The image tag is added only for a valid URL. An empty image resource leaves the HTML
            // without a picture.
            if (NetworkUtils.isValidUrl(imageUrl)) {
                htmlText += "<br/>" + "<img src='" + imageUrl + "' border='2' alt='" + getString(R.string.app_name_full) +"' />";
            }

            String htmlMessage = "<html><body>" + htmlText + "</body></html>";
            String subject = getString(R.string.shareAppLinkSubject);

            // ShareUtils receives both the plain and HTML forms together with the subject and
            // chooser title.
            ShareUtils.share(requireContext(), plainText, htmlMessage, subject, getString(R.string.share_app_chooser_msg));
        } else if (id == SHOW_NOTIFICATIONS_SETTINGS) {
            // Uses getContext rather than mainActivity. Both refer to the same host while the
            // fragment is attached.
            startActivity(new Intent(getContext(), RemoteMessagingOptionsActivity.class));
        } else if (id == SHOW_DOWNLOAD_ALL_ACTION) {
            startActivity(new Intent(mainActivity, DownloadAllActivity.class));
        } else if (id == SHOW_BUSINESS_DIRECTORY_ACTION) {
            final String url = requireActivity().getString(R.string.business_dir_url);
            final String title = getString(R.string.player_menu_business_directory);
            final Intent webViewIntent;
            webViewIntent = new Intent(mainActivity, WebActivity.class);
            webViewIntent.putExtra("title", title);
            webViewIntent.putExtra("url", url);
            startActivity(webViewIntent);
        } else if ((id == SHOW_ALL_RELATED_MATERIAL_ACTION) || (id == SHOW_CURRENT_VERSE_RELATED_MATERIAL_ACTION)) {
            // Both related content rows share this branch. showAll is true only for the "all" row.
            boolean showAll = (id == SHOW_ALL_RELATED_MATERIAL_ACTION);

            // Read again at tap time, so it reflects the current selection even if that changed
            // after the menu was built.
            BiblePosition currentlySelectedBibleVerse = UserSettings.getObject("currentlySelectedBibleVerse", BiblePosition.class);

            // The "all" row always opens. The current verse row opens only if content still exists
            // for that verse.
            if (showAll || BibleExtensionManager.getInstance().isContentAvailableForPosition(currentlySelectedBibleVerse)) {
                Intent contentActivityIntent = new Intent(getContext(), BibleExtensionCategoriesActivity.class);

                // The position is attached whenever content exists for it, even on the "all" path.
                if (BibleExtensionManager.getInstance().isContentAvailableForPosition(currentlySelectedBibleVerse)) {
                    contentActivityIntent.putExtra("biblePosition", currentlySelectedBibleVerse);
                }

                contentActivityIntent.putExtra("allExtensions", showAll);

                // Title choice: the related content heading for "all", otherwise the verse's
                // formal name if the verse is non-null and non-empty, otherwise no title extra.
                if (showAll) {
                    contentActivityIntent.putExtra("title", getString(R.string.related_content_string));
                }
                else if (currentlySelectedBibleVerse != null && !currentlySelectedBibleVerse.isEmpty()) {
                    contentActivityIntent.putExtra("title", currentlySelectedBibleVerse.toFormalName());
                }

                startActivity(contentActivityIntent);
            }
        } else if (id == VERIFY_RELATED_MATERIAL_ACTION) {
            // No action for this item
        } else if (id == TOGGLE_SMART_TRACK_ACTION) {
            // Switches between tracks 0 and 1. An index of -1 (selection not in the list) or 1
            // picks 0, and any other index picks 1. For example, 0 becomes 1 and 2 becomes 1.
            Bible bible = Library.getInstance().currentBible;
            int index = bible.audioTracks.indexOf(bible.getSelectedAudioTrack());
            bible.selectAudioTrack((index == -1 || index == 1) ? 0 : 1);
        }
    }

    @Override
    public final void onAttach(Context activity) {
        super.onAttach(activity);

        // With any other host, the method logs and returns before registering listeners, and
        // mainActivity stays null.
        if (activity instanceof MainActivity) {
            mainActivity = (MainActivity) activity;
        } else {
            AppLogger.error("Activity should be an instance of MainActivity");
            return;
        }

        // Register for the changes that require the menu to be refreshed
        if (LoginManager.getInstance() != null) {
            LoginManager.getInstance().addEventSync(loginSync);
        }

        if (BillingManager.getInstance() != null) {
            BillingManager.getInstance().addEventSync(billingSync);
        }

        if (BibleExtensionManager.getInstance() != null) {
            BibleExtensionManager.getInstance().addEventSync(extensionSync);
        }

        SleepTimerService.notifier.addSync(sleepTimerSync);
        UserSettings.addEventSync(settingsSync);
        DownloadService.notifier.addSync(downloadSync);
        PlaybackPositionNotifier.instance.addSync(playbackSync);

        if (Library.getInstance() != null) {
            Library.getInstance().addEventSync(librarySync);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, as onCreateView requires.
        View view = inflater.inflate(R.layout.fragment_player_menu, container, false);

        // Bind the views by hand, reporting the first required view that is missing
        int missingId = R.id.player_menu_list_view;
        // The binding is built by hand, checking the required views in a fixed order. missingId or
        // missingFooterId is advanced before each lookup, so a failure reports exactly the id that
        // was not found.
        ListView listView = ViewBindings.findChildViewById(view, R.id.player_menu_list_view);
        if (listView != null) {
            missingId = R.id.player_menu_logo_header;
            View logoHeaderView = ViewBindings.findChildViewById(view, R.id.player_menu_logo_header);
            if (logoHeaderView != null) {
                // The image view must exist but is not kept in the header binding.
                int missingHeaderId = R.id.player_menu_logo_header_image_view;
                if (ViewBindings.findChildViewById(logoHeaderView, R.id.player_menu_logo_header_image_view) == null) {
                    ViewBindingErrors.fail("Missing required view with ID: ".concat(logoHeaderView.getResources().getResourceName(missingHeaderId)));
                    return null;
                }

                missingHeaderId = R.id.player_menu_logo_header_text_view;
                TextView logoHeaderTextView = ViewBindings.findChildViewById(logoHeaderView, R.id.player_menu_logo_header_text_view);
                if (logoHeaderTextView == null) {
                    ViewBindingErrors.fail("Missing required view with ID: ".concat(logoHeaderView.getResources().getResourceName(missingHeaderId)));
                    return null;
                }

                // The header root must be a ConstraintLayout for this cast to succeed.
                PlayerMenuLogoHeaderBinding logoHeader = new PlayerMenuLogoHeaderBinding((ConstraintLayout) logoHeaderView, logoHeaderTextView);

                View socialsFooterView = ViewBindings.findChildViewById(view, R.id.player_menu_socials_footer);
                if (socialsFooterView != null) {
                    int missingFooterId = R.id.player_menu_facebook_button;
                    ImageButton facebookButton = ViewBindings.findChildViewById(socialsFooterView, R.id.player_menu_facebook_button);
                    if (facebookButton != null) {
                        missingFooterId = R.id.player_menu_facebook_button_container;
                        ConstraintLayout facebookContainer = ViewBindings.findChildViewById(socialsFooterView, R.id.player_menu_facebook_button_container);
                        if (facebookContainer != null) {
                            missingFooterId = R.id.player_menu_instagram_button;
                            ImageButton instagramButton = ViewBindings.findChildViewById(socialsFooterView, R.id.player_menu_instagram_button);
                            if (instagramButton != null) {
                                missingFooterId = R.id.player_menu_instagram_button_container;
                                ConstraintLayout instagramContainer = ViewBindings.findChildViewById(socialsFooterView, R.id.player_menu_instagram_button_container);
                                if (instagramContainer != null) {
                                    missingFooterId = R.id.player_menu_twitter_button;
                                    ImageButton twitterButton = ViewBindings.findChildViewById(socialsFooterView, R.id.player_menu_twitter_button);
                                    if (twitterButton != null) {
                                        missingFooterId = R.id.player_menu_twitter_button_container;
                                        ConstraintLayout twitterContainer = ViewBindings.findChildViewById(socialsFooterView, R.id.player_menu_twitter_button_container);
                                        if (twitterContainer != null) {
                                            missingFooterId = R.id.player_menu_youtube_button;
                                            ImageButton youtubeButton = ViewBindings.findChildViewById(socialsFooterView, R.id.player_menu_youtube_button);
                                            if (youtubeButton != null) {
                                                missingFooterId = R.id.player_menu_youtube_button_container;
                                                ConstraintLayout youtubeContainer = ViewBindings.findChildViewById(socialsFooterView, R.id.player_menu_youtube_button_container);
                                                if (youtubeContainer != null) {
                                                    // Reached only when all eight footer views were
                                                    // found.
                                                    PlayerMenuSocialsFooterBinding socialsFooter = new PlayerMenuSocialsFooterBinding((LinearLayout) socialsFooterView,
                                                            facebookButton, facebookContainer, instagramButton, instagramContainer,
                                                            twitterButton, twitterContainer, youtubeButton, youtubeContainer);
                                                    // The inflated root must be a ConstraintLayout.
                                                    ConstraintLayout rootLayout = (ConstraintLayout) view;
                                                    mainBinding = new FragmentPlayerMenuBinding(rootLayout, listView, logoHeader, socialsFooter);
                                                    return rootLayout;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Reports the last id tried. For example, a missing Instagram container leaves
                    // missingFooterId set to player_menu_instagram_button_container.
                    ViewBindingErrors.fail("Missing required view with ID: ".concat(socialsFooterView.getResources().getResourceName(missingFooterId)));
                    return null;
                }
                // Reached when the footer view itself is missing, so that id is reported below. A
                // missing list view or header leaves the id set earlier in missingId.
                missingId = R.id.player_menu_socials_footer;
            }
        }
        // ViewBindingErrors.fail receives the resource name of the missing id. The method returns
        // null after it.
        ViewBindingErrors.fail("Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
        return null;
    }

    /**
     * Each login event refreshes both the header text and the menu, but only while the fragment is
     * attached.
     */
    public final LoginManagerHelper.LoginEventSync loginSync = new LoginManagerHelper.LoginEventSync() {
        @Override
        public void onLoggedIn() {
            if (PlayerMenuFragment.this.isContextAvailable()) {
                updateLoginHeader();
                populateMenu();
            }

        }

        @Override
        public void onLoggedOut() {
            if (PlayerMenuFragment.this.isContextAvailable()) {
                updateLoginHeader();
                populateMenu();
            }
        }

        @Override
        public void onUserChanged() {
            if (PlayerMenuFragment.this.isContextAvailable()) {
                updateLoginHeader();
                populateMenu();
            }
        }
    };

    /**
     * Purchases, restores and product loads can change which purchase rows appear, so every
     * billing event triggers a rebuild.
     */
    public final BillingManager.BillingManagerEventSync billingSync = new BillingManager.BillingManagerEventSync() {
        @Override
        public void onPurchaseSucceeded(Product product, String userMessage) {
            if (PlayerMenuFragment.this.isContextAvailable()) {
                populateMenu();
            }
        }

        @Override
        public void onPurchaseFailed(Product product, String userMessage) {
            if (PlayerMenuFragment.this.isContextAvailable()) {
                populateMenu();
            }
        }

        @Override
        public void onPurchasesRestored() {
            if (PlayerMenuFragment.this.isContextAvailable()) {
                populateMenu();
            }
        }

        @Override
        public void onProductsLoaded() {
            if (PlayerMenuFragment.this.isContextAvailable()) {
                populateMenu();
            }
        }
    };

    /**
     * A change in the stored extensions can add or remove the related content section.
     */
    public final BibleExtensionManager.BibleExtensionEventSync extensionSync = new BibleExtensionManager.BibleExtensionEventSync() {
        @Override
        public void onChanged() {
            if (PlayerMenuFragment.this.isContextAvailable()) {
                populateMenu();
            }
        }
    };

    /**
     * Built with a null title, icon 0 and id 0. In this file it is used only in the instanceof
     * test in onItemClick.
     */
    public static class RelatedMaterialItemInfo extends SectionedListAdapter.ItemInfo {
        protected RelatedMaterialItemInfo() {
            super(null, 0, 0L);
        }
    }

    /**
     * Start, stop and expiry of the sleep timer each trigger a rebuild.
     */
    public final SleepTimerService.SleepTimerServiceEventSync sleepTimerSync = new SleepTimerService.SleepTimerServiceEventSync() {
        @Override
        public void onTimerStarted() {
            if (PlayerMenuFragment.this.isContextAvailable()) {
                populateMenu();
            }
        }

        @Override
        public void onTimerStopped() {
            if (PlayerMenuFragment.this.isContextAvailable()) {
                populateMenu();
            }
        }

        @Override
        public void onTimerExpired() {
            if (PlayerMenuFragment.this.isContextAvailable()) {
                populateMenu();
            }
        }
    };

    /**
     * Finished downloads trigger a menu rebuild.
     */
    public final DownloadService.DownloadServiceEventSync downloadSync = new DownloadService.DownloadServiceEventSync() {
        @Override
        public void onDownloadFinished(String id) {
            if (PlayerMenuFragment.this.isContextAvailable()) {
                populateMenu();
            }
        }

        @Override
        public void onBulkDownloadFinished() {
            if (PlayerMenuFragment.this.isContextAvailable()) {
                // The bulk download flag is cleared only when the fragment is attached. A detached
                // fragment leaves it set.
                UserSettings.setBoolean("bulkDownloadInitiated", false);
                populateMenu();
            }
        }
    };

    /**
     * Only setting names that begin with the given prefix cause a rebuild, and all other names are
     * ignored. name must be non-null for startsWith.
     */
    public final UserSettings.Companion.UserSettingsEventSync settingsSync = new UserSettings.Companion.UserSettingsEventSync() {
        @Override
        public void onSettingChanged(String name) {
            if (PlayerMenuFragment.this.isContextAvailable() && name.startsWith("cbatkr")) {
                populateMenu();
            }
        }
    };

    /**
     * Rebuilding on each notification re-reads the selected verse, so the current verse related
     * item follows playback.
     */
    public final PlaybackPositionNotifier.PlaybackPositionEventSync playbackSync = new PlaybackPositionNotifier.PlaybackPositionEventSync() {
        @Override
        public void onNotify() {
            if (PlayerMenuFragment.this.isContextAvailable()) {
                populateMenu();
            }
        }
    };

    /**
     * Selecting another Bible triggers a rebuild.
     */
    public final Library.LibraryEventSync librarySync = new Library.LibraryEventSync() {
        @Override
        public void onBibleSelected() {
            if (PlayerMenuFragment.this.isContextAvailable()) {
                populateMenu();
            }
        }
    };
}
