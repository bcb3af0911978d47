/*
 * Lists the user's bookmarks as cards that can be sorted, filtered by tag, expanded, edited,
 * deleted with an undo offer, or tapped to open the bookmarked position. The filter and sort
 * overrides for UserContentCardListActivity pull bookmarks from UserContentManager and replace the
 * adapter's items. A sync listener is registered with the manager in onCreate and removed in
 * onDestroy; both sync start and sync finish call refreshList. refreshList and applySortOption
 * call each other, and the refreshing flag decides whether a refresh re-sorts or goes to the base
 * class. BookmarksAdapter binds each card and sends clicks on the card and its buttons through one
 * onClick.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.usercontent.Bookmark;
import com.jalrafen.audiobible.data.usercontent.Tag;
import com.jalrafen.audiobible.data.usercontent.UserContentHelper;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.databinding.CardBookmarkBinding;
import com.jalrafen.audiobible.fragment.BookmarkEditorBottomSheet;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;
import com.jalrafen.audiobible.widget.Snackbar;

import java.util.ArrayList;

import org.dortefen.lcmbible.R;

import unnamed.ActivityCallback;
import unnamed.BookmarkComparator;

public class BookmarksActivity extends UserContentCardListActivity
{
    public static final int defaultId = 0;
    /**
     * True while applySortOption runs, so the nested refreshList call goes to the base
     * implementation instead of sorting again.
     */
    public boolean refreshing;

    public final UserContentHelper.UserContentEventSync contentSyncListener = new UserContentHelper.UserContentEventSync()
    {
        @Override
        public final void onSyncStarted(boolean startSync)
        {
            refreshList();
        }

        @Override
        public final void onSyncFinished()
        {
            refreshList();
        }
    };

    @Override
    public final void filterByTags(ArrayList<Tag> tags)
    {
        // An empty tag list leaves the displayed items unchanged.
        if (tags.size() > 0)
        {
            final BookmarksAdapter adapter = (BookmarksAdapter) getAdapter();
            ArrayList<Bookmark> filtered = new ArrayList<Bookmark>();
            UserContentManager contentManager = Managers.get(UserContentManager.class);

            // Filters the items the adapter currently holds, not a fresh list from the manager. A
            // bookmark is kept if it has at least one selected tag, and the break keeps it from
            // being added twice.
            for (Bookmark item : adapter.items)
            {
                ArrayList<Tag> tagList = contentManager.getTags(item);
                for (Tag tag : tags)
                {
                    if (tagList.contains(tag))
                    {
                        filtered.add(item);
                        break;
                    }
                }
            }

            adapter.setItems(filtered);
        }
    }

    @Override
    public final void applyDefaultSort()
    {
        BookmarksAdapter adapter = (BookmarksAdapter) getAdapter();
        UserContentManager contentManager = Managers.get(UserContentManager.class);
        // The default and alternate sorts differ only in the argument passed to getBookmarks.
        adapter.setItems(contentManager.getBookmarks(1));
    }

    @Override
    public final void applyAlternateSort()
    {
        BookmarksAdapter adapter = (BookmarksAdapter) getAdapter();
        UserContentManager contentManager = Managers.get(UserContentManager.class);
        adapter.setItems(contentManager.getBookmarks(0));
    }

    @Override
    public final void applyDateSort()
    {
        BookmarksAdapter adapter = (BookmarksAdapter) getAdapter();

        UserContentManager contentManager = Managers.get(UserContentManager.class);
        ArrayList<Bookmark> bookmarks = contentManager.getBookmarks(1);

        // Starts from the same list as the default sort and re-sorts it with BookmarkComparator
        // before handing it to the adapter.
        bookmarks.sort(new BookmarkComparator((byte) 4));
        adapter.setItems(bookmarks);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        UserContentManager contentManager = Managers.get(UserContentManager.class);

        // The listener is registered before the isFinishing check. Because onDestroy removes it,
        // registration and removal stay paired even when setup returns early.
        if (contentManager != null)
        {
            contentManager.addSync(contentSyncListener);
        }

        if (isFinishing())
        {
            return;
        }

        setTitle(R.string.bookmarks);
        updateBottomPadding(false);
        setEmptyText(getString(R.string.bookmarks_empty_title), getString(R.string.bookmarks_empty_message));

        BookmarksAdapter adapter = new BookmarksAdapter(this);
        adapter.clickListener = new ActivityCallback(this, (byte) 5);
        setRecyclerAdapter(adapter);

        // Add item separators
        getRecyclerView().addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();

        UserContentManager contentManager = Managers.get(UserContentManager.class);
        if (contentManager != null)
        {
            contentManager.removeSync(contentSyncListener);
        }
    }

    @Override
    public final void refreshList()
    {
        // Trace: an outside call with refreshing false goes to applySortOption, which sets the
        // flag, re-sorts and calls refreshList again. Because the flag is now set,
        // super.refreshList runs, the recursion ends, and the flag is then cleared.
        if (!refreshing)
        {
            applySortOption();
        }
        else
        {
            super.refreshList();
        }
    }

    @Override
    public final void applySortOption()
    {
        if (!refreshing)
        {
            refreshing = true;
        }

        super.applySortOption();
        refreshList();

        // The flag is cleared only after the nested refreshList returns, so later refreshes sort
        // again.
        refreshing = false;
    }

    public static class BookmarkCardViewHolder extends RecyclerView.ViewHolder
    {
        public final CardBookmarkBinding binding;

        public BookmarkCardViewHolder(CardBookmarkBinding binding)
        {
            super(binding.rootLayout);
            this.binding = binding;
        }
    }

    public static class BookmarksAdapter extends AnimatedRecyclerViewAdapter<Bookmark, BookmarkCardViewHolder>
            implements View.OnClickListener
    {
        public final Bible bible;
        public final LayoutInflater inflater;
        public ActivityCallback clickListener;
        /**
         * Adapter position of the single expanded card, or -1 when no card is expanded.
         */
        public int selectedIndex = -1;

        public BookmarksAdapter(BookmarksActivity activity)
        {
            super(activity);
            this.inflater = LayoutInflater.from(activity);
            Library library = Managers.get(Library.class);
            this.bible = library.currentBible;
        }

        @Override
        public void onClick(View view)
        {
            int viewId = view.getId();
            // Every clickable view carries its Bookmark as the tag, set in onBindViewHolder.
            Bookmark item = (Bookmark) view.getTag();

            if (clickListener != null)
            {
                // The index is taken before removal, so UndoRemoveAction receives the bookmark's
                // former position.
                int index = items.indexOf(item);
                // The activity is reached through the callback's target; the adapter keeps no
                // reference to it.
                BookmarksActivity activity = (BookmarksActivity) clickListener.target;

                if (viewId == R.id.bookmark_card_delete_button)
                {
                    Bible currentBible = Managers.get(Library.class).currentBible;
                    UserContentManager contentManager = Managers.get(UserContentManager.class);
                    BookmarksAdapter adapter = (BookmarksAdapter) activity.getAdapter();
                    // The bookmark leaves both the list and storage immediately, and the undo
                    // action is given the adapter, item, index and manager.
                    adapter.removeItem(item);
                    contentManager.removeBookmark(item.position, false);
                    RecyclerView recyclerView = activity.getRecyclerView();
                    String message = activity.getString(R.string.bookmark_removed_message_format,
                            currentBible.getPositionTitle(item.position, Bible.PositionTitleFormat.FULL));
                    // Offer to undo the removal
                    Snackbar.b(recyclerView, message, activity.getString(R.string.undo),
                            new UndoRemoveAction(adapter, item, index, contentManager, (byte) 0));
                    return;
                }

                if (viewId == R.id.bookmark_card_edit_button)
                {
                    BookmarkEditorBottomSheet.Companion.show(activity.getSupportFragmentManager(), item.position);
                    return;
                }

                // Open the bookmarked position
                Intent intent = new Intent(activity, MainActivity.class);
                intent.setAction("newPosition");
                intent.putExtra("positionStart", item.position);
                activity.startActivity(intent);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull BookmarkCardViewHolder holder, final int position)
        {
            Bookmark item = items.get(position);

            // Tags the card and each clickable child with the bookmark so onClick can tell which
            // item was hit.
            holder.itemView.setTag(item);
            CardBookmarkBinding card = holder.binding;
            card.titleText.setTag(item);
            card.descriptionText.setTag(item);
            card.deleteButton.setTag(item);
            card.editButton.setTag(item);

            // Uses the Bible captured when the adapter was created, whereas the delete message in
            // onClick reads the current one.
            card.titleText.setText(bible.getPositionTitle(item.position, Bible.PositionTitleFormat.FULL));
            card.descriptionText.setText(item.getLabel());

            // Show hide action buttons
            card.expandedContent.setVisibility(selectedIndex == position ? View.VISIBLE :  View.GONE);
        }

        @NonNull
        @Override
        public BookmarkCardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            // Inflate using ViewBinding
            CardBookmarkBinding binding = CardBookmarkBinding.inflate(inflater, parent);
            BookmarkCardViewHolder holder = new BookmarkCardViewHolder(binding);

            // This one adapter handles clicks on the card and on the delete and edit buttons;
            // onClick tells them apart by view id.
            holder.itemView.setOnClickListener(this);
            binding.deleteButton.setOnClickListener(this);
            binding.editButton.setOnClickListener(this);

            // Hide the expandable area by default
            binding.expandedContent.setVisibility(View.GONE);
            // Expand button shows/hides actions
            binding.expandButton.setOnClickListener(view -> {
                // Tapping the expanded card's button collapses it (-1), and tapping another card
                // moves the expansion there. For example, with selectedIndex 2, a tap on card 5
                // sets it to 5.
                final int pos = holder.getBindingAdapterPosition();
                selectedIndex = selectedIndex == pos ? -1 : pos;
                // Every row is rebound because the previously expanded card has to collapse as
                // well.
                notifyItemRangeChanged(0, getItemCount());
            });

            return holder;
        }

        public interface OnItemClickListener
        {
        }
    }
}
