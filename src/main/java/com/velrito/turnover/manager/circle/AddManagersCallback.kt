/*
 * Handles the server reply to adding circle managers. On success it sends an UPDATE refresh for
 * the circle and an INSERT refresh for the ids under the circle id, stores the manager list on the
 * circle, posts an event_circle_info_changed event and saves the circle through the manager. In
 * every case the completion then runs on the main queue.
 */
package com.velrito.turnover.manager.circle

import com.velrito.turnover.common.Event
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.manager.account.refreshCenter
import com.velrito.turnover.manager.refresh.RefreshAction
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.network.http.ApiResult
import org.greenrobot.eventbus.EventBus

internal class AddManagersCallback(
    private val manager: CircleManager,
    private val circle: CircleModel,
    private val ids: List<String>,
    private val managers: ArrayList<String>,
    private val completion: (Boolean, String?) -> Unit
) : (ApiResult, String?) -> Unit {

    override fun invoke(result: ApiResult, error: String?) {
        // Only ApiResult.SUCCESSFUL counts as success; any other result skips every local update.
        val successful = result == ApiResult.SUCCESSFUL

        if (successful) {
            refreshCenter.sendRefresh(circle, RefreshAction.UPDATE)
            refreshCenter.sendRefresh(ids, circle.id, RefreshAction.INSERT)

            // The list is assigned, not merged, so the circle ends up with exactly the managers
            // list passed in, whatever ids holds.
            circle.managers = managers
            EventBus.getDefault().post(
                Event(
                    "event_circle_info_changed",
                    circle
                )
            )
            manager.update(listOf(circle))
        }

        DispatchQueue.main.post {
            completion(successful, error)
        }
    }
}
