/*
 * Sets a TextView's text with the first occurrence of a keyword given a background highlight; the
 * colour defaults to R.color.blue.
 */
package com.velrito.turnover.common.extension

import android.text.Spannable
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.velrito.turnover.R

fun TextView.textRender(textToRender: String?, text: String?) {
    textRender(textToRender, text, ContextCompat.getColor(context, R.color.blue))
}

fun TextView.textRender(textToRender: String?, text: String?, color: Int) {
    if (!text.isNullOrEmpty() && !textToRender.isNullOrEmpty()) {
        // The match is case-sensitive and only the first hit is highlighted. For example, text
        // "hello world" with the keyword "wor" spans indices 6 to 9. A null or empty keyword or
        // text just sets the raw text.
        val start = text.indexOf(textToRender!!, 0, false)
        if (start < 0) {
            //搜索不到关键词
            this.text = text
        } else {
            val ssb = SpannableString(text)
            ssb.setSpan(
                    BackgroundColorSpan(color), start,
                    start + textToRender.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            this.text = ssb
        }
    } else {
        this.text = text
    }
}
