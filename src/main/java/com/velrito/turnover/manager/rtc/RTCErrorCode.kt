/*
 * Error kinds a client hands to its delegate's error callback.
 */
package com.velrito.turnover.manager.rtc

enum class RTCErrorCode {
    UNKNOWN,
    VIDEO_CREATE_FAILED,
    SDP_CREATE_FAILED,
    SDP_SET_FAILED
}
