package com.jalrafen.audiobible.fragment

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import org.dortefen.lcmbible.R

/**
 * Hosts a stack of child fragments and keeps the toolbar matched to the top one. The leaving
 * NavigationItem clears its toolbar and the new top one sets up its own.
 */
open class NavigationFragment : ToolbarAwareFragment(),
    FragmentManager.OnBackStackChangedListener {
    var currentFragment: Fragment? = null
    /**
     * Until the first C1, onBackStackChanged only tracks currentFragment. The initial fragment's
     * toolbar is set up in C1.
     */
    var firstResume = true

    override fun q1(savedInstanceState: Bundle?) {
        super.q1(savedInstanceState)
        T0().b(this)
    }

    override fun C1() {
        Y = true
        if (firstResume) {
            updateNavigationIcon(T0().P().size > 1)
            currentFragment = T0().P().last()
            (T0().P().last() as? NavigationItem)?.setupToolbar()
            firstResume = false
        }
    }

    /**
     * Adds on top instead of replacing and records the step on the back stack, so back returns to
     * the previous fragment.
     */
    fun navigateTo(fragment: Fragment) {
        T0().e().apply {
            setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_right,
                R.anim.slide_in_right,
                R.anim.slide_out_right
            )
            add(
                R.id.fragment_container,
                fragment
            )
            addToBackStack(null)
            d()
        }
    }

    override fun onBackStackChanged() {
        updateNavigationIcon(T0().P().size > 1)
        if (!firstResume) {
            (currentFragment as? NavigationItem)?.clearToolbar()
            (T0().P().last() as? NavigationItem)?.setupToolbar()
        }
        currentFragment = T0().P().last()
    }
}
