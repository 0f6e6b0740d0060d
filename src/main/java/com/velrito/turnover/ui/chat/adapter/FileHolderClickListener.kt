/*
 * Reports a tap on a file row by handing the row's current message to onMessageClick;
 * repeatClickLock runs on the view before the position check.
 */
package com.velrito.turnover.ui.chat.adapter

import android.view.View
import com.velrito.turnover.common.extension.doWithPosition
import com.velrito.turnover.common.extension.repeatClickLock

internal class FileHolderClickListener(val holder: ChatMessageAdapter.FileHolder) : View.OnClickListener {

    override fun onClick(v: View) {
        v.repeatClickLock()
        holder.adapterPosition.takeIf { it >= 0 }?.run {
            holder.adapter.onMessageClick?.invoke(holder.adapter.getItem(this))
        }
    }

}
