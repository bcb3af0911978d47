/*
 * Sizes and moves a Material bottom sheet dialog. configureSheet, usually called through
 * setupSheet, turns off user dragging, makes the window resize for the soft keyboard and attaches
 * a show listener. setSheetHeight derives the peek height and expanded offset from the parent's
 * height. dragSheet and expandFully move the sheet view directly, and the running animator is kept
 * in the sheet view's tag so each move can first cancel one still in flight.
 */
package com.jalrafen.audiobible.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.dortefen.lcmbible.R
import unnamed.SheetAnimationUpdater
import unnamed.SheetShowListener

fun configureSheet(dimAmount: Float, initialState: Int, config: ResizableBottomSheetConfig, dialog: BottomSheetDialog) {
    dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

    dialog.behavior.isDraggable = false
    dialog.setOnShowListener(SheetShowListener(dimAmount, initialState, config, dialog))
}

fun setupSheet(sheet: BottomSheetDialog, dimAmount: Float) {
    configureSheet(dimAmount, BottomSheetBehavior.STATE_COLLAPSED, ResizableBottomSheetConfig(), sheet)
}

fun setSheetHeight(behavior: BottomSheetBehavior<*>, sheetView: View?, fraction: Float, config: ResizableBottomSheetConfig) {
    // Does nothing until the parent has been laid out with a positive height. For a 2000 px parent
    // with peekRatio 0.05 and fraction 0.1, the peek height is 100 px and the expanded offset is
    // 200 px.
    val parentHeight = (sheetView?.parent as? View)?.height ?: return
    if (parentHeight <= 0) {
        return
    }
    // Heights are fractions of the parent's height.
    behavior.isFitToContents = false
    behavior.setPeekHeight((parentHeight * config.peekRatio).toInt())
    behavior.halfExpandedRatio = 0.65f
    behavior.expandedOffset = (parentHeight * fraction).toInt()
    behavior.skipCollapsed = false
}

@Suppress("unused")
fun dragSheet(dialog: BottomSheetDialog, deltaYPx: Float) {
    val sheetView = dialog.findViewById<View>(R.id.design_bottom_sheet)
        ?: return
    val previousAnimator = sheetView.tag as? ValueAnimator
    previousAnimator?.cancel()
    val parentHeight = (sheetView.parent as? View)?.height ?: return
    if (parentHeight <= 0) {
        return
    }

    val minTop = dialog.behavior.expandedOffset
    val behavior = dialog.behavior
    val maxTop = parentHeight - behavior.peekHeight
    // The top stays between the expanded offset and the position that leaves only the peek height
    // showing. With the 2000/100/200 values above, a top of 500 dragged by -400 would reach 100
    // and is clamped to 200.
    val targetTop = (sheetView.top + deltaYPx).toInt().coerceIn(minTop, maxTop)
    sheetView.offsetTopAndBottom(targetTop - sheetView.top)
}

fun expandFully(dialog: BottomSheetDialog) {
    val sheetView = dialog.findViewById<View?>(R.id.design_bottom_sheet) ?: return
    val previousAnimator = sheetView.tag as? ValueAnimator
    previousAnimator?.cancel()

    val targetTop = dialog.behavior.expandedOffset

    // The sheet already sits at the target, so only the state is set and no animation runs.
    if (targetTop == sheetView.top) {
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        return
    }

    val animator = ValueAnimator.ofInt(sheetView.top, targetTop)
    animator.duration = 220

    animator.interpolator = DecelerateInterpolator()
    animator.addUpdateListener(SheetAnimationUpdater(sheetView, 1.toByte()))
    // The state becomes expanded only if the animation runs to its end. A cancel from a later drag
    // or expand leaves the state alone, but the tag is cleared either way.
    animator.addListener(object : AnimatorListenerAdapter() {
        var cancelled = false

        override fun onAnimationCancel(animation: Animator) {
            cancelled = true
        }

        override fun onAnimationEnd(animation: Animator) {
            sheetView.tag = null
            if (!cancelled) {
                // Set the expanded state once the animation has finished.
                dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    })
    sheetView.tag = animator
    animator.start()
}
