/*
 * Handles the server reply to a request that removes managers. On success it sends refreshes,
 * stores the new manager list on the circle, posts an info-changed event and saves the circle
 * through the manager. The outcome and any error message are then posted to the main queue in
 * every case.
 */
package com.velrito.turnover.manager.circle

import com.velrito.turnover.common.Event
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.manager.account.refreshCenter
import com.velrito.turnover.manager.refresh.RefreshAction
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.network.http.ApiResult
import org.greenrobot.eventbus.EventBus

internal class DeleteManagersCallback(
    val circleManager: CircleManager,
    val circle: CircleModel,
    val ids: List<String>,
    val managers: ArrayList<String>,
    val completion: (Boolean, String?) -> Unit
) : (ApiResult, String?) -> Unit {

    override fun invoke(result: ApiResult, errorMessage: String?) {
        val ret = result == ApiResult.SUCCESSFUL
        if (ret) {
            refreshCenter.sendRefresh(circle, RefreshAction.UPDATE)
            refreshCenter.sendRefresh(ids, circle.id, RefreshAction.DELETE)
            // Replaces the whole manager list with the one passed in, instead of removing ids one
            // by one.
            circle.managers = managers
            EventBus.getDefault().post(Event("event_circle_info_changed", circle))
            circleManager.update(listOf(circle))
        }
        // Posted even on failure, so the caller's completion always runs on the main queue.
        DispatchQueue.main.post(
            DeleteManagersRunnable(
                ret,
                errorMessage,
                completion
            )
        )
    }

}
