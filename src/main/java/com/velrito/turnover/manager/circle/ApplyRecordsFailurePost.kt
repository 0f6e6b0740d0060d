/*
 * Delivers a failed apply-records result, with no records, to the callback's completion.
 */
package com.velrito.turnover.manager.circle

internal class ApplyRecordsFailurePost(val callback: GetApplyRecordsCallback) : Runnable {

    override fun run() {
        callback.completion(false, null)
    }

}
