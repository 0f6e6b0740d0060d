/*
 * Tapping an RTCHolder row takes the repeat-click lock, then passes the item at the holder's
 * position to the adapter's optional onMessageClick callback.
 */
package com.velrito.turnover.ui.chat.adapter

import android.view.View
import com.velrito.turnover.common.extension.doWithPosition
import com.velrito.turnover.common.extension.repeatClickLock

class RtcClickListener(private val holder: ChatMessageAdapter.RTCHolder) : View.OnClickListener {
    override fun onClick(view: View) {
        view.repeatClickLock()
        holder.doWithPosition { position ->
            holder.adapter.onMessageClick?.invoke(holder.adapter.getItem(position))
        }
    }

}
