/*
 * Draws a round capture button: a white disc, an optional bitmap centred in it, and a blue ring
 * whose sweep follows the shared process value. A touch down stamps timeDown and, when long press
 * is enabled, starts longAnimator, which begins moving only after a one second start delay. onDraw
 * turns a press held past that delay into a long-click start. A release within the delay counts as
 * a click and may start clickAnimator instead. Both animators report their end through cancel,
 * which fires the matching listener callbacks and clears the ring.
 */
package com.velrito.turnover.widget.camera

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.graphics.drawable.toBitmap
import com.velrito.turnover.R
import kotlin.math.pow
import kotlin.math.sqrt

class CameraButton @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private val paint = Paint()
    /**
     * Taken from the drawable at attribute index 0; when it is null, the centre stays empty.
     */
    var bitmap: Bitmap? = null

    /**
     * Scale applied to the inscribed square in onMeasure; attribute index 1, where the default 1
     * fills the whole square.
     */
    var imageSize = 0f

    /**
     * Built in onMeasure and dereferenced with !! in onDraw, so a bitmap is drawn only after a
     * measure pass.
     */
    var rectDst: RectF? = null
    /**
     * Covers the whole bitmap, so it is scaled into rectDst without cropping.
     */
    var rectSrc: Rect? = null
    /**
     * Milliseconds; init sets 31000 (the delay plus thirty seconds), and setMaxTime replaces it
     * with the given value.
     */
    private var maxTime = 0L

    /**
     * Press length in ms that separates a click (shorter) from a long press; it is also the long
     * animator's start delay.
     */
    private val threshold = 1000L
    /**
     * True from the long-click start callback in onDraw until cancel reports the end, so each
     * callback fires once per press.
     */
    private var longClick = false
    private var longClickEnable = false
    private var clickAnimateEnable = false

    /**
     * Fraction 0..1 written by whichever animator is running and read by both arc draws in onDraw.
     */
    var process = 0F
    /**
     * Its end and cancel listeners both call cancel(true); cancelling a running animator triggers
     * both, and the second call finds longClick already false.
     */
    private val longAnimator = ObjectAnimator.ofFloat(0F, 1F).apply {
        duration = maxTime
        startDelay = threshold
        addUpdateListener {
            process = it.animatedFraction
            invalidate()
        }
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                cancel(true)
            }

            override fun onAnimationCancel(animation: Animator) {
                cancel(true)
            }

            override fun onAnimationStart(animation: Animator) {
            }

        })
    }

    /**
     * Its duration is set only by setMaxTime; until then the ValueAnimator default applies.
     */
    var clickAnimator: ValueAnimator = ObjectAnimator.ofFloat(0F, 1F).apply {
        addUpdateListener {
            process = it.animatedFraction
            invalidate()
        }
        addListener(object : Animator.AnimatorListener {
            // Keeps cancel(false) from running twice, since cancelling fires onAnimationCancel and
            // then onAnimationEnd; it is cleared on each start.
            private var ended = false

            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                if (!ended) {
                    ended = true
                    cancel(false)
                }
            }

            override fun onAnimationCancel(animation: Animator) {
                if (!ended) {
                    ended = true
                    cancel(false)
                }
            }

            override fun onAnimationStart(animation: Animator) {
                ended = false
            }

        })
    }
    /**
     * Wall-clock time of the last ACTION_DOWN, reset to 0 after a release.
     */
    var timeDown = 0L

    init {
        paint.isAntiAlias = true
        context.obtainStyledAttributes(attrs, R.styleable.CameraButton, defStyleAttr, 0).run {
            val bitmapDrawable = getDrawable(0)

            imageSize = getFloat(1, 1F)
            bitmap = bitmapDrawable?.toBitmap()
            bitmap?.run {
                rectSrc = Rect(0, 0, width, height)
            }
            recycle()
        }
        // Gives 31000 ms until setMaxTime is called.
        maxTime = threshold + (1000 * 30)
        longAnimator.duration = maxTime
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
                MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec)
        )
        // Computed on every measure so the rectangle follows size changes.
        run {
            // 图片区域：圆的内接正方形，按 imageSize 缩放
            val bitmapRadius = (measuredWidth / 2F - 5).let {
                sqrt(it.pow(2).toFloat() + it.pow(2).toFloat())
            } * imageSize
            // Example: width 200 gives r = 95, and sqrt(95² + 95²) ≈ 134.4 is the side of the
            // square inscribed in that circle; with imageSize 1, half ≈ 67.2, so rectDst spans
            // about 32.8..167.2 horizontally.
            val half = bitmapRadius / 2
            rectDst = RectF(
                    measuredWidth / 2 - half,
                    measuredHeight / 2 - half,
                    measuredWidth / 2 + half,
                    measuredHeight / 2 + half
            )
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.color = Color.WHITE
        paint.style = Paint.Style.FILL
        paint.strokeWidth = 0F
        // The radius is inset 5 px, half of the 10 px ring stroke set below, so the ring drawn on
        // the same circle ends exactly at the view edge.
        canvas.drawCircle(measuredWidth / 2F, measuredHeight / 2F, measuredWidth / 2F - 5, paint)
        paint.color = Color.BLUE
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 10F
        bitmap?.run {
            canvas.drawBitmap(bitmap!!, rectSrc, rectDst!!, paint)
        }
        if (longClickEnable) {
            // The long-click start is detected during drawing: the animator invalidates only after
            // its one second delay, and the first draw past threshold fires the callback once.
            if (System.currentTimeMillis() - timeDown > threshold && longAnimator.isStarted && !longClick) {
                listener?.onCameraButtonLongClickStart()
                longClick = true
            }
            // Starts at 12 o'clock (-90°) and sweeps clockwise, so a process of 0.25 draws a
            // quarter ring.
            canvas.drawArc(5F, 5F, measuredWidth - 5F, measuredHeight - 5F, -90F, (process * 360), false, paint)
        }
        if (clickAnimateEnable) {
            // With both flags set, the same arc is drawn twice from the shared process.
            canvas.drawArc(5F, 5F, measuredWidth - 5F, measuredHeight - 5F, -90F, (process * 360), false, paint)
        }
    }

    //动画结束或取消
    private fun cancel(isLong: Boolean) {
        // isLeft tells which animator ended. The click-animation end is reported only when long
        // press is off, so with both modes enabled it never reaches the listener.
        if (longClick) {
            listener?.onCameraButtonLongClickEnd()
            longClick = false
        }
        if (!isLong && !longClickEnable && clickAnimateEnable) {
            listener?.onCameraButtonClickAnimateEnd()
        }
        // Clearing process empties the ring on the next draw.
        process = 0F
        invalidate()
    }

    /**
     * 是否可以长按
     */
    fun setLongClickEnable(enable: Boolean) {
        longClickEnable = enable
    }

    /**
     * 是否有点击动画
     */
    fun setClickAnimate(enable: Boolean) {
        clickAnimateEnable = enable
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                timeDown = System.currentTimeMillis()
                if (longClickEnable) {
                    // During the start delay the animator counts as started but sends no updates.
                    longAnimator.start()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // On a second tap while the click animation runs, that animation is cancelled. The
                // early return skips resetting timeDown.
                if (event.action == MotionEvent.ACTION_UP && System.currentTimeMillis() - timeDown < threshold) {
                    // Only an ACTION_UP under one second lands here. For example, a down at t and
                    // an up at t+400 ms reports a click and, with click animation on, starts the
                    // ring.
                    listener?.onCameraButtonClick()
                    if (clickAnimateEnable && clickAnimator.isRunning) {
                        clickAnimator.cancel()
                        if (longClickEnable) {
                            longAnimator.cancel()
                        }
                        return true
                    } else if (clickAnimateEnable) {
                        clickAnimator.start()
                    }
                    longClick = false
                }
                if (longClickEnable) {
                    // Ends any long press; cancel(true) then reports onCameraButtonLongClickEnd if
                    // its start was reported.
                    longAnimator.cancel()
                }
                timeDown = 0L
            }
        }
        // Consuming every event, including ACTION_DOWN, keeps the later UP and CANCEL events
        // coming to this view.
        return true
    }

    var listener: CameraButtonClickListener? = null

    /**
     * 设置最大采集时长
     */
    fun setMaxTime(time: Int) {
        // time is in milliseconds because it becomes animator durations; for example,
        // setMaxTime(15000) gives the long animator 16000 ms after its 1000 ms delay and the click
        // animator 15000 ms.
        maxTime = time * 1L
        longAnimator.duration = threshold + maxTime
        clickAnimator.duration = maxTime
    }
}
