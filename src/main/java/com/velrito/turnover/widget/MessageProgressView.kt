/*
 * A progress ring: each draw paints a gray circle as the track, then a white arc that starts at
 * twelve o'clock and sweeps clockwise by the angle setProgress stores before it invalidates.
 */
package com.velrito.turnover.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import com.velrito.turnover.common.extension.dip

class MessageProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0):View(context, attrs, defStyleAttr) {
    private var angle:Float = 0f
    private val paint: Paint = Paint()
    private val rect: RectF = RectF()
    init {
        paint.isAntiAlias=true
        paint.strokeCap = Paint.Cap.BUTT
        paint.style = Paint.Style.STROKE
    }
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        val xc = width/2
        val yc = height/2
        paint.color = Color.GRAY
        paint.strokeWidth = dip(3).toFloat()
        // The radius comes from the width alone, inset by one stroke width.
        val pg = width/2 - paint.strokeWidth
        canvas?.drawCircle(xc.toFloat(),yc.toFloat(),pg, paint)
        paint.color = Color.WHITE
        paint.strokeWidth = dip(3).toFloat()
        val rf1 = paint.strokeWidth
        val rf2 = paint.strokeWidth
        val rf3 = width - paint.strokeWidth
        val rf4 = height - paint.strokeWidth
        rect.set(rf1, rf2, rf3, rf4)
        canvas?.drawArc(rect, -90f, angle, false, paint)
    }

    fun setProgress(progress:Int){
        // Converts percent to degrees: 25 gives 90 and 100 gives a full circle; the value is not
        // clamped.
        angle = progress * 360 / 100f
        invalidate()
    }


}
