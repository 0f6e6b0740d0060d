/*
 * Opens the member edit screen for one circle, passing on the Boolean it receives from the member
 * adapter.
 */
package com.velrito.turnover.ui.chat.group_setting

internal class GroupMemberEditLauncher(private val activity: ChatGroupSettingActivity, private val circleId: String) : Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) {
        GroupMemberEditActivity.launch(activity, circleId, checked)
    }
}
