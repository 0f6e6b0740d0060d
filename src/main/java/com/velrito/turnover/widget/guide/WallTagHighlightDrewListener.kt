/*
 * Outlines the highlighted tag with a blue glow. It then draws a translucent label box below the
 * highlight with centred text, plus a dot on the highlight's bottom edge joined to the box. Both
 * arguments are forced non-null, so a null canvas or rect throws.
 */
package com.velrito.turnover.widget.guide

import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.app.hubert.guide.listener.OnHighlightDrewListener
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.sp

class WallTagHighlightDrewListener(private val fragment: Fragment) :
    OnHighlightDrewListener {

    override fun onHighlightDrew(canvas: Canvas?, highlight: RectF?) {
        val paint = Paint()
        paint.isAntiAlias = true
        paint.color = ContextCompat.getColor(fragment.requireContext(), R.color.blue)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 4f
        paint.maskFilter = BlurMaskFilter(80f, BlurMaskFilter.Blur.SOLID)
        canvas!!.drawRoundRect(highlight!!, 20f, 20f, paint)
        // An OUTER blur paints only outside the shape, so filling a rect grown 25px on each side
        // adds a halo without covering the highlight.
        paint.maskFilter = BlurMaskFilter(50f, BlurMaskFilter.Blur.OUTER)
        paint.style = Paint.Style.FILL
        canvas.drawRoundRect(
            RectF(
                highlight.left - 25.0f,
                highlight.top.toFloat() - 25.0f,
                highlight.right + 25.0f,
                highlight.bottom.toFloat() + 25.0f
            ),
            20f,
            20f,
            paint
        )

        // The box starts 50px under the highlight and is as tall as it, spanning from its left to
        // a third of its right: left 0, right 900, bottom 200 give 0..300 by 250..350.
        val leftRect = RectF(
            highlight.left,
            highlight.bottom + 50,
            highlight.right / 3f,
            highlight.bottom + 50 + highlight.height()
        )
        // The filter is cleared so the box, dot and text draw without glow.
        paint.maskFilter = null
        paint.color = ContextCompat.getColor(fragment.requireContext(), R.color.translucent88)
        paint.style = Paint.Style.FILL
        canvas.drawRoundRect(leftRect, 20f, 20f, paint)
        paint.color = ContextCompat.getColor(fragment.requireContext(), R.color.blue)
        paint.strokeWidth = 4F
        paint.style = Paint.Style.STROKE
        canvas.drawRoundRect(leftRect, 20f, 20f, paint)

        paint.style = Paint.Style.FILL
        // The dot's x is a third of the highlight's width, measured from the canvas origin; in the
        // example the line runs from (300, 200) to (150, 250).
        canvas.drawCircle((highlight.right - highlight.left) / 3F, highlight.bottom.toFloat(), 10f, paint)
        canvas.drawLine(
            (highlight.right - highlight.left) / 3F,
            highlight.bottom.toFloat(),
            leftRect.centerX(),
            highlight.bottom + 50,
            paint
        )
        val text = "筛选你想看的"
        val rect = Rect()
        paint.textSize = fragment.requireContext().sp(16).toFloat()
        paint.getTextBounds(text, 0, text.length, rect)
        canvas.drawText(
            text,
            leftRect.centerX() - rect.width() / 2,
            leftRect.centerY() + rect.height() / 2,
            paint
        )
    }
}
