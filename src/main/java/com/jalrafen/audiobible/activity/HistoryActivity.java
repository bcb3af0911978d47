/*
 * Shows the verse history kept by HistoryManager as cards in a recycler view and opens
 * MainActivity at an entry when its card is tapped. The adapter gets a read-only view of the
 * manager's history list in onCreate, each bind looks up the current Bible for the title and verse
 * text, and the click handler picks a playlist target or a plain position target depending on
 * whether the entry names a playlist.
 */
package com.jalrafen.audiobible.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.history.HistoryEntry;
import com.jalrafen.audiobible.data.history.HistoryManager;
import com.jalrafen.audiobible.databinding.CardHistoryBinding;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;

import java.util.Collections;

import org.dortefen.lcmbible.R;

import unnamed.ActivityCallback;

public class HistoryActivity extends CardListActivity {
    public static final int DEFAULT_CODE = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isFinishing()) {
            setTitle(R.string.history_activity_title);
            updateBottomPadding(false);
            screenName = "Verse History";
            setEmptyText(getString(R.string.history_empty_title), getString(R.string.history_empty_message));
            HistoryAdapter adapter = new HistoryAdapter(this);
            // The manager's list is wrapped in a read-only view, so the adapter shows the history
            // in the order the manager stores it without being able to change it through that
            // view.
            adapter.setItems(Collections.unmodifiableList(Managers.get(HistoryManager.class).history));
            adapter.clickListener = new ActivityCallback(this, (byte) 23);
            setRecyclerAdapter(adapter);
            getRecyclerView().addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        }
    }

    public static class HistoryAdapter extends AnimatedRecyclerViewAdapter<HistoryEntry, RecyclerView.ViewHolder>
            implements View.OnClickListener {
        public ActivityCallback clickListener;
        public final LayoutInflater inflater;

        public interface OnItemClickListener {
        }

        public HistoryAdapter(HistoryActivity activity) {
            super(activity);
            this.inflater = LayoutInflater.from(activity);
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            CardHistoryBinding binding = CardHistoryBinding.inflate(inflater, parent);
            RecyclerView.ViewHolder holder = new HistoryViewHolder(binding);
            // Only the whole card is clickable; onClick finds the entry through the position tag
            // set on each bind.
            holder.itemView.setOnClickListener(this);
            return holder;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            HistoryViewHolder viewHolder = (HistoryViewHolder) holder;
            // The Bible is fetched on every bind, so titles and text follow whichever Bible is
            // current when the card is shown.
            Bible bible = Managers.get(Library.class).currentBible;
            HistoryEntry entry = this.items.get(position);
            CardHistoryBinding binding = viewHolder.binding;
            binding.titleText.setText(bible.getPositionTitle(entry.position, Bible.PositionTitleFormat.FULL));
            binding.descriptionText.setText(bible.getVerse(entry.position).getPlainText());
            binding.playlistNameText.setText(entry.playlist == null ? null : entry.playlist);
            // The tag is the adapter position as an Integer, rebound each time, so a recycled card
            // always points at the entry it now shows.
            holder.itemView.setTag(position);
        }

        @Override
        public final void onClick(View view) {
            int viewId = view.getId();
            int position = (Integer) view.getTag();
            // Nothing happens until onCreate has set clickListener, whose activity starts the
            // intent.
            if (clickListener != null) {
                HistoryEntry entry = this.items.get(position);
                Context context = (HistoryActivity) clickListener.activity;
                int defaultCode = HistoryActivity.DEFAULT_CODE;
                Intent intent = new Intent(context, MainActivity.class);
                // Entries from a playlist reopen that playlist at the stored section and verse;
                // other entries open MainActivity with action newPosition at the entry's position,
                // as highlight cards do.
                if (entry.playlist != null) {
                    intent.setAction("newPlaylist");
                    intent.putExtra("playlistUUID", entry.playlist);
                    intent.putExtra("playlistSection", entry.playlistSection);
                    intent.putExtra("playlistSectionItem", entry.playlistVerse);
                } else {
                    intent.setAction("newPosition");
                    intent.putExtra("positionStart", entry.position);
                }
                context.startActivity(intent);
            }
        }
    }

    public static class HistoryViewHolder extends RecyclerView.ViewHolder {
        public final CardHistoryBinding binding;

        public HistoryViewHolder(CardHistoryBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
