/*
 * Envelope for one WebSocket payload: the typed body travels in pkg under the JSON key "package",
 * beside push metadata and a random id.
 */
package com.velrito.turnover.network.websocket

import com.google.gson.annotations.SerializedName
import com.velrito.push.PushAgent

import java.util.UUID

/**
 *@Description
 *  内容
 */
class WSBodyContent<T> (intent: Int, @SerializedName("package") var pkg: T?, chatType: Int = 0, pushID: String, pushType: Int = 0, pushTitle: String? = null) {

    val id: String = UUID.randomUUID().toString()

    var intent: Int = intent
    var pushType = pushType
    var pushID = pushID
    var pushDevice = "android"
    val pushAppID = "turnover"
    var chatType = chatType
    var pushTitle = pushTitle

    init {
        // Overwrites the "android" default with the push platform's description at construction.
        pushDevice = PushAgent.INSTANCE.platform.desc
    }
}
