/*
 * A link movement method, shared as one instance, that highlights a ClickableSpan while it is
 * pressed and fires it on release. onTouchEvent maps the touch to a text offset and finds the span
 * there. On down it adds a background-colour span and a selection over the link; on move and up it
 * removes them through clearPressed, and up calls onClick first.
 */
package com.velrito.turnover.widget

import android.graphics.Color
import android.text.Layout
import android.text.Selection
import android.text.Spannable
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.BackgroundColorSpan
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.velrito.turnover.R

class MyLinkMovementMethod private constructor():LinkMovementMethod(){

    /**
     * Holds the sole instance, since the constructor is private.
     */
    private object Singleton {
        val value = MyLinkMovementMethod()
    }

    companion object {
        val INSTANCE: MyLinkMovementMethod = Singleton.value
    }

    /**
     * Removes only the background spans that cover exactly the link's range, so highlights over
     * other ranges stay.
     */
    private fun clearPressed(buffer: Spannable, link: ClickableSpan) {
        val start = buffer.getSpanStart(link)
        val end = buffer.getSpanEnd(link)
        buffer.getSpans(start, end, BackgroundColorSpan::class.java)
            .filter { buffer.getSpanStart(it) == start && buffer.getSpanEnd(it) == end }
            .forEach { buffer.removeSpan(it) }
    }

    override fun onTouchEvent(widget: TextView?, buffer: Spannable?, event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                var x = event.x
                var y = event.y
                // Converts view coordinates to layout coordinates by subtracting padding and
                // adding scroll. For example, x 50 with 16 left padding and scrollX 0 gives 34.
                x -= widget?.totalPaddingLeft ?: 0
                y -= widget?.totalPaddingTop ?: 0
                x += widget?.scrollX ?: 0
                y += widget?.scrollY ?: 0
                val layout: Layout ?= widget?.layout
                // Without a layout, line and offset fall back to 0, so the span at the start of
                // the text is checked.
                val line = layout?.getLineForVertical(y.toInt()) ?: 0
                val offset = layout?.getOffsetForHorizontal(line, x) ?: 0
                // Where spans overlap at the offset, only the first one returned is used.
                val link = buffer?.getSpans(offset, offset, ClickableSpan::class.java)
                if (buffer != null && !link.isNullOrEmpty()) {
                    when (event.action) {
                        MotionEvent.ACTION_UP -> {
                            widget?.let { link[0].onClick(it) }
                            clearPressed(buffer, link[0])
                            Selection.removeSelection(buffer)
                        }
                        MotionEvent.ACTION_MOVE -> {
                            // Any move over a link clears its highlight and selection, even while
                            // the touch is still inside the pressed link.
                            clearPressed(buffer, link[0])
                            Selection.removeSelection(buffer)
                        }
                        MotionEvent.ACTION_DOWN -> {
                            // The highlight colour is R.color.translucent, or gray when the widget
                            // or its context is null.
                            buffer.setSpan(
                                BackgroundColorSpan( widget?.context?.let { ContextCompat.getColor(it,R.color.translucent) } ?: Color.GRAY),
                                buffer.getSpanStart(link[0]),
                                buffer.getSpanEnd(link[0]),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                            Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]))

                        }
                        else -> Selection.removeSelection(buffer)
                    }
                    return true
                }
            }

        }
        // A touch on a link is handled; any other is reported unhandled, so a view that takes no
        // clicks of its own leaves it to its parent. super is never called, so
        // LinkMovementMethod's own touch handling never runs.
        return false
    }



}
