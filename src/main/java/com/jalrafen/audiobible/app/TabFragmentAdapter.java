/*
 * Feeds a ViewPager2 with fragments that are created in advance, keeping page titles in a second
 * list. addFragment appends to both lists together, so the title at an index belongs to the page
 * at that index. Pages must be added before the pager asks for its count, because createFragment
 * returns the stored instance rather than building a new one.
 */
package com.jalrafen.audiobible.app;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

public class TabFragmentAdapter extends FragmentStateAdapter
{
    /**
     * Parallel to fragments and only grows through addFragment; tab labels can be read by
     * position.
     */
    public final ArrayList<String> titles = new ArrayList<String>();

    public final ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    public TabFragmentAdapter(final FragmentManager fm, final Lifecycle lf)
    {
        super(fm, lf);
    }

    @Override
    public final Fragment createFragment(int position)
    {
        // Throws IndexOutOfBoundsException for a position at or beyond the number of fragments
        // added.
        return this.fragments.get(position);
    }

    public final void addFragment(final Fragment fragment, final String title)
    {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public final int getItemCount()
    {
        return this.fragments.size();
    }
}
