/*
 * Forwards a tap on a card row to the adapter's onMessageClick with the bound message, and drops
 * the tap when the holder has no valid adapter position.
 */
package com.velrito.turnover.ui.chat.adapter

import android.view.View
import com.velrito.turnover.common.extension.doWithPosition
import com.velrito.turnover.common.extension.repeatClickLock

internal class CardHolderClickListener(private val holder: ChatMessageAdapter.CardHolder) : View.OnClickListener {

    override fun onClick(v: View) {
        v.repeatClickLock()
        holder.adapterPosition.takeIf { it >= 0 }?.run {
            holder.adapter.onMessageClick?.invoke(holder.adapter.getItem(this))
        }
    }
}
