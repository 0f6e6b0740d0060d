/*
 * Finishes an unban request started by AvatarLongClickAction by hiding the loading indicator and
 * toasting success, the returned message, or a fallback text.
 */
package com.velrito.turnover.ui.interest

import com.velrito.turnover.common.extension.toast

internal class UnbanResultCallback(val owner: AvatarLongClickAction) :
    (Boolean, String?) -> Unit
{
    override fun invoke(isSuccess: Boolean, message: String?)
    {
        owner.activity.dismissLoading()
        owner.activity.toast(if (isSuccess) "操作成功" else message ?: "操作失败")
    }
}
