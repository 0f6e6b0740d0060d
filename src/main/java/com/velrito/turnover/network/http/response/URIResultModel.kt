/*
 * Builds a wss address from the returned domain and port.
 */
package com.velrito.turnover.network.http.response

class URIResultModel {
    var domain: String? = null
    var port: String? = null

    val WSS: String?
        get() {

            if (domain != null && domain!!.isNotEmpty() && port != null && port!!.isNotEmpty()) {
                return "wss://" + domain!! + ":" + port!!
            }
            return null
        }
}
