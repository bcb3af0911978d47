package com.jalrafen.audiobible.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.IntentCompat
import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.login.appcontent.BibleAppContentItem
import com.jalrafen.audiobible.util.BibleDownloader
import org.dortefen.lcmbible.R

/**
 * Details of one bible from BiblesActivity: an installed one (extra "bibleIdentifier") can be
 * selected, updated when a newer remote version came with it ("remoteBible", "remoteIsUpdate") or
 * deleted; a remote one ("remoteBible" alone) can be downloaded. Choosing a bible makes it current
 * and ends with RESULT_OK, which closes the picker too.
 */
class BibleDetailsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing) return
        setContentView(R.layout.activity_bible_details)
        setHomeUpEnabled(true)

        val bible: Bible? = intent.getStringExtra("bibleIdentifier")?.let { Library.get().findBible(it) }
        val remoteBible = IntentCompat.getParcelableExtra(intent, "remoteBible", BibleAppContentItem::class.java)
        val isUpdate = intent.getBooleanExtra("remoteIsUpdate", false)

        val titleView = findViewById<TextView>(R.id.bible_details_title)!!
        val infoView = findViewById<TextView>(R.id.bible_details_info)!!
        val descriptionView = findViewById<TextView>(R.id.bible_details_description)!!
        val primaryButton = findViewById<Button>(R.id.bible_details_primary_button)!!
        val deleteButton = findViewById<Button>(R.id.bible_details_delete_button)!!

        if (bible != null) {
            setTitle(bible.name)
            titleView.text = bible.name
            infoView.text = getString(R.string.bible_details_version_format, bible.version.toString())
            descriptionView.text = bible.description
            if (isUpdate && remoteBible != null) {
                primaryButton.setText(R.string.bible_details_update)
                primaryButton.setOnClickListener { download(remoteBible) }
            } else {
                primaryButton.setText(R.string.bible_details_select)
                primaryButton.setOnClickListener { select(bible.id) }
            }
            // The current bible cannot be deleted.
            if (bible == Library.get().currentBible) {
                deleteButton.visibility = View.GONE
            } else {
                deleteButton.setOnClickListener {
                    Library.get().removeBible(bible)
                    finish()
                }
            }
        } else if (remoteBible != null) {
            setTitle(remoteBible.name)
            titleView.text = remoteBible.name
            infoView.text = listOfNotNull(remoteBible.translation, remoteBible.sizeDescription).joinToString(" · ")
            descriptionView.text = remoteBible.description
            primaryButton.setText(R.string.bible_details_download)
            primaryButton.setOnClickListener { download(remoteBible) }
            deleteButton.visibility = View.GONE
        } else {
            // Nothing to show: an unknown id.
            finish()
        }
    }

    private fun download(remoteBible: BibleAppContentItem) {
        BibleDownloader.downloadBible(remoteBible.id, remoteBible.name, this) { bibleId -> select(bibleId) }
    }

    private fun select(bibleId: String) {
        Library.get().setCurrentBible(bibleId)
        setResult(Activity.RESULT_OK)
        finish()
    }
}
