/*
 * A checkable color swatch view: a bordered circle filled with the chosen color, a bar under it
 * shown only while checked, and a placeholder icon inside the circle shown only for a fully
 * transparent color. setup builds these children, then reads color and checked state from XML,
 * which runs the color setter and setChecked; both need the children to exist first. After that,
 * addView is a no-op, and setOnClickListener only stores the listener in onClickListener while the
 * view's real click handler stays the ActivityClickListener set in setup.
 */
package com.jalrafen.audiobible.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.jalrafen.audiobible.util.PixelUtils

import org.dortefen.lcmbible.R

import unnamed.ActivityClickListener

class ColorButton protected constructor(context: Context?) : LinearLayout(context), Checkable {

    private lateinit var circleView: CircleView
    private lateinit var icon: ImageView
    private lateinit var checkedIndicator: View
    /**
     * The icon shows only when alpha is 0, as with DEFAULT_COLOR 0; any opaque or partly
     * transparent color hides it.
     */
    var color: Int = 0
        set(newColor) {
            field = newColor
            circleView.setBackgroundColor(newColor)
            icon.visibility = if (Color.alpha(newColor) == 0) VISIBLE else GONE
        }
    private var checked = false
    @JvmField
    var onClickListener: OnClickListener? = null

    /**
     * Only this constructor runs setup; the one-argument constructor leaves the lateinit children
     * unset.
     */
    constructor(context: Context?, attrs: AttributeSet?) : this(context) {
        setup(attrs)
    }

    private fun setup(attrs: AttributeSet?) {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL

        val resources = resources
        val circleViewWidth = resources.getDimensionPixelSize(R.dimen.highlight_button_color_indicator_width)
        val circleViewHeight = resources.getDimensionPixelSize(R.dimen.highlight_button_color_indicator_height)
        val marginBottom = resources.getDimensionPixelSize(R.dimen.highlight_button_color_indicator_margin)

        // circle view
        circleView = CircleView(context)
        circleView.setBorderColor(Color.LTGRAY)
        // Edit mode uses a fixed 2 px border instead of PixelUtils.toPixels(1).
        circleView.setBorderSize(if (isInEditMode) 2 else PixelUtils.toPixels(1))
        var layoutParams = LayoutParams(circleViewWidth, circleViewHeight)
        layoutParams.setMargins(0, 0, 0, marginBottom)
        // super.addView is needed because this class's own addView drops every child.
        super.addView(circleView, -1, layoutParams)

        // checked indicator
        val checkedIndicatorWidth =
            resources.getDimensionPixelSize(R.dimen.highlight_button_checked_indicator_width)
        val checkedIndicatorHeight =
            resources.getDimensionPixelSize(R.dimen.highlight_button_checked_indicator_height)
        val checkedIndicatorColor = resources.getColor(R.color.color_button_selected_indicator_color, null)
        checkedIndicator = View(context)
        checkedIndicator.setBackgroundColor(checkedIndicatorColor)
        layoutParams = LayoutParams(checkedIndicatorWidth, checkedIndicatorHeight)
        super.addView(checkedIndicator, -1, layoutParams)

        // icon
        icon = ImageView(context)
        icon.setImageResource(R.drawable.ic_highlight_none)
        icon.imageTintList = ColorStateList.valueOf(getContext().getColor(R.color.default_gray_light))
        val circleViewLayoutParams = FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        circleViewLayoutParams.gravity = Gravity.CENTER
        // The icon goes into the circle view, centered, not into this layout.
        circleView.addView(icon, -1, circleViewLayoutParams)

        // properties from xml
        val a = context.theme.obtainStyledAttributes(
            attrs, com.jalrafen.audiobible.R.styleable.ColorButton, 0, 0
        )
        // Styled attribute index 1 is read as the color and index 0 as the checked state; missing
        // values give 0 and false.
        color = a.getInteger(1, DEFAULT_COLOR)
        isChecked = a.getBoolean(0, false)
        a.recycle()

        //add listener for passing through click
        super.setOnClickListener(ActivityClickListener(this, 0))
        isClickable = true
    }

    override fun addView(view: View, index: Int, params: ViewGroup.LayoutParams) {
        // ignore and disable for button functionality
    }

    override fun isChecked(): Boolean {
        return checked
    }

    override fun setChecked(isChecked: Boolean) {
        checked = isChecked
        // INVISIBLE rather than GONE keeps the indicator's space in the layout, so the button's
        // height stays the same as it toggles.
        checkedIndicator.visibility = if (isChecked) VISIBLE else INVISIBLE
    }

    override fun setOnClickListener(l: OnClickListener?) {
        onClickListener = l
    }

    override fun toggle() {
        isChecked = !checked
    }

    companion object {
        const val DEFAULT_COLOR: Int = 0
    }
}
