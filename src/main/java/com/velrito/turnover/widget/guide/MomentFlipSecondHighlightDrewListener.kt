/*
 * Draws a guide callout on a highlighted target: a fixed-size blue ring and glow at the target's
 * centre, a translucent bordered bubble to its right, a dot on the ring's right edge joined to the
 * bubble's left side, and two lines of blue text. One Paint is restyled in turn, so each draw
 * inherits the previous settings.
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

class MomentFlipSecondHighlightDrewListener(private val context: Context) : OnHighlightDrewListener {

    override fun onHighlightDrew(canvas: Canvas, target: RectF) {
        val paint = Paint()
        paint.isAntiAlias = true
        paint.color = ContextCompat.getColor(context, R.color.blue)
        paint.strokeWidth = 4f
        paint.style = Paint.Style.STROKE

        paint.maskFilter = BlurMaskFilter(80f, BlurMaskFilter.Blur.SOLID)
        val apiCenterX = target.left + target.width() / 2
        val apiCenterY = target.top + target.height() / 2

        // The 40dp radius is fixed, not taken from the target's size.
        canvas.drawCircle(
            /* cx = */ apiCenterX,
            /* cy = */ apiCenterY,
            /* radius = */ context.dip(40).toFloat(),
            /* paint = */
            paint
        )

        // 绘制外发光效果
        paint.maskFilter = BlurMaskFilter(50f, BlurMaskFilter.Blur.OUTER)
        paint.style = Paint.Style.FILL
        // OUTER paints only outside the 50dp circle, so the glow starts 10dp past the ring and
        // leaves the target clear.
        canvas.drawCircle(
            /* cx = */  apiCenterX,
            /* cy = */  apiCenterY,
            /* radius = */ context.dip(50).toFloat(),
            /* paint = */
            paint
        )

        // 清除滤镜，以便绘制气泡和箭头时不受影响
        paint.maskFilter = null

        val rect01 = Rect()
        val paragraph1 = "看到心选点击\"头像\""
        // 气泡文字
        paint.textSize = context.sp(16) + 0f
        paint.getTextBounds(paragraph1, 0, paragraph1.length, rect01)

        val rect02 = Rect()
        val paragraph2 = "打个招呼吧"
        paint.getTextBounds(paragraph2, 0, paragraph2.length, rect02)


        // 添加气泡
        val bubbleRect = RectF(
            /* left = */ target.right + context.dip(80),
            /* top = */ apiCenterY + context.dip(10),
            /* right = */ target.right + rect01.width() + context.dip(100),
            /* bottom = */ apiCenterY + context.dip(70)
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
        // The dot is the ring's rightmost point, (90,130)dp in the example.
        val dotX = apiCenterX + context.dip(40)
        val dotY = apiCenterY
        canvas.drawCircle(
            dotX,
            dotY,
            context.dip(4).toFloat(),
            paint
        )
        // The line meets the bubble's left edge halfway down, at (160,170)dp in the example.
        canvas.drawLine(
            dotX,
            dotY,
            bubbleRect.left,
            /* y = */
            bubbleRect.top + bubbleRect.height() / 2,
            paint
        )

        canvas.drawText(
            paragraph1,
            bubbleRect.left + context.dip(10),
            bubbleRect.top + context.dip(20) + rect01.height() / 2,
            paint
        )

        // Placed 10dp plus half the second line's height below the first baseline; the heights are
        // halved with integer division.
        canvas.drawText(
            paragraph2,
            bubbleRect.left + context.dip(10),
            bubbleRect.top + context.dip(30) + rect01.height() / 2 + rect02.height() / 2,
            paint
        )
    }
}
