/*
 * Draws one month as a seven-column grid of day numbers and reports taps on past days. setCalendar
 * stores the month, requests layout, rebuilds the Day cells and redraws. onMeasure sizes the
 * height from the week count, onDraw paints each cell, and onTouchEvent hit-tests taps that stayed
 * within the touch slop. Cells are sized from the screen width, not from the view's own width.
 */
package com.velrito.turnover.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

import androidx.core.content.ContextCompat

import com.velrito.turnover.R
import com.velrito.turnover.common.extension.dip
import com.velrito.turnover.common.extension.screenWidth
import com.velrito.turnover.common.extension.sp

import java.util.Calendar

import kotlin.math.absoluteValue

class MonthView @JvmOverloads constructor(context: Context,
                                          attrs: AttributeSet? = null,
                                          defStyleAttr: Int = 0) :View(context, attrs, defStyleAttr) {

    /**
     * Gets the tapped day's timeMillis; while this is null, taps do nothing.
     */
    private var clickingCalendar: ((Long) -> Unit)? = null

    private val paint: Paint = Paint()
    private var calendar: Calendar
    private val rect: Rect = Rect()
    private var cellWidth: Float = 0f
    private var cellHeight: Float = 0f
    private var initialTouchX: Float = 0f
    private var initialTouchY: Float = 0f
    /**
     * Set once a move leaves the touch slop and cleared on each down.
     */
    private var swipe: Boolean = false
    private val touchSlop: Int
    private val days: ArrayList<Day> = arrayListOf()
    private val colorToday: Int
    private val colorDisable: Int

    init {
        val viewConfiguration = ViewConfiguration.get(context)
        touchSlop = viewConfiguration.scaledTouchSlop

        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        paint.textSize = sp(16).toFloat()

        calendar = Calendar.getInstance()
        calendar.timeInMillis = 0
        cellWidth = screenWidth / 7F
        cellHeight = cellWidth * 9 / 10

        colorToday = ContextCompat.getColor(context, R.color.blue)
        colorDisable = Color.parseColor("#cccccc")
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only the height is forced: the week count times cellHeight, truncated. For example, 5
        // weeks of 138.9px cells gives 694px.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec((calendar.getActualMaximum(Calendar.WEEK_OF_MONTH) * cellHeight).toInt(), View.MeasureSpec.EXACTLY))
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        for (day in days) {
            if (day.today) {
                paint.color = colorToday
                // Right and bottom minus half a cell give the cell centre.
                canvas?.drawCircle(day.rect[2] - cellWidth/2F, day.rect[3] - cellHeight/2F, dip(20).toFloat(), paint)
            }
            paint.color = if (day.enable) Color.BLACK else colorDisable
            paint.getTextBounds(day.text, 0, day.text.length, rect)
            // The text is centred by its measured bounds: it starts half its width left of the
            // cell centre, and its baseline sits half its height below the centre.
            canvas?.drawText(day.text, day.rect[2] - cellWidth/2F - (rect.right - rect.left)/2, day.rect[3] - cellHeight/2F + (rect.bottom - rect.top)/2, paint)

        }

    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                initialTouchX = event.x
                initialTouchY = event.y
                swipe = false
            }
            MotionEvent.ACTION_MOVE -> {
                if ((event.x - initialTouchX).absoluteValue > touchSlop
                    || (event.y - initialTouchY).absoluteValue > touchSlop
                ) {
                    swipe = true
                }
            }
            MotionEvent.ACTION_UP -> if (!swipe) {
                doClick(event.x, event.y)
            }
        }
        // Down always returns true, so the view keeps receiving the gesture; once a swipe starts,
        // the result is false.
        return !swipe
    }

    fun setCalendar(cal: Calendar) {
        calendar = cal
        // Layout is requested because the week count can change the height. setupMonthDays must
        // run before invalidate so that onDraw sees the new cells.
        requestLayout()
        setupMonthDays()
        invalidate()
    }

    fun clickingCalendar(clicking: (Long) -> Unit) {
        clickingCalendar = clicking
    }

    private inner class Day {
        var timeMillis = 0L
        var today = false
        var text = ""
        var enable = true
        // left, top, right, bottom of the day cell
        var rect = FloatArray(4)
    }

    /**
     * Steps a copy of calendar forward one day at a time. The cell labelled 1 takes calendar's own
     * time, so calendar should sit on the month's first day.
     */
    private fun setupMonthDays() {
        days.clear()
        val currentTime = System.currentTimeMillis()
        val cal = Calendar.getInstance()
        cal.timeInMillis = calendar.timeInMillis
        val maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
        for (d in 1..maxDay) {
            val day = Day()
            day.text = d.toString()
            day.timeMillis = cal.timeInMillis
            // A day is today when now lies strictly within 24 hours after this day's timestamp.
            day.today = currentTime > day.timeMillis && currentTime < day.timeMillis + TIME_MILLIS_OF_DAY
            // Only days whose timestamp has passed are enabled, so only those can be tapped.
            day.enable = day.timeMillis < System.currentTimeMillis()
            // The column comes from DAY_OF_WEEK, with Sunday as 1 in the first column, and the row
            // from WEEK_OF_MONTH. A Wednesday in week 2 gets left 3×cellWidth and top cellHeight.
            day.rect[0] = cellWidth * (cal.get(Calendar.DAY_OF_WEEK) -1)
            day.rect[1] = cellHeight * (cal.get(Calendar.WEEK_OF_MONTH) - 1)
            day.rect[2] = day.rect[0]+cellWidth
            day.rect[3] = day.rect[1] + cellHeight
            days.add(day)
            cal.add(Calendar.DAY_OF_MONTH, 1)
        }
    }

    private fun doClick(x: Float, y: Float) {
        clickingCalendar?.let {click ->
            for (day in days) {
                if (day.enable) {
                    if (x > day.rect[0]) {
                        if (x < day.rect[2]) {
                            if (y > day.rect[1]) {
                                if (y < day.rect[3]) {
                                    click(day.timeMillis )
                                    break
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        private const val TIME_MILLIS_OF_DAY = 24 * 60 * 60 * 1000
    }
}
