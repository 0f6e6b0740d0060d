/*
 * Draws a guide callout for a highlighted view: a fixed 26dp blue ring and glow at its centre, a
 * translucent bordered bubble above and to its right, a dot on the ring joined to the bubble's
 * bottom, and one line of blue text. The shared Paint is restyled between steps, so the order
 * matters.
 */
package com.velrito.turnover.widget.guide

import android.app.Activity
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
import kotlin.math.sqrt

class NavBarMessageHighlightDrewListener(
	private val context: Activity
) : OnHighlightDrewListener {
	override fun onHighlightDrew(canvas: Canvas, highlightViewRectF: RectF) {
		val paint = Paint()
		paint.isAntiAlias = true
		paint.color = ContextCompat.getColor(context, R.color.blue)
		paint.strokeWidth = 4f
		paint.style = Paint.Style.STROKE
		paint.maskFilter = BlurMaskFilter(80f, BlurMaskFilter.Blur.SOLID)
		val holeX = highlightViewRectF.left + highlightViewRectF.width() / 2
		val holeY = highlightViewRectF.top + highlightViewRectF.height() / 2
		canvas.drawCircle(holeX, holeY, context.dip(26).toFloat(), paint)

		paint.maskFilter = BlurMaskFilter(50f, BlurMaskFilter.Blur.OUTER)
		paint.style = Paint.Style.FILL
		canvas.drawCircle(holeX, holeY, context.dip(36).toFloat(), paint)

		paint.maskFilter = null
		val rect1 = Rect()
		paint.textSize = context.sp(16).toFloat()
		// Ten characters cover the whole string; only its width is used, to size the bubble.
		paint.getTextBounds("点击这里进入聊天界面", 0, 10, rect1)
		// The bubble is 40dp tall, placed 60dp to 100dp above the view's top and starting 30dp
		// right of it, with 20dp of padding on each side of the text.
		val rectF = RectF(
			highlightViewRectF.right + context.dip(30),
			highlightViewRectF.top - context.dip(100),
			highlightViewRectF.right + rect1.width() + context.dip(70),
			highlightViewRectF.top - context.dip(60)
		)

		paint.color = ContextCompat.getColor(context, R.color.translucent88)
		paint.style = Paint.Style.FILL
		canvas.drawRoundRect(rectF, context.dip(10).toFloat(), context.dip(10).toFloat(), paint)
		paint.color = ContextCompat.getColor(context, R.color.blue)
		paint.strokeWidth = 4f
		paint.style = Paint.Style.STROKE
		canvas.drawRoundRect(rectF, context.dip(10).toFloat(), context.dip(10).toFloat(), paint)
		paint.style = Paint.Style.FILL

		// Point on the circle at 45 degrees towards the upper right
		val lineX1 = holeX + context.dip(26) / sqrt(2.0f)
		val lineY1 = holeY - context.dip(26) / sqrt(2.0f)
		val lineX2 = rectF.left + context.dip(20)
		val lineY2 = rectF.bottom
		canvas.drawCircle(lineX1, lineY1, context.dip(4).toFloat(), paint)
		canvas.drawLine(lineX1, lineY1, lineX2, lineY2, paint)

		val textX = rectF.left + context.dip(20)
		// The baseline is a fixed 25dp below the bubble's top, not derived from the measured
		// height.
		val textY = rectF.top + context.dip(25)
		canvas.drawText("点击这里进入聊天界面", textX, textY, paint)
	}
}
