/*
 * Handles confirmation of the remark-editing dialog: a non-null remark is sent through
 * friendManager for the fragment's user, with a loading indicator around the call and a toast
 * reporting success or the returned error.
 */
package com.velrito.turnover.ui.moment

import android.app.Dialog
import androidx.fragment.app.FragmentActivity
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.ui.basic.BaseActivity

//修改备注
internal class ClickEditListener(private val activity: FragmentActivity, private val fragment: MomentFragment) :
    ((Dialog, String?) -> Unit) {
    override fun invoke(dialog: Dialog, remark: String?) {
        remark?.let {
            (activity as? BaseActivity)?.showLoading()
            friendManager.updateFriendRemark(it, fragment.user) { result: Boolean, message: String? ->
                (activity as? BaseActivity)?.dismissLoading()
                if (result) activity.toast("修改成功")
                else activity.toast(message ?: "修改失败")
            }
        }
        // The dialog closes right away, without waiting for the update callback, and also closes
        // when the remark is null.
        dialog.dismiss()
    }

}
