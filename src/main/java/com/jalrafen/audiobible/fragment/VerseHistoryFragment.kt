/*
 * Lists the reading history as cards and reopens the reader at a tapped entry. On each resume the
 * adapter gets a read-only view of HistoryManager's history list. Binding looks up the current
 * Bible to render each verse's title and text, and it resolves a playlist name by UUID. Card taps
 * reach the adapter's shared onClick, which finds the entry by the index stored in the card's tag
 * and passes it to the listener from onViewCreated that builds the MainActivity intent.
 */
package com.jalrafen.audiobible.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.activity.MainActivity
import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.history.HistoryEntry
import com.jalrafen.audiobible.data.history.HistoryManager
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.databinding.CardHistoryBinding
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.findNavigationFragment
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter
import org.dortefen.lcmbible.R
import java.util.Collections

class VerseHistoryFragment : UserContentCardListFragment(), NavigationItem {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setFabMenuVisible(false)
        setEmptyListText(getString(R.string.history_empty_title), getString(R.string.history_empty_message))
        val adapter: HistoryAdapter = HistoryAdapter(requireContext())
        adapter.clickListener = object: HistoryAdapter.OnItemClickListener {
            override fun onItemClick(entry: HistoryEntry) {
                val intent = Intent(requireContext(), MainActivity::class.java)
                // An entry without a playlist opens at its verse position. An entry with a
                // playlist opens that playlist at the saved section and item instead, and its
                // position is not sent.
                when (entry.playlist) {
                    null -> {
                        intent.apply {
                            action = "newPosition"
                            putExtra("positionStart", entry.position)
                        }
                    }
                    else -> {
                        intent.apply {
                            action = "newPlaylist"
                            putExtra("playlistUUID", entry.playlist)
                            putExtra("playlistSection", entry.playlistSection)
                            putExtra("playlistSectionItem", entry.playlistVerse)
                        }
                    }
                }
                startActivity(intent)
            }
        }
        this.adapter = adapter
        recyclerView.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
    }

    /**
     * Reloads on every resume so entries added while the fragment was away appear.
     * Collections.unmodifiableList wraps the manager's list without copying it, so the adapter
     * cannot change the history through this reference.
     */
    override fun onResume() {
        super.onResume()
        (adapter as? HistoryAdapter)?.setItems(Collections.unmodifiableList(Managers.get(HistoryManager::class.java).history))
    }

    override fun setupToolbar() {
        findNavigationFragment(this)?.toolbar?.setTitle(R.string.history_activity_title)
    }

    /**
     * Nothing to remove, since setupToolbar only sets a title and adds no menu provider.
     */
    override fun clearToolbar() { }

    class HistoryAdapter(context: Context) : AnimatedRecyclerViewAdapter<HistoryEntry, RecyclerView.ViewHolder>(context), View.OnClickListener {
        var clickListener: OnItemClickListener? = null
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val itemView: View = (holder as HistoryViewHolder).itemView
            val binding: CardHistoryBinding = holder.binding
            val tv_playlist: TextView = binding.playlistNameText
            val tv_description: TextView = binding.descriptionText
            val entry: HistoryEntry = items[position]
            // With no Library or no current Bible, all three texts are blanked so a recycled card
            // shows no leftover content.
            val library: Library? = Managers.get(Library::class.java)
            val bible: Bible? = library?.currentBible
            val tv_title: TextView = binding.titleText
            if (bible == null) {
                tv_title.text = ""
                tv_description.text = ""
                tv_playlist.setText(null)
            } else {
                tv_title.text = bible.getPositionTitle(bible.mapPosition(entry.position, Bible.MapDirection.FILE_TO_DISPLAY), Bible.PositionTitleFormat.FULL)
                // A position with no verse gets an empty description.
                tv_description.text = bible.getVerse(entry.position)?.plainText ?: ""
                // The playlist line is empty when the entry has no playlist or no playlist matches
                // its UUID, because setText(null) shows no text.
                tv_playlist.setText(entry.playlist?.let { UserContentManager.getInstance().findPlaylistByUuid(it)?.name })
            }
            // Stores the bound index, which onClick uses to fetch the entry from items.
            itemView.tag = position
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val binding: CardHistoryBinding = CardHistoryBinding.inflate(inflater, parent, false)
            return HistoryViewHolder(binding).apply {
                itemView.setOnClickListener(this@HistoryAdapter)
            }
        }

        override fun onClick(v: View) {
            // Every click takes the else branch, because no view id is matched.
            when (v.id) {
                else -> {
                    val position = v.tag as Int
                    clickListener?.run {
                        onItemClick(items[position])
                    }
                }
            }
        }

        interface OnItemClickListener {
            /** Called when the user clicks an item in the list */
            fun onItemClick(entry: HistoryEntry)
        }
    }

    class HistoryViewHolder(val binding: CardHistoryBinding) : RecyclerView.ViewHolder(binding.root)
}
