/*
 * Loads Bible extensions off the UI thread and hands the results to
 * BibleExtensionCategoriesActivity by writing its fields. run fetches the extensions for the
 * stored position, then either groups them into categories or opens them as a single list.
 * loadAllExtensions reads every row of the extensions table. showCategories fills the activity's
 * category map on the calling thread and then builds the sectioned list on the UI thread, so the
 * map is complete before the posted block reads it.
 */
package unnamed;

import android.database.Cursor;

import com.jalrafen.audiobible.activity.BibleExtensionCategoriesActivity;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtension;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtensionManager;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtensionsDatabase;
import com.jalrafen.audiobible.widget.SectionedListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dortefen.lcmbible.R;

/**
 * Background loads of BibleExtensionCategoriesActivity. Selector 0 lists the categories of the
 * extensions for a position; selector 1 (row "Related Content", id 100) loads the extensions for
 * the position and opens them as one list.
 */
public final class ExtensionsLoadTask implements Runnable
{
    public final BibleExtensionCategoriesActivity activity;
    public final BiblePosition position;
    public final byte selector;

    public ExtensionsLoadTask(BibleExtensionCategoriesActivity activity, BiblePosition position, byte selector)
    {
        this.activity = activity;
        this.position = position;
        this.selector = selector;
    }

    @Override
    public void run()
    {
        // Fetched before the switch so that both branches work on the same array, on the thread
        // that runs this task.
        BibleExtension[] extensions = BibleExtensionManager.getInstance().getExtensionsForPosition(position);
        switch (selector)
        {
            case 0:
                // Passing false leaves out the "Related Content" row.
                showCategories(activity, extensions, false);
                break;
            case 1:
                // The activity's fields are changed only on the UI thread; loading is cleared
                // before the list screen is started.
                activity.runOnUiThread(() -> {
                    activity.loading = false;
                    activity.startExtensionsList(extensions, activity.getString(R.string.related_content_string));
                });
                break;
        }
    }

    /**
     * Every extension sorted, for the "all extensions" mode (AllExtensionsLoadTask selector 7).
     */
    public static BibleExtension[] loadAllExtensions()
    {
        // This empty array is what is returned when the query or the conversion throws, so callers
        // get an empty array rather than null.
        BibleExtension[] extensions = new BibleExtension[0];
        BibleExtensionsDatabase extensionsDb = BibleExtensionManager.getInstance().getDatabase();
        try
        {
            Cursor cursor = extensionsDb.getReadableDatabase().rawQuery("select * from extensions", null);
            extensions = BibleExtensionsDatabase.toExtensionArray(cursor);
            // If sorting throws, the unsorted array assigned on the line above is returned.
            Arrays.sort(extensions);
        }
        catch (Exception e)
        {
            extensionsDb.getLogger().error("Error loading all extensions", e);
        }
        return extensions;
    }

    /**
     * Groups the extensions by each of their comma-separated tags (by type when they have none) and
     * shows one row per category, an "All" row (id 99) and, when all extensions are shown for a
     * position, a "Related Content" row (id 100) for that position.
     */
    public static void showCategories(BibleExtensionCategoriesActivity activity, BibleExtension[] extensions, boolean all)
    {
        // The map is cleared first so repeated calls do not add extensions to earlier categories.
        activity.allExtensions = extensions;
        activity.extensionsBySection.clear();
        for (BibleExtension extension : extensions)
        {
            // Non-blank tags win over type. For example, tags " Maps, Timelines ," gives the
            // categories "Maps" and "Timelines", and the blank last piece is dropped. An extension
            // with two tags lands in both lists, and a tag repeated within one extension adds it
            // twice to the same list.
            String tags = extension.tags != null && !extension.tags.trim().isEmpty() ? extension.tags : extension.type;
            if (tags == null)
            {
                continue;
            }
            for (String tag : tags.split(","))
            {
                tag = tag.trim();
                if (!tag.isEmpty())
                {
                    List<BibleExtension> list = activity.extensionsBySection.get(tag);
                    if (list == null)
                    {
                        list = new ArrayList<>();
                        activity.extensionsBySection.put(tag, list);
                    }
                    list.add(extension);
                }
            }
        }

        activity.runOnUiThread(() -> {
            // The adapter is not built for an activity that is already closing.
            if (activity.isFinishing())
            {
                return;
            }
            SectionedListAdapter adapter = new SectionedListAdapter(activity);
            List<SectionedListAdapter.ItemInfo> top = new ArrayList<>();
            top.add(new SectionedListAdapter.ItemInfo(activity.getString(R.string.all), 0, 99));
            // The row appears only when all is true and the activity has a non-empty position.
            if (all && activity.position != null && !activity.position.isEmpty())
            {
                top.add(new SectionedListAdapter.ItemInfo(activity.getString(R.string.related_content_string), 0, 100));
            }
            adapter.addSection(null, top);
            List<SectionedListAdapter.ItemInfo> categories = new ArrayList<>();
            long id = 0;
            // Category ids are 0, 1, 2 in the map's key iteration order, so a row id matches a
            // title only while the map is unchanged.
            for (String title : activity.extensionsBySection.keySet())
            {
                categories.add(new SectionedListAdapter.ItemInfo(title, 0, id++));
            }
            adapter.addSection(activity.getString(R.string.categories_string), categories);
            activity.binding.extensionListView.setAdapter(adapter);
        });
    }
}
