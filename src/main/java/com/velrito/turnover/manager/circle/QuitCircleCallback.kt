/*
 * Handles the reply to leaving a circle. On success it sends a refresh, removes the circle from
 * the manager and deletes its chat session if one exists, and only then reports. A failure is
 * reported at once. Every path ends with the completion posted on the main queue.
 */
package com.velrito.turnover.manager.circle

import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.manager.account.refreshCenter
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.manager.chat.ChatType
import com.velrito.turnover.manager.refresh.RefreshAction
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.network.http.ApiResult

internal class QuitCircleCallback(
    val circleManager: CircleManager,
    val circle: CircleModel,
    val completion: (Boolean, String?) -> Unit
) : (ApiResult, String?) -> Unit {

    override fun invoke(result: ApiResult, errorMessage: String?) {
        val ret = result == ApiResult.SUCCESSFUL
        if (ret) {
            refreshCenter.sendRefresh(circle, RefreshAction.UPDATE)
            circleManager.delete(listOf(circle))
            val session = sessionManager.getSession(circle.id, ChatType.CIRCLE)
            // When a session exists, reporting waits for its deletion to finish through
            // QuitCircleSuccessCallback. When none exists, the success is posted directly.
            if (session != null) {
                sessionManager.deleteSession(
                    session,
                    QuitCircleSuccessCallback(this, ret, errorMessage)
                )
            } else {
                DispatchQueue.main.post(QuitCircleSuccessPost(this, ret, errorMessage))
            }
        } else {
            DispatchQueue.main.post(QuitCircleFailurePost(this, ret, errorMessage))
        }
    }

}
