/*
 * Long-pressing a message body forwards the pressed view and the item at the holder's position to
 * the adapter's optional onMessageLongClick callback.
 */
package com.velrito.turnover.ui.chat.adapter

import android.view.View
import com.velrito.turnover.common.extension.doWithPosition

class MessageLongClickListener(private val holder: ChatMessageAdapter.MessageHolder) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        holder.doWithPosition { position ->
            holder.adapter.onMessageLongClick?.invoke(view, holder.adapter.getItem(position))
        }
        return true
    }
}
