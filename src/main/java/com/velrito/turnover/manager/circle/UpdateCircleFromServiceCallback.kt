/*
 * Handles the server's reply when one circle is reloaded. A returned circle that includes the
 * current user is updated in CircleManager. One that does not is deleted along with its CIRCLE and
 * ANONYMOUS sessions. A SUCCESSFUL reply with no circle deletes those sessions by the requested
 * circleId. These changes run on the thread that calls invoke. Only the handoff of result, circle
 * and error through UpdateCircleFromServiceRunnable is posted to DispatchQueue.main. completion is
 * held as a public nullable field and is not called here.
 */
package com.velrito.turnover.manager.circle

import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.manager.chat.ChatType
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.model.includeMe
import com.velrito.turnover.network.http.ApiResult

internal class UpdateCircleFromServiceCallback(val manager: CircleManager, val circleId: String, val completion: ((ApiResult, CircleModel?, String?) -> Unit)?) : (ApiResult, CircleModel?, String?) -> Unit {

    override fun invoke(result: ApiResult, circle: CircleModel?, error: String?) {
        // A circle in the reply is acted on whatever the result is. The result only matters when
        // circle is null.
        if (circle != null) {
            if (circle.includeMe) {
                manager.update(listOf(circle))
            } else {
                // No longer a member: drop the circle and its sessions of type 1 and 4
                manager.delete(listOf(circle))
                val circleSession = sessionManager.getSession(circle.id, ChatType.CIRCLE)
                if (circleSession != null) {
                    sessionManager.deleteSession(circleSession, null)
                }
                val anonymousSession = sessionManager.getSession(circle.id, ChatType.ANONYMOUS)
                if (anonymousSession != null) {
                    sessionManager.deleteSession(anonymousSession, null)
                }
            }
        } else if (result == ApiResult.SUCCESSFUL) {
            val circleSession = sessionManager.getSession(circleId, ChatType.CIRCLE)
            if (circleSession != null) {
                sessionManager.deleteSession(circleSession, null)
            }
            val anonymousSession = sessionManager.getSession(circleId, ChatType.ANONYMOUS)
            if (anonymousSession != null) {
                sessionManager.deleteSession(anonymousSession, null)
            }
        }
        DispatchQueue.main.post(UpdateCircleFromServiceRunnable(this, result, circle, error))
    }
}
