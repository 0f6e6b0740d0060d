/*
 * Reports failure with a fixed message saying that a group video call is in progress.
 */
package com.velrito.turnover.manager.circle

internal class DeleteMembersRunnable(val completion: (Boolean, String?) -> Unit) : Runnable {

    override fun run() {
        completion(false, "正在进行群视频，请结束后再试")
    }

}
