/*
 * Handles the reply to an apply-records fetch. On success any returned records are written to the
 * manager's database before the success post is queued. Any other result queues the failure post.
 */
package com.velrito.turnover.manager.circle

import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.database.insertOrReplace
import com.velrito.turnover.model.InviteRecordModel
import com.velrito.turnover.network.http.ApiResult

internal class GetApplyRecordsCallback(
    val circleManager: CircleManager,
    val completion: (Boolean, List<InviteRecordModel>?) -> Unit
) : (ApiResult, List<InviteRecordModel>?, String?) -> Unit {

    override fun invoke(result: ApiResult, records: List<InviteRecordModel>?, error: String?) {
        if (result == ApiResult.SUCCESSFUL) {
            // A successful reply with null records skips the database write but still reports
            // success.
            records?.let { circleManager.db.insertOrReplace(it) }
            DispatchQueue.main.post(ApplyRecordsSuccessPost(this, records))
        } else {
            DispatchQueue.main.post(ApplyRecordsFailurePost(this))
        }
    }
}
