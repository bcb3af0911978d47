/*
 * Shows a bottom sheet that hosts a Compose bookmark editor for Bible positions passed in the
 * arguments bundle. show builds the fragment with those positions and displays it. onCreateDialog
 * keeps the sheet dialog, calls setupSheet with 0.55 and creates a height coordinator.
 * onCreateView reads the positions back and composes the editor, whose dismiss request closes the
 * dialog. onDestroyView clears both references.
 */
package com.jalrafen.audiobible.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.BundleCompat
import androidx.fragment.app.FragmentManager
import com.jalrafen.audiobible.data.bible.BiblePosition
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import unnamed.BookmarkEditorContent

class HighlightPickerBottomSheet : BottomSheetDialogFragment() {

    /**
     * Kept so the Compose dismiss callback can close the sheet; after onDestroyView it is null and
     * that callback does nothing.
     */
    private var dialog: BottomSheetDialog? = null
    private var heightCoordinator: ContentHeightGrowCoordinator? = null

    companion object {
        fun show(fragmentManager: FragmentManager, positions: ArrayList<BiblePosition>) {
            HighlightPickerBottomSheet().apply {
                // The key "positions" must match the one read in onCreateView.
                arguments = Bundle().apply { putParcelableArrayList("positions", positions) }
                show(fragmentManager, "HighlightPickerBottomSheet")
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        (super.onCreateDialog(savedInstanceState) as BottomSheetDialog).also {
            dialog = it
            setupSheet(it, 0.55f)
            // With a null fraction the coordinator skips moving the sheet on its first fit and
            // only raises it when taller content is reported.
            heightCoordinator = ContentHeightGrowCoordinator(it, initialHeightFraction = null)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, theme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // A missing argument falls back to an empty list, so the editor still opens.
        val positions = BundleCompat.getParcelableArrayList(requireArguments(), "positions", BiblePosition::class.java)
            ?: arrayListOf()
        return ComposeView(requireContext()).apply {
            // Ties disposal of the composition to the destruction of the view tree's lifecycle, so
            // it ends with the fragment's view.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                MaterialTheme {
                    BookmarkEditorContent(
                        positions = positions,
                        hostFragment = this@HighlightPickerBottomSheet,
                        onDismissRequest = { dialog?.dismiss() }
                    )
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        dialog = null
        heightCoordinator = null
    }
}
