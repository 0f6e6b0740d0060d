/*
 * Runs once the kick-out confirmation is accepted. It shows loading and asks interestManager to
 * remove the message's sender from the interest. When the request completes, it hides loading and
 * toasts the outcome.
 */
package com.velrito.turnover.ui.interest

import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.account.interestManager

internal class DeleteMemberAction(private val owner: AvatarLongClickAction) :
    () -> Unit
{
    override fun invoke()
    {
        owner.activity.showLoading()
        interestManager.deleteMembers(
            listOf(owner.message.sender),
            owner.interest,
            object  : (Boolean, String?) -> Unit
            {
                override fun invoke(isSuccess: Boolean, message: String?)
                {
                    owner.activity.dismissLoading()
                    // A null failure message falls back to the generic failure text, so a toast is
                    // always shown.
                    owner.activity.toast(if (isSuccess) "操作成功" else message ?: "操作失败")
                }
            }
        )
    }
}
