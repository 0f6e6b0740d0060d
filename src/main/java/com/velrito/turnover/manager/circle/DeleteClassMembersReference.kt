/*
 * Exposes the helper's deleteClassMembers as a function object. Invoking it forwards all three
 * arguments to that call and returns the call's Job.
 */
package com.velrito.turnover.manager.circle

import com.velrito.turnover.network.http.ApiHelper
import com.velrito.turnover.network.http.ApiResult
import com.velrito.turnover.network.http.deleteClassMembers
import kotlinx.coroutines.Job

internal class DeleteClassMembersReference(private val helper: ApiHelper) :
    (List<String>, String, (ApiResult, String?) -> Unit) -> Job by helper::deleteClassMembers
