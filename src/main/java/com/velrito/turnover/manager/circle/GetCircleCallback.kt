/*
 * Forwards a single-circle lookup reply to the main queue. byId keeps the requested id so that
 * GetCirclePost can clean up sessions when no circle comes back.
 */
package com.velrito.turnover.manager.circle

import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.network.http.ApiResult

internal class GetCircleCallback(
    val circleManager: CircleManager,
    val byId: String,
    val completion: (CircleModel?) -> Unit
) : (ApiResult, CircleModel?, String?) -> Unit {

    override fun invoke(result: ApiResult, model: CircleModel?, error: String?) {
        DispatchQueue.main.post(GetCirclePost(this, model, result))
    }
}
