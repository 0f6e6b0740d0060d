/*
 * Integer codes for why a call stopped; RTCResult picks its display text from them.
 */
package com.velrito.turnover.manager.rtc

object RTCStopReason {
    const val NONE = 0
    const val CANCEL = 1
    const val REFUSE = 2
    const val BUSY = 3
    const val TIMEOUT = 4
    const val FAILED = 5
    const val NOT_FRIEND = 6
    const val BAD_NETWORK = 7
    const val ON_THE_PHONE = 8
}
