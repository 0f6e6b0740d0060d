/*
 * Tapping an invite message takes the repeat-click lock and must pass the checkAuth gate on the
 * context before the item can reach the adapter's onMessageClick callback.
 */
package com.velrito.turnover.ui.chat.adapter

import android.view.View
import com.velrito.turnover.common.extension.checkAuth
import com.velrito.turnover.common.extension.doWithPosition
import com.velrito.turnover.common.extension.repeatClickLock

class VisionInviteClickListener(private val holder: ChatMessageAdapter.VisionInviteHolder) : View.OnClickListener {

    override fun onClick(view: View) {
        view.repeatClickLock()
        if (!view.context.checkAuth()) return
        holder.doWithPosition { position ->
            val item = holder.adapter.getItem(position)
            // Only items with source 1 and readTime 0 are forwarded; taps on any other item are
            // ignored.
            if (item.source == 1 && item.readTime == 0L) {
                holder.adapter.onMessageClick?.invoke(item)
            }
        }
    }
}
