/*
 * Shows one step of a Bible position picker as a RecyclerView of header rows and item cells: the
 * books of both testaments at level 0, an optional book introduction plus chapters at level 1, and
 * numbered verses at level 2. onCreate reads the level, positions and flags from the arguments,
 * onCreateView binds the layout, and onViewCreated builds the item list, the initial selection,
 * the tabs and the range switch. confirmSelection and the public returnSelection turn an adapter
 * index back into a BiblePosition and hand it to FastPickerActivity.showLevel, or finish that
 * activity with a result when the introduction cell is chosen. Selection indexes are positions in
 * the adapter's allItems list, which leaves out header strings, so the fragment and adapter share
 * that index space and the introduction's one-slot offset.
 */
package com.jalrafen.audiobible.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.os.BundleCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.activity.FastPickerActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Book;
import com.jalrafen.audiobible.data.bible.BookIntro;
import com.jalrafen.audiobible.data.bible.Chapter;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bible.Verse;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.databinding.FastPickerCellBinding;
import com.jalrafen.audiobible.databinding.FastPickerHeaderBinding;
import com.jalrafen.audiobible.databinding.FragmentFastPickerBinding;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.DeviceUtils;
import com.jalrafen.audiobible.util.LanguageUtils;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;
import unnamed.ViewPostAction;

/**
 * Listens to its own display mode tabs, which are shown only at level 0, to switch between grid
 * and list layouts.
 */
public class FastPickerFragment extends Fragment implements TabLayout.OnTabSelectedListener {

    /**
     * Stays null until onViewCreated finds a current Bible, so code that uses it depends on that
     * having happened.
     */
    public FastPickerGridAdapter gridAdapter;
    /**
     * Passed to each adapter built in onViewCreated and given this fragment.
     */
    public final FastPickerItemClickHandler itemClickListener = new FastPickerItemClickHandler(this);
    /**
     * 0 picks a book, 1 a chapter, 2 a verse; any other value leaves the grid empty.
     */
    public int level;
    /**
     * Set to (-1, -1, -1) in onCreate when the arguments carry none, where -1 means nothing chosen
     * at that level.
     */
    public BiblePosition startPosition;
    /**
     * Null, or equal to startPosition, means no range is selected.
     */
    public BiblePosition endPosition;
    public boolean allowChapterRangeSelection;
    public boolean hideIntroOption;
    public FragmentFastPickerBinding binding;
    /**
     * 0 means a grid with headers spanning whole rows; any other value means a vertical list.
     */
    public int displayMode;

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_fast_picker, container, false);

        // Look up the bound views, remembering which ID is missing if one is not found
        int missingId = R.id.fast_picker_grid;
        RecyclerView grid = ViewBindings.findChildViewById(view, R.id.fast_picker_grid);
        if (grid != null) {
            // Each successful lookup moves missingId on to the next ID, so the error names the
            // first view that was not found.
            missingId = R.id.fast_picker_range_switch;
            SwitchCompat rangeSwitch = ViewBindings.findChildViewById(view, R.id.fast_picker_range_switch);
            if (rangeSwitch != null) {
                missingId = R.id.fast_picker_range_switch_container;
                LinearLayout rangeSwitchContainer = ViewBindings.findChildViewById(view, R.id.fast_picker_range_switch_container);
                if (rangeSwitchContainer != null) {
                    missingId = R.id.tabs;
                    TabLayout tabs = ViewBindings.findChildViewById(view, R.id.tabs);
                    if (tabs != null) {
                        // The layout's root must be a LinearLayout for this cast to succeed.
                        LinearLayout root = (LinearLayout) view;
                        binding = new FragmentFastPickerBinding(root, grid, rangeSwitch, rangeSwitchContainer, tabs);

                        return root;
                    }
                }
            }
        }

        // Reports the missing view; null is returned only if that call comes back.
        ViewBindingErrors.missingRequiredView("Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
        return null;
    }

    @Override
    public final void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // Initialize tab layout and grid adapter
        TabLayout tabLayout = binding.tabs;

        // With no current Bible no adapter is set, and the grid stays empty.
        Bible bible = Managers.get(Library.class).currentBible;

        if (bible != null) {
            ArrayList<Object> gridItems;
            int selectionStart = -1;
            int selectionEnd = -1;

            // For example, two testaments give the list [name0, books of 0..., name1, books of
            // 1...]; a testament that is null adds neither its header nor its books.
            if (level == 0) {
                gridItems = new ArrayList<>();

                // Fill the grid with the books of each testament
                if (bible.getTestament(0) != null) {
                    gridItems.add(bible.getTestament(0).name);
                    gridItems.addAll(bible.getTestament(0).getBooks());
                }
                if (bible.getTestament(1) != null) {
                    gridItems.add(bible.getTestament(1).name);
                    gridItems.addAll(bible.getTestament(1).getBooks());
                }

                // Used directly as an allItems index, which works because header strings are not
                // counted in allItems.
                selectionStart = startPosition.book;
                selectionEnd = selectionStart;
            }
            else if (level == 1) {
                // The book must exist for startPosition, since its intro and chapters are read
                // without a null check.
                Book book = bible.getBook(startPosition);
                int startSelectedIndex = startPosition.chapter;
                int endSelectedIndex = startSelectedIndex;

                gridItems = new ArrayList<>();
                gridItems.add(getString(R.string.fast_picker_chapters));

                // Fill the grid with book chapters
                if (book.intro != null && !hideIntroOption) {
                    gridItems.add(book.intro);
                    // The introduction takes allItems index 0, so with startPosition.chapter 2 the
                    // selected index becomes 3; -1 stays -1 so that no selection is kept.
                    if (startSelectedIndex > -1) startSelectedIndex++;
                    if (endSelectedIndex > -1) endSelectedIndex++;
                }

                gridItems.addAll(book.getChapters());

                selectionStart = startSelectedIndex;
                selectionEnd = endSelectedIndex;
            }
            else if (level == 2) {
                Chapter selectedChapter = bible.getChapter(startPosition);

                // Build a numbered entry for each verse of the chapter
                ArrayList<Verse> verseList = new ArrayList<>();
                // One placeholder verse per pickerVerseCount, labelled in the Bible's language;
                // verseIndex 0 gets the label for number 1.
                for (int verseIndex = 0; verseIndex < selectedChapter.pickerVerseCount; verseIndex++) {
                    String verseNumber = LanguageUtils.formatNumber(verseIndex + 1, selectedChapter.book.testament.bible.language);
                    // These verses are built as not hidden, so the adapter keeps every one of them
                    // in both of its lists.
                    verseList.add(new Verse(selectedChapter, verseIndex, "", verseNumber, false));
                }
                List<Verse> verses = Collections.unmodifiableList(verseList);

                gridItems = new ArrayList<>();
                gridItems.add(getString(R.string.fast_picker_verses));

                // Fill the grid with chapter verses
                gridItems.addAll(verses);

                selectionStart = startPosition.verse;
                // A stored range keeps its end verse here; without one the selection is a single
                // verse.
                if (endPosition != null) selectionEnd = endPosition.verse;
                else selectionEnd = selectionStart;
            }
            else gridItems = new ArrayList<>();

            // Create grid adapter and handle selection
            gridAdapter = new FastPickerGridAdapter(getActivity(), bible.language, gridItems, itemClickListener);
            // Both ends are allItems indexes, matching what onBindViewHolder compares against.
            gridAdapter.setSelection(selectionStart, selectionEnd);
            // Only the verse level can restore a range here; a level 1 range starts out not
            // pending.
            boolean rangePending = level == 2 && endPosition != null && !endPosition.equals(startPosition);
            gridAdapter.rangePending = rangePending;
            if (!rangePending) {
                // Without a pending range only the start item stays selected
                gridAdapter.setSelection(gridAdapter.selectionStart, gridAdapter.selectionStart);
            }

            // Set the adapter for the recycler view
            binding.fastPickerGrid.setAdapter(gridAdapter);
        }

        // Runs before the saved mode is read, so it uses the current displayMode value, 0 on a
        // fresh fragment.
        updateLayoutManager();

        // The display mode tabs are only shown at the book level
        if (level != 0) {
            tabLayout.setVisibility(View.GONE);
        }
        else {
            // The saved mode is shared by every level-0 picker through the same settings key.
            displayMode = UserSettings.getInt("fastPickerDisplayMode", 0);

            // Initialize tabs
            tabLayout.addOnTabSelectedListener(this);
            TabLayout.Tab selectedTab = tabLayout.getTabAt(displayMode);
            tabLayout.selectTab(selectedTab, true);
        }

        // Verse ranges are always allowed; chapter ranges only when the arguments ask for them.
        if (level == 2 || (level == 1 && allowChapterRangeSelection)) {
            // Initialize the range selection layout and switch
            binding.fastPickerRangeSwitchContainer.setVisibility(View.VISIBLE);
            // The switch starts on only when a real range was passed in, matching rangePending at
            // level 2.
            binding.fastPickerRangeSwitch.setChecked(endPosition != null && !endPosition.equals(startPosition));
            binding.fastPickerRangeSwitch.setOnCheckedChangeListener(new RangeSwitchListener(this));
        }
    }

    @Override
    public final void onTabSelected(TabLayout.Tab tab) {
        // The tab index doubles as the display mode, so tab 0 is the grid and the others the list.
        displayMode = tab.getPosition();
        UserSettings.setInt("fastPickerDisplayMode", displayMode);
        updateLayoutManager();
    }

    @Override
    public final void onTabUnselected(TabLayout.Tab tab) {
        // No action needed
    }

    @Override
    public final void onTabReselected(TabLayout.Tab tab) {
        // No action needed
    }

    /**
     * Confirms the current start (or the adapter's range) and asks the activity to move on to
     * level 2, since returnSelection is called with isConfirm true.
     */
    public final void confirmSelection() {
        if (level == 0) {
            // With startPosition.book 5 this passes 5, which equals the current book, so the
            // position is kept unchanged and only the level advances.
            returnSelection(startPosition.book, -1, true);
        }
        else if (level == 1 && !gridAdapter.rangePending) {
            Book book = Library.getInstance().currentBible.getBook(startPosition);
            int chapterIndex = startPosition.chapter;
            // The introduction takes allItems index 0 when shown, so the chapter moves up by one
            if (chapterIndex > -1 && book.intro != null && !hideIntroOption) chapterIndex++;
            returnSelection(chapterIndex, -1, true);
        }
        else if (level == 2 || level == 1) {
            if (gridAdapter != null) {
                returnSelection(gridAdapter.selectionStart, gridAdapter.selectionEnd, true);
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        if (arguments != null) {
            // Retrieve view construction data
            level = arguments.getInt("level", 0);
            // BundleCompat reads the typed Parcelable in a way that works across API levels.
            startPosition = BundleCompat.getParcelable(arguments, "positionStart", BiblePosition.class);
            endPosition = BundleCompat.getParcelable(arguments, "positionEnd", BiblePosition.class);
            allowChapterRangeSelection = arguments.getBoolean("allowChapterRangeSelection");
            hideIntroOption = arguments.getBoolean("hideIntroOption");
            // Keeps startPosition non-null so later code can read its fields without checks.
            if (startPosition == null) startPosition = new BiblePosition(-1, -1, -1);
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        // The binding holds views and is cleared so it does not outlive the fragment's view.
        binding = null;
    }

    /**
     * Turns allItems indexes at the current level into new start and end positions; isConfirm true
     * moves on to level 2, false redraws the same level with the new selection.
     */
    public final void returnSelection(int selectionStart, int selectionEnd, boolean isConfirm) {
        // Get the activity reference
        FragmentActivity activity = getActivity();

        // Ensure the activity is an instance of FastPickerActivity
        if (activity instanceof FastPickerActivity) {
            FastPickerActivity fastPickerActivity = (FastPickerActivity) activity;

            BiblePosition newStartSelection = startPosition.copy();
            Bible currentBible = Library.getInstance().currentBible;
            Book selectedBook = currentBible.getBook(newStartSelection);

            // Handle the case where a book introduction is selected
            if (level == 1 && selectedBook.intro != null && !hideIntroOption) {
                // Index 0 is the introduction cell whenever the introduction is shown at level 1.
                if (selectionStart == 0) {
                    // User selected to view the book introduction
                    int bookIndex = Library.getInstance().currentBible.getBooks().indexOf(selectedBook);
                    // Falls back to a default BiblePosition when the book is not found in the
                    // Bible's book list.
                    BiblePosition position = bookIndex != -1 ? new BiblePosition(bookIndex, 0, 0) : new BiblePosition();
                    Intent viewIntroIntent = new Intent(fastPickerActivity, MainActivity.class);
                    viewIntroIntent.putExtra("positionStart", position);
                    viewIntroIntent.putExtra("bookIntroduction", true);
                    fastPickerActivity.setResult(Activity.RESULT_OK, viewIntroIntent);
                    fastPickerActivity.finish();
                    return;
                }

                // Shifts back into chapter numbering, so index 3 becomes chapter 2; -1 as an end
                // stays -1.
                selectionStart--; // Adjust for book introduction
                if (selectionEnd > -1) selectionEnd--;
            }

            // Without a stored end, the end starts from the start position.
            BiblePosition newEndSelection = endPosition == null ? startPosition.copy() : endPosition.copy();
            // Example: a non-confirming call with selectionStart -1 gives selectedIndex 0 and
            // resets lower levels to -1, while confirming keeps -1 and resets them to 0.
            int nextLevel = isConfirm ? 2 : level;
            int selectedIndex = isConfirm ? selectionStart : Math.max(selectionStart, 0);
            int resetIndex = isConfirm ? 0 : -1;

            // Handle position updates based on the current level
            if (level == 0) {
                // User selected a book
                if (selectionStart != newStartSelection.book) {
                    newStartSelection.book = selectedIndex;
                    newStartSelection.chapter = resetIndex;
                    newStartSelection.verse = resetIndex;
                    newEndSelection = null;
                }
            }
            else if (level == 1) {
                // User selected a chapter
                if ((gridAdapter.rangePending || (newStartSelection.chapter != -1 && selectionStart == newStartSelection.chapter))) {
                    if (gridAdapter.rangePending) {
                        // User is selecting a range of chapters
                        newStartSelection.chapter = selectionStart;
                        // Verse -1 marks that a whole chapter is selected at both ends.
                        newStartSelection.verse = -1;
                        newEndSelection.chapter = selectionEnd;
                        newEndSelection.verse = -1;
                    }
                }
                else {
                    // User selected a single chapter
                    newStartSelection.chapter = selectedIndex;
                    newStartSelection.verse = resetIndex;
                    newEndSelection = null;
                }
            }
            else if (level == 2) {
                // User selected a range of verses or a single verse
                newStartSelection.verse = selectedIndex;
                // Grid indexes are display numbering; the stored position is converted to the
                // numbering used by the files.
                newStartSelection = currentBible.mapPosition(newStartSelection, Bible.MapDirection.DISPLAY_TO_FILE);

                if (selectionEnd != -1) {
                    // A negative end is clamped to the first verse before being mapped the same
                    // way.
                    newEndSelection.verse = Math.max(selectionEnd, 0);
                    newEndSelection = currentBible.mapPosition(newEndSelection, Bible.MapDirection.DISPLAY_TO_FILE);
                }
                else {
                    newEndSelection = null;
                }
            }

            // Hand the updated selection to the activity
            fastPickerActivity.showLevel(newStartSelection, newEndSelection, nextLevel, allowChapterRangeSelection);
        }
    }

    public final void updateLayoutManager() {
        if (displayMode == 0) {
            // Television screens use 13 columns; other devices read the count from resources, so
            // it can vary by configuration.
            int numberOfColumns = DeviceUtils.isTelevision() ? 13 : getResources().getInteger(R.integer.fast_picker_column_count);
            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), numberOfColumns);

            // Set the span size lookup so headers can span the whole grid row
            layoutManager.setSpanSizeLookup(new FastPickerSpanSizeLookup(gridAdapter, numberOfColumns));
            ((FastPickerGridAdapter) Objects.requireNonNull(binding.fastPickerGrid.getAdapter())).listLayout = false;
            binding.fastPickerGrid.setLayoutManager(layoutManager);
        }
        else {
            ((FastPickerGridAdapter) Objects.requireNonNull(binding.fastPickerGrid.getAdapter())).listLayout = true;
            binding.fastPickerGrid.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false));
        }
    }

    // Inner class: FastPickerGridAdapter - provides a binding from the grid of items to views for a recycler view to display
    public static class FastPickerGridAdapter extends RecyclerView.Adapter<FastPickerItemViewHolder> {

        /**
         * Used in onCreateViewHolder to inflate header and cell layouts.
         */
        public final LayoutInflater inflater;
        /**
         * Every item shown, headers included, minus hidden verses; adapter positions index this
         * list.
         */
        public final ArrayList displayItems;
        /**
         * Every item except header strings, hidden verses included; selection indexes refer to
         * this list.
         */
        public final ArrayList allItems;
        public final OnFastPickerItemClickListener clickListener;
        public final String language;
        /**
         * Start and end of the highlighted range as allItems indexes; -1 means nothing selected.
         */
        public int selectionStart;
        public int selectionEnd;
        /**
         * True while a range is being chosen rather than a single item.
         */
        public boolean rangePending;
        /**
         * True when the fragment uses the vertical list layout.
         */
        public boolean listLayout;
        public final Context context;

        // Public constructor
        public FastPickerGridAdapter(FragmentActivity context, String language, ArrayList arrayList, FastPickerItemClickHandler listener) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.language = language;
            this.displayItems = new ArrayList();
            this.allItems = new ArrayList();

            for (Object obj : arrayList) {
                // Hidden verses are left out of the display but keep their slot in allItems, so
                // later indexes are not shifted.
                if (!(obj instanceof Verse) || !((Verse) obj).isHidden) {
                    displayItems.add(obj);
                }

                if (!(obj instanceof String)) {
                    allItems.add(obj);
                }
            }

            this.clickListener = listener;
            // Starts with no selection; onViewCreated sets the real one afterwards.
            this.setSelection(-1, -1);
        }

        // Sets the selected range of items and refreshes their highlighting
        public final void setSelection(int startPosition, int endPosition) {
            this.selectionStart = startPosition;
            this.selectionEnd = endPosition;

            // Update item highlighting appearance
            this.notifyDataSetChanged();
        }

        // Overrides

        // Returns the total number of items in the data set
        @Override
        public final int getItemCount() {
            return displayItems.size();
        }

        // Return an integer that identifies the type of view to use for this position
        @Override
        public final int getItemViewType(int position) {
            // 0 marks a header string and 1 any other item; onCreateViewHolder and the span lookup
            // both rely on these values.
            return (displayItems.get(position) instanceof String) ? 0 : 1;
        }

        // Binds the header text or the item cell for the given position in the grid
        @Override
        public final void onBindViewHolder(@NonNull FastPickerItemViewHolder holder, int position) {
            int viewType = getItemViewType(position);

            FastPickerCellBinding cellBinding;
            FastPickerHeaderBinding headerBinding;

            View view = holder.itemView;
            cellBinding = holder.cellBinding;
            headerBinding = holder.headerBinding;

            // Cleared first because holders are reused and may still carry an earlier highlight.
            view.setSelected(false);

            if (viewType == 0) {
                headerBinding.fastPickerCellContents.setText((String) displayItems.get(position));
                headerBinding.fastPickerCellContents.setContentDescription((String) displayItems.get(position));
                return;
            }

            Object object = displayItems.get(position);
            // Converts the display position to the allItems index used by the selection; indexOf
            // finds the first equal item.
            int itemPosition = allItems.indexOf(object);
            // The tag carries the bound item on the cell view.
            view.setTag(object);

            if (object instanceof Book) {
                Book book = (Book) object;
                cellBinding.fastPickerCellContents.setText(listLayout ? book.name : book.shortName);
                cellBinding.fastPickerCellContents.setContentDescription(book.name);
                cellBinding.fastPickerCellBackground.setBackgroundColor(book.color);
            }
            else if (object instanceof BookIntro) {
                BookIntro bookIntro = (BookIntro) object;
                cellBinding.fastPickerCellContents.setText(R.string.introduction);
                cellBinding.fastPickerCellBackground.setBackgroundColor(bookIntro.book.color);
                cellBinding.fastPickerCellContents.setContentDescription(context.getString(R.string.introduction));
            }
            else {
                View backgroundView = cellBinding.fastPickerCellBackground;
                TextView textView = cellBinding.fastPickerCellContents;
                backgroundView.setBackgroundResource(R.color.default_background_color);
                // Reset because a reused cell may have been hidden elsewhere.
                view.setVisibility(View.VISIBLE);

                if (object instanceof Chapter) {
                    textView.setText(LanguageUtils.formatNumber(((Chapter) object).index, language));
                    // The spoken description uses plain digits while the visible label uses the
                    // Bible language's number format.
                    textView.setContentDescription(String.format(context.getString(R.string.chapter_number_format_string), Integer.toString(((Chapter) object).index)));
                }
                else if (object instanceof Verse) {
                    Verse verse = (Verse) object;
                    // Verse cells show the text held in verse.notes.
                    textView.setText(verse.notes);
                    textView.setContentDescription(String.format(context.getString(R.string.verse_number_format_string), verse.notes));
                }
            }

            // Handle selection state
            if (itemPosition >= selectionStart && itemPosition <= selectionEnd) {
                view.setSelected(true);

                if (itemPosition != selectionStart) {
                    return;
                }
            }
            else if (itemPosition != 0 || selectionStart >= 0 || !DeviceUtils.isTelevision()) {
                return;
            }

            // Posted so it runs after the view has been laid out.
            view.post(new ViewPostAction(view, (byte) 1));
        }

        // Invoked when the RecyclerView needs a new ViewHolder of a given type to represent
        @NonNull
        @Override
        public final FastPickerItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            int missingId = R.id.fast_picker_cell_contents;

            // Header rows get no click listener, so they cannot be chosen.
            if (viewType == 0) {
                View view = inflater.inflate(R.layout.fast_picker_header, parent, false);
                TextView contents = ViewBindings.findChildViewById(view, R.id.fast_picker_cell_contents);
                if (contents != null) {
                    FastPickerHeaderBinding headerBinding = new FastPickerHeaderBinding((LinearLayout) view, contents);

                    return new FastPickerItemViewHolder(headerBinding);
                }

                ViewBindingErrors.missingRequiredView("Missing required view with ID: ".concat(view.getResources().getResourceName(R.id.fast_picker_cell_contents)));
                return null;
            }

            View view = inflater.inflate(R.layout.fast_picker_cell, parent, false);
            View background = ViewBindings.findChildViewById(view, R.id.fast_picker_cell_background);
            if (background != null) {
                TextView contents = ViewBindings.findChildViewById(view, R.id.fast_picker_cell_contents);
                if (contents != null) {
                    FrameLayout root = (FrameLayout) view;
                    FastPickerCellBinding cellBinding = new FastPickerCellBinding(root, background, contents);

                    FastPickerItemViewHolder cellHolder = new FastPickerItemViewHolder(cellBinding);

                    // Set click listener to handle user tapping an item
                    root.setOnClickListener(new FastPickerCellClickListener(this, (byte) 0));

                    return cellHolder;
                }
            }
            else {
                // The background was the view not found, so the error names it instead of the
                // contents view.
                missingId = R.id.fast_picker_cell_background;
            }

            ViewBindingErrors.missingRequiredView("Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
            return null;
        }

        // Interface definition for a callback to be invoked when an item is clicked
        public interface OnFastPickerItemClickListener {
            void onItemClick(FastPickerGridAdapter adapter, int position);
        }
    }

    // Inner class: FastPickerSpanSizeLookup - provides view span lookups based on item category
    public static class FastPickerSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

        public final FastPickerFragment.FastPickerGridAdapter adapter;
        public final int spanCount;

        // Public constructor
        public FastPickerSpanSizeLookup(FastPickerFragment.FastPickerGridAdapter adapter, int spanCount) {
            this.adapter = adapter;
            this.spanCount = spanCount;
        }

        // Returns the number of span occupied by the item in the provided position
        @Override
        public final int getSpanSize(int position) {
            int viewType = adapter.getItemViewType(position);

            // Example: with 13 columns a header takes 13 spans and fills a row, while each cell
            // takes 1.
            return viewType == 0 ? spanCount : 1;
        }
    }

    // Provides a reference to the views for each grid item and provides access to the grid item views
    public static class FastPickerItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * Exactly one binding is set, depending on which constructor built the holder; the other
         * is null.
         */
        public final FastPickerCellBinding cellBinding;
        public final FastPickerHeaderBinding headerBinding;

        public FastPickerItemViewHolder(@NonNull FastPickerHeaderBinding headerBinding) {
            super(headerBinding.getRoot());
            this.headerBinding = headerBinding;
            cellBinding = null;
        }

        public FastPickerItemViewHolder(@NonNull FastPickerCellBinding cellBinding) {
            super(cellBinding.getRoot());
            this.cellBinding = cellBinding;
            headerBinding = null;
        }
    }
}
