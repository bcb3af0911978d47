package com.jalrafen.audiobible.activity;

import android.view.View;

import com.jalrafen.audiobible.data.usercontent.PlaylistSection;

/**
 * Delete button of a section header in the playlist editor: the section and its entries leave the
 * list.
 */
public final class SectionDeleteListener implements View.OnClickListener {
    public final PlaylistEditorActivity.Adapter adapter;
    public final int position;

    public SectionDeleteListener(PlaylistEditorActivity.Adapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        if (position < 0 || position >= adapter.items.size()) {
            return;
        }
        adapter.itemIds.remove(adapter.items.remove(position));
        // The entries that followed the header belong to it, up to the next section.
        while (position < adapter.items.size() && !(adapter.items.get(position) instanceof PlaylistSection)) {
            adapter.itemIds.remove(adapter.items.remove(position));
        }
        adapter.notifyDataSetChanged();
    }
}
