/*
 * ClickableSpan that reports the row's message to onMessageClick when clicked and draws its text
 * in a fixed ARGB color without underline.
 */
package com.velrito.turnover.ui.chat.adapter

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.velrito.turnover.common.extension.doWithPosition

/**
 * 点击 富文本
 */
class InfoHolderRichTextSpan(val holder: ChatMessageAdapter.InfoHolder, private val start: Int, private val end: Int) : ClickableSpan() {

    override fun onClick(widget: View) {
        holder.adapterPosition.takeIf { it >= 0 }?.run {
            holder.adapter.onMessageClick?.invoke(holder.adapter.getItem(this))
        }
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        // toInt keeps the ARGB bits; the literal exceeds Int.MAX_VALUE, so Kotlin types it as a
        // Long and it cannot be written as an Int directly.
        ds.color = 0xFF4C87C1.toInt()
        ds.isUnderlineText = false
    }

}
