/*
 * Hosts the Compose books screen for the current bible and drives audio downloads through a bound
 * DownloadService. onCreate sets the Compose content and binds the service. After the service
 * connects, service events and onResume call refreshState, which loads the download-state list on
 * an IO thread and writes it to downloadStateHolder on the main thread, recomposing BooksScreen.
 * Clicks in the list either show a purchase prompt or start a download or delete, and those
 * results call refreshState again through the consumer classes. Every Rx subscription goes into
 * disposables, which onDestroy disposes along with unbinding and unregistering.
 */
package com.jalrafen.audiobible.activity

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.jalrafen.audiobible.app.DownloadService
import com.jalrafen.audiobible.app.ServiceConnection
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.bible.Testament
import com.jalrafen.audiobible.data.billing.BillingManager
import com.jalrafen.audiobible.util.InsetsHelper
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.internal.operators.single.SingleFromCallable
import io.reactivex.rxjava3.schedulers.Schedulers
import org.dortefen.lcmbible.R
import unnamed.DialogClickListener
import unnamed.PurchaseStateLoader

class BooksActivity : BaseActivity() {
    /**
     * Kept so onDestroy can unbind the same connection object.
     */
    private var downloadServiceConnection: ServiceConnection? = null
    /**
     * Null until the service connects; refreshState and the click handlers do nothing while it is
     * null.
     */
    private var downloadService: DownloadService? = null
    /**
     * Collects the state load and every download and delete subscription so they end with the
     * activity.
     */
    private val disposables = CompositeDisposable()

    // Compose state. Populated by PurchaseStateLoader.
    private val downloadStateHolder: MutableState<List<String>> = mutableStateOf(emptyList())

    /**
     * Read only as a snapshot set when building the loader.
     */
    private val completedBooks = SnapshotStateList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is enabled before super.onCreate, then the status bar icons are set against
        // the app bar color.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        InsetsHelper.setLightStatusBarIcons(
            window, getColor(R.color.app_bar_color)
        )
        setContent {
            ComposeContent()
        }

        val connection: ServiceConnection = object : ServiceConnection() {
            override fun onServiceConnected(className: ComponentName, service: IBinder) {
                // A binder of another type is ignored, leaving the service null.
                val binder = service as? DownloadService.DownloadServiceBinder
                if (binder != null) {
                    downloadService = binder.service
                    // The listener is added only after connection, so start and completion events
                    // refresh state only while bound.
                    DownloadService.eventNotifier.addSync(downloadServiceListener)
                    refreshState()
                }
            }
        }
        downloadServiceConnection = connection
        bindService(
            Intent(this, DownloadService::class.java),
            connection,
            BIND_AUTO_CREATE
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unbinds only if a connection was created.
        downloadServiceConnection?.let(::unbindService)
        DownloadService.eventNotifier.removeSync(downloadServiceListener)
        disposables.dispose()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes on return to the screen; before the service connects this returns early, and
        // the connection callback refreshes instead.
        refreshState()
    }

    /**
     * Property initializers run at construction, so this listener exists before onCreate's
     * connection callback uses it.
     */
    private val downloadServiceListener = object : DownloadService.DownloadServiceEventSync() {
        override fun onDownloadStarted(bookId: String) {
            refreshState()
        }

        override fun onDownloadComplete(bookId: String) {
            refreshState()
        }
    }

    /**
     * Re-runs the state load off the main thread. Subscribes the
     * resulting Single to [disposables] so it's torn down in
     * onDestroy, and posts results back on the main thread
     * before mutating the Compose state holder.
     */
    fun refreshState() {
        // Returns without loading when there is no current bible or the service is not yet bound.
        val bible = Library.get()?.currentBible ?: return
        val service = downloadService ?: return

        // The completedBooks set copy is taken on the calling thread before the work moves to IO.
        val loadTask: Single<List<String>> = SingleFromCallable(
            PurchaseStateLoader(
                bible,
                completedBooks.toSet(),
                service
            )
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        // Assigning the value makes BooksScreen recompose with the new list.
        disposables.add(
            loadTask.subscribe { books ->
                downloadStateHolder.value = books
            }
        )
    }

    /**
     * Show a purchase-required prompt with view-price and cancel buttons.
     */
    fun showPurchasePrompt(testament: Testament) {
        // The positive button hands the testament to DialogClickListener; the cancel button has a
        // null listener and only dismisses.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.player_audio_purcahse_required_prompt_title))
            .setMessage(
                getString(R.string.player_audio_purcahse_required_prompt_msg, testament.name)
            )
            .setNegativeButton(getString(R.string.cancel), null)
            .setPositiveButton(
                getString(R.string.view_price_string),
                DialogClickListener(this, testament, 3.toByte())
            )
            .show()
    }

    @Composable
    private fun ComposeContent() {
        AppTheme {
            val navController = rememberNavController()
            NavigationBarScaffold(
                navController = navController,
                titleText = getString(R.string.bible_hierarchy_activity_title)
            ) {
                composable("main") {
                    BooksScreen()
                }
            }
        }
    }

    @Composable
    private fun BooksScreen() {
        // Renders nothing when there is no current bible.
        val bible = Library.get()?.currentBible ?: return
        val states = downloadStateHolder.value
        BooksList(
            bible = bible,
            downloadStateHolder = states,
            paddingValues = PaddingValues(0.dp),
            onDownloadTestamentClick = { purchaseRequired, testament ->
                if (purchaseRequired) {
                    // The purchaseRequired flag comes from BooksList; when set, no download
                    // starts.
                    showPurchasePrompt(testament)
                } else {
                    // Skipped when the service is unbound; otherwise the result is subscribed and
                    // tracked in disposables.
                    downloadService?.downloadTestamentAudio(testament)?.let {
                        disposables.add(
                            it.subscribe(
                                DownloadTestamentAudioConsumer(this@BooksActivity)
                            )
                        )
                    }
                }
            },
            onDownloadBookClick = { book ->
                downloadService?.downloadBookAudio(book)?.let {
                    disposables.add(it.subscribe(DownloadBookAudioConsumer(this@BooksActivity)))
                }
            },
            onDeleteTestamentClick = { testament ->
                downloadService?.deleteTestamentAudio(testament)?.let {
                    disposables.add(it.subscribe(DeleteTestamentAudioConsumer(this@BooksActivity)))
                }
            }
        )
    }

    companion object {
        /**
         * True if the testament's selected audio track is "proclaim" or
         * the audio for the testament or for the track has been purchased.
         */
        fun isPurchaseRequired(testament: Testament): Boolean {
            val billingManager = BillingManager.getInstance()
            val bible = testament.bible
            val productId = testament.audioId
            val selectedAudioTrack = bible.selectedAudioTrack
            // Returns false whenever the bible has no selected audio track.
            if (selectedAudioTrack != null) {
                // The product id is resolved from the narrator, or from the chapter label when the
                // narrator is null.
                val mappedProductId = billingManager.resolveSku(
                    selectedAudioTrack.narrator ?: selectedAudioTrack.chapterLabel
                )
                if (selectedAudioTrack.version == "proclaim"
                    || billingManager.isOwned(productId)
                    || billingManager.isOwned(mappedProductId)
                ) {
                    return true
                }
            }
            return false
        }
    }
}
