package com.jalrafen.audiobible.activity;

import android.view.View;

import com.jalrafen.audiobible.data.usercontent.Bookmark;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;

/**
 * Undo action of BookmarksActivity's bookmark-removed snackbar (selector 0): the bookmark returns
 * to its old place in the list and to the manager.
 */
public final class UndoRemoveAction implements View.OnClickListener {
    public final BookmarksActivity.BookmarksAdapter adapter;
    public final Bookmark item;
    public final int index;
    public final UserContentManager manager;
    public final byte selector;

    public UndoRemoveAction(BookmarksActivity.BookmarksAdapter adapter, Bookmark item, int index,
                            UserContentManager manager, byte selector) {
        this.adapter = adapter;
        this.item = item;
        this.index = index;
        this.manager = manager;
        this.selector = selector;
    }

    @Override
    public void onClick(View v) {
        adapter.insertItem(index, item);
        manager.addBookmark(item, false);
    }
}
