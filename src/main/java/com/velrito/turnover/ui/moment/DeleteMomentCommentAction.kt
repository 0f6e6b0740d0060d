/*
 * Deletes one comment from its moment through momentManager when invoked. The loading indicator is
 * shown and hidden only when the activity is a BaseActivity. Success stays silent, and failure
 * toasts the returned message, falling back to a default text when it is null.
 */
package com.velrito.turnover.ui.moment

import androidx.fragment.app.FragmentActivity
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.account.momentManager
import com.velrito.turnover.model.moment.CommentModel
import com.velrito.turnover.model.moment.MomentModel
import com.velrito.turnover.ui.basic.BaseActivity

//删除评论
internal class DeleteMomentCommentAction(
    private val activity: FragmentActivity,
    private val fragment: MomentFragment,
    private val comment: CommentModel,
    private val moment: MomentModel
) : (() -> Unit) {

    override fun invoke() {
        (activity as? BaseActivity)?.showLoading()
        momentManager.deleteComment(comment, moment) { success, message ->
            (activity as? BaseActivity)?.dismissLoading()
            if (!success) activity.toast(message ?: "删除失败")
        }
    }
}
