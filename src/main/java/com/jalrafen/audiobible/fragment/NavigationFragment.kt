/*
 * Hosts a stack of child fragments and gives the toolbar to whichever child is on top. navigateTo
 * pushes a child onto the back stack. Each back stack change updates the navigation icon and moves
 * toolbar setup from the old top, held in currentFragment, to the new one.
 */
package com.jalrafen.audiobible.fragment

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import org.dortefen.lcmbible.R

open class NavigationFragment : ToolbarAwareFragment(),
    FragmentManager.OnBackStackChangedListener {
    var currentFragment: Fragment? = null
    var firstResume = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        childFragmentManager.addOnBackStackChangedListener(this)
    }

    override fun onResume() {
        super.onResume()
        // At least one child must exist by the first resume, since last() throws on an empty list.
        // The navigation icon shows only when more than one child is stacked.
        if (firstResume) {
            updateNavigationIcon(childFragmentManager.fragments.size > 1)
            currentFragment = childFragmentManager.fragments.last()
            (childFragmentManager.fragments.last() as? NavigationItem)?.setupToolbar()
            firstResume = false
        }
    }

    fun navigateTo(fragment: Fragment) {
        childFragmentManager.beginTransaction().apply {
            setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_right,
                R.anim.slide_in_right,
                R.anim.slide_out_right
            )
            // add, not replace, keeps earlier children under the new one, so fragments.last() is
            // the newest.
            add(
                R.id.fragment_container,
                fragment
            )
            addToBackStack(null)
            commit()
        }
    }

    override fun onBackStackChanged() {
        updateNavigationIcon(childFragmentManager.fragments.size > 1)
        // Before the first resume only currentFragment is tracked, and onResume does the first
        // toolbar setup.
        if (!firstResume) {
            (currentFragment as? NavigationItem)?.clearToolbar()
            (childFragmentManager.fragments.last() as? NavigationItem)?.setupToolbar()
        }
        currentFragment = childFragmentManager.fragments.last()
    }
}
