/*
 * Lists documents named in a JSON file given by the "file" argument, as one flat section or as
 * titled sections. Parsing runs synchronously in onViewCreated. The shape of the first "items"
 * entry decides the builder: if it has its own non-empty "items", createSectionedAdapter is used,
 * otherwise createFlatAdapter. Both resolve each "file" against the JSON file's parent path into
 * ContentItemInfo rows. Tapping a row calls showStudyOptions with the row's path and text.
 */
package com.jalrafen.audiobible.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalrafen.audiobible.databinding.FragmentListBinding;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.widget.SectionedListAdapter;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelatedMaterialListFragment extends RelatedMaterialFragment implements AdapterView.OnItemClickListener {
    //<editor-fold desc="Fields">
    public static class ContentItemInfo extends SectionedListAdapter.ItemInfo {
        public final String filePath;

        public ContentItemInfo(String text, String path) {
            super(text, -1, -1L);
            this.filePath = path;
        }
    }

    /**
     * Valid only between onCreateView and onDestroyView.
     */
    public FragmentListBinding binding;
    public final Logger logger = LoggerFactory.getLogger(RelatedMaterialListFragment.class);
    //</editor-fold>

    //<editor-fold desc="Lifecycle">
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = FragmentListBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull @NotNull View view, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Bundle arguments = getArguments();
        // Without arguments no click listener or adapter is set, only fast scrolling.
        if (arguments == null) {
            binding.listView.setFastScrollAlwaysVisible(true);
            return;
        }

        binding.listView.setOnItemClickListener(this);

        // Stays null when the file is absent, unreadable or not JSON, when "items" is missing or
        // empty, or when its first entry is not an object; setAdapter(null) then leaves the list
        // empty.
        SectionedListAdapter adapter = null;
        String filePath = arguments.getString("file");
        if (filePath != null) {
            try {
                JSONObject json = new JSONObject(FileUtils.readText(FileUtils.openInput(filePath)));
                JSONArray list = json.optJSONArray("items");

                String basePath = FileUtils.parentPath(filePath);

                // Only entry 0 is inspected. For example,
                // [{"name":"A","items":[{"name":"x","file":"x.html"}]}, …] gives a sectioned list.
                // In that mode a later flat entry yields no children and is dropped, while in flat
                // mode an entry holding only sub-items has no "file" and is skipped.
                if (list != null && list.length() > 0) {
                    final JSONObject json2 = list.optJSONObject(0);
                    if (json2 != null) {
                        // If the 'items' are sub-items, create a sectioned list; otherwise, a flat list.
                        final JSONArray items = json2.optJSONArray("items");
                        if (items != null && items.length() > 0) {
                            adapter = createSectionedAdapter(list, basePath);
                        } else {
                            adapter = createFlatAdapter(list, basePath);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Failed to read '{}'.", filePath, e);
            }
        }

        binding.listView.setAdapter(adapter);

        binding.listView.setFastScrollAlwaysVisible(true);
    }

    /**
     * Turns each top-level object into a section titled by its "name" ("" when missing). Each
     * child needs both a name and a file to be kept.
     */
    public SectionedListAdapter createSectionedAdapter(JSONArray topItems, String basePath) {
        final SectionedListAdapter adapter = new SectionedListAdapter(requireContext());

        for (int i = 0; i < topItems.length(); i++) {
            final JSONObject json = topItems.optJSONObject(i);
            if (json == null)
                continue;

            final ArrayList<ContentItemInfo> children = new ArrayList();
            final String name = json.optString("name");

            final JSONArray items = json.optJSONArray("items");
            if (items != null && items.length() > 0) {
                for (int j = 0; j < items.length(); j++) {
                    final JSONObject item = items.optJSONObject(j);
                    if (item == null)
                        continue;

                    final String itemName = item.optString("name");
                    final String itemFile = item.optString("file");
                    if (itemName.isEmpty() || itemFile.isEmpty())
                        continue;

                    final String itemPath = FileUtils.resolvePath(basePath, itemFile);
                    children.add(new ContentItemInfo(itemName, itemPath));
                }
            }

            // Sections whose children were all skipped are left out, so no empty headers appear.
            if (!children.isEmpty())
                adapter.addSection(name, children);
        }

        return adapter;
    }

    /**
     * Puts every top-level object that has both a name and a file into one untitled section (a
     * null title); if none qualify, the adapter has no sections.
     */
    public SectionedListAdapter createFlatAdapter(JSONArray topItems, String basePath) {
        final SectionedListAdapter adapter = new SectionedListAdapter(requireContext());

        final ArrayList<ContentItemInfo> children = new ArrayList();

        for (int i = 0; i < topItems.length(); i++) {
            final JSONObject json = topItems.optJSONObject(i);
            if (json == null)
                continue;

            final String name = json.optString("name");
            final String file = json.optString("file");
            if (name.isEmpty() || file.isEmpty())
                continue;

            final String filePath = FileUtils.resolvePath(basePath, file);
            children.add(new ContentItemInfo(name, filePath));
        }

        if (!children.isEmpty())
            adapter.addSection(null, children);

        return adapter;
    }

    @Override
    public void onDestroyView() {
        // Released so the destroyed view hierarchy is not held past the view's lifetime.
        binding = null;
        super.onDestroyView();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast assumes every clickable position holds a ContentItemInfo; text is the name
        // passed to its constructor.
        final ContentItemInfo item = (ContentItemInfo) parent.getItemAtPosition(position);
        if (item.filePath != null) {
            showStudyOptions(item.filePath, item.text);
        }
    }
    //</editor-fold>

}
