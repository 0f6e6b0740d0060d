/*
 * Deletes one moment through momentManager when invoked. The loading indicator appears only when
 * the activity is a BaseActivity, and only a failure produces a toast, using the manager's message
 * or a default text.
 */
package com.velrito.turnover.ui.moment

import androidx.fragment.app.FragmentActivity
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.account.momentManager
import com.velrito.turnover.model.moment.MomentModel
import com.velrito.turnover.ui.basic.BaseActivity

//删除动态
internal class DeleteMomentAction(private val activity: FragmentActivity, private val moment: MomentModel) :
    (() -> Unit) {
    override fun invoke() {
        (activity as? BaseActivity)?.showLoading()
        momentManager.deleteMoment(moment) { success, message ->
            (activity as? BaseActivity)?.dismissLoading()
            if (!success) activity.toast(message ?: "删除失败")
        }
    }
}
