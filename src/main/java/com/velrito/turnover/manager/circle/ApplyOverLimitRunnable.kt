/*
 * When run, calls the completion with the failure code -1 and a fixed message text.
 */
package com.velrito.turnover.manager.circle

internal class ApplyOverLimitRunnable(
    private val completion: (Int, String?) -> Unit
) : Runnable {
    override fun run() {
        completion(-1, "群成员数量超过上限")
    }
}
