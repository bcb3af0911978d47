/*
 * A FlexboxLayoutManager whose requestChildRectangleOnScreen works out its own scroll amount to
 * bring a child's rectangle into the padded viewport, honoring right-to-left layout, then scrolls
 * the RecyclerView directly. With focusedOnly set, it refuses to scroll when the focused child
 * would end up wholly outside the viewport.
 */
package com.jalrafen.audiobible.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexboxLayoutManager

class FocusFixFlexBoxLayoutManager(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : FlexboxLayoutManager(context,
    attrs, defStyleAttr, defStyleRes
) {
    override fun requestChildRectangleOnScreen(parent: RecyclerView, child: View, rect: Rect, immediate: Boolean, focusedOnly: Boolean): Boolean {
        val parentLeft = paddingLeft
        val parentTop = paddingTop
        val parentRight = width - paddingRight
        val parentBottom = height - paddingBottom
        // Child coordinates are the rectangle offset by the child's position, minus the child's
        // own scroll, in the parent's space.
        var childLeft = child.left + rect.left - child.scrollX
        var childTop = child.top + rect.top - child.scrollY
        val childRight = childLeft + rect.width()
        val childBottom = childTop + rect.height()

        // Left and top distances keep only negative values, meaning overflow past the start; right
        // and bottom keep only positive ones, meaning overflow past the end.
        var offScreenLeftDistance = childLeft - parentLeft
        if (offScreenLeftDistance > 0) {
            offScreenLeftDistance = 0
        }
        var offScreenTopDistance = childTop - parentTop
        if (offScreenTopDistance > 0) {
            offScreenTopDistance = 0
        }

        var offScreenRightDistance = childRight - parentRight
        if (offScreenRightDistance < 0) {
            offScreenRightDistance = 0
        }

        var offScreenBottomDistance = childBottom - parentBottom
        if (offScreenBottomDistance < 0) {
            offScreenBottomDistance = 0
        }

        if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            // In RTL, overflow on the right wins; otherwise the larger of the left overflow and
            // childRight minus parentRight is used.
            childLeft = if (offScreenRightDistance != 0) {
                offScreenRightDistance
            } else {
                offScreenLeftDistance.coerceAtLeast(childRight - parentRight)
            }
        } else {
            childLeft = if (offScreenLeftDistance != 0) {
                offScreenLeftDistance
            } else {
                (childLeft - parentLeft).coerceAtMost(offScreenRightDistance)
            }
        }

        // Example: padding 0, height 1000 and a rect from 950 to 1050 give top distance 0, bottom
        // 50, and dy = min(950, 50) = 50.
        childTop =
            if (offScreenTopDistance != 0) offScreenTopDistance else (childTop - parentTop).coerceAtMost(offScreenBottomDistance)
        val delta = intArrayOf(childLeft, childTop)
        val dx = delta[0]
        val dy = delta[1]
        if (focusedOnly) {
            val focused = parent.focusedChild ?: return false
            val realParentLeft = paddingLeft
            val realParentTop = paddingTop
            val realParentRight = width - paddingRight
            val realParentBottom = height - paddingBottom
            // fills rect with the focused child's bounds including decorations and margins
            getDecoratedBoundsWithMargins(focused, rect)
            // The test shifts those bounds by the unscaled dx and dy.
            if (rect.left - dx >= realParentRight || rect.right - dx <= realParentLeft || rect.top - dy >= realParentBottom || rect.bottom - dy <= realParentTop) {
                return false
            }
        }
        if (dx != 0 || dy != 0) {
            // vertical scroll goes a quarter further than needed
            if (immediate) {
                // Continuing the example, dy 50 becomes 62 after toInt truncates 62.5; a dy of -50
                // becomes -62.
                parent.scrollBy(dx, (dy + (dy * 0.25)).toInt())
            } else {
                parent.smoothScrollBy(dx, (dy + (dy * 0.25)).toInt())
            }
            return true
        }
        return false
    }
}
