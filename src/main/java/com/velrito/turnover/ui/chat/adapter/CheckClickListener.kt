/*
 * Tapping a message's check mark adds the item to the adapter's batch-selection container or
 * removes it, and the check view's selected state shows the result.
 */
package com.velrito.turnover.ui.chat.adapter

import android.view.View
import com.velrito.turnover.common.extension.doWithPosition
import com.velrito.turnover.common.extension.toast

class CheckClickListener(private val holder: ChatMessageAdapter.MessageHolder) : View.OnClickListener {
    override fun onClick(view: View) {
        holder.doWithPosition { position ->
            if (holder.check?.visibility != View.VISIBLE || holder.adapter.isCheckMode.not()) return@doWithPosition
            val item = holder.adapter.getItem(position)
            if (holder.adapter.combineMessageContainer.contains(item)) {
                holder.adapter.combineMessageContainer.remove(item)
                holder.check?.isSelected = false
            } else {
                // a null result means the item was accepted into the batch
                if (holder.adapter.combineMessageContainer.add(item) == null) {
                    holder.check?.isSelected = true
                } else {
                    // A non-null result from add means the item was refused, so it stays
                    // unselected and a limit toast is shown.
                    view.context.toast("批量操作达到上限")
                }
            }
        }
    }
}
