package com.jalrafen.audiobible.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.DecelerateInterpolator
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.dortefen.lcmbible.R

/**
 * Manages the height of a [BottomSheetDialog] to accommodate content that grows after the
 * sheet is already visible. Append-only: grows when content gets taller, never shrinks.
 *
 * On the first fit, a non-null [initialHeightFraction] moves the sheet top to that fraction
 * of the parent height, kept between the expanded offset and the collapsed position.
 * Content heights reported via [updateContentHeight] before the sheet has settled are kept
 * as pending and applied once it settles.
 *
 * After that, growth is debounced: each update removes the previously posted runnable and
 * posts a new one with an 80ms delay, which then animates the sheet top upwards.
 * [cancel] stops further updates and removes the pending runnable.
 */
class ContentHeightGrowCoordinator(
    private val dialog: BottomSheetDialog,
    private val initialHeightFraction: Float?
) {
    /**
     * Set once the sheet reaches any resting state; heights reported before that are held in
     * pendingHeight.
     */
    private var settled = false
    private var pendingHeight: Int? = null
    private var scheduled = false
    private var fitted = false
    private var maxContentHeight = 0
    private var cancelled = false
    private var pendingRunnable: Runnable? = null

    init {
        dialog.behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Dragging and settling are in-between states. Only a resting state marks the
                // sheet settled and flushes the pending height.
                if (newState == BottomSheetBehavior.STATE_DRAGGING || newState == BottomSheetBehavior.STATE_SETTLING) return
                settled = true
                pendingHeight?.let { growToContentHeight(it) }
            }
            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })
    }

    private fun growToContentHeight(h: Int) {
        pendingHeight = null
        val sheetParent = dialog.findViewById<View>(R.id.design_bottom_sheet)?.parent as? View
        if (sheetParent == null || sheetParent.height <= 0) {
            pendingHeight = h
            return
        }
        // The initial fit runs once, on the first call after layout, even when the height will not grow.
        // Example: fraction 0.55 and parent 2000 give top 900, clamped to [expandedOffset, 2000 -
        // peekHeight].
        if (!fitted) {
            fitted = true
            initialHeightFraction?.let { fraction ->
                val sheet = dialog.findViewById<View>(R.id.design_bottom_sheet) ?: return@let
                val parent = sheet.parent as? View ?: return@let
                val parentHeight = parent.height
                if (parentHeight <= 0) return@let
                val expandedOffset = dialog.behavior.expandedOffset
                val peek = dialog.behavior.peekHeight
                val parentHeightF = parentHeight.toFloat()
                val targetTop = (parentHeightF - fraction * parentHeightF).toInt()
                // offsetTopAndBottom takes a delta, so the current top is subtracted.
                sheet.offsetTopAndBottom(targetTop.coerceIn(expandedOffset, parentHeight - peek) - sheet.top)
            }
        }
        // Append-only: a height no larger than the largest seen does nothing, so the sheet never
        // shrinks.
        if (h <= maxContentHeight) return
        maxContentHeight = h
        val sheet = dialog.findViewById<View>(R.id.design_bottom_sheet) ?: return
        (sheet.tag as? ValueAnimator)?.cancel()
        val parent = sheet.parent as? View ?: return
        val parentHeight = parent.height
        if (parentHeight <= 0) return
        val expandedOffset = dialog.behavior.expandedOffset
        // Example: parent 2000 and content 1200 give top 800, but never above expandedOffset.
        val targetTop = (parentHeight - h).coerceAtLeast(expandedOffset)
        // Only upward moves animate; a target at or below the current top is ignored.
        if (targetTop >= sheet.top) return
        val animator = ValueAnimator.ofInt(sheet.top, targetTop).apply {
            duration = 220
            interpolator = DecelerateInterpolator()
            addUpdateListener { sheet.offsetTopAndBottom(it.animatedValue as Int - sheet.top) }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) { sheet.tag = null }
                override fun onAnimationCancel(animation: Animator) { sheet.tag = null }
            })
        }
        sheet.tag = animator
        animator.start()
    }

    fun updateContentHeight(h: Int) {
        if (cancelled) return
        if (!settled) {
            pendingHeight = h
            // Coalesces calls before settling into one post. The post reads pendingHeight when it
            // runs, so the latest height wins.
            if (!scheduled) {
                scheduled = true
                val sheet = dialog.findViewById<View>(R.id.design_bottom_sheet) ?: return
                sheet.post { scheduled = false; pendingHeight?.let { growToContentHeight(it) } }
            }
        } else if (h > maxContentHeight) {
            val sheet = dialog.findViewById<View>(R.id.design_bottom_sheet) ?: return
            // Debounce: each new height replaces the previously posted runnable, so only the last
            // height within 80ms is applied.
            pendingRunnable?.let { sheet.removeCallbacks(it) }
            val runnable = Runnable { growToContentHeight(h) }
            pendingRunnable = runnable
            sheet.postDelayed(runnable, 80)
        }
    }

    fun cancel() {
        // After this, updateContentHeight ignores every call.
        cancelled = true
        pendingHeight = null
        val sheet = dialog.findViewById<View>(R.id.design_bottom_sheet)
        pendingRunnable?.let { if (sheet != null) sheet.removeCallbacks(it) }
        pendingRunnable = null
    }
}
