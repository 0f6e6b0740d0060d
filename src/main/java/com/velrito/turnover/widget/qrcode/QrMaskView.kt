/*
 * Draws a scanner frame made of four blue corner brackets, a white outline set inside them, and a
 * gradient bar that moves down the frame. A repeating two-second animator moves progress from 0 to
 * 1. Each update stores the value and invalidates the view, so onDraw places the bar again. The
 * gradient is built from the measured width during the first measure. The animator starts in init,
 * is cancelled on detach, and starts again on reattach.
 */
package com.velrito.turnover.widget.qrcode

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import com.velrito.turnover.common.extension.dip

class QrMaskView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * rectLength is the length of each bracket arm and rectWidth is its thickness, both in pixels.
     */
    private var rectLength = context.dip(15).toFloat()
    private var rectWidth = context.dip(4.5f).toFloat()

    /**
     * Applied to the paint only once, in init.
     */
    private var strokeWidth = 3.0f
    private var lineWidth = context.dip(2f).toFloat()

    private val paint = Paint()
    private val blue = Color.parseColor("#1f8dff")
    private val white = Color.WHITE
    private val gray = Color.parseColor("#96999e")

    private var progress = 0f
    private var animator: ValueAnimator
    private var lineGradient: LinearGradient? = null

    init {
        paint.isAntiAlias = true
        paint.strokeWidth = strokeWidth
        animator = ObjectAnimator.ofFloat(0.0f, 1.0f)
        animator.duration = 2000
        animator.repeatCount = ObjectAnimator.INFINITE
        animator.start()
        animator.addUpdateListener {
            progress = it.animatedValue as Float
            invalidate()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The spec sizes replace the measured size, so the view takes all the space the parent
        // offers, even under wrap_content.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(
            MeasureSpec.getSize(widthMeasureSpec),
            MeasureSpec.getSize(heightMeasureSpec)
        )

        // Built only on the first measure, and later measures reuse it.
        if (lineGradient === null) {
            // Colour 0 is transparent, so the bar fades in from 10% of the span to blue at 50% and
            // fades out again by 90%.
            lineGradient = LinearGradient(
                0f, 0f, measuredWidth - rectWidth, lineWidth, intArrayOf(
                    0, 0,
                    blue, 0, 0
                ), floatArrayOf(0.0f, 0.1f, 0.5f, 0.9f, 1.0f), Shader.TileMode.REPEAT
            )
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Clears the gradient left on the paint by the previous frame, so the brackets draw in
        // solid blue.
        paint.shader = null
        paint.color = blue
        paint.style = Paint.Style.FILL
        //左上角
        canvas.drawRect(0f, 0f, rectLength, rectWidth, paint)
        // The vertical arm starts at rectWidth, below the horizontal arm, so the two rectangles do
        // not overlap.
        canvas.drawRect(0f, rectWidth, rectWidth, rectLength, paint)
        //右上角
        canvas.drawRect(measuredWidth - rectLength, 0f, measuredWidth + 0.0f, rectWidth, paint)
        canvas.drawRect(
            measuredWidth.toFloat() - rectWidth, rectWidth, measuredWidth + 0.0f, rectLength,
            paint
        )
        //左下角
        canvas.drawRect(
            0f, measuredHeight - rectLength, rectWidth, measuredHeight + 0.0f,
            paint
        )
        canvas.drawRect(
            rectWidth, measuredHeight - rectWidth, rectLength, measuredHeight + 0.0f,
            paint
        )
        //右下角
        canvas.drawRect(
            measuredWidth - rectWidth, measuredHeight - rectLength,
            measuredWidth + 0.0f, measuredHeight + 0.0f, paint
        )
        // This horizontal arm stops at measuredWidth - rectWidth, where the vertical arm above
        // begins.
        canvas.drawRect(
            measuredWidth - rectLength, measuredHeight - rectWidth,
            measuredWidth - rectWidth, measuredHeight + 0.0f, paint
        )

        // The outline runs along the inner edge of the brackets.
        paint.color = white
        paint.style = Paint.Style.STROKE
        canvas.drawLine(rectWidth, rectWidth, measuredWidth.toFloat() - rectWidth, rectWidth, paint)
        canvas.drawLine(rectWidth, rectWidth, rectWidth, measuredHeight - rectWidth, paint)
        canvas.drawLine(
            measuredWidth.toFloat() - rectWidth, rectWidth, measuredWidth - rectWidth,
            measuredHeight - rectWidth, paint
        )
        canvas.drawLine(
            rectWidth, measuredHeight - rectWidth, measuredWidth - rectWidth,
            measuredHeight - rectWidth, paint
        )
        //扫描线
        paint.shader = lineGradient
        paint.style = Paint.Style.FILL
        // The top is rectWidth + progress × (height − 3·rectWidth). For example, with a height of
        // 300 and rectWidth 9, the top moves from 9 to 282, so a 6px bar ends at 288, above the
        // bottom outline at 291.
        canvas.drawRect(
            rectWidth, rectWidth + progress * (measuredHeight.toFloat() - 3 * rectWidth),
            measuredWidth - rectWidth, rectWidth + progress * (measuredHeight.toFloat() - 3 * rectWidth) + lineWidth, paint
        )
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Restarts the animator after a detach has cancelled it, and skips the call while init's
        // start is still running.
        if (!animator.isStarted) {
            animator.start()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops update callbacks so the animator no longer invalidates a detached view.
        animator.cancel()
    }
}
