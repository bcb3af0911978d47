package com.jalrafen.audiobible.activity;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.databinding.CardHighlightBinding;
import com.jalrafen.audiobible.databinding.CardUserNoteBinding;

/**
 * Click listeners built as new BookmarkEditClickListener(owner, ..., (byte) N).
 */
public final class BookmarkEditClickListener implements View.OnClickListener {
    public final Object owner;
    public final Object binding;
    public final RecyclerView.ViewHolder holder;
    public final byte selector;

    // region HighlightsActivity {2}, UserNotesActivity {4} (developer "ucui"): the expand button of
    // a card opens its expanded content and closes the card opened before.
    public BookmarkEditClickListener(HighlightsActivity.HighlightsAdapter adapter, CardHighlightBinding binding,
                                     RecyclerView.ViewHolder holder, byte selector) {
        this.owner = adapter;
        this.binding = binding;
        this.holder = holder;
        this.selector = selector;
    }

    public BookmarkEditClickListener(UserNotesActivity.UserNotesAdapter adapter, CardUserNoteBinding binding,
                                     RecyclerView.ViewHolder holder, byte selector) {
        this.owner = adapter;
        this.binding = binding;
        this.holder = holder;
        this.selector = selector;
    }
    // endregion

    @Override
    public void onClick(View v) {
        switch (selector) {
            // region HighlightsActivity / UserNotesActivity (developer "ucui")
            case 2: {
                final HighlightsActivity.HighlightsAdapter adapter = (HighlightsActivity.HighlightsAdapter) owner;
                adapter.selectedPosition = toggle(adapter, adapter.selectedPosition,
                        ((CardHighlightBinding) binding).expandedContent);
                break;
            }
            case 4: {
                final UserNotesActivity.UserNotesAdapter adapter = (UserNotesActivity.UserNotesAdapter) owner;
                adapter.selectedPosition = toggle(adapter, adapter.selectedPosition,
                        ((CardUserNoteBinding) binding).expandedContent);
                break;
            }
            // endregion
        }
    }

    // region HighlightsActivity / UserNotesActivity (developer "ucui")
    /** Returns the new selected position; the card selected before is redrawn closed. */
    private int toggle(RecyclerView.Adapter<?> adapter, int lastSelectedPosition, View expandedContent) {
        final int position = holder.getBindingAdapterPosition();
        final int selectedPosition = lastSelectedPosition == position ? RecyclerView.NO_POSITION : position;
        expandedContent.setVisibility(selectedPosition == position ? View.VISIBLE : View.GONE);
        if (lastSelectedPosition != RecyclerView.NO_POSITION && lastSelectedPosition != position) {
            adapter.notifyItemChanged(lastSelectedPosition);
        }
        return selectedPosition;
    }
    // endregion
}
