package com.jalrafen.audiobible.activity;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.databinding.CardHighlightBinding;
import com.jalrafen.audiobible.databinding.CardUserNoteBinding;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.login.appcontent.BibleAppContentItem;

/**
 * Click listeners built as new BookmarkEditClickListener(owner, ..., (byte) N).
 */
public final class BookmarkEditClickListener implements View.OnClickListener {
    public final Object owner;
    public Object binding;
    public RecyclerView.ViewHolder holder;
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

    private Object item;
    private Object extra;

    // region BiblesAdapter (developer "bibleui")
    public BookmarkEditClickListener(BiblesAdapter adapter, Bible bible, BibleAppContentItem remoteBible, byte selector)
    {
        this.owner = adapter;
        this.item = bible;
        this.extra = remoteBible;
        this.selector = selector;
    }
    // endregion BiblesAdapter

    @Override
    public void onClick(View v) {
        switch (selector) {
            // region BiblesAdapter (developer "bibleui")
            case 0:
                // An installed bible opens its details, with the newer remote version if any.
                ((BiblesActivity) v.getContext()).openBibleDetails((Bible) item, (BibleAppContentItem) extra);
                break;
            // endregion BiblesAdapter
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
