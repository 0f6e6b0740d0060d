/*
 * Pairs an upload completion callback with an optional latch that a waiting thread blocks on;
 * equality and hashing follow the callback's hash code, so a callback registered twice is seen as
 * a duplicate.
 */
package com.velrito.turnover.network.upload

import java.util.concurrent.CountDownLatch

class CompletionCallbackWrapper(var callback: ((url: String?, error: String?) -> Unit)?,
                                var threadLock: CountDownLatch?) {

    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (this === other) return true
        if (other !is CompletionCallbackWrapper) return false
        return this.callback?.let { this.callback?.hashCode() == other.callback?.hashCode() }
                ?: super.equals(other)
    }

    override fun hashCode(): Int {
        return callback?.hashCode() ?: super.hashCode()
    }
}
