/*
 * Handles the reply to a join-type change. On SUCCESSFUL it sends an UPDATE refresh for the
 * circle, writes joinType into the circle object and stores it through manager.update. In every
 * case it then posts the success flag and error to DispatchQueue.main.
 */
package com.velrito.turnover.manager.circle

import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.manager.account.refreshCenter
import com.velrito.turnover.manager.refresh.RefreshAction
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.network.http.ApiResult

internal class UpdateCircleJoinTypeCallback(private val manager: CircleManager, private val circle: CircleModel, private val joinType: Int, val completion: (Boolean, String?) -> Unit) : (ApiResult, String?) -> Unit {

    override fun invoke(result: ApiResult, error: String?) {
        val success = result == ApiResult.SUCCESSFUL
        if (success) {
            refreshCenter.sendRefresh(circle, RefreshAction.UPDATE)
            circle.joinType = joinType
            manager.update(listOf(circle))
        }
        // A failure skips every local change but still reaches the completion.
        DispatchQueue.main.post(UpdateCircleJoinTypeRunnable(this, success, error))
    }
}
