/*
 * Called once the session deletion finishes, it posts the quit callback's completion with the
 * stored outcome and error onto the main queue.
 */
package com.velrito.turnover.manager.circle

import com.velrito.turnover.common.util.DispatchQueue

internal class QuitCircleSuccessCallback(
    val callback: QuitCircleCallback,
    val success: Boolean,
    val error: String?
) : () -> Unit {

    override fun invoke() {
        notifyCompletion()
    }

    private fun notifyCompletion() {
        DispatchQueue.main.post(object : Runnable {

            override fun run() {
                callback.completion(success, error)
            }
        })
    }
}
