/*
 * Turns raw socket text into WSResponse objects and reacts to them. After connecting, and whenever
 * a frame arrives with a server-push header, it asks the provider for waiting packages and passes
 * each one to WSIntentProcessor. It pulls again as long as the last batch was non-empty. A parse
 * failure yields a response whose header carries JSON_ERROR, and a request error yields a
 * callback-type response that echoes the request's uri and id. Reset does nothing, and connect
 * always returns true.
 */
package com.velrito.turnover.network.websocket

import com.google.gson.JsonParser
import com.velrito.turnover.common.extension.fromJson
import com.velrito.turnover.common.util.L
import com.velrito.turnover.network.websocket.core.WSRequest
import com.velrito.turnover.network.websocket.core.WSRequestProvider
import com.velrito.turnover.network.websocket.core.WSResponse
import com.velrito.turnover.network.websocket.core.WSResponseCode
import com.velrito.turnover.network.websocket.core.WSResponseHandle
import com.velrito.turnover.network.websocket.core.WSResponseHeader
import com.velrito.turnover.network.websocket.core.WSResponseType

/**
 * Parses socket frames and, once the device is authorised or the server pushes, pulls the waiting
 * packages with /get-message and hands them to WSIntentProcessor.
 */
class WSResponseHandler(private val provider: WSRequestProvider<*>) : WSResponseHandle {
    companion object {
        private const val TAG = "WSResponseHandler"
    }

    override fun handleResetSocket() {}

    override fun handleSocketConnect(isReconnect: Boolean) = true

    override fun handleWhenSocketConnected() {
        provider.receivePackages { packages, lastLength ->
            packages.forEach { WSIntentProcessor.process(it) }
            // A second pull acknowledges this batch (its ids go out as "readed") and fetches what came meanwhile
            if (lastLength > 0) handleWhenSocketConnected()
        }
    }

    override fun handle(data: String): WSResponse = WSResponse().apply {
        try {
            // Malformed JSON, or a root that is not an object, throws here and ends in the catch
            // below.
            val json = JsonParser().parse(data).asJsonObject
            header = json.get(WSResponse.HEADER_KEY)?.fromJson(WSResponseHeader::class.java)
            // data is set only when that field is an array. String elements unwrap to their text,
            // and other elements keep their JSON form; for example ["a",{"b":1}] gives a and
            // {"b":1}.
            this.data = json.get(WSResponse.DATA_KEY)?.takeIf { it.isJsonArray }?.asJsonArray
                ?.mapTo(ArrayList()) { if (it.isJsonPrimitive) it.asString else it.toString() }
        } catch (e: Exception) {
            L.e(TAG, e.localizedMessage ?: "UNKNOWN EXCEPTION")
            header = WSResponseHeader().apply { code = WSResponseCode.JSON_ERROR }
        }
    }

    override fun handle(response: WSResponse) {
        if (response.header?.type == WSResponseType.SERVER_PUSH) {
            handleWhenSocketConnected()
        } else {
            L.i(TAG, "unhandled response: ${response.header?.uri} type ${response.header?.type}")
        }
    }

    /**
     * Builds a callback response from the request's uri and id, with the error code and a fixed
     * timeout message.
     */
    override fun handle(error: Int, request: WSRequest): WSResponse = WSResponse().apply {
        header = WSResponseHeader().apply {
            uri = request.header.uri
            id = request.header.id
            type = WSResponseType.CALLBACK
            code = error
            this.error = "请求超时"
        }
    }
}
