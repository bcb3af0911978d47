/*
 * Hosts an ExoPlayer in a bound service and keeps it in the foreground with a media notification
 * that opens MediaPlayerActivity. onCreate builds the player, which starts as soon as media is
 * ready because playWhenReady is set. onBind posts the notification and promotes the service to
 * foreground before returning a binder that exposes the service itself. onDestroy removes the
 * notification and releases the player, after which player is null.
 */
package com.jalrafen.audiobible.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.BitmapFactory
import android.os.Binder
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media3.common.AudioAttributes
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

import com.jalrafen.audiobible.activity.MediaPlayerActivity

import org.dortefen.lcmbible.R

class MediaPlayerService: Service(){
	companion object
	{
		// Passed as the foreground service type below Android 11, where no media playback type is
		// given.
		val defaultFlag = 0
	}

	@JvmField
	var player: ExoPlayer? = null
	/**
	 * Assigned only inside createPlayer, so reading it before onCreate throws.
	 */
	lateinit var trackSelector: DefaultTrackSelector
	@JvmField
	var contentText = ""
	private val channelId = "media_playback_channel"

	fun createPlayer(): ExoPlayer
	{
		trackSelector = DefaultTrackSelector(this, AdaptiveTrackSelection.Factory())
		val renderersFactory = DefaultRenderersFactory(this)
		val building = ExoPlayer.Builder(this, renderersFactory)

		building.setTrackSelector(trackSelector)

		val audioAttributes = AudioAttributes.DEFAULT
		// The true flag makes the player manage audio focus itself.
		building.setAudioAttributes(audioAttributes, true)

		val player = building.build()
		player.playWhenReady = true

		return player
	}

	fun showNotification() {
		val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
		val id = channelId

		val channel = NotificationChannel(id, "Media playback", NotificationManager.IMPORTANCE_LOW)

		// Configure the notification channel.
		channel.setDescription("Media playback controls")
		channel.setShowBadge(false)
		channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

		nm.createNotificationChannel(channel)

		val builder = NotificationCompat.Builder(applicationContext, id)

		// Click the notification to open the media player
		val intent = Intent(applicationContext, MediaPlayerActivity::class.java)
		// FLAG_UPDATE_CURRENT makes a later call with the same request code replace the pending
		// intent's extras instead of keeping the first ones.
		val contentIntent = PendingIntent.getActivity(applicationContext, 22220, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

		builder.setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
		builder.setSmallIcon(R.drawable.ic_launcher)
		builder.priority = NotificationCompat.PRIORITY_HIGH
		builder.setContentTitle(getString(R.string.app_name_full))
		builder.setContentText(contentText)
		builder.setContentIntent(contentIntent)
		builder.setStyle(MediaStyle())

		val notification = builder.build()

		val foreground = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

		// The id must match the one cancelled in onDestroy. On Android 11 and later, the media
		// playback type is declared.
		ServiceCompat.startForeground(this, 617211426, notification, if (foreground) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK else defaultFlag)
	}

	override fun onBind(intent: Intent?): IBinder {
		showNotification()
		return VideoServiceBinder()
	}

	override fun onCreate() {
		super.onCreate()

		player = createPlayer()
	}

	override fun onDestroy() {
		super.onDestroy()

		stopForeground(STOP_FOREGROUND_REMOVE)

		val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
		nm.cancel(617211426)

		player?.release()
		player = null
	}

	inner class VideoServiceBinder : Binder()
	{
		val service: MediaPlayerService
			get() = this@MediaPlayerService
	}
}
