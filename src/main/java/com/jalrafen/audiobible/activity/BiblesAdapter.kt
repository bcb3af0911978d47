/*
 * Turns the lists prepared by BiblesActivity into one flat RecyclerView list of section-header
 * strings and bible cards. The init block builds rows once, so a change in the lists needs a new
 * adapter. Row type is decided by class: String rows become headers and anything else becomes a
 * card. onBindViewHolder fills a card from either a local Bible or a remote BibleAppContentItem,
 * and it searches remoteItems only to flag local bibles that have a matching remote entry.
 */
package com.jalrafen.audiobible.activity

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.databinding.CardBibleBinding
import com.jalrafen.audiobible.databinding.ListSectionHeaderBinding
import com.jalrafen.audiobible.login.appcontent.BibleAppContentItem
import org.dortefen.lcmbible.R

class BiblesAdapter(
    private val activity: BiblesActivity,
    isInitialPicker: Boolean,
    currentBible: Bible?,
    private val selected: List<Bible>,
    private val available: List<BibleAppContentItem>,
    private val remoteItems: List<BibleAppContentItem>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Mixed list of header strings, Bible and BibleAppContentItem objects, in display order.
     */
    private val rows = ArrayList<Any>()

    var clickListener: OnClickListener? = null

    init {
        rows.clear()
        // isEmpty ignores the current bible: with no selected and no available bibles, only the
        // first header and the current bible are shown.
        val isEmpty = available.isEmpty() && selected.isEmpty()

        rows.add(
            if (isInitialPicker) {
                activity.getString(R.string.recommended)
            } else {
                activity.getString(R.string.selected)
            }
        )

        currentBible?.let { rows.add(it) }

        // Example: not the initial picker, a current bible, two selected and one available gives
        // six rows: selected header, current bible, available header, the two selected bibles,
        // then the available one.
        if (!isEmpty) {
            rows.add(activity.getString(R.string.bibles_picker_available_tab))
            rows.addAll(selected)
            rows.addAll(available)
        }
    }

    override fun getItemCount(): Int {
        return rows.size
    }

    /**
     * Any String counts as a header, so a String must never stand for a bible row.
     */
    override fun getItemViewType(position: Int): Int {
        return if (rows[position] is String) {
            TYPE_HEADER
        } else {
            TYPE_CARD
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(activity)

        if (viewType == TYPE_HEADER) {
            val binding = ListSectionHeaderBinding.inflate(inflater, parent)
            return HeaderViewHolder(binding)
        }

        // One card type serves both local and remote items; binding decides which fields fill it.
        return BibleViewHolder(CardBibleBinding.inflate(inflater, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = rows[position]

        if (item is String && holder is HeaderViewHolder) {
            holder.binding.textView.text = item
            return
        }

        if (item is Bible && holder is BibleViewHolder) {
            val binding = holder.binding
            val thumbnailView = binding.thumbnail
            val translationView = binding.translation
            // Local bible matched by id against remoteItems; a match shows the remote indicator
            // and is passed to the click listener.
            val remoteBible = remoteItems.firstOrNull { it.id == item.id }

            // A thumbnail file hides the abbreviation text, and without one the abbreviation takes
            // its place; INVISIBLE keeps the hidden view's space in the layout.
            if (!item.thumbnail.isNullOrEmpty()) {
                translationView.visibility = View.INVISIBLE
                thumbnailView.visibility = View.VISIBLE
                thumbnailView.setImageFile(item.thumbnail)
            } else {
                thumbnailView.visibility = View.INVISIBLE
                translationView.visibility = View.VISIBLE
                translationView.text = item.translationDisplayAbbrv
            }

            binding.title.text = item.name
            binding.summary.text = item.description

            binding.remoteIndicator.visibility =
                if (remoteBible != null) View.VISIBLE else View.GONE

            holder.itemView.setOnClickListener(
                BookmarkEditClickListener(this, item, remoteBible, 0.toByte())
            )
            return
        }

        if (item is BibleAppContentItem && holder is BibleViewHolder) {
            val binding = holder.binding
            val thumbnailView = binding.thumbnail
            val translationView = binding.translation

            // The image URL is parsed and loaded with a listener tied to this holder and item;
            // without a URL the translation text is shown instead.
            if (!item.smallImageUrl.isNullOrEmpty()) {
                translationView.visibility = View.INVISIBLE
                thumbnailView.visibility = View.VISIBLE
                thumbnailView.loadUri(
                    item.smallImageUrl?.let { Uri.parse(it) },
                    -1,
                    -1,
                    null,
                    ThumbnailLoadListener(holder, item)
                )
            } else {
                thumbnailView.visibility = View.INVISIBLE
                translationView.visibility = View.VISIBLE
                translationView.text = item.translation
            }

            binding.title.text = item.name
            binding.summary.text = item.description
            // Remote items always show the indicator.
            binding.remoteIndicator.visibility = View.VISIBLE

            holder.itemView.setOnClickListener(ExtensionClickListener(this, item, 1.toByte()))
        }
    }

    interface OnClickListener

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_CARD = 1
    }
}
