/*
 * Adds tag filtering and a stored sort choice to a card list. onCreate reads the sort index from
 * user settings and may fix one tag from the launching intent. Each time an adapter is set,
 * applySortOption passes the index through a switch to one of three empty sort hooks. refreshList
 * collects the active tags, either the intent tag or the tags checked in the filter dialog, and
 * passes them to the empty filterByTags hook. Subclasses fill in the hooks and decide when to call
 * refreshList.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.usercontent.Tag;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;

import java.util.ArrayList;

import org.dortefen.lcmbible.R;

import unnamed.DialogClickListener3;
import unnamed.TagCheckedListener;

/**
 * Base list activity for user content that can be filtered by tag and sorted.
 */
public abstract class UserContentCardListActivity extends CardListActivity {
    /**
     * Index used when no sort choice has been stored yet; 0 selects applyDefaultSort.
     */
    private static final int DEFAULT_SORT_OPTION = 0;

    /**
     * Tag fixed by the launching intent; while it is set, only it drives filtering and the filter
     * menu item is removed.
     */
    public Tag selectedTag;
    /**
     * Parallel arrays with the same indexes: tagOptions[i] is named tagNames[i] and has check
     * state tagChecked[i]. They stay null until the filter dialog is first opened.
     */
    public Tag[] tagOptions;
    public String[] tagNames;
    public boolean[] tagChecked;
    /**
     * 0, 1 or 2 choose the default, alternate or date sort in applySortOption; any other value
     * applies no sort.
     */
    public int sortOption;

    /// Menu helper

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.list_actions, menu);

        // A tag chosen by the intent cannot be changed here, so filtering by other tags is not
        // offered.
        if (selectedTag != null) {
            menu.removeItem(R.id.action_filter);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_filter) {
            // The arrays are built only on the first opening, so later openings reuse the same
            // tagChecked array, and tags added after that are not listed.
            if (tagOptions == null || tagNames == null || tagChecked == null) {
                final UserContentManager userContentManager = Managers.get(UserContentManager.class);
                final ArrayList<Tag> allTags = userContentManager.getAllTags();

                tagOptions = new Tag[allTags.size()];
                tagNames = new String[allTags.size()];
                tagChecked = new boolean[allTags.size()];

                int i = 0;
                for (Tag tag : allTags) {
                    tagOptions[i] = tag;
                    tagNames[i] = tag.name;
                    tagChecked[i] = false;
                    i++;
                }
            }

            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.tag_prompt_title))
                    .setMultiChoiceItems(tagNames, tagChecked, new TagCheckedListener(this, (byte) 0))
                    .setPositiveButton(getString(R.string.done), new DialogClickListener3(this, (byte) 1))
                    .setNegativeButton(getString(R.string.cancel), null)
                    .show();

            return true;
        } else if (item.getItemId() == R.id.action_sort) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.sort)
                    .setSingleChoiceItems(getResources().getStringArray(R.array.sort_options), sortOption, new DialogClickListener3(this, (byte) 0))
                    .setNegativeButton(getString(R.string.cancel), null)
                    .show();

            return true;
        }

        // Any other item goes to the base class, but the method reports it as handled whatever the
        // base class returns.
        super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Filter by tag if specified
        final String tagUuid = getIntent().getStringExtra("tag");
        final UserContentManager userContentManager = Managers.get(UserContentManager.class);
        // The intent extra holds a tag UUID; if it is absent or empty, or there is no manager,
        // selectedTag stays null and the dialog checks are used instead.
        if (!TextUtils.isEmpty(tagUuid) && userContentManager != null) {
            selectedTag = userContentManager.getTag(tagUuid);
        }

        // Restore sort option
        sortOption = UserSettings.getInt("sortOption", DEFAULT_SORT_OPTION);
    }

    /**
     * Every new adapter is sorted at once, so a subclass that sets its adapter after
     * super.onCreate already sees the restored sortOption.
     */
    @Override
    public final void setRecyclerAdapter(RecyclerView.Adapter adapter) {
        super.setRecyclerAdapter(adapter);
        applySortOption();
    }

    public void refreshList() {
        final ArrayList<Tag> filterTags = new ArrayList<>();

        // The intent tag takes precedence over any dialog checks. Example: with no intent tag and
        // checks [true, false, true], tagOptions[0] and tagOptions[2] are passed on.
        if (selectedTag != null) {
            filterTags.add(selectedTag);
        } else if (tagChecked != null && tagOptions != null) {
            int i = 0;
            for (boolean isChecked : tagChecked) {
                if (isChecked) {
                    filterTags.add(tagOptions[i]);
                }
                i++;
            }
        }

        // An empty list is still passed when nothing is checked; each subclass decides what that
        // means.
        filterByTags(filterTags);
    }

    public void applySortOption() {
        switch (sortOption) {
            case 0:
                applyDefaultSort();
                break;
            case 1:
                applyAlternateSort();
                break;
            case 2:
                applyDateSort();
                break;
        }
    }

    /**
     * Empty hooks for subclasses to override; applySortOption and refreshList call them.
     */
    public void applyDefaultSort() {}
    public void applyAlternateSort() {}
    public void applyDateSort() {}
    public void filterByTags(final ArrayList<Tag> tags) {}
}
