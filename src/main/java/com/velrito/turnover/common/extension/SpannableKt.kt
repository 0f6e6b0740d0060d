package com.velrito.turnover.common.extension

import android.text.Spannable
import android.text.TextPaint
import android.text.style.BackgroundColorSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View

/**
 * Makes the whole text clickable, in the given color if any, without underline. The TextView needs
 * a LinkMovementMethod for the click to arrive.
 */
fun Spannable.setClickSpan(color: Int? = null, backgroundColor: Int? = null, onClick: () -> Unit) {
    setSpan(object : ClickableSpan() {
        override fun onClick(widget: View) {
            onClick()
        }

        override fun updateDrawState(ds: TextPaint) {
            color?.let { ds.color = it }
            ds.isUnderlineText = false
        }
    }, 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    backgroundColor?.let { setSpan(BackgroundColorSpan(it), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
}

fun Spannable.setColorSpan(color: Int) {
    setSpan(ForegroundColorSpan(color), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
}
