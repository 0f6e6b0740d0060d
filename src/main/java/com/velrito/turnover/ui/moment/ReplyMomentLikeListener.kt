/*
 * Reports a like or unlike result: loading is dismissed, and a failure toasts the server message
 * or a default text.
 */
package com.velrito.turnover.ui.moment

import androidx.fragment.app.FragmentActivity
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.ui.basic.BaseActivity

//点赞结果回调
internal class ReplyMomentLikeListener(private val activity: FragmentActivity, private val toLike: Boolean) :
    ((Boolean, String?) -> Unit) {
    override fun invoke(result: Boolean, message: String?) {
        (activity as? BaseActivity)?.dismissLoading()
        // With a null message, toLike false gives 取消点赞失败 and toLike true gives 点赞失败.
        if (!result) activity.toast(message ?: (if (toLike) "" else "取消") + "点赞失败")
    }
}
