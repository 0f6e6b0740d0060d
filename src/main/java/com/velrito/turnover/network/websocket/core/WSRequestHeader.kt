/*
 * Mutable uri and id pair; data-class equality compares both fields.
 */
package com.velrito.turnover.network.websocket.core

data class WSRequestHeader(
        var uri: String,
        var id: String)
