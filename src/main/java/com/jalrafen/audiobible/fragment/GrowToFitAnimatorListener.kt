package com.jalrafen.audiobible.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

/** Clears the stored animator reference on the sheet view once the animation ends. */
class GrowToFitAnimatorListener(private val sheetView: View) : AnimatorListenerAdapter() {
    /**
     * Clearing the tag means later callers never try to cancel an animation that has already
     * finished.
     */
    override fun onAnimationEnd(animation: Animator) {
        sheetView.tag = null
    }
}
