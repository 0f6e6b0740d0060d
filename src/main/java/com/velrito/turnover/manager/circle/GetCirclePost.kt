/*
 * Runs on the main queue. It caches a fetched circle by its id. If the request succeeded but
 * returned no circle, it deletes the circle and anonymous sessions for the requested id instead.
 * The completion always receives the model, even when it is null.
 */
package com.velrito.turnover.manager.circle

import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.manager.chat.ChatType
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.network.http.ApiResult

internal class GetCirclePost(
    val callback: GetCircleCallback,
    val model: CircleModel?,
    val result: ApiResult
) : Runnable {

    override fun run() {
        if (model != null) {
            callback.circleManager.cacheCirclesDic[model.id] = model
        } else if (result == ApiResult.SUCCESSFUL) {
            // The circle no longer exists on the server: drop its local sessions
            sessionManager.getSession(callback.byId, ChatType.CIRCLE)
                ?.let {
                    sessionManager.deleteSession(it, null)
                }
            sessionManager.getSession(callback.byId, ChatType.ANONYMOUS)
                ?.let {
                    sessionManager.deleteSession(it, null)
                }
        }
        // A failed request with a null model leaves the cache and the sessions untouched, and the
        // completion gets null.
        callback.completion.invoke(model)
    }

}
