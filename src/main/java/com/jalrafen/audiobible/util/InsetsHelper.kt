package com.jalrafen.audiobible.util

import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlin.math.max
import org.dortefen.lcmbible.R

/**
 * Helpers for applying window insets to views.
 */
object InsetsHelper {

    /**
     * Applies simple padding insets to the bottom of a [view].  This handles the bottom insets of
     * the system bars and of the IME.
     *
     * @param view the view to make non-overlapped with the bottom insets.
     */
    @JvmStatic
    fun applyBottomPaddingInsets(view: View) {
        // The padding is captured once, before the listener is set, so each inset pass adds to the
        // original value. With 16 and a bar of 48, every pass gives 64, never 112.
        val currentPadding = view.paddingBottom

        // Both branches compute the same padding: the platform WindowInsets API on 34 and later,
        // the compat API before that.
        if (Build.VERSION.SDK_INT >= 34) {
            view.setOnApplyWindowInsetsListener { v: View, insets: WindowInsets ->
                applyBottomInsetPadding(currentPadding, v, insets)
                // The insets are returned unconsumed, so child views still receive them.
                insets
            }
        } else {
            ViewCompat.setOnApplyWindowInsetsListener(view) { v: View, insets: WindowInsetsCompat ->
                insets.getInsets(WindowInsetsCompat.Type.ime()).let { imeInsets ->
                    insets.getInsets(WindowInsetsCompat.Type.systemBars()).let { barInsets ->
                        val newPadding = currentPadding + max(imeInsets.bottom, barInsets.bottom)
                        v.run {
                            setPadding(paddingLeft, paddingTop, paddingRight, newPadding)
                        }
                    }
                }
                insets
            }
        }
        // This triggers a dispatch, so the listener runs even if insets were already applied to
        // the view.
        ViewCompat.requestApplyInsets(view)
    }

    /**
     * Sets the bottom padding of [view] to [currentPadding] plus the larger of the IME and
     * system bar bottom insets.
     */
    fun applyBottomInsetPadding(currentPadding: Int, view: View, insets: WindowInsets) {
        insets.getInsets(WindowInsets.Type.ime()).let { imeInsets ->
            insets.getInsets(WindowInsets.Type.systemBars()).let { barInsets ->
                val newPadding = currentPadding + max(imeInsets.bottom, barInsets.bottom)
                view.run {
                    setPadding(paddingLeft, paddingTop, paddingRight, newPadding)
                }
            }
        }
    }

    /**
     * Sizes a [view] to the top status or caption bar inset, at most the action bar height, and
     * hides it when there is no such inset.
     *
     * @param view the view to size.
     */
    @JvmStatic
    fun applyActionBarTopInsets(view: View) {

        // The height is capped at the action bar size from the theme.
        // If this attribute cannot be resolved, the height is left uncapped.
        val typedValue = TypedValue()
        // The app attribute is tried first, then the platform attribute. The block yields whether
        // either one resolved.
        view.context.theme.run {
            resolveAttribute(R.attr.actionBarSize, typedValue, true) ||
                    resolveAttribute(android.R.attr.actionBarSize, typedValue, true)
        }.run {
            // For example, 56dp at a density of 3.0 gives 168 px.
            if (this) TypedValue.complexToDimensionPixelSize(typedValue.data, view.resources.displayMetrics) else Int.MAX_VALUE
        }.also { newPadding ->
            if (Build.VERSION.SDK_INT >= 34) {

                view.setOnApplyWindowInsetsListener { v: View, insets: WindowInsets ->
                    applyStatusBarHeight(newPadding, v, insets)
                    insets
                }
            } else {
                // The larger of the status bar and caption bar tops is used, then capped. A status
                // bar of 72 with no caption gives 72, limited to the action bar height.
                ViewCompat.setOnApplyWindowInsetsListener(view) { v: View, insets: WindowInsetsCompat ->
                    v.updateVisibleHeight(
                        newPadding,
                        max(
                            insets.getInsets(WindowInsetsCompat.Type.statusBars()).top,
                            insets.getInsets(WindowInsetsCompat.Type.captionBar()).top
                        )
                    )
                    insets
                }
            }
        }
        ViewCompat.requestApplyInsets(view)
    }

    /**
     * Sizes [view] to the larger of the status bar and caption bar top insets, but no more than
     * [rid]. Used by the [WindowInsets] callback on OS version 34+.
     *
     * @param rid the largest height the view may take.
     * @param view the view to size.
     * @param insets the [WindowInsets] from the callback implementation.
     */
    fun applyStatusBarHeight(rid: Int, view: View,  insets: WindowInsets) {

        // coerceAtLeast here gives the larger of the status bar and caption bar top insets.
        insets.run {
            getInsets(WindowInsets.Type.statusBars())
        }.top.coerceAtLeast(
            insets.getInsets(WindowInsets.Type.captionBar()).top
        ).run {
            view.updateVisibleHeight(
                rid,
                this
            )
        }
    }

    /**
     * Sets the height of the view to the smaller of both heights, and hides it when that is not positive.
     */
    fun View.updateVisibleHeight(originalHeight: Int, statusBarHeight: Int) {
        // With a cap of 168 and an inset of 72, the view is 72 tall. With an inset of 0, the view
        // is GONE.
        val visibleHeight = statusBarHeight.coerceAtMost(originalHeight)
        visibility = if (visibleHeight > 0) View.VISIBLE else View.GONE
        // The height is written only when visible, so a hidden view keeps its last height. A view
        // without layout params throws here.
        if (visibleHeight > 0) {
            (this.layoutParams ?: throw NullPointerException("null cannot be cast to non-null type android.view.ViewGroup.LayoutParams")).let { lparams ->
                lparams.height = visibleHeight
                this.layoutParams = lparams
            }
        }
    }

    /**
     * Sets the light status bar icons on or off. Dark icons (color: black) will be used when [color] is light.
     *
     * @param color the status bar color.
     */
    @JvmStatic
    fun setLightStatusBarIcons(window: Window, @ColorInt color: Int) {
        // Luminance above 0.5 counts as a light background that needs dark icons. White (1.0)
        // gives true, black (0.0) gives false.
        val darkIcons = ColorUtils.calculateLuminance(color) > 0.5
        with(WindowInsetsControllerCompat(window, window.decorView)) {
            setAppearanceLightStatusBars(darkIcons)
        }
    }

    /**
     * Applies the system bar insets as margins to the selected [view], on top of its initial
     * top and bottom margins.
     *
     * @param view the view to set the margins on.
     */
    @JvmStatic
    fun applyMarginInsets(view: View) {
        // The margins are captured once, so repeated passes do not stack. A view without
        // MarginLayoutParams starts from 0, and the listener leaves it unchanged.
        val maybeMargins = view.layoutParams as? ViewGroup.MarginLayoutParams
        val topMargin = maybeMargins?.topMargin ?: 0
        val bottomMargin = maybeMargins?.bottomMargin ?: 0
        if (Build.VERSION.SDK_INT >= 34) {
            view.setOnApplyWindowInsetsListener { v: View, insets: WindowInsets ->
                val barInsets = insets.getInsets(WindowInsets.Type.systemBars())
                (v.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
                    params.topMargin = topMargin + barInsets.top
                    params.bottomMargin = bottomMargin + barInsets.bottom
                    // Reassigning layoutParams requests a new layout, so the changed margins take
                    // effect.
                    v.layoutParams = params
                }
                insets
            }
        } else ViewCompat.setOnApplyWindowInsetsListener(view) { v: View, insets: WindowInsetsCompat ->
            val barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            (v.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
                params.topMargin = topMargin + barInsets.top
                params.bottomMargin = bottomMargin + barInsets.bottom
                v.layoutParams = params
            }
            insets
        }
        ViewCompat.requestApplyInsets(view)
    }

    /** Apply only top and bottom paddings, and treat left and right as margins. */
    @JvmStatic
    fun applyPaddingInsets(view: View, applyTop: Boolean = true, applyBottom: Boolean = true) {
        // Only top and bottom padding are captured, and left and right padding stay as they are.
        // Side insets are assigned as the margin value, not added to it.
        val top = view.paddingTop
        val bottom = view.paddingBottom

        if (Build.VERSION.SDK_INT >= 34) {
            view.setOnApplyWindowInsetsListener { v: View, insets: WindowInsets ->
                val barInsets = insets.getInsets(WindowInsets.Type.systemBars())
                v.setPadding(v.paddingLeft, if (applyTop) top + barInsets.top else top, v.paddingRight, if (applyBottom) bottom + barInsets.bottom else bottom)
                (v.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
                    params.leftMargin = barInsets.left
                    params.rightMargin = barInsets.right
                    v.layoutParams = params
                }
                insets
            }
        } else {
            ViewCompat.setOnApplyWindowInsetsListener(view) { v: View, insets: WindowInsetsCompat ->
                val barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                v.setPadding(v.paddingLeft, if (applyTop) top + barInsets.top else top, v.paddingRight, if (applyBottom) bottom + barInsets.bottom else bottom)
                (v.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
                    params.leftMargin = barInsets.left
                    params.rightMargin = barInsets.right
                    v.layoutParams = params
                }
                insets
            }
        }

        ViewCompat.requestApplyInsets(view)
    }

    /**
     * Applies the system bar insets as margins to [view], the top one only with [applyTop] and
     * the bottom one only with [applyBottom].
     */
    @JvmStatic
    @JvmOverloads
    fun applyInsets(view: View, applyTop: Boolean = true, applyBottom: Boolean = true) {
        val margins = view.layoutParams as? ViewGroup.MarginLayoutParams
        val topMargin = margins?.topMargin ?: 0
        val bottomMargin = margins?.bottomMargin ?: 0
        ViewCompat.setOnApplyWindowInsetsListener(view) { v: View, insets: WindowInsetsCompat ->
            val barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            (v.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
                if (applyTop) params.topMargin = topMargin + barInsets.top
                if (applyBottom) params.bottomMargin = bottomMargin + barInsets.bottom
                v.layoutParams = params
            }
            insets
        }
        ViewCompat.requestApplyInsets(view)
    }

    @JvmStatic
    fun applyWindowInsets(view: View, applyTop: Boolean, applyBottom: Boolean) = applyInsets(view, applyTop, applyBottom)

    /**
     * For views along the bottom edge (tab bar, player panel): the insets become padding, so the
     * view's background reaches under the navigation bar.
     */
    @JvmStatic
    fun applyInsetsForBottomEdge(view: View, applyTop: Boolean, applyBottom: Boolean) = applyPaddingInsets(view, applyTop, applyBottom)

    /**
     * Colours the status bar and picks light or dark icons for that colour.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun setStatusBarColor(window: Window, @ColorInt color: Int) {
        window.statusBarColor = color
        setLightStatusBarIcons(window, color)
    }

    /**
     * Colours both the status and the navigation bar.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun setSystemBarColor(window: Window, @ColorInt color: Int) {
        setStatusBarColor(window, color)
        window.navigationBarColor = color
    }

    /**
     * Insets are measured even while the bars are hidden, so the result does not change when bars
     * are shown or hidden. Top is the largest of the status bar, cutout and caption; bottom is the
     * larger of the navigation bar and cutout. A status bar of 72 with a cutout of 90 gives a top
     * of 90.
     */
    fun getIgnoringVisibilityPadding(insets: WindowInsets): Pair<Int, Int> {
        val statusBarInsets = insets.getInsetsIgnoringVisibility(WindowInsets.Type.statusBars())
        val navigationBarInsets = insets.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars())
        val cutoutInsets = insets.getInsetsIgnoringVisibility(WindowInsets.Type.displayCutout())
        val captionInsets = insets.getInsetsIgnoringVisibility(WindowInsets.Type.captionBar())
        val topPadding = max(statusBarInsets.top, max(cutoutInsets.top, captionInsets.top))
        val bottomPadding = max(navigationBarInsets.bottom, cutoutInsets.bottom)
        return topPadding to bottomPadding
    }

}
