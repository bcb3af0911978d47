/*
 * Navigation fragment for the user content tab that inflates its layout and checks that the child
 * views it needs are there. The nested checks stop at the first absent view and throw with its
 * resource name. Back presses pop this fragment's own child back stack while more than one child
 * fragment exists.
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
import org.dortefen.lcmbible.R

class UserContentFragment : NavigationFragment(), TabFragment {

  // Lifecycle Methods -----------------------------------------------------------------------------

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    val view = inflater.inflate(R.layout.fragment_user_content, container, false)

    // Verify the required child views are present in the inflated layout.
    var missingId = R.id.fragment_container
    if (ViewBindings.findChildViewById<FragmentContainerView>(view, R.id.fragment_container) != null) {
      missingId = R.id.toolbar
      if (ViewBindings.findChildViewById<Toolbar>(view, R.id.toolbar) != null) {
        missingId = R.id.toolbar_margin_spacer
        if (ViewBindings.findChildViewById<Space>(view, R.id.toolbar_margin_spacer) != null) {
          // The layout root must be a ConstraintLayout or this cast throws.
          return view as ConstraintLayout
        }
      }
    }
    throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
  }

  override fun onStop() {
    super.onStop()
  }

  // TabFragment Methods ---------------------------------------------------------------------------

  override fun onBackPressed(): Boolean {
    // With one child fragment or none this returns false, so the caller handles the back press.
    return if (childFragmentManager.fragments.size > 1) {
      childFragmentManager.popBackStack() // Go back to the previous destination.
      true
    } else {
      false
    }
  }
}
