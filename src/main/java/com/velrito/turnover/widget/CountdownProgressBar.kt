/*
 * Draws a ring in insideColor and, over it, a progressColor arc that sweeps progress/progressMax
 * of a full turn, with an optional percentage label in the centre. Attribute values override the
 * dip/sp defaults in init. onMeasure can recompute outsideRadius from an exact size and clears
 * rectF so the next onDraw rebuilds the arc bounds. One shared Paint is reconfigured on each draw,
 * in order, for the ring, the arc and the text.
 */
package com.velrito.turnover.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.velrito.turnover.R
import com.velrito.turnover.common.extension.dip
import com.velrito.turnover.common.extension.sp

class CountdownProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    private lateinit var mPaint: Paint

    // 圆的半径
    private var outsideRadius = context.dip(60f)

    // 圆的颜色
    private var insideColor = ContextCompat.getColor(context, R.color.gray)

    // 圆弧的颜色
    private var progressColor = ContextCompat.getColor(context, R.color.blue)

    // 圆弧的宽度
    private var progressWidth = context.dip(2f)

    /**
     * Cached arc bounds; null means onDraw must compute them again from the current width and
     * outsideRadius.
     */
    private var rectF: RectF? = null

    // 进度文本颜色
    private var progressTextColor = ContextCompat.getColor(context, R.color.colorSubtitle)

    // 进度文本大小
    private var progressTextSize: Float = context.sp(12).toFloat()

    /**
     * Any change triggers a redraw; the value is not clamped to 0..progressMax.
     */
    var progress = 0
        set(value) {
            field = value
            invalidate()
        }

    // 最大进度
    var progressMax = 100

    // 圆弧起始角度
    private var direction = 270f

    // 将要显示的文本
    private var progressText = ""

    // 文本的宽和高
    private var textRect = Rect()

    // 文本基准线位置
    private var textBaseLine = 0

    /**
     * 方向，0 为顺时针，其他为逆时针
     */
    private var orientation = 0

    // 是否显示进度文字
    private var progressTextShow = false

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.CountdownProgressBar,
            defStyleAttr, 0)
        try {
            outsideRadius = array.getDimension(R.styleable.CountdownProgressBar_outside_radius,
                outsideRadius)
            insideColor = array.getColor(R.styleable.CountdownProgressBar_inside_color,
                insideColor)
            progressColor = array.getColor(R.styleable.CountdownProgressBar_progress_color,
                progressColor)
            progressWidth = array.getDimension(R.styleable.CountdownProgressBar_progress_width,
                progressWidth)
            progressTextShow = array.getBoolean(
                R.styleable.CountdownProgressBar_progress_text_show, progressTextShow)
            progressTextColor = array.getColor(
                R.styleable.CountdownProgressBar_progress_text_color, progressTextColor)
            progressTextSize = array.getDimension(
                R.styleable.CountdownProgressBar_progress_text_size, progressTextSize)
            // This goes through the progress setter, so it also calls invalidate during
            // construction.
            progress =
                array.getInteger(R.styleable.CountdownProgressBar_progress, progress)
            progressMax =
                array.getInteger(R.styleable.CountdownProgressBar_progress_max, progressMax)
            direction = array.getFloat(R.styleable.CountdownProgressBar_direction, direction)
            orientation =
                array.getInteger(R.styleable.CountdownProgressBar_orientation, orientation)
        } finally {
            array.recycle()
        }

        mPaint = Paint()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With an exact width, the radius is set so the stroke's outer edge meets the bounds:
        // 124px wide with a 4px stroke gives radius 60. Every other mode, AT_MOST included, sizes
        // the view from the radius instead.
        val mWidth: Int = when (MeasureSpec.getMode(widthMeasureSpec)) {
            MeasureSpec.EXACTLY -> {
                outsideRadius = ((MeasureSpec.getSize(widthMeasureSpec) - progressWidth) / 2)
                MeasureSpec.getSize(widthMeasureSpec)
            }
            else -> {
                (2 * outsideRadius + progressWidth).toInt()
            }
        }

        val mHeight: Int = when (MeasureSpec.getMode(heightMeasureSpec)) {
            MeasureSpec.EXACTLY -> {
                // The height is handled after the width, so when both are exact the height decides
                // the final radius.
                outsideRadius = ((MeasureSpec.getSize(heightMeasureSpec) - progressWidth) / 2)
                MeasureSpec.getSize(heightMeasureSpec)
            }
            else -> {
                (2 * outsideRadius + progressWidth).toInt()
            }
        }
        setMeasuredDimension(mWidth, mHeight)
        // Forces onDraw to recompute the arc bounds, because outsideRadius or width may have
        // changed.
        rectF = null
    }

    override fun onDraw(canvas: Canvas?) {
        mPaint.color = insideColor
        mPaint.style = Paint.Style.STROKE
        mPaint.strokeWidth = progressWidth
        mPaint.isAntiAlias = true

        // Both centre coordinates use width/2, so the ring is centred vertically only when the
        // view is square.
        canvas?.drawCircle((width / 2).toFloat(), (width / 2).toFloat(), outsideRadius, mPaint)

        mPaint.color = progressColor

        // The arc bounds are computed on the first draw after each measure and reused afterwards.
        if (rectF == null) {
            // The bounds use the same centre as the ring. Width 124 with radius 60 gives
            // (2,2)-(122,122); width/2 is integer division, so 125 also gives a centre of 62.
            rectF = RectF(width / 2 - outsideRadius, width / 2 - outsideRadius,
                width / 2 + outsideRadius, width / 2 + outsideRadius)
            // 确定位置
        }

        // 第二个参数： 从哪里开始画
        // 第三个参数： 画多大范围
        // 第四个参数： 画不画圆的中心
        // 第五个参数：画笔
        canvas?.drawArc(rectF!!, direction, getSweepAngle(), false, mPaint)

        if (progressTextShow) {
            mPaint.color = progressTextColor
            mPaint.style = Paint.Style.FILL
            mPaint.textSize = progressTextSize
            mPaint.strokeWidth = 0f
            progressText = getProgressText()
            mPaint.getTextBounds(progressText, 0, progressText.count(), textRect)
            // Centres the font's top-to-bottom span vertically: (H - (bottom - top))/2 - top. With
            // H=124, top=-12 and bottom=3, that is (124-15)/2 + 12 = 54 + 12 = 66.
            textBaseLine =
                (measuredHeight - mPaint.fontMetricsInt.bottom + mPaint.fontMetricsInt.top) / 2 - mPaint.fontMetricsInt.top
            // The horizontal start is half the measured text-bounds width left of centre.
            canvas?.drawText(progressText, (measuredWidth / 2 - textRect.width() / 2).toFloat(),
                textBaseLine.toFloat(), mPaint)
        }
    }

    /**
     * 获取角度
     */
    private fun getSweepAngle(): Float {
        // Orientation 0 gives a positive sweep, which drawArc draws clockwise; any other value
        // sweeps counter-clockwise. For example, 25/100 gives 90 degrees, or -90 when orientation
        // is nonzero.
        return progress / progressMax.toFloat() * (if (orientation == 0) 360 else -360)
    }

    /**
     * 获取显示的文本
     */
    private fun getProgressText(): String {
        // Integer division truncates the percentage, so progress 1 with max 3 shows "33%".
        val percent = progress * 100 / progressMax
        return "$percent%"
    }
}
