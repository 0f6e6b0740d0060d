package com.velrito.turnover.manager.circle

/**
 * A main-queue step that hands the stored success flag and error to the callback's completion.
 */
internal class UpdateCircleResultRunnable(val callback: UpdateCircleResultCallback, val success: Boolean, val error: String?): Runnable {
    override fun run() {
        callback.completion(success, error)
    }
}
