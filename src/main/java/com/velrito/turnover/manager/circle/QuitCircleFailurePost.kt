/*
 * Carries a failed quit outcome and its error to the quit callback's completion when run.
 */
package com.velrito.turnover.manager.circle

internal class QuitCircleFailurePost(
    val callback: QuitCircleCallback,
    val success: Boolean,
    val error: String?
) : Runnable {

    override fun run() {
        callback.completion(success, error)
    }

}
