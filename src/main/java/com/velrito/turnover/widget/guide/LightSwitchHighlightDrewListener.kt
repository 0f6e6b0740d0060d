/*
 * Draws one guide step's callout on the guide's canvas: a blue ring with outer glow around the
 * highlighted view, a translucent bordered bubble below it, a dot and line joining the two, and
 * two lines of blue text. One Paint is made per call and restyled step by step, so each drawing
 * depends on the settings left by the one before it.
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

class LightSwitchHighlightDrewListener(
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
		// The ring's centre height is fixed at 72dp from the top, whatever the highlighted view's
		// vertical position.
		val holeY = 0f + context.dip(72)
		canvas.drawCircle(holeX, holeY, highlightViewRectF.width() / 2f, paint)

		// OUTER blurs only outside the shape, so this glow, 10dp past the ring, leaves the hole
		// clear.
		paint.maskFilter = BlurMaskFilter(50f, BlurMaskFilter.Blur.OUTER)
		paint.style = Paint.Style.FILL
		canvas.drawCircle(holeX, holeY, highlightViewRectF.width() / 2f + context.dip(10), paint)

		paint.maskFilter = null
		val rect1 = Rect()
		paint.textSize = context.sp(16).toFloat()
		// The end index 18 is the string's length, so the whole first line is measured.
		paint.getTextBounds("嘘，这地方是个黑洞，是个异次元入口，", 0, 18, rect1)
		val text1Width = rect1.width()
		val rect2 = Rect()
		paint.getTextBounds("所有东西都会被吞噬", 0, 9, rect2)
		// In dp: top 2 × 72 + 80 = 224, bottom 284; right is the line's width plus 55, which is
		// 15dp past text that starts 10dp in.
		val rectF = RectF(
			context.dip(30).toFloat(),
			2 * holeY + context.dip(80),
			text1Width + context.dip(55).toFloat(),
			2 * holeY + context.dip(140)
		)

		paint.color = ContextCompat.getColor(context, R.color.translucent88)
		paint.style = Paint.Style.FILL
		canvas.drawRoundRect(rectF, context.dip(10).toFloat(), context.dip(10).toFloat(), paint)
		paint.color = ContextCompat.getColor(context, R.color.blue)
		paint.strokeWidth = 4f
		paint.style = Paint.Style.STROKE
		canvas.drawRoundRect(rectF, context.dip(10).toFloat(), context.dip(10).toFloat(), paint)
		paint.style = Paint.Style.FILL

		// Point on the circle at 45 degrees towards the lower left
		val lineX1 = holeX - (highlightViewRectF.width() / 2f / sqrt(2.0f))
		val lineY1 = holeY + (highlightViewRectF.width() / 2f / sqrt(2.0f))
		val lineX2 = rectF.left + rectF.width() / 2
		val lineY2 = rectF.top
		canvas.drawCircle(lineX1, lineY1, context.dip(4).toFloat(), paint)
		canvas.drawLine(lineX1, lineY1, lineX2, lineY2, paint)

		val text1Height = rect1.height()

		val text1X = rectF.left + context.dip(10)
		val text1Y = rectF.top + context.dip(20) + text1Height / 2
		canvas.drawText("嘘，这地方是个黑洞，是个异次元入口，", text1X, text1Y, paint)

		val text2X = rectF.left + context.dip(10)
		val text2Height = rect2.height()
		val text2Y = rectF.top + context.dip(30) + text1Height / 2 + text2Height / 2
		canvas.drawText("所有东西都会被吞噬", text2X, text2Y, paint)
	}
}
