/*
 * Tapping the resend control on a message whose status is 0 opens a CustomDialog asking for
 * confirmation, then resends the message through messageManager with its session.
 */
package com.velrito.turnover.ui.chat.adapter

import android.view.View
import com.velrito.turnover.common.extension.doWithPosition
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.ui.dialog.CustomDialog

class ResendClickListener(private val holder: ChatMessageAdapter.MessageHolder) : View.OnClickListener {
    override fun onClick(view: View) {
        holder.doWithPosition { position ->
            val item = holder.adapter.getItem(position)
            // For any other status nothing happens and no dialog is shown.
            if (item.status == 0) {
                CustomDialog(view.context).setTitle("提示").setMessage("是否重发这条消息？")
                        .setConfirmListener("是") {
                            // If sessionManager has no session for the item's sessionId,
                            // confirming does nothing.
                            sessionManager.getSession(item.sessionId)?.apply {
                                messageManager.resend(item, this)
                            }
                        }
                        .setCancelListener("否")
                        .show()
            }
        }
    }
}
