package com.velrito.turnover.common.util

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

/**
 * A named background thread that runs posted runnables in order.
 */
class DispatchQueue(name: String) : HandlerThread(name) {

    private val handler: Handler

    init {
        start()
        handler = Handler(looper)
    }

    fun postRunnable(runnable: Runnable, delay: Long = 0) {
        handler.postDelayed(runnable, delay)
    }

    fun cancelRunnable(runnable: Runnable) {
        handler.removeCallbacks(runnable)
    }

    companion object {
        val main = Handler(Looper.getMainLooper())
        val global = DispatchQueue("DispatchQueue/global")
    }
}
