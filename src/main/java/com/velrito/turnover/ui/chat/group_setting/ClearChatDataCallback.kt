/*
 * Clears the activity's session history when the dialog is confirmed, then shows a toast once
 * sessionManager reports completion.
 */
package com.velrito.turnover.ui.chat.group_setting

import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.account.sessionManager

internal class ClearChatDataCallback(private val activity: ChatGroupSettingActivity) : () -> Unit {
    override fun invoke() {
        sessionManager.cleanSessionHistory(activity.session) {
            activity.toast("聊天数据已清除")
        }
    }
}
