/*
 * Receives the network reply to resolving a join invitation and passes the result, the reply model
 * and the error to a ResolveJoinResultRunnable posted on the main queue. Manager updates,
 * messaging and the completion therefore run there, not on the thread that delivered the reply.
 */
package com.velrito.turnover.manager.circle

import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.model.InviteRecordModel
import com.velrito.turnover.network.http.ApiResult
import com.velrito.turnover.network.http.response.ResolveJoinResultModel

internal class ResolveJoinCallback(val manager: CircleManager, val resolve: Int, val invite: InviteRecordModel, val completion: (Boolean, String?) -> Unit): (ApiResult, ResolveJoinResultModel?, String?) -> Unit {
    override fun invoke(result: ApiResult, model: ResolveJoinResultModel?, error: String?) {
        DispatchQueue.main.post(ResolveJoinResultRunnable(this, result, model, error))
    }
}
