/*
 * Text view whose background and text colours are rebuilt from XML attributes on every layout
 * pass: a GradientDrawable with an optional stroke and rounded corners, and colour state lists
 * that switch to the selected colours when the view is selected. The three open create*Selector
 * methods let subclasses supply other colour lists, which buildBackground and setupStyle pick up.
 * The two setters change the stored background colour or corner radii and rebuild the drawable at
 * once instead of waiting for layout.
 */
package com.velrito.turnover.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.StateSet
import android.view.Gravity.CENTER
import android.view.Gravity.START
import android.view.Gravity.TOP
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.velrito.turnover.R

/**
 * 此控件主要用于更改背景色
 */
open class TurnoverTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    protected val textColor: Int
    private val textSelectedColor: Int
    /**
     * The only mutable colour, changed through setTTBackgroundColor; subclasses can read it.
     */
    protected var ttBackgroundColor: Int//背景色
    private val backgroundSelectedColor: Int//背景选中色
    protected val borderColor: Int//边框
    private val borderSelectedColor: Int//边框选中色
    private val borderWidth: Float//边框宽度
    private val cornerRadius: Float//控制圆角大小
    /**
     * Mutable so setTTCornerRadius can replace them; each is in pixels as returned by
     * getDimension.
     */
    private var topLeftRadius: Float//左上
    private var topRightRadius: Float//右上
    private var bottomLeftRadius: Float//左下
    private var bottomRightRadius: Float//右下

    init {
        val color = ContextCompat.getColor(context, R.color.blue)
        // 控制属性
        val array = context.obtainStyledAttributes(attrs, R.styleable.TurnoverTextView, defStyleAttr, 0)

        // 文本默认颜色
        textColor = array.getColor(R.styleable.TurnoverTextView_text_color, -0X1)
        // 文本选中颜色
        textSelectedColor = array.getColor(R.styleable.TurnoverTextView_text_select_color, -0X1)

        // 背景颜色
        ttBackgroundColor = array.getColor(R.styleable.TurnoverTextView_background_color, color)
        // 背景选中颜色
        backgroundSelectedColor = array.getColor(R.styleable.TurnoverTextView_background_select_color, color)

        // 边框颜色
        borderColor = array.getColor(R.styleable.TurnoverTextView_border_color, color)

        // 边框选中颜色
        borderSelectedColor = array.getColor(R.styleable.TurnoverTextView_border_select_color, color)

        // 边框宽度
        borderWidth = array.getDimension(R.styleable.TurnoverTextView_border_width, 0f)

        // 控制圆角大小
        cornerRadius = array.getDimension(R.styleable.TurnoverTextView_corner_radius, 0f)
        // Top Left
        topLeftRadius = array.getDimension(R.styleable.TurnoverTextView_top_left_radius, 0f)
        // Top Right
        topRightRadius = array.getDimension(R.styleable.TurnoverTextView_top_right_radius, 0f)
        // Bottom Left
        bottomLeftRadius = array.getDimension(R.styleable.TurnoverTextView_bottom_left_radius, 0f)
        // BottomRight
        bottomRightRadius = array.getDimension(R.styleable.TurnoverTextView_bottom_right_radius, 0f)

        array.recycle()

        // 默认对齐方式时文字居中
        if (gravity == START or TOP) {
            // START or TOP is TextView's default gravity, so only views without an explicit
            // gravity get centred.
            gravity = CENTER
        }
        // Drops the extra space the font adds above and below the text, so the centred text sits
        // at the visual centre.
        includeFontPadding = false
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Runs on every layout, so a background or text colour set from outside through
        // setBackground or setTextColor is replaced at the next layout.
        setupStyle()
    }

    private fun setupStyle() {
        background = buildBackground()
        setTextColor(createTextSelector())
    }

    private fun buildBackground(): Drawable {
        val background = GradientDrawable()
        background.gradientType = GradientDrawable.LINEAR_GRADIENT
        // 设置背景颜色
        background.setColor(createBackgroundSelector())
        if (borderWidth > 0) {
            // Stroke width is truncated to whole pixels; a width of 0 draws no border.
            background.setStroke(borderWidth.toInt(), createStrokeSelector())
        }

        // A positive cornerRadius wins over the four corner values; if neither is set, the corners
        // stay square.
        if (cornerRadius > 0) {
            background.cornerRadius = cornerRadius
        } else if (topLeftRadius > 0 || topRightRadius > 0 || bottomLeftRadius > 0 || bottomRightRadius > 0) {
            // GradientDrawable reads the radii as x/y pairs clockwise from top-left, which is why
            // bottom-right comes before bottom-left.
            val outerRadii = floatArrayOf(
                topLeftRadius, topLeftRadius,  // TopLeft
                topRightRadius, topRightRadius,  // TopRight
                bottomRightRadius, bottomRightRadius,  // BottomRight
                bottomLeftRadius, bottomLeftRadius // BottomLeft
            )
            background.cornerRadii = outerRadii
        }
        return background
    }

    /**
     * 创建 文字选择器
     */
    open fun createTextSelector(): ColorStateList {
        return createSelector(textColor, textSelectedColor)
    }

    /**
     * 创建 背景选择器
     */
    open fun createBackgroundSelector(): ColorStateList {
        return createSelector(ttBackgroundColor, backgroundSelectedColor)
    }

    /**
     * 创建 边框选择器
     */
    open fun createStrokeSelector(): ColorStateList {
        return createSelector(borderColor, borderSelectedColor)
    }

    /**
     * State lists pick the first matching entry, so the selected state must come before the
     * wildcard that matches everything, leaving normal as the fallback.
     */
    private fun createSelector(normal: Int, selected: Int): ColorStateList {
        val colors = intArrayOf(selected, normal)
        val states =
            arrayOf(intArrayOf(android.R.attr.state_selected), StateSet.WILD_CARD)
        return ColorStateList(states, colors)
    }

    /**
     * Set TurnoverTextView background color and refresh
     *
     * @param color new background color
     */
    fun setTTBackgroundColor(color: Int) {
        ttBackgroundColor = color
        // Rebuilds only the background; the text colours keep their current list.
        background = buildBackground()
    }

    /**
     * Set TurnoverTextView cornerRadius and refresh
     *
     * @param topLeft new topLeftRadius
     * @param topRight new topRightRadius
     * @param bottomLeft new bottomLeftRadius
     * @param bottomRight new bottomRightRadius
     */
    fun setTTCornerRadius(
        topLeft: Float,
        topRight: Float,
        bottomLeft: Float, bottomRight: Float
    ) {
        this.topLeftRadius = topLeft
        this.topRightRadius = topRight
        this.bottomLeftRadius = bottomLeft
        this.bottomRightRadius = bottomRight
        // If cornerRadius from XML is positive, these values are stored but not visible, since
        // buildBackground checks cornerRadius first.
        background = buildBackground()
    }
}
