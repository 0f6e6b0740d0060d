/*
 * Turns the reply to a join application into an integer code, all on the main queue. Code 0 means
 * success: a returned circle is saved, refreshed and gets a join message in a new CIRCLE session.
 * Code 1 means the error text equals the CIRCLE_NEED_REVIEWED description, and a returned circle
 * goes to requestApply. Any other reply gives -1 with the error text.
 */
package com.velrito.turnover.manager.circle

import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.manager.account.refreshCenter
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.manager.chat.ChatType
import com.velrito.turnover.manager.refresh.RefreshAction
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.network.http.ApiError
import com.velrito.turnover.network.http.ApiResult

internal class ApplyToJoinCallback(
    private val manager: CircleManager,
    private val isStranger: Boolean,
    private val completion: (Int, String?) -> Unit
) : (ApiResult, CircleModel?, String?) -> Unit {

    override fun invoke(result: ApiResult, circle: CircleModel?, error: String?) {
        DispatchQueue.main.post {
            if (result == ApiResult.SUCCESSFUL) {
                // A null circle skips the local updates, but the caller still gets code 0.
                circle?.let {
                    manager.update(listOf(it))
                    refreshCenter.sendRefresh(it, RefreshAction.UPDATE)

                    val session = sessionManager.createSession(it.id, ChatType.CIRCLE)
                    messageManager.sendJoinCircle(manager.id, null, isStranger, session)
                }
                completion(0, null)
            } else if (error == ApiError.CIRCLE_NEED_REVIEWED.description()) {
                circle?.let {
                    manager.requestApply(it)
                }
                completion(1, null)
            } else {
                completion(-1, error)
            }
        }
    }
}
