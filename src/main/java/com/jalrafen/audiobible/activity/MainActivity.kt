/*
 * Runs the app's main screen: a bottom bar of six tabs, each owning one fragment in tabFragments,
 * where a tab view's Int tag is that fragment's index in the list. onCreate builds the tabs,
 * restores or picks the selected tab, registers library and login listeners, routes the launching
 * intent through processIntent and requests missing runtime permissions. Later intents and app
 * links go through the same routing: they pick a tab and hand a Bible position or playlist to the
 * player or Playlists fragment. Toolbar and tab bar are shown and hidden by animating spacer
 * margins, and ensureDefaultBibleInstalled downloads or switches to the organization's recommended
 * Bible.
 */
package com.jalrafen.audiobible.activity

import android.Manifest
import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import android.widget.Space
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.jalrafen.audiobible.cast.CastManager
import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.settings.AppSettings
import com.jalrafen.audiobible.data.settings.OrganizationSettings
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.databinding.ActivityMainBinding
import com.jalrafen.audiobible.databinding.LoadingDialogBinding
import com.jalrafen.audiobible.fragment.DynamicMenuFragment
import com.jalrafen.audiobible.fragment.PlayerFragment
import com.jalrafen.audiobible.fragment.PlaylistsFragment
import com.jalrafen.audiobible.fragment.SchedulesFragment
import com.jalrafen.audiobible.fragment.StudyOptionsContainerFragment
import com.jalrafen.audiobible.fragment.TabFragment
import com.jalrafen.audiobible.fragment.UserContentFragment
import com.jalrafen.audiobible.fragment.UserContentRootFragment
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.login.LoginManagerHelper
import com.jalrafen.audiobible.login.appcontent.BibleAppContentItem
import com.jalrafen.audiobible.login.identity.EulaInfo
import com.jalrafen.audiobible.manager.ManagerHelper
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.FileUtils
import com.jalrafen.audiobible.util.InsetsHelper
import com.google.android.play.core.review.ReviewManagerFactory
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.internal.observers.ConsumerSingleObserver
import io.reactivex.rxjava3.internal.operators.single.SingleFromCallable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.FileInputStream
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import org.dortefen.lcmbible.R
import org.slf4j.LoggerFactory
import unnamed.ActivityCallback
import unnamed.AppLanguageChangedEvent
import unnamed.AppLinkResolver
import unnamed.BibleInstallTask
import unnamed.DialogOkListener
import unnamed.EulaResultCallback
import unnamed.MarginAnimationListener
import unnamed.PlaylistDownloadTask
import unnamed.ReviewRequestListener

class MainActivity : BaseActivity() {
	private lateinit var binding: ActivityMainBinding
	private lateinit var tabBar: LinearLayout
	private lateinit var tabBarMarginSpacer: Space
	private lateinit var drawerLayout: DrawerLayout

	private lateinit var homeTab: LinearLayout
	private lateinit var bibleTab: LinearLayout
	private lateinit var playlistsTab: LinearLayout
	private lateinit var schedulesTab: LinearLayout
	private lateinit var studyTab: LinearLayout
	private lateinit var userContentTab: LinearLayout

	/**
	 * The tab view that is currently activated; null until onCreate selects the first tab. Several
	 * methods dereference it with !!, so they assume onCreate has already run.
	 */
	private var selectedTab: View? = null
	/**
	 * Keeps ensureDefaultBibleInstalled from starting a second download. It is set true just
	 * before the content request and cleared on the success, failure and error paths of that flow.
	 */
	private var installingBible: Boolean = false

	/**
	 * Set by processIntent from the "doUpdates" extra and consumed by onStart, which runs
	 * ensureDefaultBibleInstalled once and then clears it.
	 */
	private var pendingUpdates = false

	/**
	 * Built in onCreate; the login listener hides it on logout.
	 */
	private lateinit var loginRequiredPrompt: AlertDialog

	/**
	 * Holds the Bible install subscriptions so that onDestroy can dispose them.
	 */
	private val disposables = CompositeDisposable()

	/**
	 * Recomputes the Study tab's visibility whenever the library reports a change in its Bible
	 * list.
	 */
	private val libraryListener = object : Library.LibraryEventSync() {
		override fun onBibleListChanged() { run {
			updateStudyTabVisibility()
		} }
	}
	/**
	 * A completed login triggers the check for the organization's recommended Bible.
	 */
	private val loginListener = object : LoginManagerHelper.LoginEventSync() {
		override fun onLoginCompleted() { run {
			ensureDefaultBibleInstalled()
		} }
		override fun onLogout() {
			if (loginRequiredPrompt.isShowing) {
				loginRequiredPrompt.hide()
			}
		}
		override fun onSyncFinished() { run {} }
	}
	/**
	 * Fragment for each tab, in registration order. The index of each entry must equal its tab's
	 * tag, so onCreate registers the fragments in the same order as the tags 0 through 5.
	 */
	private val tabFragments = ArrayList<Fragment>()

	fun selectUserContentFragment() {
		// Looks up the fragment registered under the user content tab's index and casts it to
		// UserContentFragment.
		val uc = tabFragments[userContentTab.tag as Int] as UserContentFragment
	}

	/**
	 * Handles a parsed app link. All of type, val1, val2 and val3 must be non-empty or the link is
	 * ignored; source is optional and used only to download a missing playlist.
	 */
	fun handleAppLink(viewUri: Uri) {
		val type = viewUri.getQueryParameter("type")
		val val1 = viewUri.getQueryParameter("val1")
		val val2 = viewUri.getQueryParameter("val2")
		val val3 = viewUri.getQueryParameter("val3")
		val source = viewUri.getQueryParameter("source")
		if (!type.isNullOrEmpty() && !val1.isNullOrEmpty() && !val2.isNullOrEmpty() && !val3.isNullOrEmpty()) {
			logger.info("Responding to app link: $viewUri")

			if (type == "bible") {
				try {
					// Link values are treated as 1-based and shifted to 0-based, e.g. val1=1,
					// val2=3, val3=16 gives BiblePosition(0, 2, 15) with verse 15. A non-numeric
					// value throws NumberFormatException from toInt, which is caught and logged.
					getBiblePlayerFragment().showPosition(BiblePosition(val1.toInt() - 1, val2.toInt() - 1, val3.toInt() - 1), null, val3.toInt() - 1)
					onTabSelected(bibleTab)
				} catch (e: NumberFormatException) {
					logger.error("Invalid app link values: $viewUri", e)
				}
			} else if (type == "playlist") {
				// A playlist app link carries the playlist UUID and a position in it. If the playlist
				//   exists locally, delegate to the Playlists tab. If it doesn't and we have a source
				//   for it, download it.
				// Does this playlist exist on this device?
				val uc = UserContentManager.getInstance()
				// val1 is looked up as the playlist's identifier on this device.
				val list = uc.findPlaylist(val1)
				if (list != null) {
					// Bring up the playlists fragment and show the playlist.
					try {
						onTabSelected(playlistsTab)
						// val2 and val3 become the 0-based section and item within the playlist.
						getPlaylistsFragment().showPlaylist(val2.toInt() - 1, val3.toInt() - 1, val1)
					} catch (e: NumberFormatException) {
						logger.error("Invalid app link values: $viewUri", e)
					}
				} else {
					// With no source, a missing playlist is left unhandled.
					if (!source.isNullOrEmpty()) {
						logger.info("Specified playlist not on device. Downloading $source")
						// It isn't local, so download and install the playlist in the background.
						val downloadTask = PlaylistDownloadTask(source,this,val1,val2, val3)
						// The download task runs on a new background thread so the UI thread is
						// not blocked.
						thread(block = downloadTask)
					}
				}
			}
		}
	}

	/**
	 * Returns true when it closed the drawer, which lets the back handler treat the press as
	 * consumed.
	 */
	fun closeDrawerIfOpen(): Boolean {
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawers()
			return true
		}
		return false
	}

	/**
	 * The current tab's toolbar spacer animates its bottom margin and the tab bar spacer its top
	 * margin, each toward its bar's height. Nothing moves when the current tab's view has no
	 * toolbar or no spacer.
	 */
	fun hideBars() {
		val toolbar = getCurrentToolbar()
		val spacer = getCurrentToolbarSpacer()
		if (toolbar != null && spacer != null) {
			animateMargin(toolbar, spacer, false, false)
			animateMargin(tabBar, tabBarMarginSpacer, true, false)
		}
	}

	/**
	 * Only ACTION_VIEW intents with an https or fs scheme and a data URI are handled. A URI on the
	 * short domain is resolved by AppLinkResolver on a background thread; any other is parsed
	 * directly as an app link.
	 */
	fun handleViewIntent(intent: Intent) {
		if (intent.action == Intent.ACTION_VIEW) {
			if (intent.scheme == "https" || intent.scheme == "fs") {
				if (intent.data != null) {
					if (intent.data?.host == resources.getString(R.string.short_domain)) {
						// Resolve the short link on a background thread.
						val app = AppLinkResolver(intent.data!!, this)
						thread(block = app)
					} else {
						handleAppLink(intent.data!!)
					}
				}
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		if (isFinishing) {
			// If onCreate calls finish, we must return immediately.
			return
		}

		// Every lateinit view field is assigned from this binding before anything reads it.
		binding = ActivityMainBinding.inflate(layoutInflater)

		setContentView(binding.root)
		tabBar = binding.bottomTabs
		tabBarMarginSpacer = binding.tabsMarginSpacer
		drawerLayout = binding.drawerLayout

		InsetsHelper.applyInsetsForBottomEdge(tabBar, false, true)
		InsetsHelper.applyInsetsForBottomEdge(binding.playerMenuFragment, true, false)

		// Back presses are handled in order: close the drawer, then let the selected tab's
		// fragment handle it, then return to Home, and only on Home finish the activity.
		val backCallback = object : OnBackPressedCallback(true) {
			override fun handleOnBackPressed() { run {
				if (!closeDrawerIfOpen()) {
					// Relies on onCreate having selected a tab before any back press.
					val selTabTag = selectedTab!!.tag as Int
					val tabFragment = tabFragments[selTabTag] as? TabFragment
					if (tabFragment == null || !tabFragment.onBackPressed()) {
						if (selectedTab != homeTab) {
							onTabSelected(homeTab)
						} else {
							finish()
						}
					}
				}
			} }
		}

		onBackPressedDispatcher.addCallback(this, backCallback)

		loginRequiredPrompt = AlertDialog.Builder(this)
			.setTitle(R.string.login_required)
			.setMessage(R.string.login_to_view_content)
			.setPositiveButton(getString(R.string.ok), DialogOkListener(this))
			.create()

		// Each tag must match the index at which the following registerTabFragment call appends
		// the fragment.
		homeTab = binding.mainTabHome
		homeTab.tag = 0
		registerTabFragment(DynamicMenuFragment::class.java)

		bibleTab = binding.mainTabBible
		bibleTab.tag = 1
		registerTabFragment(PlayerFragment::class.java)

		playlistsTab = binding.mainTabPlaylists
		playlistsTab.tag = 2
		registerTabFragment(PlaylistsFragment::class.java)

		playlistsTab.visibility = View.VISIBLE

		schedulesTab = binding.mainTabSchedules
		schedulesTab.tag = 3
		registerTabFragment(SchedulesFragment::class.java)
		// Whether the Schedules tab shows comes from a boolean resource.
		schedulesTab.visibility = if (resources.getBoolean(R.bool.show_schedules_tab)) View.VISIBLE else View.GONE

		studyTab = binding.mainTabStudy
		studyTab.tag = 4
		registerTabFragment(StudyOptionsContainerFragment::class.java)
		studyTab.visibility = if (Library.getInstance()?.currentBible?.study == true) View.VISIBLE else View.GONE

		userContentTab = binding.mainTabUserContent
		userContentTab.tag = 5
		registerTabFragment(UserContentFragment::class.java)

		updateStudyTabVisibility()

		// If the saved index is missing it reads as -1, which tabForIndex maps to Home.
		if (savedInstanceState != null) {
			onTabSelected(tabForIndex(savedInstanceState.getInt("selectedTabIndex", -1)))
		} else {
			onTabSelected(tabForIndex(defaultTabIndex))
		}

		// Both listeners are removed again in onDestroy.
		Library.getInstance()?.addSync(libraryListener)

		LoginManager.getInstance()?.addSync(loginListener)

		// Must run after the tabs are registered, because intent handling indexes tabFragments and
		// switches tabs.
		processIntent(intent)

		val perms = arrayListOf(
			Manifest.permission.READ_PHONE_STATE,
		)
		// Permissions that exist only on newer API levels are added only on those levels.
		if (Build.VERSION.SDK_INT >= 33) {
			perms.add(Manifest.permission.POST_NOTIFICATIONS)
			perms.add(Manifest.permission.NEARBY_WIFI_DEVICES)
		}
		if (Build.VERSION.SDK_INT >= 31) {
			perms.add(Manifest.permission.BLUETOOTH_SCAN)
			perms.add(Manifest.permission.BLUETOOTH_CONNECT)
		}
		if (Build.VERSION.SDK_INT >= 37) {
			perms.add("android.permission.ACCESS_LOCAL_NETWORK")
		}

		// Only permissions not yet granted are requested; the results go to ActivityCallback.
		val needed = ArrayList<String>()
		for (perm in perms) {
			val res = ContextCompat.checkSelfPermission(this, perm)

			if (res != PackageManager.PERMISSION_GRANTED) {
				needed.add(perm)
			}
		}
		if (needed.isNotEmpty()) {
			permissionsLauncher.launch(needed.toTypedArray(), null)
		}
	}

	private val logger = LoggerFactory.getLogger(MainActivity::class.java)
	/**
	 * Both launchers are registered as property initializers, which run at construction, before
	 * the activity is started, as registerForActivityResult requires.
	 */
	private val permissionsLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), ActivityCallback(this))
	private val eulaLauncher = registerForActivityResult(EulaInfo.EulaActivityResultContract(), EulaResultCallback())

	/**
	 * Disposes pending Bible install work, detaches the listeners and stops any active cast
	 * session.
	 */
	override fun onDestroy() {
		super.onDestroy()

		disposables.dispose()

		Library.getInstance()?.removeSync(libraryListener)

		LoginManager.getInstance()?.removeSync(loginListener)

		// Stop casting if a cast session is active.
		val cast = Managers.get(CastManager::class.java)
		if (cast != null && cast.isCasting) {
			val castMgr = Managers.get(CastManager::class.java)
			castMgr?.stopCasting()
		}
	}

	/**
	 * Intents delivered to an existing instance go through the same routing as the launching
	 * intent.
	 */
	override fun onNewIntent(intent: Intent) {
		super.onNewIntent(intent)

		processIntent(intent)
	}

	/**
	 * Stores the selected tab's tag so that onCreate can restore the same tab after recreation.
	 */
	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)

		(selectedTab?.tag as? Int)?.let { outState.putInt("selectedTabIndex", it) }
	}

	override fun onStart() {
		super.onStart()

		// A "doUpdates" intent defers the recommended-Bible check until the activity is started.
		if (pendingUpdates) {
			ensureDefaultBibleInstalled()
			pendingUpdates = false
		}

		// The review flow is requested only while this setting is true; ReviewRequestListener
		// handles the response.
		if (AppSettings.getBoolean("canAskForReview")) {
			// Prompt via the Google Play in-app review API to ask for a rating of this app.
			val inAppReviewManager = ReviewManagerFactory.create(this)

			val requestInfoFlow = inAppReviewManager.requestReviewFlow()

			requestInfoFlow.addOnCompleteListener(ReviewRequestListener(inAppReviewManager, this))
		}
	}

	/**
	 * Activates a tab and shows its fragment. Selecting the tab that is already active returns at
	 * once. The chosen fragment is shown and allowed to reach RESUMED, while every other tab's
	 * fragment is hidden and capped at STARTED.
	 */
	fun onTabSelected(tabView: View) {
		if (tabView.isActivated) {
			return
		}

		setSubtitle(null)

		selectedTab?.setActivated(false)

		tabView.isActivated = true

		// The tag must be a valid index into tabFragments.
		val selTabTag = tabView.tag as Int

		val trans = supportFragmentManager.beginTransaction()

		for ((idx, tabFragment) in tabFragments.withIndex()) {
			if (idx == selTabTag) {
				trans.show(tabFragment)
				trans.setMaxLifecycle(tabFragment, Lifecycle.State.RESUMED)
			} else {
				trans.hide(tabFragment)
				trans.setMaxLifecycle(tabFragment, Lifecycle.State.STARTED)
			}
		}

		// commit schedules the transaction asynchronously, so the fragment changes apply after
		// this method returns.
		trans.commit()

		selectedTab = tabView
	}

	override fun onWindowFocusChanged(hasFocus: Boolean) {
		super.onWindowFocusChanged(hasFocus)

		// When focus returns, insets are requested again and the status bar color is reapplied.
		if (hasFocus) {
			ViewCompat.requestApplyInsets(binding.root)

			InsetsHelper.setStatusBarColor(window, getColor(R.color.app_bar_color))
		}
	}

	/**
	 * Finds an existing fragment of exactly this class in the fragment manager, such as one
	 * restored after recreation, so that no duplicate is added. Otherwise it creates one through
	 * the no-argument constructor, adds it hidden and commits with commitNow so it is attached
	 * before it is used. Either way the fragment is appended, and its position in the list becomes
	 * its tab index.
	 */
	fun registerTabFragment(c: Class<*>) {
		val manager = supportFragmentManager
		// The match is on the exact class, so a subclass instance would not be reused.
		var frag = manager.fragments.firstOrNull { it::class.java == c }
		if (frag == null) {
			frag = c.getDeclaredConstructor().newInstance() as Fragment

			val trans = manager.beginTransaction()

			trans.add(R.id.fragment_container, frag)
			trans.hide(frag)
			trans.commitNow()
		}

		tabFragments.add(frag)
	}

	override fun setHomeUpEnabled(enabled: Boolean) {
		throw NullPointerException()
	}

	/**
	 * Switches the action bar from a custom view to plain title display and clears any subtitle
	 * left by the previous screen.
	 */
	override fun setTitle(title: CharSequence) {
		supportActionBar?.setDisplayShowCustomEnabled(false)
		supportActionBar?.setDisplayShowTitleEnabled(true)

		super.setTitle(title)

		setSubtitle(null)
	}

	/**
	 * Maps a saved or default index back to its tab view by comparing it with each tab's tag, e.g.
	 * 3 gives schedulesTab. Any other value, including -1, gives homeTab.
	 */
	fun tabForIndex(i: Int): LinearLayout {
		var theTab: LinearLayout
		when (i) {
			(bibleTab.tag as Int) -> {
				theTab = bibleTab
			}
			(schedulesTab.tag as Int) -> {
				theTab = schedulesTab
			}
			(studyTab.tag as Int) -> {
				theTab = studyTab
			}
			(playlistsTab.tag as Int) -> {
				theTab = playlistsTab
			}
			(userContentTab.tag as Int) -> {
				theTab = userContentTab
			}
			else -> {
				theTab = homeTab
			}
		}

		return theTab
	}

	/**
	 * The Study tab shows only when the current Bible's study flag is true; a null library or a
	 * missing Bible hides it.
	 */
	fun updateStudyTabVisibility() {
		val library = Library.getInstance()

		studyTab.visibility = if (library?.currentBible?.study == true) View.VISIBLE else View.GONE
	}

	/**
	 * Moves a bar by changing its spacer's top margin (isTop) or bottom margin. With absolute the
	 * offset is the new margin; otherwise it is added to the current one. The result is clamped to
	 * 0..toolbar height, e.g. with height 56 and topMargin 50, an offset of +10 gives 56 and an
	 * offset of -60 gives 0.
	 */
	fun applyMarginAdjustment(toolbar: View, spacer: View, offset: Int, absolute: Boolean, isTop: Boolean) {
		val spacerParams = (spacer.layoutParams as? ViewGroup.MarginLayoutParams)

		if (spacerParams != null) {
			val actualOffset: Int
			if (absolute) {
				actualOffset = offset
			} else if (isTop) {
				actualOffset = spacerParams.topMargin + offset
			} else {
				actualOffset = spacerParams.bottomMargin + offset
			}

			val toolbarHeight = toolbar.height
			val checkedOffset = if (actualOffset > toolbarHeight) toolbarHeight else if (actualOffset < 0) 0 else actualOffset

			if (isTop) {
				spacerParams.topMargin = checkedOffset
			} else {
				spacerParams.bottomMargin = checkedOffset
			}

			// Assigning the params again is what makes the spacer take the new margin in layout.
			spacer.layoutParams = spacerParams

			// When the tab bar moves, scale the bottom margin of the current tab's progress bar
			//   container by how far the tab bar is covered, relative to its bottom padding.
			if (isTop && toolbar == tabBar) {
				val toolbarHeightLocal = toolbar.height
				if (toolbarHeightLocal != 0) {
					var currentTabView: View? = null
					if (selectedTab != null) {
						val frag = tabFragments[selectedTab!!.tag as Int]
						if (frag.view != null) {
							currentTabView = frag.view?.findViewById(R.id.player_progress_bar_container)
						}
					}

					if (currentTabView != null) {
						val pad = tabBar.paddingBottom
						if (pad != 0) {

							// The covered fraction of the tab bar is applied to its bottom
							// padding, e.g. checkedOffset 28 of height 56 with padding 48 gives a
							// margin of 24.
							val newMargin = ((checkedOffset.toFloat() / toolbarHeightLocal.toFloat()) * pad.toFloat()).roundToInt()

							val currentViewParams = (currentTabView.layoutParams as? ViewGroup.MarginLayoutParams)
							// The params are reassigned only when the margin actually changes, so
							// repeated updates with the same offset cause no extra layout pass.
							if (currentViewParams != null && currentViewParams.bottomMargin != newMargin) {
								currentViewParams.bottomMargin = newMargin
								currentTabView.layoutParams = currentViewParams
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Routes an intent by its action. pendingUpdates is overwritten by every intent, so one
	 * without "doUpdates" clears a flag that onStart has not yet used.
	 */
	fun processIntent(_intent: Intent) {
		var intent = _intent
		pendingUpdates = intent.getBooleanExtra("doUpdates", false)

		when (intent.action) {
			Intent.ACTION_VIEW -> {
				// File and content URIs are treated as playlists to import; https and fs URIs are
				// app links.
				if (intent.scheme == "file" || intent.scheme == "content") {
					// Try to open it with the user content manager.
					val uc = Managers.get(UserContentManager::class.java)
					if (uc != null) {
						if (UserContentManager.getInstance().canImport(intent)) {
							val importCallback = object : ManagerHelper.CallbackUIWithResult<String> {
								override fun onSuccess(someObject: String?) {
									// Now that the import is done, show us the imported playlist.
									val fragment = getPlaylistsFragment()
									// After a successful import, the imported playlist is shown
									// from section 0, item 0.
									fragment.showPlaylist(0, 0, someObject as String)

									onTabSelected(playlistsTab)
								}

								override fun onError(errorCode: Int, message: String) {
									AlertDialog.Builder(this@MainActivity)
										.setTitle(R.string.error_string)
										.setMessage(R.string.error_importing_playlist)
										.setPositiveButton(R.string.ok, null)
										.show()
								}
							}

							if (uc.canImport(intent) && intent.data != null) {
								// Ask the manager to import this playlist; the callback then opens it
								//   in the Playlists tab.
								try {
									// use closes the descriptor afterwards. The return inside this
									// inline lambda leaves processIntent when no descriptor could
									// be opened.
									contentResolver.openFileDescriptor(intent.data!!, "r").use { pfd ->
										if (pfd == null) {
											return
										}

										// Removes the data URI from this Intent object once the
										// file has been opened, so the object no longer carries
										// it.
										intent.setData(null)

										val fd = pfd.fileDescriptor

										val stream = FileInputStream(fd)

										// The playlist contents read from the stream are passed to
										// the manager, which reports back through importCallback.
										Managers.get(UserContentManager::class.java).importPlaylist(this, FileUtils.readStream(stream), importCallback)
									}
								} catch (e: Exception) {
									// Any failure here is only logged; no dialog is shown.
									uc.logger.error("Error importing playlist from intent", e)
								}
							}
						}
					}
				} else if (intent.scheme == "https" || intent.scheme == "fs") {
					handleViewIntent(intent)
				}
			}

			"newPlaylist" -> {
				// Parse the playlist and position to show.
				val playlistUUID = intent.getStringExtra("playlistUUID")
				// Section and item default to 0 when the extras are absent.
				val playlistSection = intent.getIntExtra("playlistSection", 0)
				val playlistSectionItem = intent.getIntExtra("playlistSectionItem", 0)

				// Get the playlists fragment and show the playlist.
				val fragment = getPlaylistsFragment()
				// A missing "playlistUUID" extra makes the !! throw.
				fragment.showPlaylist(playlistSection, playlistSectionItem, playlistUUID!!)

				onTabSelected(playlistsTab)
			}

			"newPosition" -> {
				// 1. Retrieve parcelables from the Intent extras.
				var startPosition: BiblePosition? =
					IntentCompat.getParcelableExtra(intent, "positionStart", BiblePosition::class.java)

				// positionEnd stays null when that extra is absent; unlike the start, it has no
				// string fallback.
				var endPosition: BiblePosition? =
					IntentCompat.getParcelableExtra(intent, "positionEnd", BiblePosition::class.java)

				// 2. Fallback: If the start position is null, check for the String representation
				//    and parse it back into a BiblePosition.
				if (startPosition == null) {
					val startString = intent.getStringExtra("positionStart")
					if (startString != null) {
						startPosition = BiblePosition.fromDotString(startString)
					}
				}

				// 3. Process and handle the navigation if we successfully found a position.
				if (startPosition != null) {

					// Without an end position, use the verse from startPosition; otherwise 0.
					val verse2 = if (endPosition == null) startPosition.verse else 0

					// The Bible tab is selected after the position is handed over, as in the bible
					// app-link branch.
					getBiblePlayerFragment().showPosition(
						startPosition,
						endPosition,
						verse2 // Pass the resolved verse2
					)

					onTabSelected(bibleTab)

				} else {
					// Log an error if we failed to get any valid position data.
					logger.error("ACTION_NEW_POSITION received but no position could be resolved from either the Parcelable or String extra.")
				}
			}

			"showPlaylists" -> {
				onTabSelected(playlistsTab)
			}

			"showTrackers" -> {
				onTabSelected(userContentTab)
				selectUserContentFragment()
			}

			"remoteNotification" -> {
				// Home is shown first, then the dynamic menu fragment receives the whole intent.
				onTabSelected(homeTab)

				// Hand the intent to the dynamic menu.
				val dynamicMenu = tabFragments[homeTab.tag as Int] as DynamicMenuFragment
				dynamicMenu.handleIntent(intent)
			}

			"showUserContentExport" -> {
				onTabSelected(userContentTab)

				selectUserContentFragment()

				// The export request is broadcast through the user content root fragment's
				// notifier after the tab is selected.
				UserContentRootFragment.Companion.notifier.notifyEvent(AppLanguageChangedEvent.ACTION_SHOW_USER_CONTENT_EXPORT)
			}
		}
	}

	/**
	 * Returns the toolbar inside the selected tab's fragment view, or null when no tab is selected
	 * or the fragment has no view yet.
	 */
	fun getCurrentToolbar(): Toolbar? {
		if (selectedTab != null) {
			val tabFragment = tabFragments[(selectedTab!!.tag as Int)]

			if (tabFragment.view != null) {
				return tabFragment.view?.findViewById(R.id.toolbar)
			}
		}

		return null
	}

	/**
	 * Same lookup as getCurrentToolbar, for the spacer whose margin moves the toolbar.
	 */
	fun getCurrentToolbarSpacer(): View? {
		if (selectedTab != null) {
			val tabFragment = tabFragments[(selectedTab!!.tag as Int)]

			if (tabFragment.view != null) {
				return tabFragment.view?.findViewById(R.id.toolbar_margin_spacer)
			}
		}

		return null
	}

	/**
	 * Mirrors hideBars: both spacers animate their margins back to 0.
	 */
	fun showBars() {
		val toolbar = getCurrentToolbar()
		val spacer = getCurrentToolbarSpacer()
		if (toolbar != null && spacer != null) {
			animateMargin(toolbar, spacer, false, true)
			animateMargin(tabBar, tabBarMarginSpacer, true, true)
		}
	}

	/**
	 * The cast holds only while the Bible tab's index points at the PlayerFragment registered in
	 * onCreate.
	 */
	fun getBiblePlayerFragment(): PlayerFragment {
		val fragment = tabFragments[(bibleTab.tag as Int)]

		return fragment as PlayerFragment
	}

	fun getPlaylistsFragment(): PlaylistsFragment {
		val fragment = tabFragments[(playlistsTab.tag as Int)]

		return fragment as PlaylistsFragment
	}

	/**
	 * Animates the chosen spacer margin linearly over 250 ms from its current value to 0 when
	 * showing or to the bar height when hiding. MarginAnimationListener receives each intermediate
	 * value.
	 */
	fun animateMargin(toolbar: View, spacer: View, isTop: Boolean, show: Boolean) {
		val spacerParams = (spacer.layoutParams as? ViewGroup.MarginLayoutParams)
		if (spacerParams != null) {
			val animVal = if (isTop) spacerParams.topMargin else spacerParams.bottomMargin
			val anim = ValueAnimator.ofInt(animVal, if (show) 0 else toolbar.height)

			anim.setInterpolator(LinearInterpolator())
			anim.setDuration(250)
			anim.addUpdateListener(MarginAnimationListener(this, toolbar, spacer, isTop))
			anim.start()
		}
	}

	/**
	 * Snaps a partly moved bar to the nearer end. With height 56, a margin of 30 is more than 28,
	 * so it animates to 56 and returns INVISIBLE; a margin of 28 animates to 0 and returns
	 * VISIBLE. Without margin params it returns VISIBLE and does not animate.
	 */
	fun animateBarVisibility(toolbar: View, spacer: View, isTop: Boolean): Int {
		var visibility = View.VISIBLE

		val spacerParams = (spacer.layoutParams as? ViewGroup.MarginLayoutParams)
		if (spacerParams != null) {
			val animVal = if (isTop) spacerParams.topMargin else spacerParams.bottomMargin
			val dstValue = if (animVal > toolbar.height / 2) toolbar.height else 0

			val anim = ValueAnimator.ofInt(animVal, dstValue)

			anim.setInterpolator(LinearInterpolator())
			anim.setDuration(250)
			anim.addUpdateListener(MarginAnimationListener(this, toolbar, spacer, isTop, false))
			anim.start()

			if (dstValue != 0) {
				visibility = View.INVISIBLE
			}
		}

		return visibility
	}

	/**
	 * The returned visibility comes from the tab bar's animation only; it is VISIBLE when the
	 * current tab has no toolbar or spacer.
	 */
	fun hideBarsAnimated(): Int {
		val toolbar = getCurrentToolbar()
		val spacer = getCurrentToolbarSpacer()
		var visibility = View.VISIBLE

		if (toolbar != null && spacer != null) {
			animateBarVisibility(toolbar, spacer, false)
			visibility = animateBarVisibility(tabBar, tabBarMarginSpacer, true)
		}

		return visibility
	}

	/**
	 * Makes the organization menu's recommended Bible available and current. It does nothing while
	 * an install is running, when there is no menu, or when the menu names no Bible.
	 */
	fun ensureDefaultBibleInstalled() {
		if (!installingBible) {
			val menu = OrganizationSettings.getMenu()
			if (menu != null) {
				val recommendedBibleId = UserSettings.recommendedBibleSetForAppLanguage
				val reqBibleId = menu.recommendedBibleId

				if (!TextUtils.isEmpty(reqBibleId)) {
					// Ensure that the bible is installed.
					val reqBible = Library.getInstance().findBible(reqBibleId)

					if (reqBible == null) {
						// Try to download and install it unless it is already the recommended Bible
						//   for the app language.
						if (!reqBibleId.equals(recommendedBibleId, ignoreCase = true)) {
							installingBible = true
							// Records this Bible as the one already offered for the app language.
							UserSettings.askedToInstallBibleForAppLanguage = reqBibleId
							val ui = LoadingDialogBinding.inflate(layoutInflater)
							// The progress dialog cannot be cancelled, so it stays up until one of
							// the callbacks below dismisses it.
							val progressDialog = AlertDialog.Builder(this)
								.setCancelable(false)
								.setView(ui.root)
								.create()
							progressDialog.show()
							ui.titleView.text = getString(R.string.please_wait)
							ui.messageView.text = getString(R.string.preparing_to_download_bible_msg)
							progressDialog.setCanceledOnTouchOutside(false)
							ui.progressBar.setIndeterminate(false)
							ui.progressBar.setMax(100)

							// onStart names the Bible being downloaded, onProgress moves the bar,
							// onSuccess starts the install and onError dismisses the dialog and
							// reports the message.
							Managers.get(LoginManager::class.java).requestAppContent(reqBibleId, object : ManagerHelper.CallbackUIWithProgressAndResult<BibleAppContentItem> {
								override fun onSuccess(someObject: BibleAppContentItem?) {
									val appContentItem = someObject as BibleAppContentItem?
									val msg = ui.messageView
									val progressIndicator = ui.progressBar
									msg.text = getString(R.string.installing_new_bible_format, appContentItem?.name)
									progressIndicator.setProgress(100)
									// After the download the bar becomes indeterminate, because
									// the install step reports no progress.
									progressIndicator.setIndeterminate(true)

									// Once installed, the Bible is looked up again and made
									// current if found. The dialog is dismissed and the flag
									// cleared on both the result and the error path. An error
									// dialog is shown only while the activity is still alive.
									val install = ConsumerSingleObserver<Library.InstallResult>({ result -> run {
										val bible = Library.getInstance().findBible(reqBibleId)

										if (bible != null) {
											Library.getInstance().setCurrentBible(bible.id)
											UserSettings.recommendedBibleSetForAppLanguage = reqBibleId
										}

										progressDialog.dismiss()

										installingBible = false

										if (result.isFailure() && !isFinishing && !isDestroyed) {
											AlertDialog.Builder(this@MainActivity)
												.setTitle(R.string.error_downloading_bible)
												.setMessage(if (result == Library.InstallResult.FAILED_NO_SPACE) getString(R.string.not_enough_storage_space_to_download) else null)
												.setIcon(R.drawable.ic_dialog_alert)
												.setPositiveButton(R.string.ok, null)
												.show()
										}
									} }, { _ ->
										progressDialog.dismiss()
										installingBible = false
										if (!isFinishing && !isDestroyed) {
											AlertDialog.Builder(this@MainActivity)
												.setTitle(R.string.error_downloading_bible)
												.setIcon(R.drawable.ic_dialog_alert)
												.setPositiveButton(R.string.ok, null)
												.show()
										}
									})

									// BibleInstallTask runs on the IO scheduler and its result is
									// observed on the main thread, so the callbacks can touch
									// views.
									SingleFromCallable(BibleInstallTask(appContentItem))
										.subscribeOn(Schedulers.io())
										.observeOn(AndroidSchedulers.mainThread())
										.subscribe(install)

									// Adding the observer to disposables lets onDestroy cancel an
									// install that is still running.
									disposables.add(install)
								}

								override fun onProgress(something: Any?, progress: Float) {
									val appContentItem = something as BibleAppContentItem?

									val progressIndicator = ui.progressBar

									// The float progress is truncated to an int on a 0..100 bar,
									// e.g. 42.9 becomes 42.
									progressIndicator.setProgress(progress.toInt())
								}

								override fun onStart(someObject: Any?) {
									val appContentItem = someObject as BibleAppContentItem?

									val msg = ui.messageView

									msg.text = getString(R.string.downloading_bible_message_format, appContentItem?.name)
								}

								override fun onError(code: Int, message: String) {
									progressDialog.dismiss()

									AlertDialog.Builder(this@MainActivity)
										.setTitle(R.string.error_downloading_bible)
										.setMessage(message)
										.setIcon(R.drawable.ic_dialog_alert)
										.setPositiveButton(R.string.ok, null)
										.show()

									installingBible = false
								}
							})
						}
					} else if (Library.getInstance().currentBible == null || (UserSettings.getPreferredLocale() != UserSettings.getPreviousLocale() && !reqBibleId.equals(recommendedBibleId, ignoreCase = true))) {
						UserSettings.recommendedBibleSetForAppLanguage = reqBibleId

						// Switch to the bible requested.
						Library.getInstance().setCurrentBible(reqBible.id)

						// Clear the in-progress flag.
						installingBible = false
					}
				}
			}
		}
	}

	companion object {

		/**
		 * Index 0 is the Home tab's tag, so a fresh start opens Home.
		 */
		val defaultTabIndex: Int get() {
			return 0
		}
	}
}
