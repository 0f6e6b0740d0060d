/*
 * Sends the message bound to a location row to onMessageClick when tapped, after calling
 * repeatClickLock, and ignores taps when adapterPosition is negative.
 */
package com.velrito.turnover.ui.chat.adapter

import android.view.View
import com.velrito.turnover.common.extension.doWithPosition
import com.velrito.turnover.common.extension.repeatClickLock

internal class LocationHolderClickListener(private val holder: ChatMessageAdapter.LocationHolder) : View.OnClickListener {

    override fun onClick(v: View) {
        v.repeatClickLock()
        holder.adapterPosition.takeIf { it >= 0 }?.run {
            holder.adapter.onMessageClick?.invoke(holder.adapter.getItem(this))
        }
    }

}
