/*
 * Base fragment that finds the toolbar in the view of the outermost parent fragment, applies
 * window insets to it and to a status bar scrim, and connects it to the activity's drawer layout
 * through an ActionBarDrawerToggle. Only the outermost ToolbarAwareFragment in a nesting does this
 * setup. Nested ones find a ToolbarAwareFragment ancestor with hasToolbarAwareParent and leave the
 * work to it, and updateNavigationIcon is forwarded to the nearest such ancestor. The toggle is
 * created in onViewCreated and detached in onDestroyView. Insets are requested again on resume,
 * when the fragment is shown again and after configuration changes.
 */
package com.jalrafen.audiobible.fragment

import android.os.Bundle
import android.view.View
import android.content.res.Configuration
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.jalrafen.audiobible.util.InsetsHelper
import org.dortefen.lcmbible.R
import unnamed.ActivityClickListener
import unnamed.WindowInsetsRunnable

open class ToolbarAwareFragment : Fragment() {
    private var actionBarToggle: ActionBarDrawerToggle? = null

    /**
     * Looks the toolbar up again on each access; returns null when the root fragment has no view
     * yet or its view has no R.id.toolbar.
     */
    val toolbar: Toolbar?
        get() {
            // The toolbar belongs to the view of the top-most parent fragment.
            var fragment: Fragment? = this
            while (fragment?.parentFragment != null) {
                fragment = fragment.parentFragment
            }
            // The walk starts from this and only moves to non-null parents, so the !! cannot
            // throw.
            return fragment.let { it!!.view?.findViewById(R.id.toolbar) }
        }

    override fun onResume() {
        super.onResume()

        // Asks for insets to be dispatched again so the padding listeners run against the current
        // window.
        toolbar?.requestApplyInsets()

        val statusBarScrim: View? = getContainerViewRoot()?.findViewById(R.id.toolbar_status_bar_scrim)
        if (statusBarScrim != null) {
            statusBarScrim.requestApplyInsets()
        }

        // Reapply the window insets once the toolbar has run its pending work.
        if (!hasToolbarAwareParent())
            // Posted so the runnable runs after the toolbar's queued work; nested fragments skip
            // it because their parent owns the toolbar.
            toolbar?.let { toolbar ->
                activity?.window?.let { window ->
                    toolbar.post(WindowInsetsRunnable(window, toolbar, reset = true))
                }
            }
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        // Nested fragments skip both the inset setup and the drawer toggle, which the outermost
        // fragment provides.
        val isNestedFragment = hasToolbarAwareParent()

        if (!isNestedFragment) {
            toolbar?.let { toolbar ->
                InsetsHelper.applyPaddingInsets(toolbar, applyTop = true, applyBottom = false)

                activity?.window?.let { window ->
                    InsetsHelper.setLightStatusBarIcons(
                        window,
                        toolbar.context.getColor(R.color.app_bar_color),
                    )
                }
            }

            // Apply the top insets to the view that covers the status bar.
            val statusBarScrim: View? = getContainerViewRoot()?.findViewById(R.id.toolbar_status_bar_scrim)
            if (statusBarScrim != null) {
                InsetsHelper.applyActionBarTopInsets(statusBarScrim)
            }
        }

        activity?.let { activity ->
            activity.findViewById<DrawerLayout>(R.id.drawer_layout)?.let {
                if (!isNestedFragment) {
                    // A toggle exists only when the activity has a drawer_layout and this fragment
                    // is outermost; syncState matches the icon to the drawer's current open state.
                    actionBarToggle = ActionBarDrawerToggle(activity, it, toolbar, R.string.drawer_open, R.string.drawer_close)
                    actionBarToggle?.apply {
                        // ActionBarDrawerToggle uses this listener for navigation clicks while its
                        // drawer indicator is disabled.
                        setToolbarNavigationClickListener(ActivityClickListener(this@ToolbarAwareFragment))
                        it.addDrawerListener(this)
                        syncState()
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        // The drawer's listener is removed before the reference is dropped, so the drawer does not
        // keep calling a toggle tied to a destroyed view.
        actionBarToggle?.let { toggle ->
            activity?.findViewById<DrawerLayout>(R.id.drawer_layout)?.removeDrawerListener(toggle)
        }
        actionBarToggle = null
        super.onDestroyView()
    }

    fun updateNavigationIcon(toDrawer: Boolean) {
        val isNestedFragment = hasToolbarAwareParent()
        if (isNestedFragment) {
            // If there is a parent that is toolbar aware, then that class is responsible for updating the navigation icon.
            var fragment: Fragment? = parentFragment
            var toolbarAwareFragment: ToolbarAwareFragment? = null
            // Climbs to the nearest ToolbarAwareFragment ancestor and lets it update the shared
            // toolbar.
            while (fragment != null) {
                if (fragment is ToolbarAwareFragment) {
                    toolbarAwareFragment = fragment
                    break
                } else {
                    fragment = fragment.parentFragment
                }
            }

            if (toolbarAwareFragment != null) {
                toolbarAwareFragment.updateNavigationIcon(toDrawer)
            }
            return
        }

        // Show drawer icon
        if (actionBarToggle != null) {
            // toDrawer = true turns the drawer indicator off and false turns it on; the toggle is
            // changed only when the value differs.
            val showHamburger = !toDrawer

            if (showHamburger != actionBarToggle!!.isDrawerIndicatorEnabled) {
                // Switch between the drawer indicator and the up indicator.
                actionBarToggle!!.isDrawerIndicatorEnabled = showHamburger
            }
        }

        // Show back icon
        toolbar?.setNavigationIcon(R.drawable.abc_ic_ab_back_material)
        // Makes the toggle refresh its indicator after the icon change.
        actionBarToggle?.syncState()
    }

    override fun onConfigurationChanged(configuration: Configuration) {
        super.onConfigurationChanged(configuration)

        // Reapply the window insets after a configuration change.
        if (!hasToolbarAwareParent())
            toolbar?.let { toolbar ->
                activity?.window?.let { window ->
                    toolbar.post(WindowInsetsRunnable(window, toolbar))
                }
            }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // Insets are only requested again when the fragment becomes visible.
        if (!hidden) {
            toolbar?.requestApplyInsets()

            val statusBarScrim: View? = getContainerViewRoot()?.findViewById(R.id.toolbar_status_bar_scrim)
            if (statusBarScrim != null) {
                statusBarScrim.requestApplyInsets()
            }
        }
    }

    fun hasToolbarAwareParent(): Boolean {
        var fragment: Fragment? = this
        var containingParent: Boolean = false

        // Starts at the parent, so this fragment never counts itself; the loop ends once the root,
        // whose parentFragment is null, has been checked.
        do {
            fragment = fragment?.parentFragment
            if (fragment is ToolbarAwareFragment) {
                containingParent = true
                break
            }
        } while (fragment != null)

        return containingParent
    }

    /**
     * Finds the view of the top-most parent fragment, which holds the toolbar and the
     * status bar scrim.
     *
     * @return View The view of the top-most parent fragment, or null if it has none.
     */
    private fun getContainerViewRoot(): View? {
        var fragment: Fragment = this
        while (true) {
            // Climbs until a fragment has no parent and returns that fragment's view, which is
            // null before its view exists.
            fragment = fragment.parentFragment ?: return fragment.view
        }
    }
}
