/*
 * Handles the reply to a fetch of all circles. Any non-null list is synced into the manager first.
 * The result and the error are then posted to the completion on the main queue.
 */
package com.velrito.turnover.manager.circle

import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.network.http.ApiResult

internal class GetAllCircleCallback(
    val circleManager: CircleManager,
    val completion: (ApiResult, String?) -> Unit
) : (ApiResult, List<CircleModel>?, String?) -> Unit {

    override fun invoke(result: ApiResult, circles: List<CircleModel>?, errorMessage: String?) {
        if (circles != null) {
            circleManager.sync(circles)
        }
        DispatchQueue.main.post(GetAllCirclePost(this, result, errorMessage))
    }
}
