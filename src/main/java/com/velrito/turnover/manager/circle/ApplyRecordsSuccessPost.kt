/*
 * Delivers a successful apply-records result to the callback's completion when run, passing the
 * fetched records, which may be null.
 */
package com.velrito.turnover.manager.circle

import com.velrito.turnover.model.InviteRecordModel

internal class ApplyRecordsSuccessPost(
    val callback: GetApplyRecordsCallback,
    val records: List<InviteRecordModel>?
) : Runnable {

    override fun run() {
        callback.completion(true, records)
    }

}
