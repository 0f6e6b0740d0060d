/*
 * Handles the server reply to a request that removes members. On success it sends a circle
 * refresh, strips each removed id from the circle's members and managers, and saves the circle. It
 * then reports the outcome on the main queue through DeleteMembersPost.
 */
package com.velrito.turnover.manager.circle

import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.manager.account.refreshCenter
import com.velrito.turnover.manager.refresh.RefreshAction
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.network.http.ApiResult

internal class DeleteMembersCallback(
    val circleManager: CircleManager,
    val circle: CircleModel,
    val ids: List<String>,
    val completion: (Boolean, String?) -> Unit
) : (ApiResult, String?) -> Unit {

    override fun invoke(result: ApiResult, errorMessage: String?) {
        val ret = result == ApiResult.SUCCESSFUL
        if (ret) {
            refreshCenter.sendRefresh(circle, RefreshAction.UPDATE)
            ids.forEach {
                circle.members.remove(it)
                // Removing the id from managers as well stops a removed member from staying listed
                // as a manager.
                circle.managers.remove(it)
            }
            circleManager.update(listOf(circle))
        }
        DispatchQueue.main.post(
            DeleteMembersPost(
                this,
                ret,
                errorMessage
            )
        )
    }
}
