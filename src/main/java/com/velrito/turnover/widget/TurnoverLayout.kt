/*
 * A ConstraintLayout that draws a rectangle, with optional rounded corners and border, behind its
 * children and clips them to it. The shape is built once in init, and setStroke and
 * setBackgroundColor then edit that same drawable.
 */
package com.velrito.turnover.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.velrito.turnover.R

class TurnoverLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Declared before init, so the color is already loaded when init uses it as the default.
     */
    private val blue: Int = ContextCompat.getColor(context, R.color.blue)

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.TurnoverLayout, defStyleAttr, 0)
        val backgroundColor = array.getColor(0, blue)
        val leftTopRadius = array.getDimension(6, 0f)
        val leftBottomRadius = array.getDimension(3, 0f)
        val rightTopRadius = array.getDimension(7, 0f)
        val leftRadius = array.getDimension(5, 0f)
        val rightRadius = array.getDimension(4, 0f)
        val border = array.getDimension(2, 0f)
        val borderColor = array.getColor(1, blue)
        array.recycle()

        val drawable = GradientDrawable()
        drawable.gradientType = GradientDrawable.RECTANGLE
        drawable.setColor(ColorStateList.valueOf(backgroundColor))
        // A positive leftRadius rounds all four corners alike. Otherwise each corner takes its own
        // value, with rightRadius used for the bottom-right corner.
        if (leftRadius > 0) {
            drawable.cornerRadius = leftRadius
        } else {
            drawable.cornerRadii = floatArrayOf(leftTopRadius, leftTopRadius, rightTopRadius, rightTopRadius, rightRadius, rightRadius, leftBottomRadius, leftBottomRadius)
        }
        if (border > 0) {
            drawable.setStroke(border.toInt(), borderColor)
        }
        background = drawable
        // Clips children to the background's outline, so content does not draw over the rounded
        // corners.
        clipToOutline = true
    }

    fun setStroke(width: Int, color: Int) {
        // Assumes the background is still the GradientDrawable from init; any other background
        // makes this cast throw.
        val drawable = background as GradientDrawable
        drawable.setStroke(width, color)
    }

    /**
     * Overridden so a color change keeps the shape and border instead of replacing the whole
     * background.
     */
    override fun setBackgroundColor(color: Int) {
        val drawable = background as GradientDrawable
        drawable.setColor(ColorStateList.valueOf(color))
    }
}
