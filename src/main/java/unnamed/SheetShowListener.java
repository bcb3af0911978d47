package unnamed;

import android.content.DialogInterface;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jalrafen.audiobible.fragment.ResizableBottomSheetConfig;
import com.jalrafen.audiobible.fragment.ResizableBottomSheetKt;

/**
 * Show listener of a resizable bottom sheet (ResizableBottomSheet.configureSheet): once shown, the
 * window dim is applied, the sheet gets its heights from the parent's height and opens in the
 * initial state.
 */
public final class SheetShowListener implements DialogInterface.OnShowListener
{
    public final float dimAmount;
    public final int initialState;
    public final ResizableBottomSheetConfig config;
    public final BottomSheetDialog dialog;

    public SheetShowListener(float dimAmount, int initialState, ResizableBottomSheetConfig config, BottomSheetDialog dialog)
    {
        this.dimAmount = dimAmount;
        this.initialState = initialState;
        this.config = config;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface)
    {
        if (dialog.getWindow() != null)
            dialog.getWindow().setDimAmount(dimAmount);
        final View sheetView = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        final BottomSheetBehavior<?> behavior = dialog.getBehavior();
        // The expanded top is the dim fraction of the parent's height (0.35 leaves 65% for the sheet).
        ResizableBottomSheetKt.setSheetHeight(behavior, sheetView, dimAmount, config);
        behavior.setState(initialState);
    }
}
