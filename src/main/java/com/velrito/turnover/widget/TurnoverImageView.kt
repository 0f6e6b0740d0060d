/*
 * Shows an image over a rectangular background, which can have rounded corners and a border, and
 * whose fill and border colors switch when the view is selected. Colors, border width and radii
 * are read once in init. The drawable is rebuilt from them on every layout pass and whenever
 * setTTBackgroundColor is called. Subclasses change the state colors by overriding
 * createBackgroundSelector and createStrokeSelector, using the protected ttBackgroundColor and
 * borderColor.
 */
package com.velrito.turnover.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.StateSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.velrito.turnover.R

/**
 * 图片
 *
 */
open class TurnoverImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatImageView(context, attrs, defStyleAttr) {

    private val borderWidth: Float
    private val cornerRadius: Float
    private val topLeftRadius: Float
    private val topRightRadius: Float
    private val bottomLeftRadius: Float
    private val bottomRightRadius: Float

    protected val borderColor: Int
    private val borderSelectedColor: Int

    protected var ttBackgroundColor: Int = 0
    private val backgroundSelectedColor: Int

    init {

        // All four colors default to the blue resource when their attributes are absent.
        val defColor = ContextCompat.getColor(context, R.color.blue)

        val array = context.obtainStyledAttributes(attrs, R.styleable.TurnoverImageView, defStyleAttr, 0)

        ttBackgroundColor = array.getColor(0, defColor)

        backgroundSelectedColor = array.getColor(1, defColor)

        borderColor = array.getColor(2, defColor)

        borderSelectedColor = array.getColor(3, defColor)

        borderWidth = array.getDimension(4, 0f)

        cornerRadius = array.getDimension(7, 0f)

        topLeftRadius = array.getDimension(8, 0f)
        topRightRadius = array.getDimension(9, 0f)
        bottomLeftRadius = array.getDimension(5, 0f)
        bottomRightRadius = array.getDimension(6, 0f)

        array.recycle()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // Runs after every layout pass, so each pass replaces the background with a fresh drawable
        // built from the current fields.
        setupStyle()
    }

    private fun setupStyle() {
        background = buildBackground()
    }

    private fun buildBackground(): Drawable {

        val drawable = GradientDrawable()
        drawable.gradientType = GradientDrawable.RECTANGLE
        drawable.setColor(createBackgroundSelector())

        if (borderWidth > 0) {
            // The width is truncated to whole pixels, so a 1.8px border draws 1px wide.
            drawable.setStroke(borderWidth.toInt(), createStrokeSelector())
        }

        // A uniform radius wins over the per-corner ones; if every radius is zero the corners stay
        // square.
        if (cornerRadius > 0) {
            drawable.cornerRadius = cornerRadius
        } else if (topLeftRadius > 0 || topRightRadius > 0 || bottomLeftRadius > 0 || bottomRightRadius > 0) {
            // GradientDrawable takes an x and a y radius per corner, in the order top-left,
            // top-right, bottom-right, bottom-left.
            drawable.cornerRadii = floatArrayOf(topLeftRadius, topLeftRadius, topRightRadius, topRightRadius, bottomRightRadius, bottomRightRadius, bottomLeftRadius, bottomLeftRadius)
        }

        return drawable
    }

    open fun createBackgroundSelector(): ColorStateList {
        return createSelector(ttBackgroundColor, backgroundSelectedColor)
    }

    open fun createStrokeSelector(): ColorStateList {
        return createSelector(borderColor, borderSelectedColor)
    }

    private fun createSelector(normal: Int, selected: Int): ColorStateList {
        // The selected entry comes first because the first matching state wins; otherwise the
        // wildcard supplies the normal color.
        val colors = intArrayOf(selected, normal)
        val states = arrayOfNulls<IntArray>(2)
        states[0] = intArrayOf(android.R.attr.state_selected)
        states[1] = StateSet.WILD_CARD
        return ColorStateList(states, colors)
    }

    fun setTTBackgroundColor(color: Int) {
        ttBackgroundColor = color

        // Rebuilds at once, so the new color shows without waiting for the next layout pass.
        setupStyle()
    }
}
