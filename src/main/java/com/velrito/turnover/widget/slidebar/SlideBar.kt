/*
 * Draws a vertically centered column of letters and turns a drag over it into letter selections.
 * onSizeChanged sets the row height, onDraw lays out the rows and records their bounds in
 * frameRect, and onTouchEvent uses that rectangle to decide whether a gesture starts. onTouchY
 * maps the finger to a row, updates the bubble text, fires sliding once per new row and redraws;
 * onDraw then highlights that row and moves the bubble beside it.
 */
package com.velrito.turnover.widget.slidebar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.dip
import com.velrito.turnover.common.extension.sp

/**
 * 字母索引条
 */
class SlideBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(
    context,
    attrs,
    defStyleAttr
) {

    /**
     * 所有的字母
     */
    private var letters: List<Char>? = null

    /**
     * 滑动时的事件
     */
    private var sliding: ((Char) -> Unit)? = null

    /**
     * 泡泡文本
     */
    private var bubble: TextView? = null

    private val paint = Paint()

    /**
     * 字母所在区域的矩形
     */
    private val frameRect = RectF()

    private val textRect = Rect()

    /**
     * 每个字母的高度
     */
    private var letterHeight = 0f

    private val colorYellow: Int

    /**
     * 是否在字母区域内按下，即是否在拖动当中
     */
    private var dragging: Boolean = false

    /**
     * 触摸点定位的index
     */
    private var touchPosition: Int = -1

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Integer division happens before conversion, so each row is one twenty-eighth of the
        // height with the remainder dropped, e.g. h 710 gives 25.
        letterHeight = (h / 28).toFloat()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        letters?.run {
            // Centers the letter block, e.g. height 700, letterHeight 25 and 26 letters give top
            // (700 - 650) / 2 = 25 and bottom 675.
            val top = (height - letterHeight * size) / 2
            val bottom = top + letterHeight * size
            frameRect.set(0f, top, width.toFloat(), bottom)
            forEachIndexed { index, char ->
                val itemTop = top + letterHeight * index
                canvas?.save()

                paint.getTextBounds(char.toString(), 0, 1, textRect)
                val textLeft = width / 2 - (textRect.right - textRect.left) / 2f
                // The baseline sits at the row middle plus half the glyph's bound height, so the
                // glyph is roughly centered in its row.
                val textBaseLine = itemTop + letterHeight / 2 + (textRect.bottom - textRect.top) / 2
                if (touchPosition == index) {
                    paint.color = colorYellow
                    canvas?.drawCircle(
                        width / 2f,
                        itemTop + letterHeight / 2,
                        context.dip(8f),
                        paint
                    )
                    paint.color = Color.BLACK
                    bubble?.run {
                        // Centers the bubble vertically on the highlighted row.
                        translationY = itemTop + letterHeight / 2 - height / 2
                    }
                } else {
                    paint.color = Color.GRAY
                }
                canvas?.drawText(char.toString(), textLeft, textBaseLine, paint)
                canvas?.restore()
            }
        }
    }


    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                // Returning false for a press outside the letter block declines the gesture, so
                // its later events are not delivered here.
                dragging = frameRect.contains(event.x, event.y)
                if (!dragging) {
                    return false
                } else {
                    bubble?.visibility = VISIBLE
                    onTouchY(event.y)
                }
            }
            MotionEvent.ACTION_MOVE -> if (dragging) {
                onTouchY(event.y)
            }
            // Ends the drag and clears the highlight and the bubble on release or cancel.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                bubble?.visibility = INVISIBLE
                touchPosition = -1
                invalidate()
                return false
            }
        }
        return true
    }

    private fun onTouchY(y: Float) {
        letters?.run {
            // The row index comes from truncation, e.g. y 100, top 25 and letterHeight 25 give
            // 3.0, which is row 3.
            val touchY = (y - frameRect.top) / letterHeight
            val targetPosition = touchY.toInt()
            // Out-of-range rows are ignored, and staying in the same row does not repeat the
            // sliding callback.
            if (touchPosition != targetPosition && targetPosition in indices) {
                val char = this[targetPosition]
                bubble?.run {
                    text = char.toString()
                }
                sliding?.invoke(char)
                touchPosition = targetPosition
            }
        }
        invalidate()
    }

    fun setLetters(letters: List<Char>) {
        this.letters = letters
        invalidate()
    }

    fun setSliding(sliding: (Char) -> Unit) {
        this.sliding = sliding
    }

    fun setBubble(bubble: TextView) {
        this.bubble = bubble
    }

    init {
        colorYellow = ContextCompat.getColor(context, R.color.blue)
        paint.isAntiAlias = true
        paint.textSize = context.sp(10f)
    }

}
