/*
 * After the guide library paints the highlight, draws a callout beside it: a translucent rounded
 * bubble outlined in blue, one line of prompt text inside, and a blue dot joined to the bubble by
 * a line. One Paint is reused, so each step resets colour and style, and the last blue fill
 * carries into the dot, line and text.
 */
package com.velrito.turnover.widget.guide

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import androidx.core.content.ContextCompat
import com.app.hubert.guide.listener.OnHighlightDrewListener
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.dip
import com.velrito.turnover.common.extension.sp

class VisionFlipSecondHighlightDrewListener(private val context: Context) : OnHighlightDrewListener {

    override fun onHighlightDrew(canvas: Canvas, target: RectF) {
        val paint = Paint()
        paint.isAntiAlias = true
        paint.color = ContextCompat.getColor(context, R.color.blue)
        paint.strokeWidth = 4f
        paint.style = Paint.Style.STROKE

        paint.maskFilter = BlurMaskFilter(40f, BlurMaskFilter.Blur.SOLID)

        // 清除滤镜，以便绘制气泡和箭头时不受影响
        paint.maskFilter = null

        val rect01 = Rect()
        val paragraph1 = "点击空白处可以进入全屏模式"

        // 气泡文字
        paint.textSize = context.sp(16) + 0f
        // The text is measured at 16sp so the bubble's right edge is the text width plus 80dp; the
        // bubble runs from 50dp to 95dp below half the target height.
        paint.getTextBounds(paragraph1, 0, paragraph1.length, rect01)


        // 添加气泡
        val bubbleRect = RectF(
            /* left = */ context.dip(50).toFloat(),
            /* top = */ context.dip(50) + target.height() / 2,
            /* right = */ rect01.width() + context.dip(80).toFloat(),
            /* bottom = */ target.height() / 2 + context.dip(95)
        )
        paint.color = ContextCompat.getColor(context, R.color.translucent88)
        paint.style = Paint.Style.FILL
        canvas.drawRoundRect(
            bubbleRect,
            context.dip(10).toFloat(),
            context.dip(10).toFloat(),
            paint
        )
        paint.color = ContextCompat.getColor(context, R.color.blue)
        paint.strokeWidth = 4f
        paint.style = Paint.Style.STROKE
        canvas.drawRoundRect(
            bubbleRect,
            context.dip(10).toFloat(),
            context.dip(10).toFloat(),
            paint
        )


        // 绘制小圆点和连线
        paint.style = Paint.Style.FILL
        // The dot is a third of target.right across and half the target height down, both from the
        // canvas origin: right 900 and height 400 give (300, 200).
        val dotX = target.right / 3
        val dotY = target.height() / 2
        canvas.drawCircle(
            dotX.toFloat(),
            dotY.toFloat(),
            context.dip(4).toFloat(),
            paint
        )
        canvas.drawLine(
            dotX.toFloat(),
            dotY.toFloat(),
            bubbleRect.left + bubbleRect.width() / 2,
            /* y = */
            bubbleRect.top,
            paint
        )

        // The baseline sits 20dp plus half the text height below the bubble top.
        canvas.drawText(
            paragraph1,
            bubbleRect.left + context.dip(10),
            bubbleRect.top + context.dip(20) + rect01.height() / 2,
            paint
        )
    }
}
