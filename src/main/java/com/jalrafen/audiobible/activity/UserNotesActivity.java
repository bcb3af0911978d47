/*
 * Shows the user's notes as cards, reloads them from UserContentManager in the stored sort order,
 * and then narrows them to the active tags. refreshList and applySortOption call each other, and
 * the refreshing flag chooses the branch. Outside a refresh, refreshList reloads through
 * applySortOption. That method sets the flag, loads the sorted notes, re-enters refreshList so the
 * base class applies the tag filter, and then clears the flag. A content listener is registered
 * with the manager in onCreate and removed in onDestroy, and it starts the same refresh. Card taps
 * reach UserNoteClickListener through the adapter, which tags every clickable view with its note.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.usercontent.Tag;
import com.jalrafen.audiobible.data.usercontent.UserContentHelper;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.data.usercontent.UserNote;
import com.jalrafen.audiobible.databinding.CardUserNoteBinding;
import com.jalrafen.audiobible.fragment.UserNoteEditorBottomSheet;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;
import com.jalrafen.audiobible.widget.Snackbar;

import java.util.ArrayList;

import org.dortefen.lcmbible.R;

import unnamed.BookmarkComparator;

/**
 * Displays a list of the user's notes, which can be sorted and filtered by tag.
 */
public class UserNotesActivity extends UserContentCardListActivity {
    /**
     * True while applySortOption runs; it tells refreshList whether to reload the notes or only
     * apply the tag filter.
     */
    public boolean refreshing;

    //region Lifecycle

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get notified of user content changes
        final UserContentManager userContentManager = Managers.get(UserContentManager.class);
        if (userContentManager != null) {
            // Registered before the isFinishing check; onDestroy makes the matching removeSync
            // call.
            userContentManager.addSync(userContentListener);
        }

        if (!isFinishing()) {
            setTitle(R.string.user_notes_title);
            updateBottomPadding(false);
            setEmptyText(getString(R.string.user_notes_empty_title), getString(R.string.user_notes_empty_message));

            // Set up the recycler view adapter
            final UserNotesAdapter userNotesAdapter = new UserNotesAdapter(this);
            userNotesAdapter.clickListener = new UserNoteClickListener();
            // Setting the adapter runs applySortOption, which fills the adapter with sorted notes
            // and filters them, so no separate load is needed.
            setRecyclerAdapter(userNotesAdapter);

            // Decorate the recycler view
            getRecyclerView().addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        }
    }

    /**
     * Pairs with the addSync call in onCreate by removing the same listener instance.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();

        final UserContentManager userContentManager = Managers.get(UserContentManager.class);
        if (userContentManager != null) {
            userContentManager.removeSync(userContentListener);
        }
    }

    //endregion

    @Override
    public final void refreshList() {
        // Outside a refresh, everything is reloaded through applySortOption. Inside one, the notes
        // are already loaded, so only the base-class tag filter runs.
        if (!refreshing) {
            applySortOption();
        } else {
            super.refreshList();
        }
    }

    @Override
    public final void filterByTags(final ArrayList<Tag> tags) {
        // With no tags, the adapter keeps the full sorted list that the sort hook just set.
        if (tags.size() > 0) {
            final UserNotesAdapter userNotesAdapter = (UserNotesAdapter) getAdapter();
            final ArrayList<UserNote> notes = new ArrayList<>();
            final UserContentManager userContentManager = Managers.get(UserContentManager.class);

            // Add matches to the list
            for (UserNote note : userNotesAdapter.items) {
                // A note is kept if it has any one of the filter tags, not all of them.
                final ArrayList<Tag> noteTags = userContentManager.getTags(note);
                for (Tag tag : tags) {
                    if (noteTags.contains(tag)) {
                        notes.add(note);
                        // Stopping at the first match means a note tagged A and B, with filter [A,
                        // B], is added only once.
                        break;
                    }
                }
            }

            // Set the list
            userNotesAdapter.setItems(notes);
        }
    }

    /**
     * Entry point for both sort changes and refreshes. Trace: refreshing becomes true, the sort
     * hook replaces the items, refreshList sees the flag and runs the base filter, and then the
     * flag is cleared.
     */
    @Override
    public final void applySortOption() {
        if (!refreshing) {
            refreshing = true;
        }

        super.applySortOption();
        refreshList();

        // Reset so that the next refreshList call, from the listener or elsewhere, reloads the
        // notes again.
        refreshing = false;
    }

    @Override
    public final void applyDefaultSort() {
        final UserNotesAdapter userNotesAdapter = (UserNotesAdapter) getAdapter();
        final UserContentManager userContentManager = Managers.get(UserContentManager.class);
        // getUserNotes(1) is also the list that the date sort starts from before it reorders; the
        // alternate sort uses getUserNotes(0).
        userNotesAdapter.setItems(userContentManager.getUserNotes(1));
    }

    @Override
    public final void applyAlternateSort() {
        final UserNotesAdapter userNotesAdapter = (UserNotesAdapter) getAdapter();
        final UserContentManager userContentManager = Managers.get(UserContentManager.class);
        userNotesAdapter.setItems(userContentManager.getUserNotes(0));
    }

    @Override
    public final void applyDateSort() {
        final UserNotesAdapter userNotesAdapter = (UserNotesAdapter) getAdapter();
        final UserContentManager contentManager = Managers.get(UserContentManager.class);
        final ArrayList<UserNote> items = contentManager.getUserNotes(1);
        // Reorders the loaded list in place with the comparator before it is shown.
        items.sort(new BookmarkComparator((byte) 21));
        userNotesAdapter.setItems(items);
    }

    /**
     * Initializes and manages the recyclerview adapter and view holder.
     */
    public static class UserNotesAdapter extends AnimatedRecyclerViewAdapter<UserNote, UserNoteCardViewHolder> implements View.OnClickListener {
        public final LayoutInflater inflater;
        public final Bible bible;
        public OnItemClickListener clickListener;
        /**
         * Position of the card whose expanded content is shown; -1 matches no position, so every
         * card starts collapsed.
         */
        public int selectedPosition = -1;

        /**
         * Managed interface for responding to clicks on user notes.
         */
        public interface OnItemClickListener {
            void onClick(UserNote userNote, int position, int viewId);
        }

        /**
         * Shared by the card body, delete and edit buttons. The view id tells them apart, and the
         * view tag set in onBindViewHolder supplies the note. The position is looked up with
         * indexOf at click time, so it matches the current list.
         */
        @Override
        public final void onClick(View view) {
            final int viewId = view.getId();
            final UserNote userNote = (UserNote) view.getTag();

            // Early return if there is no click listener.
            if (clickListener == null) { return; }

            // Notify listener
            clickListener.onClick(userNote, items.indexOf(userNote), viewId);
        }

        /**
         * The Bible is read once here, so card titles use whichever Bible was current when the
         * adapter was built.
         */
        public UserNotesAdapter(UserNotesActivity activity) {
            super(activity);
            this.inflater = LayoutInflater.from(activity);
            final Library library = Managers.get(Library.class);
            this.bible = library.currentBible;
        }

        @Override
        public final UserNoteCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final CardUserNoteBinding binding = CardUserNoteBinding.inflate(inflater, parent, false);
            final UserNoteCardViewHolder holder = new UserNoteCardViewHolder(binding);

            holder.itemView.setOnClickListener(this);
            binding.deleteButton.setOnClickListener(this);
            binding.editButton.setOnClickListener(this);
            // Expanded content starts hidden; onBindViewHolder then shows it only for
            // selectedPosition.
            binding.expandedContent.setVisibility(View.GONE);
            // The expand button gets its own listener instead of this adapter, and that listener
            // is given the binding and holder it acts on.
            binding.expandButton.setOnClickListener(new BookmarkEditClickListener(this, binding, holder, (byte) 4));

            return holder;
        }

        @Override
        public final void onBindViewHolder(UserNoteCardViewHolder holder, int position) {
            final UserNote note = items.get(position);
            // Each clickable view carries its note as a tag so onClick can recover the note
            // without relying on a bound position.
            holder.itemView.setTag(note);
            holder.binding.titleText.setTag(note);
            holder.binding.descriptionText.setTag(note);
            holder.binding.deleteButton.setTag(note);
            holder.binding.editButton.setTag(note);

            holder.binding.titleText.setText(bible.getPositionTitle(note.position, Bible.PositionTitleFormat.FULL));
            holder.binding.descriptionText.setText(note.text);

            holder.binding.expandedContent.setVisibility(selectedPosition == position ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Responds to clicks on user note cards.
     */
    private class UserNoteClickListener implements UserNotesAdapter.OnItemClickListener {
        @Override
        public void onClick(UserNote userNote, int position, int viewId) {
            // The card is removed from the list before the note is deleted from the manager. The
            // undo listener keeps the note and its old list position so it can be put back.
            if (viewId == R.id.user_note_card_delete_button) {
                final Bible bible = Managers.get(Library.class).currentBible;
                final UserContentManager userContentManager = Managers.get(UserContentManager.class);
                final UserNotesAdapter userNotesAdapter = (UserNotesAdapter) getAdapter();

                // Remove the note from the recycler view
                userNotesAdapter.removeItemAt(position);
                userContentManager.removeUserNote(userNote.position, false);

                // Create the undo listener
                final BookmarkUndoListener undoListener = new BookmarkUndoListener(userNotesAdapter, userNote, position, userContentManager, (byte) 2);

                // Display a snackbar message with an undo button
                Snackbar.showWithAction(getRecyclerView(), getString(R.string.user_note_removed_message_format,
                                bible.getPositionTitle(userNote.position, Bible.PositionTitleFormat.FULL)), getString(R.string.undo),
                        undoListener);

            } else if (viewId == R.id.user_note_card_edit_button) {
                // Launch a bottom sheet used to edit the user content.
                UserNoteEditorBottomSheet.Companion.show(getSupportFragmentManager(), userNote.position);

            } else {
                // this is a click on the card body
                final Intent intent = new Intent(UserNotesActivity.this, MainActivity.class);
                // MainActivity is opened with action newPosition and the note's position as
                // positionStart.
                intent.setAction("newPosition");
                intent.putExtra("positionStart", userNote.position);
                startActivity(intent);
            }
        }
    }

    /**
     * Holds the binding of a user note card.
     */
    public static class UserNoteCardViewHolder extends RecyclerView.ViewHolder {
        public final CardUserNoteBinding binding;

        public UserNoteCardViewHolder(final CardUserNoteBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    /**
     * Refreshes the list when user content changes.
     */
    public final UserContentHelper.UserContentEventSync userContentListener = new UserContentHelper.UserContentEventSync() {
        // A busy-state change and a finished sync both rerun refreshList, which reloads and
        // refilters the notes.
        @Override
        public final void onBusyChanged(final boolean isBusy) {
            refreshList();
        }

        @Override
        public final void onSyncFinished() {
            refreshList();
        }
    };
}
