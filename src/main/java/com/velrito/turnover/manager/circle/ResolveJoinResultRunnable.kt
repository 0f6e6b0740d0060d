/*
 * Applies a resolved join invitation on the main queue, using the manager, resolve code, invite
 * and completion captured by ResolveJoinCallback. On success with resolve code 2 and a returned
 * circle, it stores the circle, broadcasts an update, opens a circle chat session and sends a join
 * message to the invite's other party. Every success then records the invite's new status and
 * reports true.
 */
package com.velrito.turnover.manager.circle

import com.velrito.turnover.database.updateInviteRecord
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.manager.account.refreshCenter
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.manager.chat.ChatType
import com.velrito.turnover.manager.refresh.RefreshAction
import com.velrito.turnover.network.http.ApiResult
import com.velrito.turnover.network.http.response.ResolveJoinResultModel

internal class ResolveJoinResultRunnable(val callback: ResolveJoinCallback, val result: ApiResult, val model: ResolveJoinResultModel?, val error: String?): Runnable {
    override fun run() {
        if (result == ApiResult.SUCCESSFUL) {
            val circle = model?.circle
            if (callback.resolve == 2 && circle != null) {
                callback.manager.update(listOf(circle))
                refreshCenter.sendRefresh(circle, RefreshAction.UPDATE)
                val session = sessionManager.createSession(circle.id, ChatType.CIRCLE)
                val to = callback.invite.anotherOne()
                // An absent extra block or flag counts as not a stranger.
                val isStranger = model?.extra?.isStranger ?: false
                messageManager.sendJoinCircle(to, null, isStranger, session)
            }
            // Resolve 2 maps to status 2, and any other code, for example 1 or 3, maps to 1; the
            // database row gets the same value.
            callback.invite.status = if (callback.resolve == 2) 2 else 1
            callback.manager.db.updateInviteRecord(callback.invite, callback.invite.status)
            callback.completion(true, null)
        } else {
            // On failure the invite and the manager stay untouched, and only the error text is
            // forwarded.
            callback.completion(false, error)
        }
    }
}
