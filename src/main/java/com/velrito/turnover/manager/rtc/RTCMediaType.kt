/*
 * Integer media-type codes; desc labels both video codes as video calls, all others as audio.
 */
package com.velrito.turnover.manager.rtc

object RTCMediaType {
    const val AUDIO = 0
    const val VIDEO = 1
    const val TRADE_VIDEO = 2

    fun desc(type: Int): String {
        return when (type) {
            TRADE_VIDEO, VIDEO -> "视频通话"
            else -> "音频通话"
        }
    }
}
