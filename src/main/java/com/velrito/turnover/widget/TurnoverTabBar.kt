/*
 * Draws a row of text tabs, read from a comma-separated attribute and centred horizontally above a
 * strip where a rounded indicator bar is painted. Once linked to a ViewPager2, each scroll
 * callback stores the current page and its offset in select and progress. setText then blends the
 * current and next tab's colour and size between the normal and selected values, and onDraw slides
 * the bar between their centres. Clicking a tab notifies viewClick first and then moves the linked
 * pager.
 */
package com.velrito.turnover.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue.COMPLEX_UNIT_PX
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.dip
import com.velrito.turnover.common.extension.repeatClickLock
import com.velrito.turnover.common.extension.sp
import kotlin.math.max

class TurnoverTabBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    var progress: Float = 0f //viewPager2滑动偏移量
    /**
     * Called with the tapped tab's index before the linked pager, if any, is moved.
     */
    var viewClick: ((index: Int) -> Unit)? = null
    private var viewPager: ViewPager2? = null
    private val tabs = ArrayList<String>()
    val views = ArrayList<TextView>()
    private var textColor = Color.BLACK
    private var textSelectColor = Color.BLACK
    private var textSize = context.sp(15).toFloat()
    private var textSelectSize = context.sp(15).toFloat()
    /**
     * -1 means no tab; init sets it to 0 when any tab exists, and after that it follows the
     * pager's scrolled position.
     */
    private var select = -1 //当前选择
    /**
     * Only grows, because onMeasure takes the max with its previous value across all passes; it is
     * also the y where the indicator strip begins.
     */
    private var tabMaxHeight = 0 //最高tab高度
    private var slideHeight = context.dip(20).toFloat() //滑动块区域高度
    private var slideBarHeight = context.dip(3).toFloat() //滑动块高度
    private var slideBarWidth = context.dip(15).toFloat() //滑动块宽度
    private var slideColor = ContextCompat.getColor(context, R.color.blue) //滑动块颜色
    private val paint = Paint()

    private var tabDistance = 0f

    init {
        // ViewGroups skip onDraw by default; without this the indicator bar would never be
        // painted.
        setWillNotDraw(false)
        val array = context.obtainStyledAttributes(attrs, R.styleable.TurnoverTabBar, defStyleAttr, 0)
        tabDistance = array.getDimension(2, 0f)
        slideBarWidth = array.getDimension(1, slideBarWidth)
        textColor = array.getColor(4, Color.BLACK)
        textSelectColor = array.getColor(3, Color.BLACK)
        textSize = array.getDimension(6, context.sp(15).toFloat())
        textSelectSize =
            array.getDimension(5, context.sp(15).toFloat())

        // Each comma-separated entry becomes one child TextView, kept in views in the same order
        // as tabs; a missing attribute leaves the bar empty.
        array.getString(0)?.split(",")?.forEach {
            tabs.add(it)
            TextView(context).apply {
                text = it
                layoutParams = ConstraintLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                setTextColor(textColor)
                setTextSize(COMPLEX_UNIT_PX, this@TurnoverTabBar.textSize)
                addView(this)
                views.add(this)
            }
        }
        if (views.size > 0) {
            select = 0
            views[0].setTextSize(COMPLEX_UNIT_PX, textSelectSize)
            views[0].setTextColor(textSelectColor)
        }
        array.recycle()

        paint.apply {
            color = slideColor
            style = Paint.Style.FILL
            isAntiAlias = true
        }

        /**
         * 点击事件
         */
        views.forEachIndexed { index, textView ->
            textView.setOnClickListener {
                it.repeatClickLock()
                // The callback runs before setCurrentItem, so it sees the index while the pager
                // still shows the old page.
                viewClick?.invoke(index)
                viewPager?.setCurrentItem(index)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        views.forEach {
            tabMaxHeight = max(tabMaxHeight, it.measuredHeight)
        }
        // Width is taken straight from the spec size; height is the tallest tab plus the indicator
        // strip.
        setMeasuredDimension(width, (tabMaxHeight + slideHeight).toInt())
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var width = 0f
        views.forEach {
            width += it.measuredWidth
        }
        // Example: widths 100 and 60 with a 20px gap and measuredWidth 400 give a row of 180, so
        // the tabs sit at 110..210 and 230..290.
        width += (views.size - 1) * tabDistance
        var start = (measuredWidth - width) / 2
        for (it in views) {
            val top = (tabMaxHeight - it.measuredHeight) / 2
            it.layout(start.toInt(), top, (start + it.measuredWidth).toInt(), top + it.measuredHeight)
            start += it.measuredWidth + tabDistance
        }
    }

    private fun setText() {
        views.forEach {
            it.setTextColor(textColor)
            it.setTextSize(COMPLEX_UNIT_PX, textSize)
        }
        // The current tab fades from selected toward normal as progress grows, while the next one
        // fades the other way; with sizes 18 and 15 at progress 0.25 they get 17.25 and 15.75.
        if (views.isNotEmpty() && select != -1) {
            views[select].setTextColor(getSelectColor())
            views[select].setTextSize(COMPLEX_UNIT_PX, getSelectSize())
            if (select != views.size - 1 && views.size != 1) {
                views[select + 1].setTextColor(getUnSelectColor())
                views[select + 1].setTextSize(COMPLEX_UNIT_PX, getUnSelectSize())
            }
        }
    }

    private fun getSelectSize(): Float {
        return textSelectSize * (1 - progress) + textSize * progress
    }

    private fun getUnSelectSize(): Float {
        return textSelectSize * progress + textSize * (1 - progress)
    }

    private fun getSelectColor(): Int {
        // Each channel is blended linearly and truncated, so red 255 and 0 at progress 0.5 give
        // 127; Color.rgb returns an opaque colour.
        val r = Color.red(textSelectColor) * (1 - progress) + Color.red(textColor) * progress
        val g = Color.green(textSelectColor) * (1 - progress) + Color.green(textColor) * progress
        val b = Color.blue(textSelectColor) * (1 - progress) + Color.blue(textColor) * progress
        return Color.rgb(r.toInt(), g.toInt(), b.toInt())
    }

    private fun getUnSelectColor(): Int {
        val r = Color.red(textSelectColor) * progress + Color.red(textColor) * (1 - progress)
        val g = Color.green(textSelectColor) * progress + Color.green(textColor) * (1 - progress)
        val b = Color.blue(textSelectColor) * progress + Color.blue(textColor) * (1 - progress)
        return Color.rgb(r.toInt(), g.toInt(), b.toInt())
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (views.isNotEmpty() && select != -1) {
            val from = views[select]
            // Distance between the centres of the current and next tab: widths 100 and 60 with a
            // 20px gap give 50 + 20 + 30 = 100. The last tab gets 0, so the bar stays under it.
            val targetWidth = if (select != views.size - 1 && views.size != 1) {
                val to = views[select + 1]
                ((from.measuredWidth + tabDistance) + ((to.measuredWidth / 2) - (slideBarWidth / 2)) - ((from.measuredWidth / 2) - (slideBarWidth / 2)))
            } else 0f
            // Starts centred under the current tab and moves by progress times that distance
            // toward the next one.
            val startLeft = from.left + (from.measuredWidth - slideBarWidth) / 2 + targetWidth * progress
            // Centres the bar vertically within the strip below the tallest tab.
            val startTop = tabMaxHeight + (slideHeight - slideBarHeight) / 2
            canvas?.drawRoundRect(
                startLeft, startTop, startLeft + slideBarWidth, startTop + slideBarHeight, 5f, 5f, paint
            )
        }
    }

    fun setupWithViewPager2(viewpager: ViewPager2) {
        viewPager = viewpager
        viewpager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // position is the leftmost visible page and positionOffset runs from 0 toward 1 as
                // the next page slides in, so they map directly onto select and progress.
                select = position
                progress = positionOffset
                setText()
                invalidate()
            }

            override fun onPageSelected(position: Int) {}
        })
    }
}
