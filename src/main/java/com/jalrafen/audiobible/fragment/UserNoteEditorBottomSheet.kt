/*
 * Hosts a Compose note editor in a Material bottom sheet for the BiblePosition that show puts into
 * the arguments. onCreateDialog reads the last fullscreen flag and height fraction from
 * UserSettings and uses them to build the sheet configuration and its
 * ContentHeightGrowCoordinator. onCreateView loads the note for the position, or a new one, and
 * renders the editor. The fullscreen toggle changes isFullscreen and the sheet state.
 * onDestroyView writes the flag back and, only when not fullscreen, the sheet's height fraction,
 * so the next opening starts the same way.
 */
package com.jalrafen.audiobible.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.NonNull
import androidx.annotation.Nullable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.BundleCompat
import androidx.fragment.app.FragmentManager
import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.data.usercontent.TagSelectionState
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.data.usercontent.UserNote
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.dortefen.lcmbible.R

/** Resizable bottom sheet hosting the note editor for a Bible position. */
class UserNoteEditorBottomSheet : BottomSheetDialogFragment() {
    /**
     * Needed by the fullscreen callback to change the sheet state and by onDestroyView to measure
     * the sheet; set to null once the view is destroyed.
     */
    private var dialog: BottomSheetDialog? = null

    /** Restores the sheet's expanded/collapsed mode and persisted height fraction. */
    @NonNull
    public override fun onCreateDialog(@Nullable savedInstanceState: Bundle?): Dialog {
        val resizableDialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // isFullscreen has to be set first because the sheet state, peekRatio and the
        // coordinator's fraction all depend on it.
        isFullscreen = UserSettings.getBoolean("noteEditorLastFullscreen")
        // Stays null when no fraction has been saved yet.
        val savedHeightFraction = if (UserSettings.contains("noteEditorLastHeightFraction"))
            UserSettings.getDouble("noteEditorLastHeightFraction").toFloat()
        else
            null
        dialog = resizableDialog
        val config = ResizableBottomSheetConfig().also { config ->
            val averageHeightPercent = 0.4f
            configureSheet(
                averageHeightPercent,
                if (isFullscreen) BottomSheetBehavior.STATE_EXPANDED else BottomSheetBehavior.STATE_COLLAPSED,
                config.apply {
                    // Fullscreen uses a peekRatio of 0; otherwise it is 0.05.
                    peekRatio = if (isFullscreen) 0.0f else 0.05f
                },
                resizableDialog)
        }
        resizableConfig = config
        // The saved fraction is passed only in collapsed mode; fullscreen passes null.
        contentHeightGrowCoordinator =
            ContentHeightGrowCoordinator(resizableDialog, if (isFullscreen) null else savedHeightFraction)

        return resizableDialog
    }

    public override fun onCreate(@Nullable savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs in onCreate, before onCreateDialog builds the dialog.
        setStyle(STYLE_NORMAL, theme)
    }

    @Nullable
    public override fun onCreateView(@NonNull inflater: LayoutInflater, @Nullable container: ViewGroup?, @Nullable savedInstanceState: Bundle?): View {
        // position is null when the arguments carry no "position" entry.
        val position = BundleCompat.getParcelable(requireArguments(), "position", BiblePosition::class.java)

        // Only the starting value for the content; later toggles update isFullscreen through
        // onFullscreenChange, not this local.
        val startFullscreen = UserSettings.getBoolean("noteEditorLastFullscreen")

        val composeView = ComposeView(requireContext())
        // The composition is released when the view tree's lifecycle is destroyed.
        composeView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        composeView.setContent {
            FSTheme {
                // remember keeps one TagSelectionState across recompositions; without a stored
                // note, or without a position, it wraps a new UserNote that carries the position.
                val tagSelectionState = remember {
                    val notePosition = position
                    TagSelectionState(notePosition?.let { UserContentManager.getInstance().getNote(it) } ?: UserNote().also { it.position = notePosition })
                }
                UserNoteEditorBottomSheetContent(
                    position              = position,
                    isFullscreen          = startFullscreen,
                    tagSelectionState     = tagSelectionState,
                    onSelectTag           = tagSelectionState::toggleTag,
                    onAddTag              = tagSelectionState::addTag,
                    onFullscreenChange    = { expanded ->
                        isFullscreen = expanded
                        dialog?.behavior?.setState(
                            if (expanded) BottomSheetBehavior.STATE_EXPANDED else BottomSheetBehavior.STATE_COLLAPSED)
                    },
                    onDismiss             = { dismiss() }
                )
            }
        }
        return composeView
    }

    public override fun onDestroyView() {
        // Saved before super.onDestroyView, while the dialog is still referenced.
        UserSettings.setBoolean("noteEditorLastFullscreen", isFullscreen)
        if (!isFullscreen) {
            val sheetFrame = dialog?.findViewById<View>(R.id.design_bottom_sheet)
            val container = sheetFrame?.parent as? View
            val parentHeight = container?.height ?: 0
            // With a parent height of 2000 and a sheet top of 1200, the saved fraction is 1 - 0.6
            // = 0.4; a zero height saves nothing.
            if (parentHeight > 0 && sheetFrame != null) {
                UserSettings.setDouble(
                    "noteEditorLastHeightFraction",
                    (1.0f - sheetFrame.top.toFloat() / parentHeight).toDouble()
                )
            }
        }
        super.onDestroyView()
        dialog = null
        contentHeightGrowCoordinator = null
        resizableConfig = null
    }

    private var contentHeightGrowCoordinator: ContentHeightGrowCoordinator? = null
    private var resizableConfig: ResizableBottomSheetConfig? = null
    /**
     * false only until onCreateDialog loads the saved value.
     */
    private var isFullscreen = false

    companion object {
        /**
         * onCreateView reads the position stored under "position"; the tag names the fragment in
         * the manager.
         */
        fun show(fragmentManager: FragmentManager, position: BiblePosition) {
            UserNoteEditorBottomSheet().also { fragment ->
                val args = Bundle()
                args.putParcelable("position", position)
                fragment.arguments = args
                fragment.show(fragmentManager, "UserNoteEditorBottomSheet")
            }

        }
    }
}
