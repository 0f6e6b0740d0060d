/*
 * Routes a long press on an image group row to onMessageLongClick with the pressed view and the
 * bound message.
 */
package com.velrito.turnover.ui.chat.adapter

import android.view.View
import com.velrito.turnover.common.extension.doWithPosition

/**
 * 长按消息回调
 */
internal class ImageGroupHolderLongClickListener(private val holder: ChatMessageAdapter.ImageGroupHolder) : View.OnLongClickListener {

    override fun onLongClick(v: View): Boolean {
        holder.adapterPosition.takeIf { it >= 0 }?.run {
            holder.adapter.onMessageLongClick?.invoke(v, holder.adapter.getItem(this))
        }
        // Always consumes the long press, even when no callback runs, so no ordinary click follows
        // it.
        return true
    }
}
