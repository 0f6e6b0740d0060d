/*
 * Defers a completion call: when run, passes the stored success flag and error text to completion
 * unchanged.
 */
package com.velrito.turnover.manager.circle

internal class DeleteManagersRunnable(
    private val success: Boolean,
    private val error: String?,
    private val completion: (Boolean, String?) -> Unit
) : Runnable {
    override fun run() {
        completion(success, error)
    }
}
