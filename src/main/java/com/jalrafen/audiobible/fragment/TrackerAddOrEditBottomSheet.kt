/*
 * Shows a bottom sheet dialog whose content is the Compose TrackerEditContent, either adding a
 * tracker or editing the one whose id arrives under KEY_TRACKER_ID. The sheet opens fully
 * expanded, skips the collapsed state and resizes when the keyboard is visible. The content's
 * dismiss callback closes the sheet.
 */
package com.jalrafen.audiobible.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import unnamed.TrackerEditContent

class TrackerAddOrEditBottomSheet : BottomSheetDialogFragment() {
    companion object {
        /**
         * Argument key for the tracker id; a positive value switches the sheet to edit mode.
         */
        const val KEY_TRACKER_ID = "trackerID"
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val bottomSheetDialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        // Resize when the keyboard is visible.
        bottomSheetDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // Show the bottom sheet fully expanded.
        val bottomSheetBehavior = bottomSheetDialog.behavior
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        // With skipCollapsed, dragging the sheet down hides it instead of stopping at the peek
        // height.
        bottomSheetBehavior.skipCollapsed = true

        return bottomSheetDialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Called in onCreate, before onCreateDialog runs, so the style applies to the dialog; the
        // current theme is passed back unchanged.
        setStyle(STYLE_NORMAL, theme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Missing arguments or a missing key give 0, so 0 means adding and, for example, 12 means
        // editing tracker 12.
        val trackerId = arguments?.getLong(KEY_TRACKER_ID) ?: 0L
        val isEditing = trackerId > 0

        return ComposeView(requireContext()).apply {
            // Dispose of the Composition when the view's LifecycleOwner is destroyed.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                TrackerEditContent(
                    trackerId = trackerId,
                    isEditing = isEditing,
                    dismissClick = {
                        dismiss()
                    }
                )
            }
        }
    }
}
