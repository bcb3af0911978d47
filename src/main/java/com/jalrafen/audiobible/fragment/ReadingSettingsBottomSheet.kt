/*
 * Shows the reading settings as a Compose screen inside a bottom sheet dialog. onCreateDialog
 * builds the sheet and passes it to setupSheet with a dim amount of 0.35. It also sets the
 * window's own dim to zero, and it keeps the dialog in bottomSheetDialog until onDestroyView drops
 * it. onCreateView turns the font choices into FontOption values and passes them, with the text
 * sizes, to ReadingSettingsContent, whose back action dismisses the sheet.
 */
package com.jalrafen.audiobible.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.font.FontFamily
import com.jalrafen.audiobible.activity.ReadingSettingsActivity
import com.jalrafen.audiobible.ui.font.FontOption
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import unnamed.ReadingSettingsContent

class ReadingSettingsBottomSheet : BottomSheetDialogFragment() {

    private var bottomSheetDialog: BottomSheetDialog? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val sheet = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        bottomSheetDialog = sheet
        setupSheet(sheet, 0.35f)
        sheet.window?.setDimAmount(0f)
        return sheet
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, theme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // fontChoices returns two parallel lists: first holds font names and second holds their
        // display names at the same index. second must be at least as long as first, or the lookup
        // below throws. Only "serif" and "sans-serif" get a matching family; any other name falls
        // back to the default family.
        val fontChoices = ReadingSettingsActivity.fontChoices(requireContext())
        val fontOptions = fontChoices.first
            .mapIndexed { i, name ->
                FontOption(
                    name = name,
                    friendlyName = fontChoices.second[i],
                    fontFamily = when (name) {
                        "serif" -> FontFamily.Serif
                        "sans-serif" -> FontFamily.SansSerif
                        else -> FontFamily.Default
                    }
                )
            }
        val textSizes = ReadingSettingsActivity.fontSizes()

        return ComposeView(requireContext()).apply {
            // Ties the composition to the view tree's lifecycle, so it is disposed when the
            // fragment's view is destroyed.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                ReadingSettingsContent(
                    fontOptions = fontOptions,
                    textSizes = textSizes,
                    onBack = { this@ReadingSettingsBottomSheet.dismiss() },
                )
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        bottomSheetDialog = null
    }
}
