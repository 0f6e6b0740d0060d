/*
 * Handles the server reply to editing a circle's name and avatar. On success it finds the circle
 * by id, broadcasts an update, overwrites only the fields that were given non-null, and saves the
 * circle through the manager. Success or failure then goes to the main queue for the completion.
 */
package com.velrito.turnover.manager.circle

import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.manager.account.refreshCenter
import com.velrito.turnover.manager.refresh.RefreshAction
import com.velrito.turnover.network.http.ApiResult

internal class UpdateCircleResultCallback(val manager: CircleManager, val circleId: String, val realName: String?, val avatar: String?, val completion: (Boolean, String?) -> Unit): (ApiResult, String?) -> Unit {
    override fun invoke(result: ApiResult, error: String?) {
        val success = result == ApiResult.SUCCESSFUL
        if (success) {
            // An unknown circle id skips the local changes but still reports success.
            manager.getCircle(circleId)?.also {
                refreshCenter.sendRefresh(it, RefreshAction.UPDATE)
                realName?.also { name -> it.name = name }
                avatar?.also { ava -> it.avatar = ava }
                manager.update(listOf(it))
            }
        }
        // Each call posts exactly one runnable, so the completion runs once.
        DispatchQueue.main.post(UpdateCircleResultRunnable(this, success, error))
    }
}
