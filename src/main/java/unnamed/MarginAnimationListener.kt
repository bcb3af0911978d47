package unnamed

import android.animation.ValueAnimator
import android.view.View
import com.jalrafen.audiobible.activity.MainActivity

/**
 * Update listener of MainActivity's bar animations (developer "home2"): each animated value becomes
 * the spacer's margin (top or bottom), through MainActivity.applyMarginAdjustment. With absolute off
 * only the change since the previous frame is applied, so that other margin changes made during the
 * animation are kept.
 */
class MarginAnimationListener(
    val activity: MainActivity,
    val toolbar: View,
    val spacer: View,
    val isTop: Boolean,
    val absolute: Boolean = true
) : ValueAnimator.AnimatorUpdateListener {
    private var lastValue: Int? = null

    override fun onAnimationUpdate(animation: ValueAnimator) {
        val value = animation.animatedValue as Int
        if (absolute) {
            activity.applyMarginAdjustment(toolbar, spacer, value, true, isTop)
        } else {
            activity.applyMarginAdjustment(toolbar, spacer, value - (lastValue ?: value), false, isTop)
        }
        lastValue = value
    }
}
