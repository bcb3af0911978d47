package com.jalrafen.audiobible.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Space

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewbinding.ViewBindings

import com.jalrafen.audiobible.util.AnalyticsTracker
import com.jalrafen.audiobible.util.FileUtils

import java.util.Stack

import org.json.JSONObject
import org.dortefen.lcmbible.R
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class StudyOptionsContainerFragment : ToolbarAwareFragment(), TabFragment {

	private val logger: Logger = LoggerFactory.getLogger(StudyOptionsContainerFragment::class.java)
	/**
	 * One title per child fragment added through showFragment; the top entry is the title of the
	 * child currently visible.
	 */
	private val titleStack = Stack<String>()

	/**
	 * Creates a new view for this fragment.
	 */
	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {

		val view = inflater.inflate(R.layout.fragment_study_options_container, container, false)

		// Make sure the layout contains all the required views.
		var missingId = R.id.fragment_container
		// Each required view is checked in turn, and missingId is moved forward only after a check
		// passes, so the exception names the first view that is absent.
		if (ViewBindings.findChildViewById<FrameLayout>(view, R.id.fragment_container) != null) {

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

	/**
	 * Called immediately after onCreateView() has returned, but before any saved state has been restored in to the view.
	 *
	 * @param    view    The View returned by onCreateView().
	 * @param    savedInstanceState    If non-null, this fragment is being re-constructed from a previous saved state as given here.
	 */
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		childFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
		this.titleStack.clear()
		// The root list is added without animation and becomes the first back-stack entry, which
		// onBackPressed never pops.
		this.showFragment(StudyOptionsFragment(), getString(R.string.study), false)
	}

	override fun onBackPressed(): Boolean {

		val fragmentManager = childFragmentManager
		// The root entry is always kept, so back at the root returns false and the press is left
		// to the caller. The title pop mirrors the push in showFragment.
		return if (fragmentManager.backStackEntryCount > 1) {

			fragmentManager.popBackStack()
			this.titleStack.pop()
			updateBackButton()
			true
		} else {

			false
		}
	}

	fun showFragment(fragment: Fragment, title: String, animate: Boolean) {

		// Show the fragment.
		val transaction = childFragmentManager.beginTransaction()
		// Fragments are added, not replaced, so earlier ones stay in the container;
		// updateBackButton relies on this by counting fragments.
		if (animate) {

			transaction.setCustomAnimations(
				R.anim.slide_in_right,
				R.anim.slide_out_right,
				R.anim.slide_in_right,
				R.anim.slide_out_right
			)
		}

		transaction.add(R.id.fragment_container, fragment)
		transaction.addToBackStack(null)
		transaction.commit()
		// The title is pushed with every committed entry, so titleStack stays the same size as the
		// back stack.
		this.titleStack.push(title)
		updateBackButton()
	}

	fun openRelatedMaterial(file: String, name: String) {

		// Figure out which fragment to use.
		var fragment: Fragment? = null

		// Only the extension decides the viewer; any name not matched below opens as a note.
		if (file.endsWith(".jpg") || file.endsWith(".png")) {

			fragment = ImageViewerFragment()
		} else if (file.endsWith(".list")) {

			// Read the .list file to determine which list fragment to use.
			try {

				val data = FileUtils.readText(FileUtils.openInput(file))
				val json = JSONObject(data)
				// An unknown type or a failed read or parse is only logged and leaves fragment
				// null, so nothing opens.
				val type = json.optString("type")
				if (type == "text_list") {

					fragment = RelatedMaterialListFragment()
				} else if (type == "image_grid") {

					fragment = RelatedMaterialImageGridFragment()
				} else {

					this.logger.error("Unknown list type '$type' for file '$file'.")
				}
			} catch (ex: Exception) {

				this.logger.error("Failed to read '$file'.", ex)
			}
		} else {

			fragment = RelatedMaterialNoteFragment()
		}

		if (fragment != null) {

			// Setup the fragment's arguments.
			if (fragment is ImageViewerFragment) {

				// Show the image viewer directly.
				val args = Bundle()
				args.putString("imageFile", file)
				args.putString("imageDescription", name)
				fragment.arguments = args
			} else {

				// Show a Related Material fragment.
				val args = Bundle()
				args.putString("file", file)
				fragment.arguments = args
			}

			// Show the fragment.
			this.showFragment(fragment, name, true)
		}
	}

	fun updateBackButton() {

		// This counts child fragments, not back-stack entries; more than one means a child sits
		// above the root list.
		val showBackButton = this.childFragmentManager.fragments.size > 1
		this.updateNavigationIcon(showBackButton)
	}

	override fun onCreate(bundle: Bundle?) {

		super.onCreate(bundle)

		// popBackStack runs later, so the button is re-checked once the stack has really changed.
		childFragmentManager.addOnBackStackChangedListener { updateBackButton() }
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	override fun onHiddenChanged(isHidden: Boolean) {
		super.onHiddenChanged(isHidden)

		// Check if we're showing the parent.
		if (!isHidden) {

			requireActivity().setTitle(R.string.study);

			// Restore the back button state.
			updateBackButton();

			// Update the title.
			if (!titleStack.empty()) {

				val title = titleStack.peek();
				// This replaces the activity title set above with the latest child's title.
				this.toolbar?.title = title
			}

			AnalyticsTracker.getInstance().updateLanguage()
		}
	}
}
