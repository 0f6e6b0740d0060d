/*
 * Reports a successful quit to the quit callback's completion when run; it is used when there is
 * no session to delete.
 */
package com.velrito.turnover.manager.circle

internal class QuitCircleSuccessPost(
    val callback: QuitCircleCallback,
    val success: Boolean,
    val error: String?
) : Runnable {

    override fun run() {
        callback.completion(success, error)
    }
}
