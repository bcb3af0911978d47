package com.jalrafen.audiobible.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.BundleCompat
import androidx.fragment.app.FragmentManager

import com.jalrafen.audiobible.data.bible.BiblePosition
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A bottom sheet dialog fragment for editing bookmarks using Jetpack Compose.
 * 
 * This fragment provides a compose-based bottom sheet UI for creating and editing bookmarks
 * for Bible positions, with tag management capabilities.
 */
class BookmarkEditorBottomSheet : BottomSheetDialogFragment() {
    
    companion object {
        /**
         * Shows the bookmark editor bottom sheet.
         * 
         * @param fragmentManager The fragment manager to use for showing the dialog.
         * @param biblePosition The [BiblePosition] to create/edit a bookmark for.
         */
        fun show(fragmentManager: FragmentManager, biblePosition: BiblePosition) {
            val fragment = BookmarkEditorBottomSheet()
            val args = Bundle()
            // The key "position" must match the key read back in onCreateView.
            args.putParcelable("position", biblePosition)
            fragment.arguments = args
            fragment.show(fragmentManager, "BookmarkEditorBottomSheet")
        }
    }
    
    private var dialog: BottomSheetDialog? = null
    private var heightCoordinator: ContentHeightGrowCoordinator? = null
    
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast holds because BottomSheetDialogFragment builds a BottomSheetDialog.
        val bottomSheetDialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog = bottomSheetDialog
        
        // Set up the bottom sheet
        setupSheet(bottomSheetDialog, 0.4f)
        
        // Set up height coordinator for content height changes
        heightCoordinator = ContentHeightGrowCoordinator(bottomSheetDialog, null)
        
        return bottomSheetDialog
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, theme)
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Get the BiblePosition from arguments
        val biblePosition = BundleCompat.getParcelable(
            requireArguments(),
            "position", 
            BiblePosition::class.java
        )

        val composeView = ComposeView(requireContext())
        // The composition is disposed with the view tree's lifecycle, so a recreated view does not
        // keep the old composition alive.
        composeView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        
        composeView.setContent {
            BookMarkEditorContent(biblePosition, this)
        }
        
        return composeView
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        // References are dropped so the dialog and coordinator are not held after the view is
        // gone.
        dialog = null
        heightCoordinator = null
    }
}
