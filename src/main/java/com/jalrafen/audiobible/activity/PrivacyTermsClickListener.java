package com.jalrafen.audiobible.activity;

import android.view.View;

import com.jalrafen.audiobible.manager.ManagerHelper;

import org.dortefen.lcmbible.R;
import com.jalrafen.audiobible.data.usercontent.PlaylistSection;
import com.jalrafen.resourcelib.ExternalResource;

/**
 * Privacy and terms button, chosen by selector. BaseLoginActivity's selector 0 fetches the
 * application info and opens its terms page (ApplicationInfoCallback).
 */
public final class PrivacyTermsClickListener implements View.OnClickListener
{
    public final Object owner;
    public final byte selector;

    public PrivacyTermsClickListener(BaseLoginActivity owner, byte selector)
    {
        this.owner = owner;
        this.selector = selector;
    }

    // region PlaylistEditorActivity (developer "ucui")
    /** Selector 1: "add section" appends an empty section named like the first of its kind. */
    public PrivacyTermsClickListener(PlaylistEditorActivity activity, byte selector) {
        this.owner = activity;
        this.selector = selector;
    }
    // endregion

    // --- store area: ResourceStoreSearchActivity.SearchResultsAdapter, selector 2 ---
    public PrivacyTermsClickListener(ResourceStoreSearchActivity.SearchResultsAdapter adapter, byte selector) {
        this.owner = adapter;
        this.selector = selector;
    }

    @Override
    public void onClick(View view)
    {
        switch (selector)
        {
            // --- store area: a search result row; its tag holds the row's resource ---
            case 2: {
                ResourceStoreSearchActivity.SearchResultsAdapter adapter = (ResourceStoreSearchActivity.SearchResultsAdapter) owner;
                Object tag = view.getTag();
                if (adapter.itemClickListener != null && tag instanceof ExternalResource) {
                    adapter.itemClickListener.onResourceClick((ExternalResource) tag);
                }
                break;
            }
            // region PlaylistEditorActivity (developer "ucui")
            case 1: {
                final PlaylistEditorActivity activity = (PlaylistEditorActivity) owner;
                final PlaylistEditorActivity.Adapter adapter =
                        (PlaylistEditorActivity.Adapter) activity.binding.playlistEditorListView.getAdapter();
                final PlaylistSection section = new PlaylistSection(activity.playlist);
                section.title = activity.getString(R.string.playlist_editor_new_section) + " "
                        + (adapter.collectSections().size() + 1);
                adapter.items.add(section);
                adapter.itemIds.put(section, adapter.nextId++);
                adapter.notifyDataSetChanged();
                break;
            }
            // endregion
            // region BaseLoginActivity (developer "loginui")
            case 0:
            {
                BaseLoginActivity activity = (BaseLoginActivity) owner;
                activity.showLoadingDialog(activity.getString(R.string.please_wait));
                ManagerHelper.getPrivacyInfo(activity, new ApplicationInfoCallback(activity), ManagerHelper.ManagerNames.Console.toString());
                break;
            }
            // endregion BaseLoginActivity
        }
    }
}
