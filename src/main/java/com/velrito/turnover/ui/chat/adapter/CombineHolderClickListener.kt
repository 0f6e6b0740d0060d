/*
 * On tap, passes the message bound to a combine row to onMessageClick, skipping it when
 * adapterPosition is negative or no callback is set.
 */
package com.velrito.turnover.ui.chat.adapter

import android.view.View
import com.velrito.turnover.common.extension.doWithPosition
import com.velrito.turnover.common.extension.repeatClickLock

internal class CombineHolderClickListener(private val holder: ChatMessageAdapter.CombineHolder) : View.OnClickListener {

    override fun onClick(v: View) {
        v.repeatClickLock()
        holder.adapterPosition.takeIf { it >= 0 }?.run {
            holder.adapter.onMessageClick?.invoke(holder.adapter.getItem(this))
        }
    }
}
