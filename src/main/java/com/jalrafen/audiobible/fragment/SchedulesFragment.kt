/*
 * Hosts the schedules screen under a toolbar. onCreateView checks that the inflated layout has its
 * container, toolbar and spacer views, and onViewCreated sets the toolbar title. onHiddenChanged
 * refreshes the activity title and the analytics language each time the fragment is shown again.
 */
package com.jalrafen.audiobible.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Space
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentContainerView
import androidx.viewbinding.ViewBindings
import com.jalrafen.audiobible.util.AnalyticsTracker
import org.dortefen.lcmbible.R

/** Thin wrapper that provides the toolbar title for the schedule browsing stack. */
class SchedulesFragment : ToolbarAwareFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_schedules, container, false)
        // Checks the three required views in order and advances missingId before each check, so
        // the exception names the first view the layout lacks.
        var missingId = R.id.fragment_container
        if (ViewBindings.findChildViewById<FragmentContainerView>(view, R.id.fragment_container) != null) {
            missingId = R.id.toolbar
            if (ViewBindings.findChildViewById<Toolbar>(view, R.id.toolbar) != null) {
                missingId = R.id.toolbar_margin_spacer
                if (ViewBindings.findChildViewById<Space>(view, R.id.toolbar_margin_spacer) != null) {
                    return view as ConstraintLayout
                }
            }
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar?.setTitle(getString(R.string.schedule_activity_title))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Runs only when the fragment becomes visible again. A fragment that is hidden and then
        // shown stays attached, so this is where its titles are refreshed.
        if (!hidden) {
            requireActivity().setTitle(R.string.tv_tab_schedules)
            AnalyticsTracker.getInstance().updateLanguage()
        }
    }
}
