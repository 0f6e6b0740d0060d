/*
 * Forwards the result, the circle and the error to the callback's completion on whichever thread
 * runs it; a null completion skips the call.
 */
package com.velrito.turnover.manager.circle

import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.network.http.ApiResult

internal class UpdateCircleFromServiceRunnable(val callback: UpdateCircleFromServiceCallback, val result: ApiResult, val model: CircleModel?, val error: String?): Runnable {
    override fun run() {
        callback.completion?.invoke(result, model, error)
    }
}
