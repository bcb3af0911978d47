package com.jalrafen.audiobible.fragment;

import android.view.View;

import com.jalrafen.audiobible.data.sermon.SermonsManager.Sermon;

import org.dortefen.lcmbible.R;

/**
 * Card click listener of SermonsListFragment.SermonAdapter: 0 = download and delete buttons, 1 =
 * the card itself and its view button. Every view carries its row's Sermon as tag.
 */
public class SermonCardClickListener implements View.OnClickListener
{
    public final SermonsListFragment.SermonAdapter adapter;
    public final byte selector;

    public SermonCardClickListener(SermonsListFragment.SermonAdapter adapter, byte selector)
    {
        this.adapter = adapter;
        this.selector = selector;
    }

    @Override
    public void onClick(View view)
    {
        Sermon sermon = (Sermon) view.getTag();
        if (sermon == null) return;
        if (selector == 0 && view.getId() == R.id.sermon_card_delete_button)
        {
            if (adapter.secondaryClickListener != null) adapter.secondaryClickListener.onItemClick(sermon, false);
        }
        else if (adapter.itemClickListener != null)
        {
            adapter.itemClickListener.onItemClick(sermon, selector == 1);
        }
    }
}
