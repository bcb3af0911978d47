package unnamed;

import androidx.annotation.NonNull;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.jalrafen.audiobible.app.TabFragmentAdapter;

/**
 * Tab titles for a TabLayoutMediator. Selector 1 (PlaylistsRootFragment, developer "ucui"): each
 * tab takes the title its fragment was added with.
 */
public final class TabConfigurator implements TabLayoutMediator.TabConfigurationStrategy
{
    public final TabFragmentAdapter adapter;
    public final byte selector;

    public TabConfigurator(TabFragmentAdapter adapter, byte selector)
    {
        this.adapter = adapter;
        this.selector = selector;
    }

    @Override
    public void onConfigureTab(@NonNull TabLayout.Tab tab, int position)
    {
        switch (selector)
        {
            // region PlaylistsRootFragment (developer "ucui")
            case 1:
                tab.setText(adapter.titles.get(position));
                break;
            // endregion
        }
    }
}
