/*
 * Routing header of a WebSocket message; the no-arg constructor sets id "error" and empty sender
 * and receivers.
 */
package com.velrito.turnover.network.websocket

/**
 *@Description
 * 内容配置
 */
class WSBodyProp(val id: String, val type: Int = 0, val sender: String, val receivers: List<String>, val platform: Int = 2, val extra: String? = null) {

    constructor() : this("error", 0, "", mutableListOf<String>())
}
