/*
 * Serializable request envelope with a header under "request" and an optional data payload.
 * Transient fields hold send-queue bookkeeping. The JSON is built once at construction and patched
 * in place on each retry.
 */
package com.velrito.turnover.network.websocket.core

import com.google.gson.annotations.SerializedName
import com.velrito.turnover.common.extension.toJson

class WSRequest {
    @Transient var level: Int = 0
    @Transient var json = "{}"
    @SerializedName("request") var header = WSRequestHeader("", "")
    private var data: WSRequestData? = null

    @Transient var retry: Long = 0L
        private set
    @Transient var retryCallback = false

    @Transient var waitingTime: Long = 0 /*发送队列里等待时间*/
    @Transient var sendState = WSRequestSendState.WAITING
    @Transient var sendTimes = 1
    @Transient var sentTime: Long = 0L

    constructor()

    constructor(uri: String, id: String, data: WSRequestData?) {
        this.header = WSRequestHeader(uri, id)
        this.data = data
        this.json = this.toJson()
    }
    
    /**
     * Patches the cached json by string replacement. For example, "content":{"a":1 becomes
     * "content":{"retry":1,"a":1, and the next call turns "retry":1, into "retry":2,. An empty
     * content object is left unchanged.
     */
    fun refreshRetry() {
        retry++
        if (retryCallback) sendTimes++
        if (json.contains("{\"retry\"")) {
            json = json.replace("\"content\":{\"retry\":${retry - 1},", "\"content\":{\"retry\":$retry,")
        } else if (json.contains("\"content\":{\"")) {
            json = json.replace("\"content\":{","\"content\":{\"retry\":$retry,")
        }
    }

    /**
     * This overloads equals rather than overriding Any.equals, so it compares only header ids and
     * only when called directly.
     */
    fun equals(other: WSRequest) = header.id == other.header.id

    fun toEntity() = Request(requestId = header.id, header = this.header.toJson(), json = this.json, level = level)
}
