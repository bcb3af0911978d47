package com.jalrafen.audiobible.fragment;

import android.content.Intent;

import com.jalrafen.audiobible.activity.ResourceStoreCategoryItemsActivity;
import com.jalrafen.audiobible.activity.ResourceStoreItemDetailsActivity;
import com.jalrafen.resourcelib.ExternalResource;

/**
 * Click callback of the store category rows: a category's more button opens that category's
 * items, and a resource (row item or featured header) opens its details.
 */
public final class ItemClickListener {
    public final ResourceStoreCategoriesFragment fragment;

    public ItemClickListener(ResourceStoreCategoriesFragment fragment) {
        this.fragment = fragment;
    }

    public void onCategoryClick(ResourceStoreCategoriesFragment.DisplayCategory category) {
        if (category == null || fragment.getActivity() == null) {
            return;
        }
        Intent intent = new Intent(fragment.getActivity(), ResourceStoreCategoryItemsActivity.class);
        // -2 is the "all" row and -1 the current-position row; other rows name a provider category.
        String resourceCategory = category.categoryId == -2 ? "all"
                : category.categoryId == -1 ? "position" : category.title;
        intent.putExtra("resourceCategory", resourceCategory);
        intent.putExtra("relatedPosition", category.position != null ? category.position : fragment.position);
        intent.putExtra("showOwnedContentOnly", fragment.purchasesOnly);
        intent.putExtra("showRelatedContentOnly", fragment.relatedContentOnly);
        intent.putExtra("title", category.title);
        fragment.startActivity(intent);
    }

    public void onResourceClick(ExternalResource resource) {
        if (resource == null || fragment.getActivity() == null) {
            return;
        }
        Intent intent = new Intent(fragment.getActivity(), ResourceStoreItemDetailsActivity.class);
        intent.putExtra("resourceID", resource.resourceId);
        fragment.startActivity(intent);
    }
}
