package com.jalrafen.audiobible.activity;

import androidx.recyclerview.widget.GridLayoutManager;

import com.jalrafen.audiobible.data.parser.Parser;
import com.jalrafen.audiobible.data.parser.item.DailyReadingsItem;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.databinding.ActivityCardListBinding;
import com.jalrafen.audiobible.util.PixelUtils;

import java.util.ArrayList;
import java.util.Collections;

import unnamed.ActivityCallback;

class DailyReadingsActivity$1 implements Parser.ParserListener {
    public final DailyReadingsActivity activity;

    public DailyReadingsActivity$1(DailyReadingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLoadStarted(Parser parser) {
    }

    @Override
    public final void onLoadComplete(Parser parser, ArrayList results, boolean fromCache) {
        // An empty result leaves the current list untouched, and only the first result is used.
        if (results.size() > 0) {
            Playlist playlist = ((DailyReadingsItem) results.get(0)).playlist;
            this.activity.playlist = playlist;
            DailyReadingsActivity.DailyReadingsAdapter adapter;
            if (playlist != null) {
                adapter = new DailyReadingsActivity.DailyReadingsAdapter(this.activity);
                // The sections are wrapped read-only, so the adapter cannot change the playlist.
                adapter.setItems(Collections.unmodifiableList(this.activity.playlist.sections));
                adapter.itemClickListener = new ActivityCallback(this.activity, (byte) 13);
            } else {
                adapter = null;
            }
            this.activity.setRecyclerAdapter(adapter);
            if (playlist == null) {
                return;
            }

            // Scroll so that the middle of the readings is in view
            int index = (this.activity.playlist.sections.size() / 2) - 1;
            // With 7 sections the index is 7 / 2 - 1 = 2. The cast holds because CardListActivity
            // installs a GridLayoutManager.
            ActivityCardListBinding binding = this.activity.binding;
            ((GridLayoutManager) (binding != null ? binding.cardListRecyclerView.getLayoutManager() : null)).scrollToPositionWithOffset(index, PixelUtils.toPixels(20));
        }
    }
}
