/*
 * Draws an image clipped to a rounded rectangle and gives it a GradientDrawable background with
 * matching corner radii and an optional border. The corner radii and border settings are read from
 * attributes once, in init, and init then builds the background. setCornerRadius changes all four
 * radii and rebuilds the background. onDraw rebuilds the clip path from the current fields on
 * every draw. The border color comes from a ColorStateList, so it changes with the view's selected
 * state.
 */
package com.velrito.turnover.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Path
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.StateSet

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.velrito.turnover.R

class CornerImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * Turns on anti-aliasing and bitmap filtering for the canvas. onDraw sets it only while
     * clipping and clears it before super.onDraw draws the image.
     */
    private val flagsDrawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    private val path = Path()

    private val transparent = ContextCompat.getColor(context, R.color.transparent)
    private val blue = ContextCompat.getColor(context, R.color.blue)

    private var topLeftRadius = 0f
    private var topRightRadius = 0f
    private var bottomLeftRadius = 0f
    private var bottomRightRadius = 0f
    private var borderWidth = 0f
    private var borderColor = 0
    private var borderSelectedColor = 0

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.CornerImageView, defStyleAttr, 0)
        topLeftRadius = array.getDimension(R.styleable.CornerImageView_cornerTopLeftRadius, 0f)
        topRightRadius = array.getDimension(R.styleable.CornerImageView_cornerTopRightRadius, 0f)
        bottomLeftRadius = array.getDimension(R.styleable.CornerImageView_cornerBottomLeftRadius, 0f)
        bottomRightRadius = array.getDimension(R.styleable.CornerImageView_cornerBottomRightRadius, 0f)
        // A nonzero cornerRadius overrides every per-corner attribute. For example,
        // cornerTopLeftRadius=4dp with cornerRadius=8dp gives 8dp on all four corners.
        val radius = array.getDimension(R.styleable.CornerImageView_cornerRadius, 0f)
        borderWidth = array.getDimension(R.styleable.CornerImageView_cornerBorderWidth, 0f)
        borderColor = array.getColor(R.styleable.CornerImageView_cornerBorderColor, transparent)
        borderSelectedColor = array.getColor(R.styleable.CornerImageView_cornerBorderSelectedColor, blue)
        array.recycle()
        if (radius != 0f) {
            topLeftRadius = radius
            topRightRadius = radius
            bottomLeftRadius = radius
            bottomRightRadius = radius
        }
        // 重新生成圆角背景
        background = buildBackground()
    }

    override fun onDraw(canvas: Canvas?) {
        canvas?.drawFilter = flagsDrawFilter

        // 裁剪画布
        path.reset()
        // The clip is inset by borderWidth on each side so the background stroke stays visible
        // around the image. For example, a 100x100 view with borderWidth 2 clips to (2,2)-(98,98).
        // The radii array holds x/y pairs in the order top-left, top-right, bottom-right,
        // bottom-left.
        path.addRoundRect(borderWidth + 0, borderWidth + 0, (width - borderWidth),
            (height - borderWidth), floatArrayOf(topLeftRadius, topLeftRadius, topRightRadius,
            topRightRadius, bottomRightRadius, bottomRightRadius, bottomLeftRadius,
            bottomLeftRadius), Path.Direction.CW)
        canvas?.clipPath(path)

        canvas?.drawFilter = null

        super.onDraw(canvas)
    }

    /**
     * Sets one radius on all four corners and rebuilds the background so the stroke follows the
     * new corners. The clip picks up the new radii on the next draw.
     */
    fun setCornerRadius(radius: Float) {
        topLeftRadius = radius
        topRightRadius = radius
        bottomLeftRadius = radius
        bottomRightRadius = radius
        // 重新生成圆角背景
        background = buildBackground()
    }

    override fun onLayout(change: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(change, left, top, right, bottom)
    }

    private fun buildBackground(): Drawable {
        val drawable = GradientDrawable()
        drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT)

        if (borderWidth > 0) {
            // The fraction is dropped before doubling, so a borderWidth of 2.5px gives a 4px
            // stroke. The image clip at borderWidth covers part of the stroke.
            drawable.setStroke(borderWidth.toInt() * 2, createStrokeSelector())
        }

        // Corner radii are applied only if at least one is positive; otherwise the background
        // keeps square corners.
        if (topLeftRadius > 0 || topRightRadius > 0 || bottomLeftRadius > 0 || bottomRightRadius > 0) {
            drawable.cornerRadii = floatArrayOf(topLeftRadius, topLeftRadius,
                topRightRadius, topRightRadius,
                bottomRightRadius, bottomRightRadius,
                bottomLeftRadius, bottomLeftRadius) // 设置四个角的半径
        }
        return drawable
    }

    /**
     * 边框 selector
     */
    fun createStrokeSelector(): ColorStateList {
        return createSelector(borderColor, borderSelectedColor)
    }

    /**
     * 生成 Selector
     *
     * @param normal   正常
     * @param selected 选中
     * @return selector
     */
    private fun createSelector(normal: Int, selected: Int): ColorStateList {
        // ColorStateList uses the first state set that matches. WILD_CARD matches every state, so
        // the selected entry has to come before it or it would never be used.
        val colors = intArrayOf(selected, normal)
        val states = arrayOf(intArrayOf(android.R.attr.state_selected), StateSet.WILD_CARD)
        return ColorStateList(states, colors)
    }
}
