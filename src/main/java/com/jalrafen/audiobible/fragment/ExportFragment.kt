/*
 * Shows a single export button that writes the user's content to a file and opens a share chooser
 * for it, sent as a zip through the app's file provider. The view is bound by hand. onCreateView
 * inflates the layout, finds the button and builds the binding, which onViewCreated then uses;
 * onDestroyView drops it. The toolbar title is set only when the navigation host calls
 * setupToolbar.
 */
package com.jalrafen.audiobible.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBindings
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.data.usercontent.UserDataExporter
import com.jalrafen.audiobible.databinding.FragmentExportUserContentBinding
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.findNavigationFragment
import org.dortefen.lcmbible.R
import unnamed.ViewBindingErrors

class ExportFragment : Fragment(), NavigationItem {

    /**
     * Non-null only between a successful onCreateView and onDestroyView.
     */
    private var binding: FragmentExportUserContentBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_export_user_content, container, false)
        val exportButton = ViewBindings.findChildViewById<Button>(view, R.id.button_export)
        // Without the button, the error helper gets the resource name and no view is returned, so
        // binding stays null.
        if (exportButton != null) {
            val constraintLayout = view as ConstraintLayout
            binding = FragmentExportUserContentBinding(constraintLayout, exportButton)
            return constraintLayout
        } else {
            ViewBindingErrors.missingView("Missing required view with ID: " + view.resources.getResourceName(R.id.button_export))
            return null
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The !! holds because onViewCreated is only called when onCreateView returned a view,
        // which happens only after the binding was built.
        binding!!.exportButton.setOnClickListener {
            // The content is written to a file in the app's own formats and offered to share.
            val file = UserDataExporter.export(requireContext(), Managers.get(UserContentManager::class.java))
            // The authority is the package name plus ".fileprovider"; getUriForFile throws if no
            // provider with that authority covers the file.
            val uri = FileProvider.getUriForFile(requireContext(), requireContext().packageName + ".fileprovider", file)
            // The read-grant flag lets the receiving app open the content URI.
            val intent = Intent(Intent.ACTION_SEND).setType("application/zip")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(intent, getString(R.string.export_my_content)))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * Nothing to undo here, since setupToolbar only sets a title.
     */
    override fun clearToolbar() {}

    override fun setupToolbar() {
        // Quietly does nothing when there is no navigation host or it has no toolbar.
        val nav = findNavigationFragment(this)
        if (nav != null) {
            val toolbar = nav.toolbar
            if (toolbar != null) {
                toolbar.setTitle(R.string.export_my_content)
            }
        }
    }
}
