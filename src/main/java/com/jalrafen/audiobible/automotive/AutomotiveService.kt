/*
 * Browse requests from the car are answered in two ways. Root children are read from menu settings
 * on a single-thread executor and turned into items by RootCallback through itemForAction. Feed
 * children are fetched by a parser and turned into items by CategoryParserListener through
 * playableItem and feedNode. Each item built is recorded in items under its media id, which is all
 * that later get, browse and add requests carry. onCreate builds the player, session and executor,
 * and onDestroy releases all three.
 */
package com.jalrafen.audiobible.automotive

import android.net.Uri

import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession

import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import com.jalrafen.audiobible.data.menu.DynamicMenuAction
import com.jalrafen.audiobible.data.parser.FeedType
import com.jalrafen.audiobible.data.parser.ParserFactory
import com.jalrafen.audiobible.data.settings.OrganizationSettings
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.FileUtils

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import okhttp3.OkHttpClient

import org.dortefen.lcmbible.R
import org.json.JSONArray
import org.json.JSONObject

/**
 * The car's media library: the root lists the organisation menu's car actions ("autoActions":
 * audio streams and audio feeds), a feed node lists its feed through the app's parsers, and
 * playable items play on this service's own player.
 */
@UnstableApi class AutomotiveService : MediaLibraryService()
{
	private lateinit var executorService: ExecutorService
	private var session: MediaLibrarySession? = null

	// Every item handed to the car, by media id, so that browse and play requests (which carry
	// only the id) can be answered.
	private val items = ConcurrentHashMap<String, MediaItem>()

	/**
	 * Every controller is given the one library session (null only before onCreate).
	 */
	override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? {
		return session
	}

	inner class LibraryCallback : MediaLibrarySession.Callback {
		override fun onGetLibraryRoot(session: MediaLibrarySession, browser: MediaSession.ControllerInfo, params: LibraryParams?): ListenableFuture<LibraryResult<MediaItem>> {
			// The root is built afresh on every request and never stored in items, which is why
			// onGetItem checks ROOT_ID first.
			return Futures.immediateFuture(LibraryResult.ofItem(rootItem(), params))
		}

		override fun onGetItem(session: MediaLibrarySession, browser: MediaSession.ControllerInfo, mediaId: String): ListenableFuture<LibraryResult<MediaItem>> {
			// Ids enter the map only when playableItem or feedNode builds their item, so a get for
			// an id not built since the service started returns BAD_VALUE.
			val item = if (mediaId == ROOT_ID) rootItem() else items[mediaId]
			return Futures.immediateFuture(if (item != null) LibraryResult.ofItem(item, null) else LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE))
		}

		override fun onGetChildren(session: MediaLibrarySession, browser: MediaSession.ControllerInfo, parentId: String, page: Int, pageSize: Int, params: LibraryParams?): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
			// Children are answered through this future, which RootCallback or
			// CategoryParserListener completes later.
			val future = SettableFuture.create<LibraryResult<ImmutableList<MediaItem>>>()
			if (parentId == ROOT_ID) {
				executorService.execute { fetchRoot(RootCallback(this@AutomotiveService, future)) }
			} else if (parentId.startsWith(FEED_PREFIX)) {
				// "feed|<FeedType>|<url>"
				val parts = parentId.split("|", limit = 3)
				// An unknown type name makes valueOf throw, and runCatching turns that into null.
				val type = runCatching { FeedType.valueOf(parts[1]) }.getOrNull()
				// Two parts, as in "feed|MEDIA_AUDIO", means there is no URL.
				if (type == null || parts.size < 3) {
					future.set(LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE))
				} else {
					ParserFactory.createParser(type).fetchAsync(parts[2], CategoryParserListener(this@AutomotiveService, future))
				}
			} else {
				// Playable ids and any other ids have no children.
				future.set(LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE))
			}
			return future
		}

		override fun onAddMediaItems(mediaSession: MediaSession, controller: MediaSession.ControllerInfo, mediaItems: MutableList<MediaItem>): ListenableFuture<MutableList<MediaItem>> {
			// Controllers send only the media id: give each item back its stream.
			val resolved = mediaItems.map { items[it.mediaId] ?: it }.toMutableList()
			// Ids missing from the map pass through unchanged.
			return Futures.immediateFuture(resolved)
		}
	}

	override fun onDestroy() {
		session?.run {
			player.release()
			release()
		}
		session = null
		// Tasks already queued still run after shutdown, but no new fetches are accepted.
		executorService.shutdown()
		super.onDestroy()
	}

	override fun onCreate() {
		super.onCreate()
		executorService = Executors.newSingleThreadExecutor()

		val client = OkHttpClient.Builder().addInterceptor(StreamDebugInterceptor()).build()
		// DefaultDataSource sends http and https URIs to DataFetcher and handles local schemes
		// itself.
		val dataSourceFactory = DefaultDataSource.Factory(this, DataFetcher.Factory(client, Util.getUserAgent(this, "AudioBible")))
		// The player manages audio focus, and it pauses when audio is about to become noisy, such
		// as when headphones are unplugged.
		val player = ExoPlayer.Builder(this)
			.setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
			.setAudioAttributes(AudioAttributes.DEFAULT, true)
			.setHandleAudioBecomingNoisy(true)
			.build()
		player.addListener(PlaybackErrorListener())

		session = MediaLibrarySession.Builder(this, player, LibraryCallback()).build()
	}

	/**
	 * Reads the car actions of the active organisation menu (the organisation's own menu when
	 * signed in, else the defaults menu, else the built-in one) on the service's executor.
	 */
	internal fun fetchRoot(callback: RootCallback) {
		try {
			// A missing LoginManager counts as signed out.
			val loggedIn = Managers.get(LoginManager::class.java)?.isLoggedIn() == true
			// All three strings are read up front because listOf evaluates every argument, even
			// when the first one wins. Their order sets the priority.
			val candidates = listOf(
				if (loggedIn) OrganizationSettings.getOrgSetting("OrgSettingsOrgMenu") else null,
				OrganizationSettings.getOrgSetting("OrgSettingsDynamicMenuDefaultsKey"),
				resources.openRawResource(R.raw.dynamic_menu).use { FileUtils.readText(it) }
			)
			var actions: JSONArray? = null
			for (json in candidates) {
				if (json.isNullOrEmpty()) continue
				// A candidate without a non-empty autoActions array does not stop the loop, so an
				// organisation menu with an empty array falls through to the defaults. If no
				// candidate has one, onSuccess receives the last parsed value, which is null or
				// empty.
				actions = JSONObject(json).optJSONArray("autoActions")
				if (actions != null && actions.length() > 0) break
			}
			callback.onSuccess(actions)
		} catch (e: Exception) {
			// Malformed JSON or a failed resource read ends up here, and RootCallback answers with
			// an IO error.
			callback.onError(0, e.message)
		}
	}

	internal fun itemForAction(action: DynamicMenuAction): MediaItem? {
		val value = action.value
		// Action names match regardless of case, so "Feed-Audio" gives a MEDIA_AUDIO feed node. A
		// null or unknown action gives null and is left out of the root.
		return when (action.action?.lowercase()) {
			"audio", "audio-live" -> playableItem(value, action.title, action.image)
			"feed-audio" -> feedNode(FeedType.MEDIA_AUDIO, value, action.title, action.image)
			"feed-audio-category" -> feedNode(FeedType.MEDIA_AUDIO_CATEGORY, value, action.title, action.image)
			"feed-subcategories" -> feedNode(FeedType.SUB_CATEGORIES, value, action.title, action.image)
			else -> null
		}
	}

	internal fun playableItem(url: String?, title: String?, image: String?): MediaItem? {
		// The id is the URL with its prefix, so listing the same URL again replaces the stored
		// item with the latest title and image.
		if (url.isNullOrEmpty()) return null
		val item = MediaItem.Builder()
			.setMediaId(PLAY_PREFIX + url)
			.setUri(url)
			.setMediaMetadata(metadata(title, image, false, true, MediaMetadata.MEDIA_TYPE_MUSIC))
			.build()
		items[item.mediaId] = item
		return item
	}

	/**
	 * A feed id carries its type and URL, so onGetChildren can rebuild the fetch from the id
	 * alone.
	 */
	internal fun feedNode(type: FeedType?, url: String?, title: String?, image: String?): MediaItem? {
		if (url.isNullOrEmpty() || type == null) return null
		// The car plays audio only.
		if (type != FeedType.MEDIA_AUDIO && type != FeedType.MEDIA_AUDIO_CATEGORY && type != FeedType.MEDIA_STREAM
			&& type != FeedType.MEDIA_STREAM_CATEGORY && type != FeedType.SUB_CATEGORIES) return null
		// No URI is set, so the node can be browsed but has nothing to play.
		val item = MediaItem.Builder()
			.setMediaId(FEED_PREFIX + type.name + "|" + url)
			.setMediaMetadata(metadata(title, image, true, false, MediaMetadata.MEDIA_TYPE_FOLDER_MIXED))
			.build()
		items[item.mediaId] = item
		return item
	}

	private fun rootItem(): MediaItem = MediaItem.Builder()
		.setMediaId(ROOT_ID)
		.setMediaMetadata(metadata(getString(R.string.app_name_full), null, true, false, MediaMetadata.MEDIA_TYPE_FOLDER_MIXED))
		.build()

	private fun metadata(title: String?, image: String?, browsable: Boolean, playable: Boolean, mediaType: Int): MediaMetadata {
		val builder = MediaMetadata.Builder()
			.setTitle(title)
			.setIsBrowsable(browsable)
			.setIsPlayable(playable)
			.setMediaType(mediaType)
		if (!image.isNullOrEmpty()) builder.setArtworkUri(Uri.parse(image))
		return builder.build()
	}

	companion object {
		const val ROOT_ID = "root"
		/**
		 * The '|' after each prefix is the separator that onGetChildren splits on.
		 */
		const val FEED_PREFIX = "feed|"
		const val PLAY_PREFIX = "play|"
	}
}
