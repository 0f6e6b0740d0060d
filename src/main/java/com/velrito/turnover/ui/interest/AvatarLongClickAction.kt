/*
 * Acts on the option picked from a member's avatar long-click menu in an interest chat. Option 0
 * mutes or unmutes the sender right away, depending on isBanned. Options 1 and 2 first ask for
 * confirmation and then hand the work to DeleteMemberAction or BlockMemberAction. Each path passes
 * this object to its callback, which reads activity, message and interest back from it to hide
 * loading and toast the result.
 */
package com.velrito.turnover.ui.interest

import com.velrito.turnover.common.extension.trueTime
import com.velrito.turnover.manager.account.interestManager
import com.velrito.turnover.model.interest.InterestModel
import com.velrito.turnover.model.message.MessageModel
import com.velrito.turnover.ui.dialog.CustomDialog

import java.util.Date

internal class AvatarLongClickAction(
    val activity: MessageChatActivity,
    private val isBanned: Boolean,
    val message: MessageModel,
    val interest: InterestModel
)
    : (Int) -> Unit
{
    // 0: toggle mute, 1: kick out, 2: block
    override fun invoke(selected: Int)
    {
        // A value other than 0, 1 or 2 matches no branch and does nothing.
        if (selected == 0)
        {
            // Loading is shown before either request, and only the result callback hides it again.
            activity.showLoading()
            if (isBanned)
            {
                interestManager.unbannedmembers(
                    message.sender,
                    interest,
                    UnbanResultCallback(this)
                )
            }
            else
            {
                // Mute for one day
                val banTime = (Date().trueTime + (24 * 60 * 60 * 1000))
                interestManager.bannedmembers(
                    message.sender,
                    banTime,
                    interest,
                    BanResultCallback(this)
                )
            }
        }
        else if (selected == 1)
        {
            CustomDialog(activity)
                .setTitle("提示")
                .setMessage("确定踢出此人？")
                .setConfirmListener("确定", DeleteMemberAction(this))
                .setCancelListener("取消")
                .show()
        }
        else if (selected == 2)
        {
            CustomDialog(activity)
                .setTitle("提示")
                .setMessage("确定封禁此人？")
                .setConfirmListener("确定", BlockMemberAction(this))
                .setCancelListener("取消")
                .show()
        }
    }
}
