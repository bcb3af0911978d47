/*
 * Shows the organization's dynamic menu as a grid and keeps it up to date. updateMenu reads the
 * menu from OrganizationSettings, picks a column count, installs a fresh GridLayoutManager and
 * refills the adapter. It runs from onViewCreated, from each onStart, on login and library events,
 * and on activity results, and does nothing while binding or adapter is null. Listeners are added
 * in onViewCreated and removed in onDestroyView, and the audio helper connects in onStart and
 * disconnects in onStop, so each pair must stay matched.
 */
package com.jalrafen.audiobible.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.GridLayoutManager
import com.jalrafen.audiobible.activity.MainActivity
import com.jalrafen.audiobible.app.AudioServiceHelper
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.menu.DynamicMenu
import com.jalrafen.audiobible.data.menu.DynamicMenuAction
import com.jalrafen.audiobible.data.settings.OrganizationSettings
import com.jalrafen.audiobible.databinding.FragmentDynamicMenuBinding
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.login.LoginManagerHelper
import com.jalrafen.audiobible.messaging.FSMessageProvider
import com.jalrafen.audiobible.util.AnalyticsTracker
import org.dortefen.lcmbible.R
import org.json.JSONObject
import org.slf4j.LoggerFactory

/**
 * Home tab of MainActivity: the organization's dynamic menu (banners, daily verse, sections) as
 * a grid. Taps go to [DynamicMenuActionHandler]; remote notifications of type "menuaction" come in
 * through [handleIntent].
 */
class DynamicMenuFragment : ToolbarAwareFragment(), TabFragment, DynamicMenuGridAdapter.OnActionClickListener {

    /**
     * Reports whether resource audio (not Bible audio) is loaded in the audio service, which the
     * "nowPlaying" action needs.
     */
    class MediaViewModel : ViewModel(), AudioServiceHelper.IAudioServiceHelper {
        val audioServiceHelper = AudioServiceHelper(this, "resourceAudio")

        fun isMediaLoaded(): Boolean = audioServiceHelper.isLoadedSource()

        /**
         * Audio events and connection callbacks are not acted on; the model is only queried
         * through isMediaLoaded.
         */
        override fun onAudioEvent(eventType: String?, sourceId: String?, position: Int, title: String?, sourceUrl: String?, artist: String?) {}

        override fun onConnected() {}
    }

    private val logger = LoggerFactory.getLogger(DynamicMenuFragment::class.java)

    /**
     * Set in onCreateView and cleared in onDestroyView; updateMenu returns early while it is null.
     */
    var binding: FragmentDynamicMenuBinding? = null
    var adapter: DynamicMenuGridAdapter? = null
    val actionHandler = DynamicMenuActionHandler(this)
    /**
     * A plain object, not obtained from a ViewModelProvider, so it lives and dies with this
     * fragment instance.
     */
    val mediaViewModel = MediaViewModel()

    /** Started activities whose result changes the menu (organization picker). */
    val activityLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { updateMenu() }

    private val loginListener = object : LoginManagerHelper.LoginEventSync() {
        override fun onLoginCompleted() {
            updateMenu()
        }

        override fun onLogout() {
            updateMenu()
        }

        // A reloaded organization menu (LoginStatusEvent 5) is reported as a status change.
        override fun onStatusChanged() {
            updateMenu()
        }
    }

    // The daily-verse card reads the current Bible, as the widget does.
    private val libraryListener = object : Library.LibraryEventSync() {
        // Only the items are rebuilt. The layout manager and column count set by updateMenu stay
        // as they were.
        override fun onBibleSelected() {
            adapter?.run {
                rebuildItems()
                notifyDataSetChanged()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentDynamicMenuBinding.inflate(inflater, container)
        this.binding = binding

        val adapter = DynamicMenuGridAdapter(requireActivity())
        adapter.listener = this
        this.adapter = adapter
        binding.dynamicMenuRecyclerView.adapter = adapter
        binding.dynamicMenuRecyclerView.addItemDecoration(
            DynamicMenuGridItemDecoration(resources.getDimensionPixelSize(R.dimen.dynamic_menu_section_item_large_spacing)))

        return binding.root
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        // Registered only once the view exists, because the callbacks touch binding and adapter. A
        // null manager or library simply skips registration.
        LoginManager.getInstance()?.addSync(loginListener)
        Library.getInstance()?.addSync(libraryListener)
        updateMenu()
    }

    override fun onStart() {
        super.onStart()

        mediaViewModel.audioServiceHelper.connect(requireContext(), mediaViewModel)

        // The menu is rebuilt on every start so that ownership and organization changes show.
        updateMenu()
        LoginManager.getInstance()?.checkForOrgUpdates()
    }

    override fun onStop() {
        super.onStop()

        mediaViewModel.audioServiceHelper.disconnect(requireContext())
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // After this, late callbacks such as an activity result reach updateMenu with binding and
        // adapter null, and it returns at once.
        LoginManager.getInstance()?.removeSync(loginListener)
        Library.getInstance()?.removeSync(libraryListener)
        binding = null
        adapter = null
    }

    /**
     * Returning false leaves back handling to the host.
     */
    override fun onBackPressed(): Boolean = false

    fun updateMenu() {
        val binding = binding ?: return
        val adapter = adapter ?: return
        val menu = OrganizationSettings.getDynamicMenu() ?: return
        val layoutStyle = menu.layoutStyle

        // For example, the LARGE style reads dynamic_menu_section_item_large_column_count and any
        // other style reads the normal count. The span lookup receives the same number, so item
        // spans are computed against the grid's actual width.
        val columns = resources.getInteger(
            if (layoutStyle == DynamicMenu.LayoutStyle.LARGE) R.integer.dynamic_menu_section_item_large_column_count
            else R.integer.dynamic_menu_section_item_column_count)
        val layoutManager = GridLayoutManager(requireContext(), columns)
        layoutManager.spanSizeLookup = DynamicMenuGridSpanLookup(adapter, columns)
        binding.dynamicMenuRecyclerView.layoutManager = layoutManager

        // Setters run first, then rebuildItems, then notify. The rebuilt items thus come from the
        // new layout, banners and sections, and the grid redraws only afterwards.
        adapter.setLayout(layoutStyle)
        adapter.setBanners(menu.banners)
        adapter.setSections(menu.sections)
        adapter.rebuildItems()
        adapter.notifyDataSetChanged()
    }

    /**
     * Runs the menu action carried by a remote notification (type "menuaction").
     */
    fun handleIntent(intent: Intent) {
        if (!FSMessageProvider.isRemoteNotification(intent)) {
            return
        }

        val messageDetails = FSMessageProvider.getNotificationData(intent)
        // Cleared so the same notification does not run again.
        intent.action = null

        // The intent's action is already cleared at this point, so unreadable data is logged once
        // and not retried.
        if (messageDetails == null) {
            logger.error("invalid notification data.")
            return
        }

        logger.info(messageDetails.toString())

        // Kotlin's String?.equals is null-safe: a missing type gives false, and "MenuAction" in
        // any letter case matches.
        if (messageDetails["type"].equals("menuaction", ignoreCase = true)) {
            // The whole data map, not just one field, becomes the JSON the action is built from.
            actionHandler.performAction(DynamicMenuAction(JSONObject(messageDetails as Map<*, *>)))
        }

        // A non-empty tracker tag replaces the notification title as the analytics label.
        val trackerTag = messageDetails["tracker-tag"]
        // For example, an absent or empty tracker-tag gives the title as the label, while a
        // tracker-tag of "promo" gives "promo".
        val analyticsLabel = if (!trackerTag.isNullOrEmpty()) trackerTag else messageDetails["title"]
        // Sent for every readable remote notification, whether or not it was a menu action.
        AnalyticsTracker.Tracker().sendEventWithCategory("remote notification", "open", analyticsLabel, 0)
    }

    override fun onActionClicked(action: DynamicMenuAction?) {
        action?.let { actionHandler.performAction(it) }
    }

    /**
     * Routes through MainActivity's own intent processing with the action "showPlaylists". Nothing
     * happens when the fragment is hosted by another activity.
     */
    override fun onRecentPlaylistClicked() {
        (activity as? MainActivity)?.processIntent(Intent("showPlaylists"))
    }
}
