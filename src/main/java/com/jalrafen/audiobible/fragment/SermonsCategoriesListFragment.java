package com.jalrafen.audiobible.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.jalrafen.audiobible.activity.BaseFragmentActivity;
import com.jalrafen.audiobible.activity.SermonsActivity;
import com.jalrafen.audiobible.data.sermon.SermonsManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.resourcelib.Category;

import java.util.ArrayList;
import java.util.HashMap;

import org.dortefen.lcmbible.R;

/**
 * Lists one package's sermon categories with an "All" row first; choosing a row opens a
 * SermonsListFragment.
 */
public class SermonsCategoriesListFragment extends ListFragment {

    public String packageId;

    // *********************************************************************************************
    // lifecycle methods
    // *********************************************************************************************

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        getListView();

        // Create list of all sermon categories
        String catColumnName = "Category";
        SermonsManager sermonsManager = Managers.get(SermonsManager.class);
        Category[] categories = sermonsManager.getCategories(packageId);
        ArrayList<HashMap<String, String>> categoryList = new ArrayList<>();
        // The "All" row is always at position 0 and has no matching Category; a2 relies on this.
        HashMap<String, String> allCategory = new HashMap<>();
        allCategory.put(catColumnName, getString(R.string.all));
        categoryList.add(allCategory);
        for (Category category : categories) {
            HashMap<String, String> map = new HashMap<>();
            map.put(catColumnName, category.name);
            categoryList.add(map);
        }

        // Add the adapter to the list view
        String[] from = {catColumnName};
        // SimpleAdapter copies the "Category" value of each map into text1 of the platform's
        // simple_list_item_1 layout.
        int[] to = {android.R.id.text1};
        SimpleAdapter adapter = new SimpleAdapter(this.getContext(),
                categoryList, android.R.layout.simple_list_item_1, from, to);
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(@NonNull ListView z0, @NonNull View v, int position, long id) {
        getListView();

        // Get the selected category
        HashMap<String, String> categoryMap = (HashMap<String, String>) z0.getItemAtPosition(position);

        // Get the sermons activity
        BaseFragmentActivity sermonsActivity = (SermonsActivity) this.requireActivity();

        // Create a SermonsListFragment
        Fragment fragment = new SermonsListFragment();

        // This key must match catColumnName, which is used when the rows are built.
        String category = categoryMap.get("Category");

        // Create a bundle to store information about the category
        Bundle bundle = new Bundle();
        // Position 0 is the "All" row, so sermonCategory is left out of the arguments.
        if (position != 0) {
            bundle.putString("sermonCategory", category);
        }

        // Set the package id in the bundle so that it can be determined what package to
        // use for the sermons list
        bundle.putString("PACKAGE_ID", packageId);

        // Store the bundle as arguments in the fragment
        fragment.setArguments(bundle);

        // Show the sermons list fragment
        sermonsActivity.showFragment(fragment, TextUtils.isEmpty(category) ? getString(R.string.all) : category, true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();

        if (bundle != null) {
            // Set here, before onViewCreated uses it; it stays null when there are no arguments or
            // no PACKAGE_ID key.
            packageId = bundle.getString("PACKAGE_ID");
        }
    }
}
