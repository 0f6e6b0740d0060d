/*
 * Thin wrappers over android.util.Log whose tag defaults to "Turnover", so callers may pass only a
 * named msg.
 */
package com.velrito.turnover.common.util

import android.util.Log

object L {
    private const val TAG = "Turnover"

    fun d(tag: String = TAG, msg: String) {
        Log.d(tag, msg)
    }

    fun i(tag: String = TAG, msg: String) {
        Log.i(tag, msg)
    }

    fun w(tag: String = TAG, msg: String) {
        Log.w(tag, msg)
    }

    fun e(tag: String = TAG, msg: String) {
        Log.e(tag, msg)
    }
}
