/*
 * Shows fragments stacked in one container and keeps a parallel stack of titles that are shown as
 * the subtitle. showFragment adds a fragment and pushes its title; only fragments after the first
 * go on the back stack, so the title stack is normally one longer than the back stack and the top
 * title sits at index back stack count. While the back stack is not empty, back presses go to
 * backPressCallback, which pops one title and one fragment. onBackStackChanged then shows the new
 * top title and turns the callback on or off. Titles survive recreation through the saved state.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.core.os.BundleCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jalrafen.audiobible.databinding.ActivityGenericFragmentBinding;
import com.jalrafen.audiobible.util.InsetsHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Stack;

import org.dortefen.lcmbible.R;

public abstract class BaseFragmentActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener
{
    /**
     * Starts disabled; the title is popped before the fragment so that, when the back stack change
     * arrives, get(count) already names the fragment now on top.
     */
    public final OnBackPressedCallback backPressCallback = new OnBackPressedCallback(false)
    {
        @Override
        public final void handleOnBackPressed()
        {
            onFragmentPopped();
            titleStack.pop();

            final FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.popBackStack();
        }
    };
    /**
     * Raw Stack of CharSequence titles; index i holds the title of the fragment at back stack
     * depth i.
     */
    public Stack titleStack = new Stack();

    public ActivityGenericFragmentBinding genericBinding;

    @Override
    public final void onBackStackChanged()
    {
        final int count = getSupportFragmentManager().getBackStackEntryCount();

        // Example: after three showFragment calls there are three titles and two back stack
        // entries, so get(2) is the third title; after one back press there are two titles and a
        // count of one, so get(1) shows the second. The guard skips an index past the end.
        if (count < titleStack.size())
        {
            final CharSequence title = (CharSequence) titleStack.get(count);
            setSubtitle(title);
        }

        // With only the first fragment left the callback turns off, so the next back press reaches
        // the activity.
        backPressCallback.setEnabled(count > 0);
    }

    @Override
    public void onCreate(final Bundle bundle)
    {
        super.onCreate(bundle);

        // Watch for back stack changes so the back callback is only enabled while there is a
        // fragment to pop. The subtitles of the fragment stack are restored from the saved state.
        if (!isFinishing())
        {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.addOnBackStackChangedListener(this);

            final OnBackPressedDispatcher onBackPressedDispatcher = getOnBackPressedDispatcher();
            onBackPressedDispatcher.addCallback(this, backPressCallback);

            if (bundle != null)
            {
                // A Stack or an ArrayList is accepted; any other restored value leaves the empty
                // stack in place.
                final Serializable array = BundleCompat.getSerializable(bundle, "titles", Serializable.class);
                if (array instanceof Stack)
                {
                    titleStack = (Stack) array;
                }
                else if (array instanceof ArrayList)
                {
                    titleStack = new Stack();
                    titleStack.addAll((ArrayList) array);
                }
            }

            final int count = fragmentManager.getBackStackEntryCount();
            backPressCallback.setEnabled(count > 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // This actually handles the case of the up button
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        else
        {
            // Defer to parent activity
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        // Manage subtitle labels.
        if (titleStack.size() > 0)
        {
            final CharSequence title = (CharSequence) titleStack.peek();
            setSubtitle(title);
        }
    }

    @Override
    public final void onSaveInstanceState(final Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("titles", titleStack);
    }

    @Override
    public final void setContentView(final int layoutResID)
    {
        // The generic layout is inflated through its binding so its fragment container can be
        // reached directly; other layouts look the container up by id.
        if (layoutResID == R.layout.activity_generic_fragment)
        {
            genericBinding = ActivityGenericFragmentBinding.inflate(getLayoutInflater());
            super.setContentView(genericBinding.getRoot());
        }
        else
        {
            super.setContentView(layoutResID);
        }

        final View container;
        if (genericBinding != null)
        {
            container = genericBinding.fragmentContainer;
        }
        else
        {
            container = findViewById(R.id.fragment_container);
        }

        if (container != null)
        {
            InsetsHelper.applyPaddingInsets(container, false, true);
        }
    }

    public final void showFragment(final Fragment fragment, final String title, final boolean animated)
    {
        //  Add the new fragment and animate accordingly if requested
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        final int enterAnim, popEnterAnim;

        if (animated)
        {
            enterAnim = R.anim.slide_in_right;
        }
        else
        {
            enterAnim = 0;
        }
        if (animated)
        {
            popEnterAnim = R.anim.slide_in_right;
        }
        else
        {
            popEnterAnim = 0;
        }
        fragmentTransaction.setCustomAnimations(enterAnim, R.anim.slide_out_right, popEnterAnim, R.anim.slide_out_right);

        fragmentTransaction.add(R.id.fragment_container, fragment, null);

        // The first fragment is the base screen and is not put on the back stack, so back pressed
        // on it is left to the activity.
        if (!titleStack.isEmpty())
        {
            fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.commit();

        // A null title is stored as "" so stack indices stay aligned with the fragments.
        titleStack.push(title != null ? title : "");
    }

    /**
     * Hook called by backPressCallback before the title and fragment are popped; empty by default.
     */
    public void onFragmentPopped()
    {
    }

    @Override
    public void setContentView(final View view)
    {
        super.setContentView(view);

        final View container;
        if (genericBinding != null)
        {
            container = genericBinding.fragmentContainer;
        }
        else
        {
            container = findViewById(R.id.fragment_container);
        }

        if (container != null)
        {
            InsetsHelper.applyPaddingInsets(container, false, true);
        }
    }
}
