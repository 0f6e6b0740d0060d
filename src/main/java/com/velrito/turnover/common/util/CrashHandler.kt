package com.velrito.turnover.common.util

import android.util.Log

/**
 * Logs every uncaught exception, then hands it on to the handler that was installed before.
 */
class CrashHandler : Thread.UncaughtExceptionHandler {

    private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

    init {
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        L.e("CrashHandler", "${thread.name}: ${Log.getStackTraceString(throwable)}")
        defaultHandler?.uncaughtException(thread, throwable)
    }
}
