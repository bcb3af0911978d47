/*
 * Toolbar hooks NavigationFragment calls as a child reaches or leaves the top.
 */
package com.jalrafen.audiobible.fragment

interface NavigationItem {
    fun setupToolbar()
    fun clearToolbar()
}
