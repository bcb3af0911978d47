/*
 * Carries out menu actions tapped in a DynamicMenuFragment by turning an action string and its
 * value into activity launches, dialogs, purchases or playback. performAction screens the action
 * (enabled, login, required SKU) and picks an AuthenticationState. performActionForState uses that
 * state to choose the plain, success or failure action/value pair, after checking the active date
 * and any URL exchange. Semicolon-separated values go through performFacebookAction,
 * performTwitterAction or performWebAction, which open one target or show a chooser whose listener
 * is handed this handler. resumePlayback and openPlaylist build MainActivity intents from saved
 * playback state or a playlist section, and playlistLoading keeps openPlaylist from starting a
 * second background lookup. Every launch goes through the fragment, so it must be attached to an
 * activity.
 */
package com.jalrafen.audiobible.fragment

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.WindowManager
import android.webkit.URLUtil
import androidx.core.net.toUri
import com.jalrafen.audiobible.activity.BiblesActivity
import com.jalrafen.audiobible.activity.DailyReadingsActivity
import com.jalrafen.audiobible.activity.FSAccountDetailsActivity
import com.jalrafen.audiobible.activity.FSLoginOrgPickerActivity
import com.jalrafen.audiobible.activity.FeedbackActivity
import com.jalrafen.audiobible.activity.ItemsListActivity
import com.jalrafen.audiobible.activity.LoginActivity
import com.jalrafen.audiobible.activity.MainActivity
import com.jalrafen.audiobible.activity.MediaPlayerActivity
import com.jalrafen.audiobible.activity.OnDemandStoreActivity
import com.jalrafen.audiobible.activity.PurchaseActivity
import com.jalrafen.audiobible.activity.ResourceStoreActivity
import com.jalrafen.audiobible.activity.ResourceStoreCategoriesActivity
import com.jalrafen.audiobible.activity.ResourceStoreItemDetailsActivity
import com.jalrafen.audiobible.activity.SermonsActivity
import com.jalrafen.audiobible.activity.TrackersActivity
import com.jalrafen.audiobible.activity.WebActivity
import com.jalrafen.audiobible.activity.WebPopupActivity
import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.data.appcatalog.AppCatalogCollectionActivity
import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.data.billing.BillingManager
import com.jalrafen.audiobible.data.billing.PackageData
import com.jalrafen.audiobible.data.menu.DynamicMenuAction
import com.jalrafen.audiobible.data.parser.FeedType
import com.jalrafen.audiobible.data.resources.ResourceManager
import com.jalrafen.audiobible.data.settings.AppSettings
import com.jalrafen.audiobible.data.settings.OrganizationSettings
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.databinding.DialogEditTextBinding
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.login.RegisteredItem
import com.jalrafen.audiobible.login.UserNotLoggedInException
import com.jalrafen.audiobible.manager.ManagerHelper
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.AnalyticsTracker
import com.jalrafen.audiobible.util.NetworkUtils
import com.jalrafen.audiobible.util.VerseUtils
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.concurrent.thread
import org.dortefen.lcmbible.R
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import unnamed.ChangePasswordTask
import unnamed.DialogClickListener
import unnamed.FacebookProfileClickListener
import unnamed.PlaylistLookupRunnable
import unnamed.WebSelectionClickListener

/**
 * Holds the fragment whose activity, inflater and launcher every action uses, and is handed to the
 * dialog listeners built below.
 */
class DynamicMenuActionHandler(val fragment: DynamicMenuFragment) {
    /**
     * Chooses which pair performActionForState reads. Authenticated uses authSuccessAction and
     * authSuccessValue, Failed uses authFailAction and authFailValue, and None uses action and
     * value.
     */
    enum class AuthenticationState {
        Authenticated,
        Failed,
        None
    }

    val logger: Logger = LoggerFactory.getLogger(DynamicMenuActionHandler::class.java)
    /**
     * Set to true just before openPlaylist starts a background playlist lookup. While it is true,
     * openPlaylist starts no further lookup.
     */
    var playlistLoading = false

    /**
     * Screens an action before running it. Disabled actions are dropped, and the login screen
     * replaces any login-only action while logged out. A non-empty requiredSku leads to
     * Authenticated when it is already owned, otherwise to a login check whose result picks
     * Authenticated or Failed. A null or empty SKU leads to None.
     */
    fun performAction(action: DynamicMenuAction) {
        // Check and see if this item is supposed to be hidden.
        if (!action.enabled) {
            return
        }

        // Check and see if the action requires a login and if the user are logged in.
        if (action.loginRequired && !LoginManager.getInstance().isLoggedIn()) {
            fragment.startActivity(Intent(fragment.requireActivity(), LoginActivity::class.java))
            return
        }

        // Check and see if this action has a sku associated with it.  If so, ensure the user is
        // logged in before allowing access to that action.
        action.requiredSku?.let {
            // An empty SKU skips this block and falls through to the None state at the end.
            if (it.isNotEmpty()) {
                if (BillingManager.getInstance().isOwned(it)) {
                    performActionForState(action, AuthenticationState.Authenticated)
                } else {
                    // Shown while the login check runs; both callback paths dismiss it before
                    // continuing.
                    val dialog = DynamicMenuDialogs.createLoadingDialog(
                        fragment.requireActivity(), fragment.layoutInflater, fragment.getString(R.string.please_wait_msg)
                    )

                    LoginManager.getInstance().requireLogin(
                        it,
                        object : ManagerHelper.CallbackWithResult<RegisteredItem?> {
                            override fun onError(errorCode: Int, message: String) {
                                dialog.dismiss()
                                performActionForState(action, AuthenticationState.Failed)
                            }

                            override fun onSuccess(resultObject: RegisteredItem?) {
                                dialog.dismiss()

                                // A successful call that returns no registered item still counts
                                // as a failed authentication.
                                if (resultObject != null) {
                                    performActionForState(action, AuthenticationState.Authenticated)
                                } else {
                                    performActionForState(action, AuthenticationState.Failed)
                                }
                            }
                        }
                    )
                }

                // Stops here so the None path below does not also run; the action continues only
                // from the callbacks above.
                return
            }
        }

        // No sku is required for this action.
        performActionForState(action, AuthenticationState.None)
    }

    /**
     * Runs an action for the given state. A null action is ignored, an action that is not yet
     * active shows its message, and an action needing a URL exchange is rerun with the exchanged
     * URL. Otherwise the resolved action string picks one branch below.
     */
    fun performActionForState(action: DynamicMenuAction?, state: AuthenticationState) {
        if (action == null) return

        // Validate if we are on or after the active date.
        val activeAfter = action.activeAfter

        // The action runs only when now is at or after activeAfter. For example, activeAfter at
        // 10:00 with now at 09:59 shows activeAfterMessage and stops.
        if (activeAfter != null) {
            val now = ZonedDateTime.now(
                ZoneId.of(TimeZone.getDefault().id)
            ).toInstant()

            if (!(now.isAfter(activeAfter) || now == activeAfter)) {
                // Trigger the activeAfterMessage but don't continue.
                val builder = AlertDialog.Builder(fragment.requireActivity())
                builder
                    .setMessage(action.activeAfterMessage)
                    .setPositiveButton(R.string.ok, null)
                    .show()

                return
            }
        }

        // Check and see if we need to perform a url exchange.
        if (action.urlExchange) {
            // The exchange runs as a task on the login manager and reports through the callback
            // below. Without a network, the same callback receives an error directly.
            val helper: ManagerHelper<*, *> = LoginManager.getInstance()
            val callback = object : ManagerHelper.CallbackUIWithResult<String?> {
                override fun onError(errorCode: Int, message: String) {
                    // The action is not performed when the exchange fails.
                }

                // Rebuilds the action field by field, with the exchanged URL as value and
                // urlExchange cleared, then reruns it with the same state. Clearing the flag keeps
                // the rerun from requesting another exchange. Only value changes, so in the
                // Authenticated or Failed state the data still comes from the auth values.
                override fun onSuccess(resultObject: String?) {
                    // Create a new action with the new URL.
                    val actionSC = DynamicMenuAction().also { actionCopy ->
                        actionCopy.required = action.required
                        actionCopy.title = action.title
                        actionCopy.description = action.description
                        actionCopy.image = action.image
                        actionCopy.imageDark = action.imageDark
                        actionCopy.action = action.action
                        actionCopy.style = action.style
                        actionCopy.fallback = action.fallback
                        actionCopy.readability = action.readability
                        actionCopy.requiredSku = action.requiredSku
                        actionCopy.authSuccessAction = action.authSuccessAction
                        actionCopy.authSuccessValue = action.authSuccessValue
                        actionCopy.authFailAction = action.authFailAction
                        actionCopy.authFailValue = action.authFailValue
                        actionCopy.placeholder = action.placeholder
                        actionCopy.placeholderImage = action.placeholderImage
                        actionCopy.trackerTag = action.trackerTag
                        actionCopy.enabled = action.enabled
                        actionCopy.hideIfOwned = action.hideIfOwned
                        actionCopy.showIfOwned = action.showIfOwned
                        actionCopy.animate = action.animate
                        actionCopy.animateRepeat = action.animateRepeat
                        actionCopy.loginRequired = action.loginRequired
                        actionCopy.urlExchangeType = action.urlExchangeType
                        actionCopy.jumpToSection = action.jumpToSection
                        actionCopy.compact = action.compact
                        actionCopy.activeAfterMessage = action.activeAfterMessage
                        actionCopy.activeAfter = action.activeAfter
                        actionCopy.playlistTimeStamp = action.playlistTimeStamp
                        actionCopy.restorePurchasesOnCompletion =
                            action.restorePurchasesOnCompletion
                        actionCopy.autoActionId = action.autoActionId
                        actionCopy.popup = action.popup
                        actionCopy.hideWebNav = action.hideWebNav

                        actionCopy.urlExchange = false
                        actionCopy.value = resultObject
                    }

                    performActionForState(actionSC, state)
                }
            }

            // The offline error reaches the callback's onError, which does nothing, so the action
            // is simply not run.
            if (NetworkUtils.isNetworkAvailable()) {
                ManagerHelper.runTask(
                    ChangePasswordTask(helper, action.urlExchangeType, action.value, callback, 5.toByte()),
                    false
                )
            } else {
                helper.postError(
                    callback,
                    1000,
                    BibleApplication.getInstance().getString(R.string.network_not_available)
                )
            }

            // When an exchange is needed, the action continues only from the exchange callback.
            return
        }

        // Resolve the correct action/value combination from the incoming auth state.
        val actionStr: String?
        actionStr = when (state) {
            AuthenticationState.Authenticated -> {
                action.authSuccessAction
            }

            AuthenticationState.Failed -> {
                action.authFailAction
            }

            else -> {
                action.action
            }
        }

        val style = action.style
        val data: String?

        data = when (state) {
            AuthenticationState.Authenticated -> {
                action.authSuccessValue
            }

            AuthenticationState.Failed -> {
                action.authFailValue
            }

            else -> {
                action.value
            }
        }

        // Passed to openPlaylist as the URL for a background playlist lookup.
        val fallbackAction = action.fallback
        val title = action.title
        val readability = action.readability

        // Log analytics events for the selected menu item before performing the action.
        try {
            LoginManager.getInstance()

            // Both events prefer trackerTag. Without one, the tracker event logs the resolved
            // action string and the menu event logs the plain value. Any exception is swallowed so
            // logging never stops the action.
            AnalyticsTracker.getInstance().logEvent(
                0L, "tracker", if (!TextUtils.isEmpty(
                        action.trackerTag
                    )
                ) action.trackerTag else actionStr, null
            )

            AnalyticsTracker.getInstance().logEvent(
                0L, "menu", if (!TextUtils.isEmpty(
                        action.trackerTag
                    )
                ) action.trackerTag else action.value, null
            )
        } catch (ignored: Exception) {
        }

        // Each branch handles one action string; a null string or one with no branch does nothing.
        when (actionStr) {
            null -> {
            }

            "change-org" -> {
                // Only change the org association for the logged in user.
                if (!LoginManager.getInstance().isLoggedIn() || data == null || data.isBlank()) {
                    // A logged-out user and blank org data both get the same login-required
                    // message.
                    AlertDialog.Builder(fragment.requireActivity()).setMessage(fragment.getString(R.string.login_required_to_change_org_title)).setPositiveButton(R.string.ok, null).show()
                } else {
                    // The update is requested only when the new org ID differs, ignoring case,
                    // from the stored OrgSettingsOrgID. For example, "ABC" against a stored "abc"
                    // does nothing.
                    if (LoginManager.getInstance().isLoggedIn() && !data.equals(
                            OrganizationSettings.getOrgSetting("OrgSettingsOrgID"),
                            ignoreCase = true
                        )
                    ) {
                        val dialog =
                            DynamicMenuDialogs.createLoadingDialog(fragment.requireActivity(), fragment.layoutInflater, fragment.getString(R.string.updating_msg))
                        val finalData = data

                        // Every outcome, including the not-logged-in exception, only dismisses the
                        // loading dialog.
                        try {
                            LoginManager.getInstance().requestOrgUpdate(
                                finalData,
                                object : ManagerHelper.CallbackWithResult<Boolean?> {
                                    override fun onError(errorCode: Int, message: String) {
                                        dialog.dismiss()
                                    }

                                    override fun onSuccess(resultObject: Boolean?) {
                                        dialog.dismiss()
                                    }

                                }
                            )
                        } catch (ex: UserNotLoggedInException) {
                            dialog.dismiss()
                        }
                    }
                }
            }

            "feed-news", "feed-news-category", "feed-schedule", "feed-schedule-category", "feed-subcategories", "feed-video", "feed-video-category", "feed-audio", "feed-audio-category" -> {
                // Null or blank feed data opens nothing. Otherwise the action string picks the
                // FeedType sent to ItemsListActivity with the title, style and readability.
                if (data != null && data.isNotBlank()) {
                    val feedType = when (actionStr) {
                        "feed-news" -> FeedType.NEWS
                        "feed-audio" -> FeedType.MEDIA_AUDIO
                        "feed-video" -> FeedType.MEDIA_VIDEO
                        "feed-schedule-category" -> FeedType.SCHEDULE_CATEGORY
                        "feed-audio-category" -> FeedType.MEDIA_AUDIO_CATEGORY
                        "feed-subcategories" -> FeedType.SUB_CATEGORIES
                        "feed-video-category" -> FeedType.MEDIA_VIDEO_CATEGORY
                        "feed-schedule" -> FeedType.SCHEDULE
                        "feed-news-category" -> FeedType.NEWS_CATEGORY
                        else -> FeedType.UNKNOWN
                    }

                    if (feedType != FeedType.UNKNOWN) {
                        val feedIntent = Intent(fragment.requireActivity(), ItemsListActivity::class.java)
                        feedIntent.putExtra("feed", data)
                        feedIntent.putExtra("title", title)
                        feedIntent.putExtra("type", feedType)
                        feedIntent.putExtra("style", style)
                        feedIntent.putExtra("readability", readability)
                        fragment.startActivity(feedIntent)
                    }
                }
            }

            "player" -> {
                resumePlayback()
            }

            "show-bible-picker" -> {
                // Playback is resumed in MainActivity before the Bible picker is started.
                resumePlayback()
                fragment.startActivity(Intent(fragment.requireActivity(), BiblesActivity::class.java))
            }

            "related_content" -> {
                // Passes the saved selected verse and the related-only flag to the resource store.
                val biblePosition = UserSettings.getObject(
                    "currentlySelectedBibleVerse",
                    BiblePosition::class.java
                )
                val intent = Intent(fragment.requireActivity(), ResourceStoreActivity::class.java)
                intent.putExtra("biblePosition", biblePosition)
                intent.putExtra("showRelatedContentOnly", true)
                fragment.startActivity(intent)
            }


            "feedback" -> {
                val feedbackIntent = Intent(fragment.requireActivity(), FeedbackActivity::class.java)
                fragment.startActivity(feedbackIntent)
            }

            "appcatalog", "appcatalog-all", "appcatalog-purchasable" -> {
                // "appcatalog" sets display_free and display_owned to false.
                // "appcatalog-purchasable" sets only display_owned to true. "appcatalog-all" sets
                // both to true. display_purchasable is true in every case.
                val showPurchasable =
                    actionStr.equals("appcatalog-all", ignoreCase = true) || actionStr.equals(
                        "appcatalog-purchasable",
                        ignoreCase = true
                    )
                val showFree = actionStr.equals("appcatalog-all", ignoreCase = true)
                val nextIntent = Intent(fragment.requireActivity(), PurchaseActivity::class.java)
                var contentDisplayType = AppCatalogCollectionActivity.DisplayType.BibleContent
                    .value

                // Any non-null data switches to the custom display type, with the data split on
                // semicolons as filters. For example, "a;b" gives the filter list [a, b].
                if (data != null) {
                    val parts = data.split(";")
                    contentDisplayType = AppCatalogCollectionActivity.DisplayType.CustomContent
                        .value
                    nextIntent.putStringArrayListExtra(
                        "custom_filter",
                        ArrayList(parts)
                    )
                }

                nextIntent.putExtra("content_display_type", contentDisplayType)
                nextIntent.putExtra("display_free", showFree)
                nextIntent.putExtra("display_owned", showPurchasable)
                nextIntent.putExtra("display_purchasable", true)

                fragment.startActivity(nextIntent)
            }

            "related_content_store", "store_catalog" -> {
                // The useOnDemandCatalog setting chooses between the on-demand store and the
                // resource store opened at the saved selected verse.
                val showOnDemandStore = AppSettings.getBoolean("useOnDemandCatalog")

                if (showOnDemandStore) {
                    val storeIntent = Intent(fragment.requireActivity(), OnDemandStoreActivity::class.java)
                    fragment.startActivity(storeIntent)
                } else {
                    val biblePosition = UserSettings.getObject(
                        "currentlySelectedBibleVerse",
                        BiblePosition::class.java
                    )
                    val intent = Intent(fragment.requireActivity(), ResourceStoreActivity::class.java)
                    intent.putExtra("biblePosition", biblePosition)
                    fragment.startActivity(intent)
                }
            }

            "nowPlaying" -> {
                // Does nothing unless the media view model reports that media is loaded.
                if (!fragment.mediaViewModel.isMediaLoaded()) {
                    return
                }

                val itemDetailsIntent = Intent(fragment.requireActivity(), ResourceStoreItemDetailsActivity::class.java)
                itemDetailsIntent.putExtra("showNowPlaying", true)
                fragment.startActivity(itemDetailsIntent)
            }

            "view-playlist" -> {
                if (data == null || data.isBlank()) {
                    return
                }

                // jumpToSection becomes openPlaylist's index, so -1 and -2 select a section by
                // date there.
                openPlaylist(data, action.jumpToSection, action.playlistTimeStamp, fallbackAction)
            }

            "daily-readings" -> {
                val readingsIntent = Intent(fragment.requireActivity(), DailyReadingsActivity::class.java)
                fragment.startActivity(readingsIntent)
            }

            "view-resource" -> {
                if (data == null || data.isBlank()) {
                    return
                }

                val resourceIntent = Intent(fragment.requireActivity(), ResourceStoreItemDetailsActivity::class.java)
                // Lowercases with a fixed locale so the ID does not change with the device
                // language, for example with the Turkish dotless i.
                resourceIntent.putExtra("resourceID", data.lowercase(Locale.ENGLISH))
                fragment.startActivity(resourceIntent)
            }

            "sermon-playlists" -> {
                // When sermonsArePlaylists is set, the user goes to MainActivity's playlists view
                // and data is ignored. Otherwise non-blank data is required as the sermons package
                // ID.
                val preferPlaylistsForSermons = AppSettings.getBoolean("sermonsArePlaylists")

                if (preferPlaylistsForSermons) {
                    // Jump to the playlists view for the main activity.
                    val showPlaylistsIntent = Intent(fragment.requireActivity(), MainActivity::class.java)
                    showPlaylistsIntent.action = "showPlaylists"
                    fragment.startActivity(showPlaylistsIntent)
                } else {
                    // Launch the sermons activity.
                    if (data == null || data.isBlank()) {
                        return
                    }

                    val sermonsIntent = Intent(fragment.requireActivity(), SermonsActivity::class.java)
                    sermonsIntent.putExtra("PACKAGE_ID", data)
                    sermonsIntent.putExtra("TITLE", title)
                    fragment.startActivity(sermonsIntent)
                }
            }

            "change-language" -> {
                // The app's languages, each named in itself; the chosen one is stored and the app
                // restarts in it, as TvLoginFragment does with TvChangeLanguageActivity's choice.
                val locales = fragment.resources.getStringArray(R.array.tv_languages).map { Locale.forLanguageTag(it) }
                // The tapped index points into locales, because the item names were built from
                // that same list in the same order.
                AlertDialog.Builder(fragment.requireActivity())
                    .setItems(locales.map { it.getDisplayName(it) }.toTypedArray()) { _, which ->
                        UserSettings.setPreferredLocale(locales[which])
                        BibleApplication.restart()
                    }
                    .show()
            }

            "audio", "audio-live" -> {
                // These media branches read value, title and description straight from the action
                // rather than the state-resolved data. The title doubles as the start-time key,
                // and liveFeed is true only for "audio-live".
                val mediaIntent = Intent(fragment.requireActivity(), MediaPlayerActivity::class.java)
                mediaIntent.putExtra("audioURL", action.value)
                mediaIntent.putExtra("mediaTitle", action.title)
                mediaIntent.putExtra("startTimeKey", action.title)
                mediaIntent.putExtra("liveFeed", action.action.equals("audio-live", ignoreCase = true))
                mediaIntent.putExtra("feedDescription", action.description)
                mediaIntent.putExtra("placeHolderURL", action.placeholder)
                mediaIntent.putExtra("placeHolderImageURL", action.placeholderImage)
                mediaIntent.putExtra("placeholderImageName", action.placeholderImageName)
                fragment.startActivity(mediaIntent)
            }

            "video" -> {
                val mediaIntent = Intent(fragment.requireActivity(), MediaPlayerActivity::class.java)
                mediaIntent.putExtra("videoURL", action.value)
                mediaIntent.putExtra("mediaTitle", action.title)
                mediaIntent.putExtra("startTimeKey", action.title)
                mediaIntent.putExtra("placeHolderURL", action.placeholder)
                mediaIntent.putExtra("placeHolderImageURL", action.placeholderImage)
                fragment.startActivity(mediaIntent)
            }

            "promo_code", "lh_promo" -> {
                if (data == null || data.isBlank()) {
                    return
                }

                if (LoginManager.getInstance().isLoggedIn()) {
                    val resourceManager = Managers.get(ResourceManager::class.java)
                    val activity = fragment.requireActivity()
                    // The code reaches the resource provider only when logged in; a null provider
                    // means nothing happens.
                    resourceManager.provider?.handlePromoCodeEntry(
                        data,
                        activity
                    )
                } else {
                    AlertDialog.Builder(fragment.requireActivity()).setMessage(fragment.getString(R.string.login_required_to_access_feature_string)).setPositiveButton(R.string.ok, null).show()
                }
            }

            "ask_for_code" -> {
                // Login is required before any code can be entered.
                if (!LoginManager.getInstance().isLoggedIn()) {
                    AlertDialog.Builder(fragment.requireActivity()).setMessage(fragment.getString(R.string.login_required_to_enter_code)).setPositiveButton(R.string.ok, null).show()
                    return
                }

                // The field is cleared, the dialog is titled with data, and the positive button's
                // listener is handed this handler and the edit text.
                val binding = DialogEditTextBinding.inflate(fragment.layoutInflater)
                val editText = binding.editText
                editText.setText("")

                val builder = AlertDialog.Builder(fragment.requireActivity())
                .setTitle(data)
                .setView(binding.root)
                .setPositiveButton("Code Entry", DialogClickListener(this, editText, 5.toByte()))
                .setNegativeButton(fragment.getString(R.string.cancel), null)

                val dialog = builder.create()
                // Shows the soft keyboard as soon as the dialog opens, so the code can be typed
                // straight away.
                dialog.window!!.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                )
                dialog.show()
            }

            "web" -> {
                if (data == null || data.isBlank()) {
                    return
                }

                // Passes the action's own restore, nav-bar and popup flags; "web-external" below
                // forces an external browser and clears those flags.
                performWebAction(
                    data,
                    title,
                    false,
                    action.restorePurchasesOnCompletion,
                    action.hideWebNav,
                    action.popup
                )
            }

            "web-external" -> {
                if (data == null || data.isBlank()) {
                    return
                }

                performWebAction(data, title, true, false, false, false)
            }

            "login" -> {
                // Logged-in users see their account details and everyone else sees the login
                // screen.
                if (LoginManager.getInstance().isLoggedIn()) {
                    fragment.startActivity(Intent(fragment.requireActivity(), FSAccountDetailsActivity::class.java))
                } else {
                    fragment.startActivity(Intent(fragment.requireActivity(), LoginActivity::class.java))
                }
            }

            "jump" -> {
                val jumpIntent = Intent(fragment.requireActivity(), MainActivity::class.java)
                jumpIntent.action = "newPosition"
                // The reference parsed from data becomes the start position for MainActivity's
                // newPosition action.
                jumpIntent.putExtra("positionStart", (VerseUtils.parseReference(data)))
                fragment.startActivity(jumpIntent)
            }

            "help" -> {
                val helpURL = fragment.getString(R.string.help_url)
                performWebAction(
                    helpURL, fragment.getString(
                        R.string.player_menu_help
                    ), false, false, false, false
                )
            }

            "view-export-ui" -> {
                val exportIntent = Intent(fragment.requireActivity(), MainActivity::class.java)
                exportIntent.action = "showUserContentExport"
                fragment.startActivity(exportIntent)
            }

            "my_purchases" -> {
                val purchasesIntent = Intent(
                    fragment.requireActivity(),
                    ResourceStoreCategoriesActivity::class.java
                )
                fragment.startActivity(purchasesIntent)
            }

            "display-purchase-ui" -> {
                val manager = BillingManager.getInstance()
                val sku = data

                // Data of "store", in any case, opens the purchase screen with hideIfOwned as its
                // SKU extra instead of buying.
                if (sku.equals("store", ignoreCase = true)) {
                    // Display the store purchase UI.
                    val purchaseIntent = Intent(fragment.requireActivity(), PurchaseActivity::class.java)
                    purchaseIntent.putExtra(
                        "SKU", action.hideIfOwned
                    )
                    fragment.startActivity(purchaseIntent)
                    return
                }

                // Load in a map of package data so we can determine the correct sku.
                val packageData = PackageData()
                packageData.loadPackageData(false)
                val map = packageData.idMappings
                val newSku = map[sku]
                val skuToPurchase = if ((null == newSku || newSku.isBlank())) sku else newSku

                // Skip the purchase if they already have access to it.
                if (manager.isOwned(skuToPurchase)) {
                    return
                }

                manager.startPurchase(fragment.requireActivity(), skuToPurchase)
            }

            "change-affiliated-org" -> {
                //Check if user is logged in
                if (!LoginManager.getInstance()
                        .isLoggedIn()
                ) {
                    AlertDialog.Builder(fragment.requireActivity()).setMessage(fragment.getString(R.string.login_required_to_change_org_title)).setPositiveButton(R.string.ok, null).show()
                } else {
                    val intent = Intent(fragment.requireActivity(), FSLoginOrgPickerActivity::class.java)
                    // The org picker is filtered by "getsubs:" plus data, so data "123" gives
                    // "getsubs:123". It is launched through the fragment's activityLauncher rather
                    // than startActivity.
                    intent.putExtra("orgFilter", String.format("getsubs:%s", data))

                    fragment.activityLauncher.launch(intent, null)
                }
            }

            "tracker" -> {
                val trackerIntent = Intent(fragment.requireActivity(), TrackersActivity::class.java)
                fragment.startActivity(trackerIntent)
            }

            "facebook" -> {
                if (data == null || data.isBlank()) {
                    return
                }

                performFacebookAction(data)
            }


            "twitter" -> {
                if (data == null || data.isBlank()) {
                    return
                }

                performTwitterAction(data)
            }

            "youtube" -> {
                if (data == null || data.isBlank()) {
                    return
                }

                // The value is appended as a path on the YouTube site and opened by whatever app
                // handles the link.
                fragment.startActivity(
                    Intent(Intent.ACTION_VIEW, "http://www.youtube.com/$data".toUri())
                )
            }


        }
    }

    fun performFacebookAction(value: String) {
        val fragments = value.split(";")
        if (fragments.isEmpty()) {
            logger.error("Unable to perform Facebook action: value missing.")
        } else if (fragments.size == 2) {
            // First try launching in facebook using one handle, then the other handle.
            try {
                fragment.startActivity(
                    Intent(Intent.ACTION_VIEW, String.format("fb://page/%s", fragments[0]).toUri())
                )
            } catch (originalEx: Exception) {
                // Launch using the main facebook page.
                fragment.startActivity(
                    Intent(
                        Intent.ACTION_VIEW, String.format(
                            "http://facebook.com/%s", fragments[1]
                        ).toUri()
                    )
                )
            }
        } else if (fragments.size % 3 == 0 && (fragments.size / 3) > 1) {
            // Suggests there are more than one set of facebook data provided.  Display a
            // selection dialog to let the user choose what to do.
            val entries = fragments.size / 3
            val browserIds = Array(entries) { "" }
            val appIds = Array(entries) { "" }
            val titles = Array(entries) { "" }

            for (i in 0 until entries) {
                // Group i takes parts 3i, 3i+1 and 3i+2. For example, "a;b;t1;c;d;t2" gives the
                // titles t1 and t2.
                browserIds[i] = fragments[(i * 3) + 0]
                appIds[i] = fragments[(i * 3) + 1]
                titles[i] = fragments[(i * 3) + 2]
            }

            val builder = AlertDialog.Builder(fragment.requireActivity())
            builder
                .setTitle(R.string.facebook_profile_selection_prompt)
                .setItems(titles, FacebookProfileClickListener(this, browserIds, appIds, 1.toByte()))
                .setNegativeButton(R.string.cancel, null)
                .show()
        } else if (fragments.size % 3 == 0) {
            // Suggests there is only one entry.  Do the default logic for the single entry.
            performFacebookAction(fragments[0] + ";" + fragments[1])
        } else {
            logger.error("Unable to perform Facebook action: invalid value '$value'.")
        }
    }

    /**
     * Opens a Twitter profile from a semicolon-separated value. One part is a screen name, tried
     * in the Twitter app and then on twitter.com if that launch throws. Four or more parts form
     * id/title pairs shown in a chooser. Exactly two parts keep only the first as the screen name,
     * and an odd count above one is logged.
     */
    fun performTwitterAction(value: String) {
        val fragments =
            value.split(";")
        if (fragments.isEmpty()) {
            logger.error("Unable to perform Twitter action: value missing.")
        } else if (fragments.size == 1) {
            // First try launching in twitter, then the browser.
            try {
                fragment.startActivity(
                    Intent(
                        Intent.ACTION_VIEW, String.format(
                            "twitter://user?screen_name=%s", value
                        ).toUri()
                    )
                )
            } catch (originalEx: Exception) {
                fragment.startActivity(
                    Intent(
                        Intent.ACTION_VIEW, String.format(
                            "https://twitter.com/%s", value
                        ).toUri()
                    )
                )
            }
        } else if (fragments.size % 2 == 0 && (fragments.size / 2) > 1) {
            // Suggests there are more than one set of twitter data provided.  Display a
            // selection dialog to let the user choose what to do.
            val entries = fragments.size / 2
            val ids = Array(entries) { "" }
            val titles = Array(entries) { "" }
            for (i in 0 until entries) {
                // Pair i takes parts 2i and 2i+1. For example, "a;A;b;B" gives the ids a and b and
                // the titles A and B.
                ids[i] = fragments[(i * 2) + 0]
                titles[i] = fragments[(i * 2) + 1]
            }

            val builder = AlertDialog.Builder(fragment.requireActivity())
            builder
                .setTitle(R.string.twitter_profile_selection_prompt)
                .setItems(titles, DialogClickListener(this, ids, 6.toByte()))
                .setNegativeButton(R.string.cancel, null)
                .show()
        } else if (fragments.size % 2 == 0) {
            // Suggests there is only one entry.  Do the default logic for the single entry.
            performTwitterAction(fragments[0])
        } else {
            logger.error("Unable to perform Twitter action: invalid value '$value'.")
        }
    }

    /**
     * Opens web content, or only shows a network dialog when offline. The value is split on
     * semicolons: one part is a URL, two parts are a URL and a title that replaces the given one,
     * and four or more form a chooser of titles. An odd count above one is logged. A URL that
     * itself contains a semicolon is split as well.
     */
    fun performWebAction(
        value: String,
        title: String?,
        forceExternal: Boolean,
        restorePurchasesOnClose: Boolean,
        hideNavBar: Boolean,
        openInPopup: Boolean
    ) {
        // For web actions we should check my network first and report to the user that they should go elsewhere.
        if (!NetworkUtils.isNetworkAvailable()) {
            NetworkUtils.showNetworkUnavailableDialog(
                fragment.requireActivity(),
                fragment.getString(R.string.unable_to_connect_to_org_website)
            )
            return
        }

        // An empty value is only logged.
        if (value.isEmpty()) {
            logger.error("Unable to perform web action: value missing.")
        } else {
            val fragments =
                value.split(";")
            if (fragments.isEmpty()) {
                logger.error("Unable to perform web action: value missing.")
            } else if (fragments.size == 1) {
                // Auth parameters from the login manager are appended before validation; a URL
                // that fails URLUtil's check is dropped without a message.
                val url = LoginManager.getInstance()?.appendAuthParams(value) ?: value
                if (!URLUtil.isValidUrl(url)) {
                    return
                }

                // Web link.
                if (forceExternal) {
                    // Launch in an external browser.
                    fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } else {
                    // Launch in the internal browser.
                    val bundle = Intent(
                        fragment.requireActivity(),
                        if (openInPopup) WebPopupActivity::class.java else WebActivity::class.java
                    )

                    // The popup flag only chooses WebPopupActivity over WebActivity; the title,
                    // URL and remaining flags travel as extras.
                    bundle.putExtra("title", title)
                    bundle.putExtra("url", url)
                    bundle.putExtra(
                        "RESTORE_PURCHASES_ON_CLOSE", restorePurchasesOnClose
                    )
                    bundle.putExtra("hideNavBar", hideNavBar)
                    fragment.startActivity(bundle)
                }
            } else if (fragments.size % 2 == 0 && (fragments.size / 2) > 1) {
                // Suggests there are more than one set of web data provided.  Display a
                // selection dialog to let the user choose what to do.
                val entries = fragments.size / 2
                val urls = Array(entries) { "" }
                val titles = Array(entries) { "" }

                for (i in 0 until entries) {
                    // Pair i takes parts 2i and 2i+1 as URL and title; the listener receives both
                    // arrays and the same flags.
                    urls[i] = fragments[(i * 2) + 0]
                    titles[i] = fragments[(i * 2) + 1]
                }

                val builder = AlertDialog.Builder(fragment.requireActivity())
                builder
                    .setTitle(R.string.website_selection_prompt)
                    .setItems(
                        titles, WebSelectionClickListener(
                            this,
                            urls,
                            titles,
                            forceExternal,
                            restorePurchasesOnClose,
                            hideNavBar,
                            openInPopup
                        )
                    )
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            } else if (fragments.size % 2 == 0) {
                // Suggests there is only one entry.  Do the default logic for the single entry.
                performWebAction(
                    fragments[0],
                    fragments[1],
                    forceExternal,
                    restorePurchasesOnClose,
                    hideNavBar,
                    openInPopup
                )
            } else {
                logger.error("Unable to perform web action: invalid value '$value'.")
            }
        }
    }

    /**
     * Opens MainActivity where playback left off. A currentPlaybackState of 1 resumes the saved
     * playlist at its stored section and item. Any other state opens the saved Bible position, or
     * a position in the default book when none is saved.
     */
    fun resumePlayback() {
        val intent =
            Intent(fragment.requireActivity(), MainActivity::class.java)

        // Resume playback using the correct playlist if that playlist still exists.
        val state = UserSettings.getInt("currentPlaybackState")

        if (state == 1) {
            intent.action = "newPlaylist"
            val uuid = UserSettings.getString("currentPlaylist")
            val playlist =
                (Managers.get(UserContentManager::class.java)).getPlaylist(uuid.orEmpty())

            // A saved playlist that no longer exists resets the state to 0 and retries, so the
            // second call takes the Bible position path.
            if (null == playlist) {
                UserSettings.setInt("currentPlaybackState", 0)
                resumePlayback()
                return
            }

            // Section and item are stored under keys built from the playlist UUID, such as the
            // UUID followed by "_section".
            val sectionNumber =
                UserSettings.getInt(uuid + "_section")
            val itemNumber = UserSettings.getInt(uuid + "_item")
            intent.putExtra("playlistUUID", uuid)
            intent.putExtra("playlistSection", sectionNumber)
            intent.putExtra("playlistSectionItem", itemNumber)
        } else {
            // Simply go to the new position.
            intent.action = "newPosition"
            var position = UserSettings.getObject(
                "currentBiblePosition",
                BiblePosition::class.java
            )

            // If the user has not yet viewed any bible text, display the first verse of whatever book
            // is marked as the default book.
            if (null == position) {
                // The book comes from the defaultBook setting (0 when unset), with the other two
                // positions at 0.
                position =
                    BiblePosition(AppSettings.getInt("defaultBook", 0), 0, 0)
            }

            intent.putExtra("positionStart", position)
        }

        fragment.startActivity(intent)
    }

    /**
     * Opens a playlist in MainActivity at a chosen section. When the playlist is missing, or its
     * cached copy is older than playlistTimeStamp, a fallback URL is handed to a background lookup
     * instead. indexToUse is a section index, -1 for the day of the year, or -2 for the section
     * whose jumpTag matches today's month-day.
     */
    fun openPlaylist(
        playlistUuid: String,
        indexToUse: Int,
        playlistTimeStamp: Date?,
        fallbackUrl: String?
    ) {
        // requireActivity throws when the fragment is not attached, so a detached fragment ends
        // the call here.
        if (!fragment.isAdded) {
            return
        }

        // Returns without action when no content manager is available.
        val userContentManager =
            (Managers.get(UserContentManager::class.java) as UserContentManager?) ?: return
        val playlist =
            userContentManager.getPlaylist(playlistUuid)

        // A cached copy is stale only when its dateCreated is strictly before the given timestamp.
        if (null != playlist) {
            // Double check the last updated date of the cached playlist.  If it is older than what is
            // listed in the menu item then refresh the playlist as the action was authored against a
            // newer playlist but instead we have an older one already downloaded.
            if (null != playlistTimeStamp && playlist.dateCreated != playlistTimeStamp && !playlist.dateCreated
                    .after(playlistTimeStamp)
            ) {
                // A stale copy is refreshed only when a URL is given and no lookup is pending. The
                // method returns either way, without opening the cached copy. The lookup receives
                // true here and false below, where no cached copy exists.
                if (fallbackUrl != null && !playlistLoading) {
                    playlistLoading = true
                    thread(block = PlaylistLookupRunnable(fallbackUrl, this, true, playlistUuid, indexToUse))
                }

                return
            }
        } else {
            // If there is a fallback url, hand it to a background lookup.
            if (!fallbackUrl.isNullOrEmpty() && !playlistLoading) {
                playlistLoading = true
                thread(block = PlaylistLookupRunnable(fallbackUrl, this, false, playlistUuid, indexToUse))
            }

            return
        }

        // Try to find an exact match for the desired section.
        var selectedSection = -1

        // If we are to select based on date matching, try that first.
        if (indexToUse == -2) {
            // Calendar months are zero-based, hence the +1. For example, March 5 gives the tag
            // "3-5" with no zero padding, compared to each jumpTag ignoring case. No match uses
            // section 0.
            val calendar = Calendar.getInstance()
            val sectionDateTag = (calendar[Calendar.MONTH] + 1).toString() + "-" + calendar[Calendar.DAY_OF_MONTH]
            for (i in playlist.sections.indices) {
                if (sectionDateTag.equals(playlist.sections[i].jumpTag, ignoreCase = true)) {
                    selectedSection = i
                    break
                }
            }

            // If we didn't find a section, use the first section in the playlist.
            if (selectedSection < 0) {
                selectedSection = 0
            }
        } else if (indexToUse == -1) {
            // In leap years after 1582, days after February 29 move back by one so each date keeps
            // its common-year section. March 1 is day 61 in a leap year, becomes 60, and maps to
            // section 59, as day 60 does in a common year. February 29, day 60, also maps to
            // section 59.
            var dayOfYear = Calendar.getInstance()[Calendar.DAY_OF_YEAR]
            val year = Calendar.getInstance()[Calendar.YEAR]
            if (year > 1582 && year % 4 == 0 && ((year % 100) != 0 || (year % 400) == 0) && dayOfYear > 59) {
                dayOfYear -= 1
            }

            // Subtract one from the index because it is a 0 based playlist.
            selectedSection = dayOfYear - 1
        } else {
            // Any other value is used as the section index as given.
            selectedSection = indexToUse
        }

        // See if the section index is outside the boundaries of the collection.
        var section = playlist.getSection(selectedSection)

        // Reduce the selection until we find a section that is visible.
        while (null != section && !section.visibleFrom.hasStarted() && selectedSection > 0) {
            // Steps back toward section 0 while the section exists but its visibleFrom has not
            // started. For example, index 10 with sections 10 and 9 not yet visible and section 8
            // visible ends at 8.
            selectedSection--
            section = playlist.getSection(selectedSection)
        }

        // Refetched because the loop stops at index 0 without testing it, so the check below also
        // covers section 0 and an index with no section.
        section = playlist.getSection(selectedSection)

        // Show the playlist only if the given section is currently visible.
        if (null == section || !section.visibleFrom.hasStarted()) {
            return
        }


        // The playlist opens at the first item of the chosen section.
        val intent =
            Intent(fragment.requireActivity(), MainActivity::class.java)
        intent.action = "newPlaylist"
        intent.putExtra("playlistUUID", playlistUuid)
        intent.putExtra("playlistSection", selectedSection)
        intent.putExtra("playlistSectionItem", 0)
        fragment.startActivity(intent)
    }
}
