/*
 * Receives the outcome of posting a comment reply. It hides loading and toasts only on failure. It
 * then clears the fragment's tempCommentMoment and tempCommentModel after every result, success or
 * failure alike.
 */
package com.velrito.turnover.ui.moment

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.model.moment.CommentModel
import com.velrito.turnover.ui.basic.BaseActivity

//回复评论结果
internal class MomentResultListener(
    private val activity: FragmentActivity,
    private val fragment: MomentFragment,
    private val data: Intent
) : ((Boolean, CommentModel?, String?) -> Unit) {
    override fun invoke(result: Boolean, model: CommentModel?, message: String?) {
        (activity as? BaseActivity)?.dismissLoading()
        if (!result) activity.toast(message ?: "评论失败")
        fragment.tempCommentMoment = null
        fragment.tempCommentModel = null
    }
}
