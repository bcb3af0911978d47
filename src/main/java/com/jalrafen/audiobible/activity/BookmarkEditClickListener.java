package com.jalrafen.audiobible.activity;

import android.view.View;

import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.login.appcontent.BibleAppContentItem;

/**
 * Row click listener shared by several adapters; the selector byte tells which owner built it.
 */
public class BookmarkEditClickListener implements View.OnClickListener
{
    private final Object owner;
    private final Object item;
    private final Object extra;
    private final byte selector;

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
    public void onClick(View view)
    {
        switch (selector)
        {
            // region BiblesAdapter (developer "bibleui")
            case 0:
                // An installed bible opens its details, with the newer remote version if any.
                ((BiblesActivity) view.getContext()).openBibleDetails((Bible) item, (BibleAppContentItem) extra);
                break;
            // endregion BiblesAdapter
        }
    }
}
