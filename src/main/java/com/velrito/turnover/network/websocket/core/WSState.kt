/*
 * Lifecycle states of a websocket connection, NONE being distinct from CLOSED.
 */
package com.velrito.turnover.network.websocket.core

enum class WSState {
    CONNECTING,
    OPEN,
    DEAD,
    CLOSED,
    NONE
}
