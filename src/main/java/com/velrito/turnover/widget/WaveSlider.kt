/*
 * A waveform view that draws a row of rounded vertical bars, then a thin gradient thumb line at a
 * progress fraction, then a rectangle in coverColor over everything to the right of the thumb.
 * onMeasure forces the width to the total of bars and gaps, so the count given to setupWaves sets
 * the width. When sliding is enabled, touches are split into taps and horizontal drags using the
 * touch slop. The sliding delegate reports the start and end of a drag, and drags set a progress
 * clamped to 0.001..0.999.
 */
package com.velrito.turnover.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.dip
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.properties.Delegates
import kotlin.random.Random

class WaveSlider @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {
    // region 字段
    companion object {
        private const val COVER_THUMB_V_COLOR_POS1 = 0.0f
        private const val COVER_THUMB_V_COLOR_POS2 = 0.5f
        private const val COVER_THUMB_V_COLOR_POS3 = 1.0f

        /**
         * Drags stay strictly inside 0..1 because onDraw draws the thumb and cover only for values
         * in that open interval.
         */
        private const val PROGRESS_MIN = 0.001f
        private const val PROGRESS_MAX = 0.999f
    }

    private var listener: WaveSlideListener? = null

    /**
     * A 0..1 fraction of the view width.
     */
    private var progress: Float = 0.0f

    private var slideEnabled: Boolean = false

    private val waveHeights = ArrayList<Float>()

    private val thumbWidth = dip(1).toFloat()
    private val waveMinCount: Int // Min wave count. Max wave count.
    private val waveMaxCount: Int
    private val waveWidth: Float // Fixed wave width.
    private val waveMinHeight: Float // Min wave height.
    private val waveSpacing: Float // Wave gap size.
    private var waveColor: Int // Wave color before regions.
    private var coverColor: Int // Wave color after regions (background).

    /**
     * Starts at waveMaxCount with random heights and is replaced by the list size in setupWaves.
     */
    private var waveCount: Int

    private val paint = Paint()

    /**
     * Listeners fire only on a real transition, and onSlideStop receives the progress in effect at
     * release.
     */
    private var sliding: Boolean by Delegates.observable(false) { _, old, new ->
        if (old != new) {
            if (new) {
                listener?.onSlideStart()
            } else {
                listener?.onSlideStop(progress)
            }
        }
    }
    private var initialDownX = 0.0f
    private var initialDownY = 0.0f
    private val slop = ViewConfiguration.get(context).scaledTouchSlop

    /**
     * Returns a pixel height from dip(6) inclusive up to dip(16) exclusive.
     */
    private fun randomWaveHeight(): Float {
        // Random wave height if no segment.
        return Random.nextInt(dip(6), dip(16)).toFloat()
    }

    // endregion

    // region 构造函数
    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.WaveSlider, defStyleAttr, 0)
        // Get attribute raw value.
        waveMinCount = array.getInteger(R.styleable.WaveSlider_minWaveCount, 0)
        waveMaxCount = array.getInteger(R.styleable.WaveSlider_maxWaveCount, 0)
        waveWidth = array.getDimension(R.styleable.WaveSlider_waveWidth, 0f)
        waveMinHeight = array.getDimension(R.styleable.WaveSlider_waveHeightRange, 0f)
        waveSpacing = array.getDimension(R.styleable.WaveSlider_waveSpacing, 0f)
        waveColor = array.getColor(R.styleable.WaveSlider_waveColor, Color.WHITE)
        coverColor = array.getColor(R.styleable.WaveSlider_coverColor, Color.WHITE)
        array.recycle()

        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL

        // Initialize wave segments.
        waveCount = waveMaxCount
        for (i in 0 until waveCount) {
            waveHeights.add(randomWaveHeight())
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Example: waveWidth 4, waveSpacing 2 and 10 bars give 58 px.
        val totalWaveWidth = when(waveCount) {
            0 -> 0f
            else -> waveWidth * waveCount + waveSpacing * (waveCount - 1)
        }
        // The width is always exact whatever the parent offers; the height spec passes through
        // unchanged.
        super.onMeasure(MeasureSpec.makeMeasureSpec(totalWaveWidth.toInt(), MeasureSpec.EXACTLY), heightMeasureSpec)
    }

    // endregion

    // region 绘制和绘图

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        if (canvas != null) {
            drawTrack(canvas)
            if (progress > 0.0f && progress < 1.0f) {
                // Example: width 200 and progress 0.5 put the line centre at 100. With a 2 px
                // thumb, the thumb is drawn at 101 and the cover starts at 102.
                val thumbLineCenterX = width * progress
                drawThumb(canvas, thumbLineCenterX + thumbWidth / 2)
                drawCover(canvas, thumbLineCenterX + thumbWidth / 1)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Returning false when disabled leaves the whole gesture to other views.
        if (!slideEnabled) return false

        when(event?.action) {
            MotionEvent.ACTION_DOWN -> {
                initialDownX = event.x
                initialDownY = event.y
                // Stops the parent from stealing the gesture before this view decides whether it
                // is a drag.
                parent.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                if (sliding) {
                    // Example: width 200 and x -10 give 0.001; x 250 gives 0.999.
                    setProgress(min(PROGRESS_MAX, max(PROGRESS_MIN, event.x / width)))
                } else {
                    val moveDX = abs(event.x - initialDownX)
                    val moveDY = abs(event.y - initialDownY)
                    // Example: slop 16 and dx 20 start a slide when dy is 9 but not when dy is 10.
                    if (moveDX > slop && moveDY < moveDX / 2) {
                        sliding = true
                    }
                }
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                // A cancel or release with no slide counts as a click.
                if (!sliding) listener?.onClick()
                sliding = false
                parent.requestDisallowInterceptTouchEvent(false)
            }
        }
        return true
    }

    private fun drawTrack(canvas: Canvas) {
        paint.color = waveColor
        paint.strokeWidth = waveWidth
        paint.strokeCap = Paint.Cap.ROUND
        paint.shader = null

        waveHeights.forEachIndexed { i, h ->
            val x = (waveWidth + waveSpacing) * i + paint.strokeWidth / 2
            // Each bar is centred vertically, with h / 2 above and below the middle.
            val y1 = (this.height - h) / 2.0f
            val y2 = this.height - y1
            canvas.drawLine(x, y1, x, y2, paint)
        }
    }

    private fun drawThumb(canvas: Canvas, thumbLineCenterX: Float) {
        paint.color = waveColor
        paint.strokeWidth = thumbWidth
        paint.strokeCap = Paint.Cap.SQUARE
        // The vertical gradient is coverColor at the top and bottom and waveColor in the middle.
        paint.shader = LinearGradient(0.0f, 0.0f, 0.0f, this.height.toFloat(),
                intArrayOf(coverColor, waveColor, coverColor),
                floatArrayOf(COVER_THUMB_V_COLOR_POS1, COVER_THUMB_V_COLOR_POS2, COVER_THUMB_V_COLOR_POS3),
                Shader.TileMode.CLAMP)

        // Keeps the whole line inside the right edge.
        val pinnedThumbLineCenterX = min(this.width - thumbWidth / 2, thumbLineCenterX)
        canvas.drawLine(pinnedThumbLineCenterX, 0.0f, pinnedThumbLineCenterX, this.height.toFloat(), paint)
    }

    private fun drawCover(canvas: Canvas, coverLeft: Float) {
        paint.color = coverColor
        paint.strokeCap = Paint.Cap.SQUARE
        paint.shader = null
        // Painted over the bars, so everything right of the thumb shows in coverColor.
        canvas.drawRect(coverLeft, 0.0f, this.width.toFloat(), this.height.toFloat(), paint)
    }

    // endregion

    // region 控制和数据绑定
    fun setupWaves(array: List<Float>, wave: Int, cover: Int) {
        // Replaces the heights and colors, then requests layout, because the width follows the bar
        // count.
        waveCount = array.size
        waveColor = wave
        coverColor = cover
        waveHeights.clear()
        array.forEach {
            waveHeights.add(it)
        }
        requestLayout()
    }

    /**
     * Takes a 0..1 fraction without clamping; values of 0 or 1 and beyond hide the thumb and
     * cover.
     */
    fun setProgress(progress: Float) {
        this.progress = progress
        invalidate()
    }

    fun setSlideEnabled(enabled: Boolean) {
        slideEnabled = enabled
    }

    fun setWaveSlideListener(listener: WaveSlideListener) {
        this.listener = listener
    }

    // endregion

    interface WaveSlideListener {
        fun onSlideStart()
        fun onSlideStop(progress: Float)
        fun onClick()
    }
}
