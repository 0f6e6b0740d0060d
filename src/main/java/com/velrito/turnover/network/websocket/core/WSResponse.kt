/*
 * Holder for a decoded response: an optional header and a list of data strings, both null until
 * assigned.
 */
package com.velrito.turnover.network.websocket.core

class WSResponse {
    companion object {
        const val HEADER_KEY = "response"
        const val DATA_KEY = "data"
    }

    var header: WSResponseHeader? = null
    var data: ArrayList<String>? = null
}
