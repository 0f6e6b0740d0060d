/*
 * Reports a finished unban request through the activity reached via UnbanResultCallback's owner,
 * hiding loading and toasting success or the failure text.
 */
package com.velrito.turnover.ui.interest

import com.velrito.turnover.common.extension.toast

internal class NestedUnbanResultCallback(private val owner: UnbanResultCallback) :
    (Boolean, String?) -> Unit
{
    override fun invoke(isSuccess: Boolean, message: String?)
    {
        owner.owner.activity.dismissLoading()
        owner.owner.activity.toast(if (isSuccess) "操作成功" else message ?: "操作失败")
    }
}
