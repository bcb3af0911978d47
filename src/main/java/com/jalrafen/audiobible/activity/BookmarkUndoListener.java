package com.jalrafen.audiobible.activity;

import android.view.View;

import com.jalrafen.audiobible.data.usercontent.Highlight;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.data.usercontent.UserNote;

/**
 * Undo actions of the highlight (selector 1) and note (selector 2) removed snackbars: the item
 * returns to its old place in the list and is stored again.
 */
public final class BookmarkUndoListener implements View.OnClickListener {
    public final Object adapter;
    public final Object item;
    public final int position;
    public final UserContentManager manager;
    public final byte selector;

    public BookmarkUndoListener(HighlightsActivity.HighlightsAdapter adapter, Highlight highlight, int position,
                                UserContentManager manager, byte selector) {
        this.adapter = adapter;
        this.item = highlight;
        this.position = position;
        this.manager = manager;
        this.selector = selector;
    }

    public BookmarkUndoListener(UserNotesActivity.UserNotesAdapter adapter, UserNote userNote, int position,
                                UserContentManager manager, byte selector) {
        this.adapter = adapter;
        this.item = userNote;
        this.position = position;
        this.manager = manager;
        this.selector = selector;
    }

    @Override
    public void onClick(View v) {
        switch (selector) {
            case 1:
                ((HighlightsActivity.HighlightsAdapter) adapter).insertItem(position, (Highlight) item);
                manager.saveHighlight((Highlight) item, false, true);
                break;
            case 2:
                ((UserNotesActivity.UserNotesAdapter) adapter).insertItem(position, (UserNote) item);
                manager.saveUserNote((UserNote) item, false);
                break;
        }
    }
}
