/*
 * Lists the user's highlights as cards in a recycler view, reloading them from UserContentManager
 * whenever the sort option is applied or user content changes or syncs. A sort option fills the
 * adapter with either list 0 or list 1 from the manager, the date sort also ordering list 1 with a
 * comparator, and tag filtering then narrows whatever the adapter currently holds. refreshList and
 * applySortOption call each other, and the refreshing flag breaks that loop. The adapter binds
 * each card and routes its clicks: delete removes the highlight and offers an undo snackbar, edit
 * opens a picker sheet, and any other click opens the highlight's position in MainActivity.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bible.Verse;
import com.jalrafen.audiobible.data.usercontent.Highlight;
import com.jalrafen.audiobible.data.usercontent.Tag;
import com.jalrafen.audiobible.data.usercontent.UserContentHelper;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.databinding.CardHighlightBinding;
import com.jalrafen.audiobible.fragment.HighlightPickerBottomSheet;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;
import com.jalrafen.audiobible.widget.Snackbar;

import java.util.ArrayList;
import java.util.Iterator;

import org.dortefen.lcmbible.R;

import unnamed.ActivityCallback;
import unnamed.BookmarkComparator;

public class HighlightsActivity extends UserContentCardListActivity {
    public static final int DEFAULT_CODE = 0;

    /**
     * Registered in onCreate and removed in onDestroy; content changes and sync results, whether
     * or not the upload succeeded, both reload the list.
     */
    public final UserContentHelper.UserContentEventSync contentSyncListener = new UserContentHelper.UserContentEventSync() {
        @Override
        public final void onContentChanged() {
            refreshList();
        }

        @Override
        public final void onSyncResult(boolean uploadSuccessful) {
            refreshList();
        }
    };

    /**
     * True only while applySortOption runs, so a refreshList reached from inside that pass goes to
     * the superclass instead of starting another sort pass.
     */
    public boolean refreshing;

    @Override
    public final void applyAlternateSort() {
        ((HighlightsAdapter) getAdapter()).setItems(Managers.get(UserContentManager.class).getHighlights(1));
    }

    @Override
    public final void applyDateSort() {
        HighlightsAdapter adapter = (HighlightsAdapter) getAdapter();
        ArrayList<Highlight> highlights = Managers.get(UserContentManager.class).getHighlights(1);
        // Date order is imposed here on list 1; applyAlternateSort shows the same list in the
        // order the manager returns it.
        highlights.sort(new BookmarkComparator((byte) 12));
        adapter.setItems(highlights);
    }

    @Override
    public final void applyDefaultSort() {
        ((HighlightsAdapter) getAdapter()).setItems(Managers.get(UserContentManager.class).getHighlights(0));
    }

    @Override
    public final void applySortOption() {
        if (!refreshing) {
            refreshing = true;
        }
        // The superclass call and the refreshList after it both run with refreshing set, so
        // refreshList falls through to super.refreshList rather than calling back here; the flag
        // is cleared afterwards so the next outside refresh re-sorts.
        super.applySortOption();
        refreshList();
        refreshing = false;
    }

    // Keeps only the highlights that carry at least one of the given tags.
    @Override
    public final void filterByTags(ArrayList<Tag> tags) {
        // An empty tag list leaves the adapter untouched. Filtering reads adapter.items, so it
        // narrows the currently sorted list: with filter {A, B}, a highlight tagged A and B is
        // added once thanks to the break, and one tagged only C is dropped.
        if (tags.size() > 0) {
            HighlightsAdapter adapter = (HighlightsAdapter) getAdapter();
            ArrayList<Highlight> items = adapter.items;
            ArrayList<Highlight> filteredResults = new ArrayList<>();
            UserContentManager helper = Managers.get(UserContentManager.class);
            Iterator<Highlight> iterator = items.iterator();
            while (iterator.hasNext()) {
                Highlight highlight = iterator.next();
                ArrayList<Tag> highlightTags = helper.getTags(highlight);
                Iterator<Tag> iterator3 = tags.iterator();
                Tag tag = null;
                while (iterator3.hasNext()) {
                    tag = iterator3.next();
                    if (highlightTags.contains(tag)) {
                        filteredResults.add(highlight);
                        break;
                    }
                }
            }
            adapter.setItems(filteredResults);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is registered before the isFinishing check and unregistered in onDestroy,
        // so both happen even when the activity finishes at once; the null check skips
        // registration when Managers returns no manager.
        ManagerHelper helper = Managers.get(UserContentManager.class);
        if (helper != null) {
            helper.addSync(contentSyncListener);
        }
        if (!isFinishing()) {
            setTitle(R.string.highlights);
            updateBottomPadding(false);
            setEmptyText(getString(R.string.highlights_empty_title), getString(R.string.highlights_empty_message));
            HighlightsAdapter adapter = new HighlightsAdapter(this);
            adapter.clickListener = new ActivityCallback(this, (byte) 22);
            setRecyclerAdapter(adapter);
            getRecyclerView().addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        ManagerHelper helper = Managers.get(UserContentManager.class);
        if (helper != null) {
            helper.removeSync(contentSyncListener);
        }
    }

    // Outside of a sort pass, a refresh re-applies the sort option, which calls back here.
    @Override
    public final void refreshList() {
        if (!refreshing) {
            applySortOption();
        } else {
            super.refreshList();
        }
    }

    public static class HighlightsAdapter extends AnimatedRecyclerViewAdapter<Highlight, RecyclerView.ViewHolder>
            implements View.OnClickListener {

        /**
         * The Bible current when the adapter is built; card titles and verse text come from it,
         * while the delete snackbar reads the current Bible again at click time.
         */
        public final Bible bible;

        public ActivityCallback clickListener;
        public final LayoutInflater inflater;
        public final Resources resources;
        /**
         * Adapter position whose expanded content is shown; the constructor's -1 means no card
         * starts expanded.
         */
        public int selectedPosition;

        public interface OnItemClickListener {
        }

        public HighlightsAdapter(HighlightsActivity activity) {
            super(activity);
            this.selectedPosition = -1;
            this.resources = activity.getResources();
            this.inflater = LayoutInflater.from(activity);
            this.bible = Managers.get(Library.class).currentBible;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            CardHighlightBinding binding = CardHighlightBinding.inflate(inflater, parent);
            RecyclerView.ViewHolder holder = new HighlightCardViewHolder(binding);
            // The adapter is one shared click listener for the card and its delete and edit
            // buttons; onClick tells them apart by view id and finds the highlight through the tag
            // set in onBindViewHolder. Expanded content starts hidden, and the expand button gets
            // its own listener.
            holder.itemView.setOnClickListener(this);
            binding.deleteButton.setOnClickListener(this);
            binding.editButton.setOnClickListener(this);
            binding.expandedContent.setVisibility(View.GONE);
            binding.expandButton.setOnClickListener(new BookmarkEditClickListener(this, binding, holder, (byte) 2));
            return holder;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            HighlightCardViewHolder viewHolder = (HighlightCardViewHolder) holder;
            Highlight highlight = this.items.get(position);
            // Every clickable view is tagged with the bound highlight, because holders are
            // recycled and the tag is how onClick knows which item a view currently shows.
            viewHolder.itemView.setTag(highlight);
            CardHighlightBinding binding = viewHolder.binding;
            binding.titleText.setTag(highlight);
            binding.descriptionText.setTag(highlight);
            binding.deleteButton.setTag(highlight);
            binding.editButton.setTag(highlight);
            int colorResourceId = Highlight.getColorResource(highlight.color);
            int color = resources.getColor(colorResourceId, null);
            binding.colorIndicator.setBackgroundColor(color);
            BiblePosition position2 = highlight.position;
            binding.titleText.setText(bible.getPositionTitle(position2, Bible.PositionTitleFormat.FULL));
            Verse verse = bible.getVerse(highlight.position);
            // A missing verse clears the text, so a recycled card does not keep the previous
            // highlight's verse.
            if (verse != null) {
                binding.descriptionText.setText(verse.getPlainText());
            } else {
                binding.descriptionText.setText(null);
            }
            // Visibility is set both ways on every bind, since a recycled holder may have been
            // expanded for another position.
            binding.expandedContent.setVisibility(selectedPosition == position ? View.VISIBLE : View.GONE);
        }

        @Override
        public final void onClick(View view) {
            int viewId = view.getId();
            Highlight highlight = (Highlight) view.getTag();
            // Clicks do nothing until onCreate has set clickListener; the activity used below is
            // the one it holds.
            if (clickListener != null) {
                // The index is taken before removeItem so the undo listener gets the slot the
                // highlight held, for example 2 for the third card.
                int itemPosition = items.indexOf(highlight);
                ActivityCallback callback = clickListener;
                HighlightsActivity activity = (HighlightsActivity) callback.activity;
                int defaultCode = HighlightsActivity.DEFAULT_CODE;
                if (viewId == R.id.highlight_card_delete_button) {
                    Bible bible2 = Managers.get(Library.class).currentBible;
                    UserContentManager manager = Managers.get(UserContentManager.class);
                    HighlightsAdapter adapter = (HighlightsAdapter) activity.getAdapter();
                    // The card leaves the adapter first, then the highlight leaves the manager,
                    // and the snackbar's undo action is given the adapter, highlight, old index
                    // and manager.
                    adapter.removeItem(highlight);
                    manager.removeHighlight(highlight.position, false, true);
                    Snackbar.show(activity.getRecyclerView(), activity.getString(R.string.highlight_removed_message_format,
                                    bible2.getPositionTitle(highlight.position, Bible.PositionTitleFormat.FULL)),
                            activity.getString(R.string.undo),
                            new BookmarkUndoListener(adapter, highlight, itemPosition, manager, (byte) 1));
                } else if (viewId == R.id.highlight_card_edit_button) {
                    // The picker sheet takes a list of positions; here the list holds just this
                    // highlight's position.
                    ArrayList positions = new ArrayList<BiblePosition>();
                    positions.add(highlight.position);
                    HighlightPickerBottomSheet.Companion.show(activity.getSupportFragmentManager(), positions);
                } else {
                    // Any other click, the card itself included, opens MainActivity with action
                    // newPosition and the highlight's position as positionStart.
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.setAction("newPosition");
                    intent.putExtra("positionStart", highlight.position);
                    activity.startActivity(intent);
                }
            }
        }
    }

    public static class HighlightCardViewHolder extends RecyclerView.ViewHolder {
        public final CardHighlightBinding binding;

        public HighlightCardViewHolder(CardHighlightBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
