/*
 * Draws a guide callout around a highlighted target: a blue rounded outline that extends past it,
 * an outer glow, a translucent bordered bubble below with one line of blue text, and a dot on the
 * outline's left edge joined to the bubble's right side. A single Paint is restyled in turn, so
 * each draw depends on the settings left by the previous one.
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

class VisionFlipHighlightDrewListener(private val context: Context) : OnHighlightDrewListener {

    override fun onHighlightDrew(canvas: Canvas, target: RectF) {
        val paint = Paint()
        paint.isAntiAlias = true
        paint.color = ContextCompat.getColor(context, R.color.blue)
        paint.strokeWidth = 4f
        paint.style = Paint.Style.STROKE

        paint.maskFilter = BlurMaskFilter(80f, BlurMaskFilter.Blur.SOLID)

        // 增大的尺寸
        val apiRect = RectF().apply {
            left = target.left - context.dip(5)
            top = target.top - context.dip(5)
            bottom = target.bottom + context.dip(5)
            right = target.right + context.dip(50)
        }
        canvas.drawRoundRect(
            apiRect,
            context.dip(15).toFloat(),
            context.dip(15).toFloat(),
            paint
        )

        // 绘制外发光效果
        paint.maskFilter = BlurMaskFilter(50f, BlurMaskFilter.Blur.OUTER)
        paint.style = Paint.Style.FILL
        // Drawn 10dp outside the outline with 20dp corners; OUTER blur leaves this box's inside
        // unpainted, keeping the target visible.
        canvas.drawRoundRect(
            apiRect.left - context.dip(10),
            apiRect.top - context.dip(10),
            apiRect.right + context.dip(10),
            apiRect.bottom + context.dip(10),
            context.dip(20).toFloat(),
            context.dip(20).toFloat(),
            paint
        )

        // 清除滤镜，以便绘制气泡和箭头时不受影响
        paint.maskFilter = null

        val rect01 = Rect()
        val paragraph1 = "返回表世界"

        // 气泡文字
        paint.textSize = context.sp(16) + 0f

        paint.getTextBounds(paragraph1, 0, paragraph1.length, rect01)

        // 添加气泡
        val bubbleRect = RectF(
            /* left = */ context.dip(80).toFloat(),
            /* top = */ apiRect.bottom + context.dip(20),
            /* right = */ rect01.width() + context.dip(100).toFloat(),
            /* bottom = */ apiRect.bottom + context.dip(60)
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
        // The dot sits at (95,235)dp in the example and is joined to the bubble's right edge 20dp
        // below its top.
        val dotX = apiRect.left
        val dotY = apiRect.bottom - context.dip(10)
        canvas.drawCircle(
            dotX,
            dotY,
            context.dip(4).toFloat(),
            paint
        )
        canvas.drawLine(
            dotX,
            dotY,
            bubbleRect.right,
            /* y = */
            bubbleRect.top + context.dip(20),
            paint
        )

        // The baseline is 20dp plus half the line's measured height below the bubble's top.
        canvas.drawText(
            paragraph1,
            bubbleRect.left + context.dip(10),
            bubbleRect.top + context.dip(20) + rect01.height() / 2,
            paint
        )
    }
}
