package com.jalrafen.audiobible.activity;

import android.view.View;
import com.jalrafen.audiobible.login.appcontent.BibleAppContentItem;

/**
 * Click listeners built as new ExtensionClickListener(owner, item, (byte) N).
 */
public final class ExtensionClickListener implements View.OnClickListener {
    public final Object owner;
    public final Object item;
    public final byte selector;

    // region PlaylistEditorActivity (developer "ucui")
    /** Selector 3: the delete button of an entry row removes that entry. */
    public ExtensionClickListener(PlaylistEditorActivity.Adapter adapter, Object entry, byte selector) {
        this.owner = adapter;
        this.item = entry;
        this.selector = selector;
    }
    // endregion

    // region BiblesAdapter (developer "bibleui")
    public ExtensionClickListener(BiblesAdapter adapter, BibleAppContentItem remoteBible, byte selector)
    {
        this.owner = adapter;
        this.item = remoteBible;
        this.selector = selector;
    }
    // endregion BiblesAdapter

    // region BibleExtensionsListActivity (developer "rest")
    /** Selector 0: a row of the extension list opens its extension. */
    public ExtensionClickListener(BibleExtensionsListActivity.BibleExtensionAdapter adapter, com.jalrafen.audiobible.data.bibleextensions.BibleExtension extension, byte selector)
    {
        this.owner = adapter;
        this.item = extension;
        this.selector = selector;
    }
    // endregion

    @Override
    public void onClick(View v) {
        switch (selector) {
            // region BibleExtensionsListActivity (developer "rest")
            case 0:
                com.jalrafen.audiobible.data.bibleextensions.BibleExtensionManager.getInstance()
                        .openExtension(v.getContext(), ((com.jalrafen.audiobible.data.bibleextensions.BibleExtension) item).rowId);
                break;
            // endregion
            // region BiblesAdapter (developer "bibleui")
            case 1:
                // A bible not yet installed opens its details for download.
                ((BiblesActivity) v.getContext()).openRemoteBibleDetails((BibleAppContentItem) item);
                break;
            // endregion BiblesAdapter
            // region PlaylistEditorActivity (developer "ucui")
            case 3: {
                final PlaylistEditorActivity.Adapter adapter = (PlaylistEditorActivity.Adapter) owner;
                adapter.items.remove(item);
                adapter.itemIds.remove(item);
                adapter.notifyDataSetChanged();
                break;
            }
            // endregion
        }
    }
}
