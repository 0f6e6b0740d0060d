/*
 * Draws a two-line callout below the highlighted item. Both lines are measured at 16sp, and a
 * translucent bubble outlined in blue is sized to the first line. A blue dot near the highlight's
 * lower left is joined by a line to the bubble's top. Text sizes and colours come from the
 * fragment's context, so the fragment must be attached; dp sizes use appContext.
 */
package com.velrito.turnover.widget.guide

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.app.hubert.guide.listener.OnHighlightDrewListener
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.dip
import com.velrito.turnover.common.extension.sp

class WallItemHighlightDrewListener(
    private val fragment: Fragment,
    private val appContext: Context
) : OnHighlightDrewListener {

    override fun onHighlightDrew(canvas: Canvas, highlight: RectF) {
        val paint = Paint()
        paint.isAntiAlias = true
        val title = "点击喜欢的小姐姐，小哥哥可以看见"
        val titleRect = Rect()
        paint.textSize = fragment.requireContext().sp(16).toFloat()
        paint.getTextBounds(title, 0, title.length, titleRect)
        val plexTitle = "全部动态哦"
        val plexTitleRect = Rect()
        paint.textSize = fragment.requireContext().sp(16).toFloat()
        paint.getTextBounds(plexTitle, 0, plexTitle.length, plexTitleRect)

        // The bubble runs from 40dp to 100dp below the highlight's bottom, 60dp tall. It spans
        // from 30dp to 60dp plus the first line's width, leaving 30dp of padding in total.
        val rectF = RectF(
            appContext.dip(30).toFloat(),
            highlight.bottom + appContext.dip(40),
            appContext.dip(60).toFloat() + titleRect.width(),
            highlight.bottom + appContext.dip(100)
        )
        paint.color = ContextCompat.getColor(fragment.requireContext(), R.color.translucent88)
        paint.style = Paint.Style.FILL
        canvas.drawRoundRect(rectF, appContext.dip(20).toFloat(), appContext.dip(20).toFloat(), paint)

        paint.color = ContextCompat.getColor(fragment.requireContext(), R.color.blue)
        paint.strokeWidth = 4f
        paint.style = Paint.Style.STROKE
        canvas.drawRoundRect(rectF, appContext.dip(20).toFloat(), appContext.dip(20).toFloat(), paint)

        paint.style = Paint.Style.FILL
        // The dot is 40dp in from the highlight's left and 20dp above its bottom; the line ends
        // one third across the bubble's top.
        val startX = highlight.left + appContext.dip(40)
        val startY = highlight.bottom - appContext.dip(20)
        canvas.drawCircle(startX, startY, appContext.dip(5).toFloat(), paint)
        canvas.drawLine(startX, startY, rectF.width() / 3 + rectF.left, rectF.top, paint)

        canvas.drawText(
            title,
            rectF.left + appContext.dip(20),
            rectF.top + appContext.dip(20) + titleRect.height() / 2,
            paint
        )
        // The second baseline lies 5dp lower than the first, plus the first line's full height, so
        // the two lines stack without overlap.
        canvas.drawText(
            plexTitle,
            rectF.left + appContext.dip(20),
            rectF.top + appContext.dip(25) + plexTitleRect.height() / 2 + titleRect.height(),
            paint
        )
    }
}
