/*
 * Stored form of a socket request. toModel parses the header JSON back into a WSRequest carrying
 * the body and level, and returns null when the header parses to null.
 */
package com.velrito.turnover.network.websocket.core

import com.velrito.turnover.common.extension.fromJson

data class Request(
    var id: Long = 0,
    var requestId: String,
    var header: String,
    var json: String,
    var level: Int
) {
    fun toModel(): WSRequest? {
        val header = header.fromJson(WSRequestHeader::class.java) ?: return null
        return WSRequest().also {
            it.header = header
            it.json = json
            it.level = level
        }
    }
}
