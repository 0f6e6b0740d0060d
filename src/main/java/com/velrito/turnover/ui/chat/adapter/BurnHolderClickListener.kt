/*
 * Forwards a tap on a burn row to the adapter's onMessageClick with the bound message, after
 * repeatClickLock and a position check.
 */
package com.velrito.turnover.ui.chat.adapter

import android.view.View
import com.velrito.turnover.common.extension.doWithPosition
import com.velrito.turnover.common.extension.repeatClickLock

internal class BurnHolderClickListener(private val holder: ChatMessageAdapter.BurnHolder) : View.OnClickListener {

    override fun onClick(v: View) {
        v.repeatClickLock()
        // Negative positions, such as while the row is being removed, skip the callback.
        holder.adapterPosition.takeIf { it >= 0 }?.run {
            //没有销毁的才走点击回调逻辑
            if (!holder.adapter.getItem(this).isDestroyed()) {
                holder.adapter.onMessageClick?.invoke(holder.adapter.getItem(this))
            }
        }
    }
}
