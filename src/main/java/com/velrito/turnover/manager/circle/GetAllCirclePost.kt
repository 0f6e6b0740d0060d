/*
 * Passes the fetch-all result and error message to the callback's completion when run.
 */
package com.velrito.turnover.manager.circle

import com.velrito.turnover.network.http.ApiResult

internal class GetAllCirclePost(
    val callback: GetAllCircleCallback,
    val result: ApiResult,
    val error: String?
) : Runnable {

    override fun run() {
        callback.completion(result, error)
    }

}
