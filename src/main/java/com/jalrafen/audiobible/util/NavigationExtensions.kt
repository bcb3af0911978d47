package com.jalrafen.audiobible.util

import androidx.fragment.app.Fragment

import com.jalrafen.audiobible.fragment.NavigationFragment

/**
 * Starts at the parent, so the fragment itself is never returned. It yields the nearest
 * NavigationFragment ancestor, or null when none exists.
 */
inline fun Fragment.findNavigationFragment(): NavigationFragment? {
    var parentWrapper = parentFragment
    while (parentWrapper != null) {
        if (parentWrapper is NavigationFragment) {
            return parentWrapper
        } else {
            parentWrapper = parentWrapper.parentFragment
        }
    }

    return null
}

/** Call form taking the fragment as argument, as the user-content screens write it. */
@JvmName("findNavigationFragmentOf")
fun findNavigationFragment(fragment: Fragment): NavigationFragment? = fragment.findNavigationFragment()
