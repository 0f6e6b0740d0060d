/*
 * Reports failure to its completion, with a fixed message saying the group's member count is over
 * its limit.
 */
package com.velrito.turnover.manager.circle

internal class ResolveJoinFullRunnable(val completion: (Boolean, String?) -> Unit): Runnable {
    override fun run() {
        completion.invoke(false, "群成员数量超过上限")
    }
}
