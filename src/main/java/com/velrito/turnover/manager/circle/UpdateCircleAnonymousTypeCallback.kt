/*
 * Handles the server reply to changing a circle's anonymous type. On success it broadcasts an
 * update, sets the new type on the circle and saves it through the manager, all on the thread that
 * delivered the reply. Either way, the outcome is posted to the main queue for the completion.
 */
package com.velrito.turnover.manager.circle

import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.manager.account.refreshCenter
import com.velrito.turnover.manager.refresh.RefreshAction
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.network.http.ApiResult

internal class UpdateCircleAnonymousTypeCallback(val manager: CircleManager, val circle: CircleModel, val anonymousType: Int, val completion: (Boolean, String?) -> Unit): (ApiResult, String?) -> Unit {
    override fun invoke(result: ApiResult, error: String?) {
        val success = result == ApiResult.SUCCESSFUL
        if (success) {
            refreshCenter.sendRefresh(circle, RefreshAction.UPDATE)
            circle.anonymous = anonymousType
            manager.update(listOf(circle))
        }
        // Only the completion is moved to the main queue; any model changes above finish before
        // this post.
        DispatchQueue.main.post(UpdateCircleAnonymousTypeRunnable(this, success, error))
    }
}
