/*
 * Draws a guide callout beside a highlighted view: a blue ring and outer glow centred on it, a
 * translucent bordered bubble just below its centre, a dot on the ring's left edge joined to the
 * bubble's right side, and two lines of blue text. The Paint is reused and restyled between steps,
 * so the order of its settings matters.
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

class MessageTitleRightHighlightDrewListener(
	private val context: Context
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
		// The ring's radius is 2dp more than half the view's width; for example, a 40dp wide view
		// gives a 22dp ring and a 30dp glow.
		canvas.drawCircle(holeX, holeY, highlightViewRectF.width() / 2f + context.dip(2), paint)

		paint.maskFilter = BlurMaskFilter(50f, BlurMaskFilter.Blur.OUTER)
		paint.style = Paint.Style.FILL
		canvas.drawCircle(holeX, holeY, highlightViewRectF.width() / 2f + context.dip(10), paint)

		paint.maskFilter = null
		val rect1 = Rect()
		paint.textSize = context.sp(16).toFloat()
		// Indices 0 to 9 span the whole string, so its full width sizes the bubble.
		paint.getTextBounds("这里藏着超多功能,", 0, 9, rect1)
		val text1Width = rect1.width()
		val rect2 = Rect()
		paint.getTextBounds("你瞧瞧", 0, 3, rect2)
		// Left is fixed at 100dp, and the box runs from 20dp to 80dp below the ring's centre. Its
		// right edge is 15dp past the text, which starts 10dp in.
		val rectF = RectF(
			context.dip(100).toFloat(),
			holeY + context.dip(20),
			text1Width + context.dip(125).toFloat(),
			holeY + context.dip(80)
		)

		paint.color = ContextCompat.getColor(context, R.color.translucent88)
		paint.style = Paint.Style.FILL
		canvas.drawRoundRect(rectF, context.dip(10).toFloat(), context.dip(10).toFloat(), paint)
		paint.color = ContextCompat.getColor(context, R.color.blue)
		paint.strokeWidth = 4f
		paint.style = Paint.Style.STROKE
		canvas.drawRoundRect(rectF, context.dip(10).toFloat(), context.dip(10).toFloat(), paint)
		paint.style = Paint.Style.FILL

		// Leftmost point of the highlight circle
		val lineX1 = holeX - (highlightViewRectF.width() / 2f + context.dip(2))
		val lineY1 = holeY
		val lineX2 = rectF.right
		// The line ends on the bubble's right edge, 20dp below its top.
		val lineY2 = rectF.top + context.dip(20)
		canvas.drawCircle(lineX1, lineY1, context.dip(4).toFloat(), paint)
		canvas.drawLine(lineX1, lineY1, lineX2, lineY2, paint)

		val text1Height = rect1.height()

		val text1X = rectF.left + context.dip(10)
		val text1Y = rectF.top + context.dip(20) + text1Height / 2
		canvas.drawText("这里藏着超多功能,", text1X, text1Y, paint)

		val text2X = rectF.left + context.dip(10)
		val text2Height = rect2.height()
		val text2Y = rectF.top + context.dip(30) + text1Height / 2 + text2Height / 2
		canvas.drawText("你瞧瞧", text2X, text2Y, paint)
	}
}
