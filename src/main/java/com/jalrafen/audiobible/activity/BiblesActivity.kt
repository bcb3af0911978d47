/*
 * Shows the bible picker: local bibles from Library plus installable bibles and updates fetched
 * from a remote service, and opens a details screen for a chosen one. onCreate reads the intent
 * extras, registers libraryListener and calls reloadBibles, and any library change or selection
 * calls reloadBibles again. reloadBibles fills the three lists shared with BiblesAdapter and
 * builds the adapter from local data at once, then rebuilds it when the remote list arrives. When
 * EXTRA_DESIRED_ID is given, the first load that finds that id opens its details automatically.
 */
package com.jalrafen.audiobible.activity

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.login.appcontent.BibleAppContentItem
import com.jalrafen.audiobible.manager.ManagerHelper
import com.jalrafen.audiobible.manager.Managers
import org.dortefen.lcmbible.R
import unnamed.ActivityCallback
import java.util.Collections

class BiblesActivity : CardListActivity() {
    /**
     * True when launched as the first-run picker; it disables the up button and changes the
     * adapter's first header.
     */
    private var isInitialPicker = false
    /**
     * Bible id to open automatically once it shows up; cleared after the first match so later
     * reloads do not reopen it.
     */
    private var desiredBibleId: String? = null
    /**
     * Enabled local bibles other than the current one; these lists are handed by reference to each
     * new BiblesAdapter.
     */
    private val selectedBibles = ArrayList<Bible>()
    private val availableUpdates = ArrayList<BibleAppContentItem>()
    private val availableBibles = ArrayList<BibleAppContentItem>()

    private val libraryListener = object : Library.LibraryEventSync() {
        override fun onBibleListChanged() {
            reloadBibles()
        }

        override fun onBibleSelected() {
            reloadBibles()
        }
    }

    /**
     * Every details screen launched here goes through this launcher, so its result reaches the
     * registered callback.
     */
    private val bibleDetailsLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            ActivityCallback(this, 4.toByte())
        )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        isInitialPicker = intent.getBooleanExtra(EXTRA_IS_INITIAL_PICKER, false)
        if (isInitialPicker) {
            // Records that the picker has been shown at least once.
            UserSettings.setBoolean("biblePickerWasDisplayed", true)
        }
        desiredBibleId = intent.getStringExtra(EXTRA_DESIRED_ID)

        setHomeUpEnabled(!isInitialPicker)
        setTitle(R.string.bibles_activity_title)

        val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        binding?.cardListRecyclerView?.layoutManager = linearLayoutManager

        // Without a Library instance the list stays empty and no listener is registered.
        Library.get() ?: return

        Library.get().addSync(libraryListener)
        reloadBibles()
    }

    override fun onDestroy() {
        super.onDestroy()
        Library.get()?.removeSync(libraryListener)
    }

    /**
     * Builds a fresh adapter from the current list contents on each call; the title changes to the
     * single-bible title when no other enabled local bible exists.
     */
    fun populateAdapter() {
        val adapter = BiblesAdapter(
            this,
            isInitialPicker,
            Library.get().currentBible,
            selectedBibles,
            availableBibles,
            availableUpdates
        )

        if (selectedBibles.isNotEmpty()) {
            setTitle(R.string.bibles_activity_title)
        } else {
            setTitle(R.string.bible)
        }

        adapter.clickListener = object : BiblesAdapter.OnClickListener {
        }

        setRecyclerAdapter(adapter)
    }

    fun reloadBibles() {
        // Does nothing until the Library manager is initialized, so the previous lists stay in
        // place.
        if (Managers.isInitialized(Library::class.java)) {
            selectedBibles.clear()
            availableUpdates.clear()
            availableBibles.clear()

            val library = Library.get()
            val enabledLibraryBibles = Collections.unmodifiableList(library.bibles).filter {
                Library.isBibleEnabled(it.id)
            }

            selectedBibles.addAll(enabledLibraryBibles)
            // The current bible gets its own row in the adapter, so it is removed here to avoid
            // listing it twice.
            selectedBibles.remove(library.currentBible)

            // Shows local bibles immediately; if remote results arrive, the adapter is replaced
            // again below.
            populateAdapter()

            LoginManager.get()?.requestServiceWithId(
                "application/fs.bible",
                object : ManagerHelper.CallbackUIWithResult<List<BibleAppContentItem>?> {
                    override fun onSuccess(items: List<BibleAppContentItem>?) {
                        items ?: return
                        availableUpdates.clear()
                        availableBibles.clear()
                        val libraryBibles = Collections.unmodifiableList(Library.get().bibles)
                        val enabledRemoteBibles = items.filter {
                            Library.isBibleEnabled(it.id)
                        }

                        // Each enabled remote item is sorted by version: local version 3 with
                        // remote 4 gives an update, 4 with 4 goes in neither list, and an id with
                        // no local bible goes to availableBibles.
                        for (remoteBible in enabledRemoteBibles) {
                            val localBible =
                                libraryBibles.firstOrNull { it.id == remoteBible.id }
                            if (localBible != null) {
                                if (localBible.version < remoteBible.versionNumber) {
                                    availableUpdates.add(remoteBible)
                                }
                            } else {
                                availableBibles.add(remoteBible)
                            }
                        }

                        populateAdapter()
                        // A not-yet-installed match is checked first, and a selected local bible
                        // opens only when none is found. The current bible was removed from
                        // selectedBibles, so its id never opens here.
                        val availableBible =
                            availableBibles.firstOrNull { it.id == desiredBibleId }

                        if (availableBible != null) {
                            desiredBibleId = null
                            val intent = Intent(this@BiblesActivity, BibleDetailsActivity::class.java)
                            intent.putExtra("remoteBible", availableBible)
                            bibleDetailsLauncher.launch(intent, null)
                            return
                        }

                        val selectedBible = selectedBibles.firstOrNull { it.id == desiredBibleId }
                        if (selectedBible != null) {
                            desiredBibleId = null
                            openBibleDetails(selectedBible, null)
                        }
                    }

                    override fun onError(errorCode: Int, errorMessage: String) {
                        // Nothing to do? We still load the local bibles.
                    }
                })
        }
    }

    /**
     * Opens details for an installed bible; passing a remote item marks the launch as an update to
     * that bible.
     */
    fun openBibleDetails(bible: Bible, remoteBible: BibleAppContentItem?) {
        val intent = Intent(this, BibleDetailsActivity::class.java)

        intent.putExtra("bibleIdentifier", bible.id)
        if (remoteBible != null) {
            intent.putExtra("remoteBible", remoteBible)
            intent.putExtra("remoteIsUpdate", true)
        }

        bibleDetailsLauncher.launch(intent, null)
    }

    /**
     * Opens details for a bible known only from the remote list, with no local identifier.
     */
    fun openRemoteBibleDetails(remoteBible: BibleAppContentItem) {
        val intent = Intent(this, BibleDetailsActivity::class.java)
        intent.putExtra("remoteBible", remoteBible)
        bibleDetailsLauncher.launch(intent, null)
    }

    companion object {
        private const val EXTRA_IS_INITIAL_PICKER = "isInitialPicker"
        const val EXTRA_DESIRED_ID = "desiredBibleId"
    }
}
