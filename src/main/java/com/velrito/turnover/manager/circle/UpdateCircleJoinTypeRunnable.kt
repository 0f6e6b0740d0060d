/*
 * Runs on the main queue and delivers the stored success flag and error to the callback's
 * completion.
 */
package com.velrito.turnover.manager.circle

internal class UpdateCircleJoinTypeRunnable(private val outer: UpdateCircleJoinTypeCallback, val success: Boolean, val error: String?) : Runnable {

    override fun run() {
        outer.completion(success, error)
    }
}
