/*
 * Removes its own pending posts from the item view, then makes the row background transparent.
 */
package com.velrito.turnover.ui.chat.adapter

import android.graphics.Color

class HighlightRunnable(private val holder: ChatMessageAdapter.MessageHolder) : Runnable {
    override fun run() {
        holder.itemView.removeCallbacks(this)
        holder.itemView.setBackgroundColor(Color.TRANSPARENT)
    }
}
