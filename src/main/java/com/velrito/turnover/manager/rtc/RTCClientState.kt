/*
 * Connection states; clientState maps ICE connection states here by identical name.
 */
package com.velrito.turnover.manager.rtc

enum class RTCClientState {
    NEW,
    CHECKING,
    CONNECTED,
    COMPLETED,
    FAILED,
    DISCONNECTED,
    CLOSED,
    COUNT,
    WAITING
}
