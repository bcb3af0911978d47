/*
 * Toggles the expanded section of a card in a list where at most one card is open at a time. Each
 * public constructor adapts one card binding and adapter into the private constructor. It passes
 * lambdas that read and write that adapter's selectedPosition, so onClick works the same for all
 * three lists. A click sets its own card's visibility directly and asks the adapter to rebind only
 * the card that was open before.
 */
package com.jalrafen.audiobible.fragment

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.databinding.CardBookmarkBinding
import com.jalrafen.audiobible.databinding.CardHighlightBinding
import com.jalrafen.audiobible.databinding.CardTagBinding

/**
 * Expand button of the bookmark, highlight and tag cards: opens this card's expanded content and
 * closes the one opened before (the same toggle the notes list does inline).
 */
class TagCardClickListener private constructor(
    private val expandedContent: LinearLayout,
    private val adapter: RecyclerView.Adapter<*>,
    private val holder: RecyclerView.ViewHolder,
    private val getSelected: () -> Int,
    private val setSelected: (Int) -> Unit
) : View.OnClickListener {

    constructor(binding: CardBookmarkBinding, adapter: BookmarksFragment.BookmarksAdapter, holder: RecyclerView.ViewHolder) :
        this(binding.expandedContent, adapter, holder, { adapter.selectedPosition }, { adapter.selectedPosition = it })

    constructor(binding: CardHighlightBinding, adapter: HighlightsFragment.HighlightsAdapter, holder: RecyclerView.ViewHolder, selector: Int) :
        this(binding.expandedContent, adapter, holder, { adapter.selectedPosition }, { adapter.selectedPosition = it })

    constructor(binding: CardTagBinding, adapter: TagsFragment.TagsAdapter, holder: RecyclerView.ViewHolder) :
        this(binding.expandedContent, adapter, holder, { adapter.selectedPosition }, { adapter.selectedPosition = it })

    override fun onClick(v: View?) {
        val adapterPosition = holder.bindingAdapterPosition
        val lastSelectedPosition = getSelected()
        // Tapping the open card closes it: with 3 selected, a tap on 3 gives NO_POSITION, while a
        // tap on 5 gives 5.
        val selectedPosition = if (lastSelectedPosition == adapterPosition) RecyclerView.NO_POSITION else adapterPosition
        setSelected(selectedPosition)
        expandedContent.visibility = if (selectedPosition == adapterPosition) View.VISIBLE else View.GONE
        // The earlier card is rebound so its content collapses. When nothing was open, or the same
        // card was tapped, there is no other card to refresh.
        if (lastSelectedPosition != RecyclerView.NO_POSITION && lastSelectedPosition != adapterPosition) {
            adapter.notifyItemChanged(lastSelectedPosition)
        }
    }
}
