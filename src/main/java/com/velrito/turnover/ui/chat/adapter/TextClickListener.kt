/*
 * After the repeat-click lock, a tap on a text row reaches the adapter's optional onMessageClick
 * callback only when the item's type is 0.
 */
package com.velrito.turnover.ui.chat.adapter

import android.view.View
import com.velrito.turnover.common.extension.doWithPosition
import com.velrito.turnover.common.extension.repeatClickLock

class TextClickListener(private val holder: ChatMessageAdapter.TextHolder) : View.OnClickListener {
    override fun onClick(view: View) {
        view.repeatClickLock()
        holder.doWithPosition { position ->
            if (holder.adapter.getItem(position).type == 0) holder.adapter.onMessageClick?.invoke(holder.adapter.getItem(position))
        }
    }
}
