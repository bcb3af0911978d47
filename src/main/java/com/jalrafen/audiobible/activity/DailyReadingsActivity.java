/*
 * Shows the daily readings as a grid of cards and opens the main screen on the reading the user
 * picks. onStart creates or reuses a parser for the daily readings feed and fetches it
 * asynchronously. ReadingsLoadListener takes the playlist from the first result, stores it on the
 * activity and installs a DailyReadingsAdapter over its sections; CardListActivity then uses that
 * adapter to toggle the empty panel. Each card's views carry their PlaylistSection as a tag, and a
 * click looks that section up in the adapter's items and starts MainActivity with the playlist
 * UUID and the section index.
 */
package com.jalrafen.audiobible.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.data.parser.Parser;
import com.jalrafen.audiobible.data.parser.ParserFactory;
import com.jalrafen.audiobible.data.parser.item.DailyReadingsItem;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.PlaylistSection;
import com.jalrafen.audiobible.databinding.ActivityCardListBinding;
import com.jalrafen.audiobible.databinding.CardDailyReadingBinding;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.PixelUtils;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Collections;

import org.dortefen.lcmbible.R;

import unnamed.ActivityCallback;
import unnamed.ViewBindingErrors;

/**
 * The DailyReadingsActivity loads the daily readings and presents a card with options
 * to open the main view with each reading
 */
public class DailyReadingsActivity extends CardListActivity {
    /**
     * Created on the first onStart and kept across later starts; each later start reuses it rather
     * than replacing it.
     */
    public Parser parser;
    /**
     * Set when a load completes. onClick reads its uuid, and cards exist only after an adapter has
     * been built from a non-null playlist.
     */
    public Playlist playlist;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Recomputes the list padding right after the base class has built the views; if that
        // setup was skipped, binding is null and the call returns at once.
        updateBottomPadding(false);

        setTitle(R.string.daily_readings_title);
    }

    @Override
    public final void onPause() {
        super.onPause();

        if (parser != null) {
            parser.markDone();
        }
        AnalyticsTracker.getInstance().updateLanguage();
    }

    @Override
    public final void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().updateLanguage();
    }

    @Override
    public final void onStart() {
        super.onStart();

        // A parser kept from an earlier start is marked done before it is fetched again, so each
        // onStart makes exactly one fetch call.
        if (this.parser != null) {
            this.parser.markDone();
        } else {
            this.parser = ParserFactory.createParser(FeedType.DAILY_READINGS);
        }

        // Results, if any arrive, are delivered to ReadingsLoadListener.onLoadComplete.
        this.parser.fetchAsync("", new ReadingsLoadListener(this));
    }

    /**
     * Both the whole card and its go button use the adapter itself as their click listener; items
     * is inherited from AnimatedRecyclerViewAdapter.
     */
    public static class DailyReadingsAdapter extends AnimatedRecyclerViewAdapter<PlaylistSection, DailyReadingCardViewHolder> implements View.OnClickListener {
        public final LayoutInflater inflater;
        /**
         * Null until the loader sets it; while it is null, clicks do nothing.
         */
        public ActivityCallback itemClickListener;

        public DailyReadingsAdapter(final Context context) {
            super(context);

            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public DailyReadingCardViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // Inflated against the parent without attaching, as RecyclerView expects of view
            // holders.
            final View view = this.inflater.inflate(R.layout.card_daily_reading, parent, false);
            // missingId tracks the lookup in progress, so a failure names the first missing view.
            int missingId = R.id.daily_reading_card_description_text_view;
            TextView descriptionTextView = ViewBindings.findChildViewById(view, R.id.daily_reading_card_description_text_view);
            if (descriptionTextView != null) {
                missingId = R.id.daily_reading_card_go_button;
                Button goButton = ViewBindings.findChildViewById(view, R.id.daily_reading_card_go_button);
                if (goButton != null) {
                    missingId = R.id.daily_reading_card_title_text_view;
                    TextView titleTextView = ViewBindings.findChildViewById(view, R.id.daily_reading_card_title_text_view);
                    if (titleTextView != null) {
                        final CardDailyReadingBinding binding = new CardDailyReadingBinding((CardView) view,
                                descriptionTextView, goButton, titleTextView);
                        final DailyReadingCardViewHolder holder = new DailyReadingCardViewHolder(binding);

                        // The card and its button share one listener and carry the same tag, so a
                        // click on either one resolves to the same section.
                        holder.itemView.setOnClickListener(this);
                        goButton.setOnClickListener(this);

                        return holder;
                    }
                }
            }
            ViewBindingErrors.fail("Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
            // Reached only if the failure call returns.
            return null;
        }

        @Override
        public void onBindViewHolder(final DailyReadingCardViewHolder holder, final int position) {
            // Sections are listed in reverse order
            final int currentPosition = items.size() - position - 1;
            // With 5 sections, adapter position 0 reads index 4 and position 4 reads index 0.
            PlaylistSection item = items.get(currentPosition);
            final View view = holder.itemView;
            // Tags are set both before and after the text is filled in; each view's tag is what
            // onClick reads back.
            view.setTag(item);

            CardDailyReadingBinding binding = holder.binding;
            binding.dailyReadingCardTitleTextView.setTag(item);
            binding.dailyReadingCardDescriptionTextView.setTag(item);
            binding.dailyReadingCardGoButton.setTag(item);

            // The title holds the heading and the description separated by a line break
            String titleText = item.title;
            // Splits on a newline first and falls back to a literal <br/> only when that does not
            // give exactly two parts. For example, "Heading<br/>Details" has no newline, so the
            // second split gives the title "Heading" and the description "Details".
            String[] fields = titleText.split("\\n");
            if (fields.length != 2) {
                fields = item.title.split("<br/>");
            }
            binding.dailyReadingCardTitleTextView.setText(fields[0]);
            // With any part count other than two, only the first part is shown and the description
            // is cleared, so a recycled card does not keep an old description.
            if (fields.length == 2) {
                binding.dailyReadingCardDescriptionTextView.setText(fields[1]);
            } else {
                binding.dailyReadingCardDescriptionTextView.setText(null);
            }

            view.setTag(item);
            binding.dailyReadingCardTitleTextView.setTag(item);
            binding.dailyReadingCardDescriptionTextView.setTag(item);
            binding.dailyReadingCardGoButton.setTag(item);
        }

        @Override
        public final void onClick(final View view) {
            view.getId();
            // The tag set in onBindViewHolder identifies the clicked section, whether the card or
            // its button was clicked.
            PlaylistSection sectionItem = (PlaylistSection) view.getTag();

            if (itemClickListener != null) {
                // indexOf gives the section's position in items, which is the playlist's own
                // section order, not the reversed adapter position.
                int index = items.indexOf(sectionItem);
                // The owner is cast back to the activity to read its playlist; this relies on the
                // callback having been created with a DailyReadingsActivity, as the loader does.
                DailyReadingsActivity activity = (DailyReadingsActivity) itemClickListener.owner;
                Intent intent = new Intent(activity, MainActivity.class);
                intent.setAction("newPlaylist");
                intent.putExtra("playlistUUID", activity.playlist.uuid);
                intent.putExtra("playlistSection", index);
                // The item index within the section is always 0.
                intent.putExtra("playlistSectionItem", 0);
                activity.startActivity(intent);
            }
        }

        public interface OnItemClickListener {
        }
    }

    /**
     * Keeps the card binding so onBindViewHolder can reach the views without looking them up
     * again.
     */
    public static class DailyReadingCardViewHolder extends RecyclerView.ViewHolder {
        public final CardDailyReadingBinding binding;

        public DailyReadingCardViewHolder(final CardDailyReadingBinding binding) {
            super(binding.rootLayout);

            this.binding = binding;
        }
    }

    /**
     * Receives the parser's callbacks for the activity; only onLoadComplete does any work.
     */
    static class ReadingsLoadListener implements Parser.ParserListener {
        public final DailyReadingsActivity activity;

        public ReadingsLoadListener(DailyReadingsActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onLoadStarted(Parser parser) {
        }

        @Override
        public final void onLoadComplete(Parser parser, ArrayList results, boolean fromCache) {
            // An empty result list leaves the current adapter and playlist as they were.
            if (results.size() > 0) {
                // Only the first result is used: it is cast to DailyReadingsItem, and its playlist
                // becomes the activity's playlist.
                Playlist playlist = ((DailyReadingsItem) results.get(0)).playlist;
                this.activity.playlist = playlist;
                DailyReadingsActivity.DailyReadingsAdapter adapter;
                if (playlist != null) {
                    adapter = new DailyReadingsActivity.DailyReadingsAdapter(this.activity);
                    adapter.setItems(Collections.unmodifiableList(this.activity.playlist.sections));
                    adapter.itemClickListener = new ActivityCallback(this.activity, (byte) 13);
                } else {
                    // A null playlist clears the adapter, which leads the base class to show the
                    // empty panel.
                    adapter = null;
                }
                this.activity.setRecyclerAdapter(adapter);
                if (playlist == null) {
                    return;
                }

                // Scroll so that the middle of the readings is in view
                int index = (this.activity.playlist.sections.size() / 2) - 1;
                // With 10 sections the index is 4, and that position is scrolled to an offset of
                // 20 converted by PixelUtils.toPixels from the start of the list.
                ActivityCardListBinding binding = this.activity.binding;
                ((GridLayoutManager) (binding != null ? binding.cardListRecyclerView.getLayoutManager() : null)).scrollToPositionWithOffset(index, PixelUtils.toPixels(20));
            }
        }
    }
}
