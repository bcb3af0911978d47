/*
 * Edits one playlist's name, description and ordered sections of Bible-passage entries. onCreate
 * loads the playlist named by the "playlistUUID" extra, or starts a new one, and flattens its
 * sections into one list: each section copy is followed by its entries. The nested Adapter and the
 * DynamicListView share that list. A started activity's result is inserted as a new entry at the
 * end of pendingSection's entries. hasChanges and saveChanges both rebuild sections from the list
 * with collectSections, compare them against the playlist or write them back into it, then save
 * through UserContentManager.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.IntentCompat;
import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Book;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.PlaylistSection;
import com.jalrafen.audiobible.data.usercontent.PlaylistSectionEntry;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.databinding.ActivityPlaylistEditorBinding;
import com.jalrafen.audiobible.databinding.PlaylistEditorListItemBinding;
import com.jalrafen.audiobible.databinding.PlaylistEditorListSectionHeaderBinding;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.VerseUtils;
import com.jalrafen.audiobible.widget.DynamicListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.dortefen.lcmbible.R;

import unnamed.ActivityClickListener;
import unnamed.AdapterUpdateListener;
import unnamed.ViewBindingErrors;

/**
 * The activity is its own ActivityResultCallback, so results from the launcher registered in
 * onCreate arrive in onActivityResult.
 */
public class PlaylistEditorActivity extends UserContentEditorActivity implements ActivityResultCallback<ActivityResult> {
    // ActivityResultLauncher
    public ActivityResultLauncher<Intent> launcher;

    // Binding
    public ActivityPlaylistEditorBinding binding;

    // Data
    public Playlist playlist;
    /**
     * Section that the next activity result is added to. onActivityResult reads it and then resets
     * it to null on every result, cancelled ones included.
     */
    public PlaylistSection pendingSection;

    public PlaylistEditorActivity() {
        // Sets the inherited content type in the constructor, so it is in place before onCreate
        // runs.
        userContentType = 0;
    }

    // --- Lifecycle hooks. ------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base onCreate may already have finished the activity; returning here skips building
        // views that would never be shown.
        if (isFinishing()) {
            return;
        }

        // Inflate the layout and look up the required views.
        View view = getLayoutInflater().inflate(R.layout.activity_playlist_editor, null, false);
        // Each required child view is looked up and checked in turn. If one is missing, the
        // failure is reported and onCreate returns before binding is assigned.
        Button addSectionButton = ViewBindings.findChildViewById(view, R.id.playlist_editor_add_section_button);
        if (addSectionButton == null) {
            ViewBindingErrors.fail("Missing required view with ID: "
                    .concat(view.getResources().getResourceName(R.id.playlist_editor_add_section_button)));
            return;
        }
        EditText descriptionEditText = ViewBindings.findChildViewById(view,
                R.id.playlist_editor_description_edit_text);
        if (descriptionEditText == null) {
            ViewBindingErrors.fail("Missing required view with ID: "
                    .concat(view.getResources().getResourceName(R.id.playlist_editor_description_edit_text)));
            return;
        }
        LinearLayout emptyListTextContainer = ViewBindings.findChildViewById(view,
                R.id.playlist_editor_empty_list_text_container);
        if (emptyListTextContainer == null) {
            ViewBindingErrors.fail("Missing required view with ID: "
                    .concat(view.getResources().getResourceName(R.id.playlist_editor_empty_list_text_container)));
            return;
        }
        DynamicListView listView = ViewBindings.findChildViewById(view, R.id.playlist_editor_list_view);
        if (listView == null) {
            ViewBindingErrors.fail("Missing required view with ID: "
                    .concat(view.getResources().getResourceName(R.id.playlist_editor_list_view)));
            return;
        }
        EditText titleEditText = ViewBindings.findChildViewById(view, R.id.playlist_editor_title_edit_text);
        if (titleEditText == null) {
            ViewBindingErrors.fail("Missing required view with ID: "
                    .concat(view.getResources().getResourceName(R.id.playlist_editor_title_edit_text)));
            return;
        }
        Button tagsButton = ViewBindings.findChildViewById(view, R.id.tags_button);
        if (tagsButton == null) {
            ViewBindingErrors.fail("Missing required view with ID: "
                    .concat(view.getResources().getResourceName(R.id.tags_button)));
            return;
        }
        Toolbar toolbar = ViewBindings.findChildViewById(view, R.id.toolbar);
        if (toolbar == null) {
            ViewBindingErrors.fail("Missing required view with ID: "
                    .concat(view.getResources().getResourceName(R.id.toolbar)));
            return;
        }
        // The layout root must be a LinearLayout, because it becomes the binding's root and the
        // content view.
        LinearLayout root = (LinearLayout) view;
        binding = new ActivityPlaylistEditorBinding(root, addSectionButton, descriptionEditText,
                emptyListTextContainer, listView, titleEditText, tagsButton);
        setContentView(root);
        setHomeUpEnabled(true);
        setTitle(R.string.playlist_editor_activity_title);

        // Load the playlist, if one is specified.
        if (getIntent().hasExtra("playlistUUID")) {
            // getPlaylist may return null for this UUID. In that case the editor starts with a new
            // playlist.
            String playlistUUID = getIntent().getStringExtra("playlistUUID");
            playlist = Managers.get(UserContentManager.class).getPlaylist(playlistUUID);
            if (playlist == null) {
                playlist = new Playlist();
            }
        } else {
            playlist = new Playlist();
        }

        // The add-section button is handled by a listener that receives this activity and code 1.
        binding.playlistEditorAddSectionButton.setOnClickListener(new PrivacyTermsClickListener(this, (byte) 1));

        // Create the ActivityResultLauncher.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this);

        // Set the listeners.
        managementFooterView = binding.tagsButton;
        // The tags button serves as the inherited footer view. Its listener is set here and set
        // again once the tags have loaded.
        managementFooterView.setOnClickListener(new ActivityClickListener(this, (byte) 15));
        // Called before tagsEditable is set and again once it is set, so the footer reflects both
        // states.
        updateFooterVisibility();

        // Configure the views, if the playlist was loaded.
        ArrayList<Object> items = new ArrayList<>();
        if (playlist != null) {
            binding.playlistEditorTitleEditText.setText(playlist.name);
            binding.playlistEditorDescriptionEditText.setText(playlist.playlistDescription);
            // Flattens sections in order, each followed by its entries. For example, A[e1,e2] and
            // B[e3] become [A, e1, e2, B, e3]. The list holds the objects returned by copy(), and
            // hasChanges later compares them with playlist.sections.
            if (playlist.sections.size() > 0) {
                PlaylistSection sectionCopy;
                for (PlaylistSection section : Collections.unmodifiableList(playlist.sections)) {
                    sectionCopy = section.copy();
                    items.add(sectionCopy);
                    items.addAll(sectionCopy.getEntries());
                }
            }

            // Turns on tag editing for a loaded playlist, then refreshes the footer so it reflects
            // the new flag.
            tagsEditable = true;
            updateFooterVisibility();

            // Load the tags for this content.
            content = playlist;
            // selectedTags starts as the playlist's stored tags. savedTags is a separate list
            // holding the same tags, so later changes to selectedTags leave it as the loaded
            // baseline.
            selectedTags = new ArrayList<>();
            if (content != null) {
                selectedTags.addAll(Managers.get(UserContentManager.class).getTags(content));
            }
            savedTags = new ArrayList<>(selectedTags);
            loadTags();
            updateCheckedState();
            if (managementFooterView != null) {
                managementFooterView.setOnClickListener(new ActivityClickListener(this, (byte) 15));
            }
        }

        // Show this view only when the list is empty.
        binding.playlistEditorEmptyListTextContainer.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
        // The list and the empty-text container are always shown as opposites: an empty list shows
        // only the text.
        binding.playlistEditorListView.setVisibility(items.size() == 0 ? View.GONE : View.VISIBLE);
        DynamicListView dynamicListView = binding.playlistEditorListView;
        // The adapter keeps a reference to the same ArrayList that setItems receives, so items
        // inserted through adapter.items are seen by both.
        PlaylistEditorActivity.Adapter adapter = new PlaylistEditorActivity.Adapter(this, items);
        // Each item receives an id in list order when the adapter is constructed: 0 for the first
        // item, 1 for the next.
        adapter.updateListener = new AdapterUpdateListener(this, (byte) 7);
        // Reapplies the empty/list visibility after every notifyDataSetChanged. For example,
        // deleting the last item shows the empty text again.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                binding.playlistEditorEmptyListTextContainer.setVisibility(adapter.getCount() == 0 ?
                        View.VISIBLE : View.GONE);
                binding.playlistEditorListView.setVisibility(adapter.getCount() == 0 ?
                        View.GONE : View.VISIBLE);
            }
        });
        dynamicListView.setAdapter(adapter);
        dynamicListView.setItems(items);
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // Add the new item to the list.
        if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                BiblePosition positionStart = IntentCompat.getParcelableExtra(data, "positionStart", BiblePosition.class);
                BiblePosition positionEnd = IntentCompat.getParcelableExtra(data, "positionEnd", BiblePosition.class);
                PlaylistEditorActivity.Adapter adapter =
                        (PlaylistEditorActivity.Adapter) binding.playlistEditorListView.getAdapter();
                PlaylistSectionEntry entry = null;
                if (positionStart != null) {
                    // A negative book index is clamped to 0 before the position is mapped and its
                    // book is looked up.
                    if (positionStart.book < 0) {
                        positionStart.book = 0;
                    }
                    Bible bible = Managers.get(Library.class).currentBible;

                    // Map the positions.
                    BiblePosition displayStart = bible.mapPosition(positionStart, Bible.MapDirection.FILE_TO_DISPLAY);
                    // Stays null when no end position was returned. The text then shows only the
                    // start.
                    BiblePosition displayEnd = null;
                    if (positionEnd != null) {
                        displayEnd = bible.mapPosition(positionEnd, Bible.MapDirection.FILE_TO_DISPLAY);
                    }

                    // Build the display text.
                    String displayText = bible.getBook(positionStart).standardName;
                    // Chapters and verses are zero-based, with a negative value meaning absent,
                    // and are shown one-based. Start 2:4 with end 2:9 in the same chapter gives
                    // "Name 3:5-10". A start chapter below 0 gives the name alone.
                    if (displayStart.chapter >= 0) {
                        displayText += " " + (displayStart.chapter + 1);
                        if (displayStart.verse >= 0) {
                            displayText += ":" + (displayStart.verse + 1);
                            // An end verse is appended only when it lies in the start's chapter.
                            // Start 2:4 with end 3:1 yields just "Name 3:5".
                            if (displayEnd != null && displayEnd.inSameChapter(displayStart)) {
                                displayText += "-" + (displayEnd.verse + 1);
                            }
                        } else if (displayEnd != null && displayEnd.chapter > -1) {
                            displayText += "-" + (displayEnd.chapter + 1);
                        }
                    }
                    // The entry stores only the display text. getView parses that text back into a
                    // position to find the book.
                    entry = new PlaylistSectionEntry();
                    entry.text = displayText;
                }

                // Add the new entry.
                // (Ensure the pending section has not been removed from the list.)
                if (entry != null && pendingSection != null) {
                    // Walks the list to the end of pendingSection's entries. For [A, e1, B, e2]
                    // with A pending, the index passes A and e1, stops at B with value 2, and the
                    // entry goes after e1. For the last section, the loop runs out and the entry
                    // is appended.
                    int pendingSectionIndex = 0;
                    boolean searched = false;
                    for (Object item : adapter.items) {
                        if (pendingSection.equals(item)) {
                            searched = true;
                        } else if (searched && item instanceof PlaylistSection) {
                            break;
                        }
                        pendingSectionIndex++;
                    }
                    adapter.items.add(pendingSectionIndex, entry);
                    // Gives the new entry the next unused id. nextId only increases, so ids stay
                    // unique and stable across inserts.
                    adapter.itemIds.put(entry, adapter.nextId++);
                    adapter.notifyDataSetChanged();
                }
            }
        }
        // Cleared whether or not an entry was added, so a stale section is never reused by a later
        // result.
        pendingSection = null;
    }

    @Override
    public boolean hasChanges() {
        // Get the data from the adapter for comparison to the object.
        Adapter adapter = (Adapter) binding.playlistEditorListView.getAdapter();
        boolean changed = false;
        String name;
        String description;
        // A null stored name or description compares as "", so a new playlist with empty fields
        // counts as unchanged.
        name = playlist.name != null ? playlist.name : "";
        if (!name.equals(binding.playlistEditorTitleEditText.getText().toString())) {
            changed = true;
        } else {
            description = playlist.playlistDescription != null ?
                    playlist.playlistDescription : "";
            if (!description.equals(binding.playlistEditorDescriptionEditText.getText().toString())) {
                changed = true;
            } else {
                // Compare the sections and entries.
                ArrayList<PlaylistSection> adapterSections = adapter.collectSections();
                List<PlaylistSection> sections = Collections.unmodifiableList(playlist.sections);
                if ((sections == null && adapterSections.size() > 0) || (sections != null &&
                        sections.size() != adapterSections.size())) {
                    changed = true;
                } else if (sections != null) {
                    // Compare each section.
                    for (int i = 0; i < adapterSections.size(); i++) {
                        PlaylistSection adapterSection = adapterSections.get(i);
                        PlaylistSection section = sections.get(i);
                        String adapterTitle = adapterSection.title;
                        List<PlaylistSectionEntry> adapterEntries = adapterSection.entries;
                        String title = section.title;
                        List<PlaylistSectionEntry> entries = section.entries;
                        if (!Objects.equals(adapterTitle, title) || adapterEntries.size() !=
                                entries.size()) {
                            changed = true;
                            break;
                        }

                        // Compare each entry.
                        for (int j = 0; j < adapterEntries.size(); j++) {
                            PlaylistSectionEntry adapterEntry = adapterSection.getEntry(j);
                            PlaylistSectionEntry entry = section.getEntry(j);
                            if (!Objects.equals(adapterEntry.text, entry.text)) {
                                changed = true;
                                break;
                            }
                        }
                        // The break inside the entry loop leaves only that loop; this check leaves
                        // the section loop as well.
                        if (changed) {
                            break;
                        }
                    }
                }
            }
        }
        return changed;
    }

    @Override
    public boolean saveChanges() {
        boolean success = true;

        // Verify some data.
        String name = binding.playlistEditorTitleEditText.getText().toString();
        if (name.length() == 0) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error_string)
                    .setMessage(R.string.playlist_editor_error_no_name)
                    .setPositiveButton(R.string.ok, null)
                    .show();
            return false;
        }
        String description = binding.playlistEditorDescriptionEditText.getText().toString();
        Adapter adapter = (Adapter) binding.playlistEditorListView.getAdapter();
        ArrayList<PlaylistSection> sections = adapter.collectSections();
        if (sections.size() == 0) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error_string)
                    .setMessage(R.string.playlist_editor_error_no_sections)
                    .setPositiveButton(R.string.ok, null)
                    .show();
            return false;
        }
        for (PlaylistSection section : sections) {
            if (section.entries.size() == 0) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error_string)
                        .setMessage(R.string.playlist_editor_error_empty_section)
                        .setPositiveButton(R.string.ok, null)
                        .show();
                return false;
            }
        }

        // Set the properties.
        playlist.name = name;
        playlist.playlistDescription = description;
        // Replaces the contents of the existing sections list with the copies built by
        // collectSections. Their entries are the entry objects held in the adapter list.
        playlist.sections.clear();
        playlist.sections.addAll(sections);
        // The modification time is set just before saving, and only after all checks have passed.
        playlist.dateModified = new Date();

        // Save the user content.
        success = Managers.get(UserContentManager.class)
                .save(playlist, true, false, false);
        // On a failed save the error dialog is shown and false is returned. The playlist object
        // keeps the values assigned above.
        if (!success) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error_string)
                    .setMessage(getString(R.string.playlist_editor_save_failed))
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
        return success;
    }

    // --- Internal helpers. -----------------------------------------------------------------------

    /**
     * ViewHolder for section rows.
     */
    public static class SectionViewHolder {
        /**
         * Stored as the row view's tag, so a recycled section row is configured without looking up
         * its views again.
         */
        public final PlaylistEditorListSectionHeaderBinding binding;

        public SectionViewHolder(PlaylistEditorListSectionHeaderBinding binding) {
            this.binding = binding;
        }
    }

    /**
     * ViewHolder for entry rows.
     */
    public static class EntryViewHolder {
        /**
         * Stored as the row view's tag of an entry row, for the same reuse as SectionViewHolder.
         */
        public final PlaylistEditorListItemBinding binding;

        public EntryViewHolder(PlaylistEditorListItemBinding binding) {
            this.binding = binding;
        }
    }

    /**
     * Adapter for this list view.
     */
    public static class Adapter extends BaseAdapter {
        // View types.
        private static final int TYPE_SECTION = 0;
        /**
         * Each view type value is also set as the row view's id, which getView uses to check
         * whether a recycled view has the right layout.
         */
        private static final int TYPE_ENTRY = 1;

        // Activity.
        public final PlaylistEditorActivity activity;

        // Inflater.
        public final LayoutInflater inflater;

        // Items.
        public final ArrayList<Object> items;
        /**
         * Maps each list object to its row id. The lookup is by the object itself, so an item's id
         * follows it when rows move.
         */
        public final HashMap<Object, Integer> itemIds;
        /**
         * Next id to hand out. It is advanced in the constructor and in onActivityResult, and
         * never decreases.
         */
        public int nextId = 0;

        // Update listener.
        public AdapterUpdateListener updateListener;

        // Constructor.
        public Adapter(PlaylistEditorActivity activity, ArrayList<Object> items) {
            this.activity = activity;
            inflater = LayoutInflater.from(activity);
            this.items = items;
            itemIds = new HashMap<>();
            for (Object item : items) {
                itemIds.put(item, nextId++);
            }
        }

        // ----------------------------------------------------------------------------------------
        // Method --- collectSections
        // ----------------------------------------------------------------------------------------

        /**
         * Collects the sections and their entries and returns the collection. The order of
         * collection is the order of appearance in the adapter.
         *
         * @return The collected list of sections.
         */
        public ArrayList<PlaylistSection> collectSections() {
            // Rebuilds sections from the flat list. [A, e1, e2, B] becomes A' holding e1 and e2,
            // plus B' with no entries. Each section is copied and its entries cleared, so its
            // entries come only from list order. Entries before the first section are skipped.
            PlaylistSection currentSection = null;
            ArrayList<PlaylistSection> sections = new ArrayList<>();
            for (Object item : items) {
                if (item instanceof PlaylistSection) {
                    currentSection = ((PlaylistSection) item).copy();
                    currentSection.entries.clear();
                    sections.add(currentSection);
                } else if (item instanceof PlaylistSectionEntry && currentSection != null) {
                    // Inserting at the current size appends, keeping entries in list order.
                    currentSection.entries.add(currentSection.entries.
                            size(), (PlaylistSectionEntry) item);
                }
            }
            return sections;
        }

        // ----------------------------------------------------------------------------------------
        // Method --- getCount
        // ----------------------------------------------------------------------------------------

        @Override
        public int getCount() {
            return items.size();
        }

        // ----------------------------------------------------------------------------------------
        // Method --- getItem
        // ----------------------------------------------------------------------------------------

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        // ----------------------------------------------------------------------------------------
        // Method --- getItemId
        // ----------------------------------------------------------------------------------------

        @Override
        public long getItemId(int position) {
            final Object item = items.get(position);
            return itemIds.get(item);
        }

        // ----------------------------------------------------------------------------------------
        // Method --- hasStableIds
        // ----------------------------------------------------------------------------------------

        @Override
        public boolean hasStableIds() {
            // Ids come from itemIds, which keeps one id per object, so they are reported as
            // stable.
            return true;
        }

        // ----------------------------------------------------------------------------------------
        // Method --- getItemViewType
        // ----------------------------------------------------------------------------------------

        @Override
        public int getItemViewType(int position) {
            Object item = items.get(position);
            // Any item that is not a PlaylistSection is treated as an entry row.
            return (item instanceof PlaylistSection) ? TYPE_SECTION : TYPE_ENTRY;
        }

        // ----------------------------------------------------------------------------------------
        // Method --- getView
        // ----------------------------------------------------------------------------------------

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);
            // A recycled view is reused only if its id, set below to its view type, matches.
            // Otherwise a new row is inflated and bound.
            if (convertView == null || (convertView.getId() != viewType)) {
                if (viewType == TYPE_SECTION) {
                    View view = inflater.inflate(R.layout.playlist_editor_list_section_header, parent, false);
                    Button addButton = ViewBindings.findChildViewById(view,
                            R.id.playlist_editor_section_header_add_button);
                    if (addButton == null) {
                        ViewBindingErrors.fail("Missing required view with ID: ".concat(view.getResources()
                                .getResourceName(R.id.playlist_editor_section_header_add_button)));
                        return null;
                    }
                    Button deleteButton = ViewBindings.findChildViewById(view,
                            R.id.playlist_editor_section_header_delete_button);
                    if (deleteButton == null) {
                        ViewBindingErrors.fail("Missing required view with ID: ".concat(view.getResources()
                                .getResourceName(R.id.playlist_editor_section_header_delete_button)));
                        return null;
                    }
                    TextView emptyTextView = ViewBindings.findChildViewById(view,
                            R.id.playlist_editor_section_header_empty_text_view);
                    if (emptyTextView == null) {
                        ViewBindingErrors.fail("Missing required view with ID: ".concat(view.getResources()
                                .getResourceName(R.id.playlist_editor_section_header_empty_text_view)));
                        return null;
                    }
                    Button renameButton = ViewBindings.findChildViewById(view,
                            R.id.playlist_editor_section_header_rename_button);
                    if (renameButton == null) {
                        ViewBindingErrors.fail("Missing required view with ID: ".concat(view.getResources()
                                .getResourceName(R.id.playlist_editor_section_header_rename_button)));
                        return null;
                    }
                    TextView titleTextView = ViewBindings.findChildViewById(view,
                            R.id.playlist_editor_section_header_title_text_view);
                    if (titleTextView == null) {
                        ViewBindingErrors.fail("Missing required view with ID: ".concat(view.getResources()
                                .getResourceName(R.id.playlist_editor_section_header_title_text_view)));
                        return null;
                    }
                    LinearLayout root = (LinearLayout) view;
                    PlaylistEditorListSectionHeaderBinding binding = new PlaylistEditorListSectionHeaderBinding(root,
                            addButton, deleteButton, emptyTextView, renameButton, titleTextView);
                    root.setTag(new SectionViewHolder(binding));
                    convertView = root;
                } else {
                    View view = inflater.inflate(R.layout.playlist_editor_list_item, parent, false);
                    ImageButton moveButton = ViewBindings.findChildViewById(view, R.id.list_move_button);
                    if (moveButton == null) {
                        ViewBindingErrors.fail("Missing required view with ID: ".concat(view.getResources()
                                .getResourceName(R.id.list_move_button)));
                        return null;
                    }
                    ImageButton deleteButton = ViewBindings.findChildViewById(view,
                            R.id.playlist_editor_list_item_delete_button);
                    if (deleteButton == null) {
                        ViewBindingErrors.fail("Missing required view with ID: ".concat(view.getResources()
                                .getResourceName(R.id.playlist_editor_list_item_delete_button)));
                        return null;
                    }
                    TextView textView = ViewBindings.findChildViewById(view,
                            R.id.playlist_editor_list_item_text_view);
                    if (textView == null) {
                        ViewBindingErrors.fail("Missing required view with ID: ".concat(view.getResources()
                                .getResourceName(R.id.playlist_editor_list_item_text_view)));
                        return null;
                    }
                    LinearLayout root = (LinearLayout) view;
                    PlaylistEditorListItemBinding binding = new PlaylistEditorListItemBinding(root,
                            deleteButton, textView);
                    root.setTag(new EntryViewHolder(binding));
                    convertView = root;
                }
                convertView.setId(viewType);
            }

            // Configure the content.
            if (viewType == TYPE_SECTION) {
                SectionViewHolder holder = (SectionViewHolder) convertView.getTag();
                final PlaylistSection section = (PlaylistSection) items.get(position);
                // True when the header is the last item or is directly followed by another
                // section, meaning the section has no entries. In [A, B, e1], A shows the empty
                // text and B hides it. INVISIBLE keeps the row's height unchanged.
                boolean lastInSection = position == items.size() - 1 || getItemViewType(position + 1) == TYPE_SECTION;

                // Configure the content.
                holder.binding.playlistEditorSectionHeaderTitleTextView.setText(section.title);
                holder.binding.playlistEditorSectionHeaderEmptyTextView.setVisibility(
                        lastInSection ? View.VISIBLE : View.INVISIBLE);

                // Sections can be deleted, renamed and added to.
                holder.binding.playlistEditorSectionHeaderDeleteButton.setOnClickListener(
                        new SectionDeleteListener(this, position));
                holder.binding.playlistEditorSectionHeaderRenameButton.setOnClickListener(
                        new SectionClickListener(this, section, (byte) 0));
                holder.binding.playlistEditorSectionHeaderAddButton.setOnClickListener(
                        new SectionClickListener(this, section, (byte) 1));
            } else {
                EntryViewHolder holder = (EntryViewHolder) convertView.getTag();
                final PlaylistSectionEntry entry = (PlaylistSectionEntry) items.get(position);

                // Configure the views.
                BiblePosition positionStart = VerseUtils.parseReference(entry.text);
                Book book = Managers.get(Library.class).currentBible.getBook(positionStart);
                if (book != null) {
                    holder.binding.playlistEditorListItemTextView.setText(
                            entry.text.replace(book.standardName, book.name));
                } else {
                    holder.binding.playlistEditorListItemTextView.setText(entry.text);
                }

                // Entries can be deleted.
                holder.binding.playlistEditorListItemDeleteButton.setOnClickListener(
                        new ExtensionClickListener(this, entry, (byte) 3));
            }
            return convertView;
        }

        // ----------------------------------------------------------------------------------------
        // Interface --- Adapter.OnAddEntryClickListener
        // ----------------------------------------------------------------------------------------

        public interface OnAddEntryClickListener {

        }
    }
}
