/*
 * A text view that fills a yellow shape behind its text: onDraw rebuilds the path from the
 * measured size on every call, draws it, and only then lets the superclass paint the text over it.
 * paint_2 exposes the same Paint, so callers can restyle the shape.
 */
package com.velrito.turnover.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

class ImageNumView @JvmOverloads constructor(context: Context,
                                             attrs: AttributeSet? = null,
                                             defStyleAttr: Int = 0) :
    AppCompatTextView(context, attrs, defStyleAttr) {
    val path: Path = Path()
    private val paint: Paint = Paint()

    init {
        paint.color = Color.YELLOW
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onDraw(canvas: Canvas) {
        path.reset()
        path.moveTo(0f, 0f)
        path.lineTo(measuredWidth.toFloat(), 0f)
        path.lineTo(measuredWidth.toFloat(), measuredHeight.toFloat())
        path.lineTo(measuredWidth / 2f, measuredHeight.toFloat())
        // For a 100 by 50 view, the curve runs from (50,50) back to (0,0), bent toward the control
        // point (10,45).
        path.quadTo(measuredWidth / 10f, measuredHeight / 10f * 9, 0f, 0f)
        canvas.drawPath(path, paint)

        super.onDraw(canvas)
    }

    val paint_2: Paint
        get() = paint

}
