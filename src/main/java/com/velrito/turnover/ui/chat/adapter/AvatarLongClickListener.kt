/*
 * Long-pressing a message avatar passes the item at the holder's position to the adapter's
 * optional onAvatarLongClick callback.
 */
package com.velrito.turnover.ui.chat.adapter

import android.view.View
import com.velrito.turnover.common.extension.doWithPosition

class AvatarLongClickListener(private val holder: ChatMessageAdapter.MessageHolder) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        holder.doWithPosition { position ->
            holder.adapter.onAvatarLongClick?.invoke(holder.adapter.getItem(position))
        }
        // The long press is consumed even when no callback is set.
        return true
    }
}
