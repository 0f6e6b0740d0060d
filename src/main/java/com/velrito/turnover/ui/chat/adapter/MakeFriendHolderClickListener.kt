/*
 * Forwards a tap on a make-friend row to onMessageClick only for a message with source 1 and
 * readTime 0L; other taps do nothing.
 */
package com.velrito.turnover.ui.chat.adapter

import android.view.View
import com.velrito.turnover.common.extension.doWithPosition
import com.velrito.turnover.common.extension.repeatClickLock

internal class MakeFriendHolderClickListener(private val holder: ChatMessageAdapter.MakeFriendHolder) : View.OnClickListener {

    override fun onClick(v: View) {
        v.repeatClickLock()
        holder.adapterPosition.takeIf { it >= 0 }?.run {
            val message = holder.adapter.getItem(this)
            // For example, source 1 with readTime 5L, or source 2 with readTime 0L, both skip the
            // callback.
            if (message.source == 1 && message.readTime == 0L) {
                holder.adapter.onMessageClick?.invoke(holder.adapter.getItem(this))
            }
        }
    }
}
