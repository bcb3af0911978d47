package com.jalrafen.audiobible.activity;

import android.view.View;

import com.jalrafen.audiobible.login.appcontent.BibleAppContentItem;

/**
 * Row click listener shared by several adapters; the selector byte tells which owner built it.
 */
public class ExtensionClickListener implements View.OnClickListener
{
    private final Object owner;
    private final Object item;
    private final byte selector;

    // region BiblesAdapter (developer "bibleui")
    public ExtensionClickListener(BiblesAdapter adapter, BibleAppContentItem remoteBible, byte selector)
    {
        this.owner = adapter;
        this.item = remoteBible;
        this.selector = selector;
    }
    // endregion BiblesAdapter

    @Override
    public void onClick(View view)
    {
        switch (selector)
        {
            // region BiblesAdapter (developer "bibleui")
            case 1:
                // A bible not yet installed opens its details for download.
                ((BiblesActivity) view.getContext()).openRemoteBibleDetails((BibleAppContentItem) item);
                break;
            // endregion BiblesAdapter
        }
    }
}
