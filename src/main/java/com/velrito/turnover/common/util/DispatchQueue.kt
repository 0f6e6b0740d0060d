package com.velrito.turnover.common.util

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

/**
 * Runs posted runnables in order on one thread: a named background thread of its own, or the main
 * thread for DispatchQueue.main.
 */
class DispatchQueue private constructor(looper: Looper) {

    constructor(name: String) : this(HandlerThread(name).apply { start() }.looper)

    private val handler = Handler(looper)

    fun postRunnable(runnable: Runnable) {
        handler.post(runnable)
    }

    fun postRunnable(runnable: Runnable, delay: Long) {
        handler.postDelayed(runnable, delay)
    }

    fun cancelRunnable(runnable: Runnable) {
        handler.removeCallbacks(runnable)
    }

    // Drops every runnable still waiting.
    fun cleanupQueue() {
        handler.removeCallbacksAndMessages(null)
    }

    fun post(runnable: Runnable) {
        handler.post(runnable)
    }

    fun postDelayed(runnable: Runnable, delay: Long) {
        handler.postDelayed(runnable, delay)
    }

    companion object {
        val main = DispatchQueue(Looper.getMainLooper())
        val global = DispatchQueue("DispatchQueue/global")
    }
}
