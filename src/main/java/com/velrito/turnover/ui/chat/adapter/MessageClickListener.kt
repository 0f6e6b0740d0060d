/*
 * Tapping a message locks the view against repeated clicks, then opens OtherWorldActivity for the
 * item's sender.
 */
package com.velrito.turnover.ui.chat.adapter

import android.view.View
import com.velrito.turnover.common.extension.doWithPosition
import com.velrito.turnover.common.extension.repeatClickLock
import com.velrito.turnover.ui.world.OtherWorldActivity

class MessageClickListener(private val holder: ChatMessageAdapter.MessageHolder) : View.OnClickListener {
    override fun onClick(view: View) {
        view.repeatClickLock()

        holder.doWithPosition { position ->
            val item = holder.adapter.getItem(position)
            // Anonymous messages and messages whose sessionType is 2 open nothing.
            if (!item.anonymous && item.sessionType != 2) OtherWorldActivity.launch(view.context, item.sender)
        }
    }
}
