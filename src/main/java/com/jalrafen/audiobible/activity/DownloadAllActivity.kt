package com.jalrafen.audiobible.activity

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import com.jalrafen.audiobible.app.DownloadService
import com.jalrafen.audiobible.app.ServiceConnection
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.settings.UserSettings
import io.reactivex.rxjava3.disposables.CompositeDisposable

/**
 * Queues the audio of every testament of the current bible whose audio is owned (the same test
 * BooksActivity uses), marks the bulk download as started (PlayerMenuFragment clears the flag
 * when the queue empties) and closes.
 */
class DownloadAllActivity : BaseActivity() {
    private val disposables = CompositeDisposable()
    private var connection: ServiceConnection? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bible = Library.get()?.currentBible
        if (bible == null) {
            finish()
            return
        }
        connection = object : ServiceConnection() {
            override fun onServiceConnected(className: ComponentName, service: IBinder) {
                val downloadService = (service as? DownloadService.DownloadServiceBinder)?.service
                if (downloadService != null) {
                    UserSettings.setBoolean("bulkDownloadInitiated", true)
                    for (testament in bible.testaments) {
                        if (testament.hasAudio() && BooksActivity.isPurchaseRequired(testament)) {
                            disposables.add(downloadService.downloadTestamentAudio(testament).subscribe({ _ -> }, { _ -> }))
                        }
                    }
                }
                finish()
            }
        }.also { bindService(Intent(this, DownloadService::class.java), it, BIND_AUTO_CREATE) }
    }

    override fun onDestroy() {
        super.onDestroy()
        connection?.let(::unbindService)
    }
}
