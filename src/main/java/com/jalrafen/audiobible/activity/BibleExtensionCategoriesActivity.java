/*
 * Shows Bible extensions grouped by category and opens a list screen for the row the user taps.
 * onCreate reads a title, a BiblePosition and an "allExtensions" flag from the launching Intent.
 * It starts a background load of every extension when the flag is set or the position is null or
 * empty, and otherwise loads only the extensions for that position. onItemClick reads
 * allExtensions and extensionsBySection to turn the tapped row into an array of extensions, and
 * startExtensionsList opens BibleExtensionsListActivity with that array.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.core.content.IntentCompat;

import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtension;
import com.jalrafen.audiobible.databinding.ActivityBibleExtensionListBinding;
import com.jalrafen.audiobible.util.ThreadUtils;
import com.jalrafen.audiobible.widget.SectionedListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.dortefen.lcmbible.R;

import unnamed.AllExtensionsLoadTask;
import unnamed.ExtensionsLoadTask;

public class BibleExtensionCategoriesActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
    public static final int defaultCode = 0;

    public BiblePosition position;
    public BibleExtension[] allExtensions;
    /**
     * Maps each category title to its extensions. onItemClick looks up tapped rows here by their
     * title, and the TreeMap keeps the keys in sorted order.
     */
    public final TreeMap<String,List<BibleExtension>> extensionsBySection = new TreeMap<>();
    public ActivityBibleExtensionListBinding binding;

    /**
     * Set when a tap on row id 100 starts the related-content load, so repeated taps don't start
     * parallel loads.
     */
    public boolean loading = false;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Skips all setup when the activity is already finishing.
        if (isFinishing())
        {
            return;
        }

        binding = ActivityBibleExtensionListBinding.inflate(getLayoutInflater());
        setContentView(binding.rootLayout);
        setHomeUpEnabled(true);

        Intent intent = getIntent();
        setTitle(intent.getStringExtra("title"));
        position = IntentCompat.getParcelableExtra(intent, "biblePosition", BiblePosition.class);

        boolean loadAll = intent.getBooleanExtra("allExtensions", false);

        ListView extensionList = binding.extensionListView;
        extensionList.setOnItemClickListener(this);

        // A load filtered by position needs a usable position, so a missing or empty one falls
        // back to loading everything.
        if (loadAll || position == null || position.isEmpty())
        {
            // load all extensions
            ThreadUtils.executeInBackground(new AllExtensionsLoadTask(this, (byte) 7));
        }
        else
        {
            // Load extensions related to current location
            ThreadUtils.executeInBackground(new ExtensionsLoadTask(this, position, (byte) 0));
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        String title = getString(R.string.related_content_string);
        BibleExtension[] extensions = null;

        // Row id 100 starts a background load instead of opening a list. extensions stays null, so
        // the startExtensionsList call below does nothing.
        if (id == 100)
        {
            // If loading is already running, stop here.
            if (loading)
            {
                return;
            }
            loading = true;

            // Start loading in the background.
            ThreadUtils.executeInBackground(new ExtensionsLoadTask(this, this.position, (byte) 1));

        }
        else if (id == 99) // All Extensions
        {
            // Shows the full set under the screen's own title from the Intent, not the
            // related-content title.
            extensions = allExtensions;
            title = getIntent().getStringExtra("title");

        }
        else // Specific category chosen
        {
            ListAdapter adapter = binding.extensionListView.getAdapter();
            // Rows are SectionedListAdapter.ItemInfo, and a row's title is also its key into
            // extensionsBySection.
            SectionedListAdapter.ItemInfo item = (SectionedListAdapter.ItemInfo) adapter.getItem(position);

            // retrieve category
            if (item != null)
            {
                title = item.title;
                // If the title has no entry, extensions stays null and no list opens.
                if (extensionsBySection.containsKey(title))
                {
                    List<BibleExtension> list = extensionsBySection.get(title);
                    extensions = list.toArray(new BibleExtension[0]);
                }
            }
        }

        startExtensionsList(extensions, title);
    }

    /**
     * Starts the Activity for the given section
     * @param extensions an array of Bible Extensions for the section
     * @param title Title for the section
     */
    public final void startExtensionsList(BibleExtension[] extensions, String title)
    {
        // A null or empty array is ignored, so a tap that resolves to no extensions has no effect.
        if (extensions != null && extensions.length > 0)
        {
            Intent intent = new Intent(this, BibleExtensionsListActivity.class);
            intent.putExtra("title", title);
            // The array is wrapped in an ArrayList because the parcelable-list extra requires one.
            // BibleExtensionsListActivity reads it back under the same key.
            intent.putParcelableArrayListExtra("bibleExtensions", new ArrayList<>(Arrays.asList(extensions)));
            startActivity(intent);
        }
    }
}
