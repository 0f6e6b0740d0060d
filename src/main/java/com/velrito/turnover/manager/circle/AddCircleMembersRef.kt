/*
 * Wraps an ApiHelper as a function value that takes user ids, a circle id and a completion
 * handler, passes them to addCircleMembers and returns the Job from that call.
 */
package com.velrito.turnover.manager.circle

import com.velrito.turnover.network.http.ApiHelper
import com.velrito.turnover.network.http.ApiResult
import com.velrito.turnover.network.http.addCircleMembers
import kotlinx.coroutines.Job

private class AddCircleMembersRef(
    private val helper: ApiHelper
) : (List<String>, String, (ApiResult, String?) -> Unit) -> Job {
    override fun invoke(
        userIds: List<String>,
        circleId: String,
        completionHandler: (result: ApiResult, error: String?) -> Unit
    ): Job {
        return helper.addCircleMembers(userIds, circleId, completionHandler)
    }
}
