/*
 * Sends call signalling packages over the websocket provider and reports success (header code 200)
 * plus the header's error text. One-to-one packages compute their receiver from this client's id;
 * conference packages carry their own addressing.
 */
package com.velrito.turnover.network.websocket

import com.velrito.turnover.manager.conference.mrtc.MRTCPackage
import com.velrito.turnover.manager.rtc.RTCPackage
import com.velrito.turnover.network.websocket.core.WSRequestProvider

fun WSRequestProvider<*>.sendRTC(pkg: RTCPackage, completion: (Boolean, String?) -> Unit) {
    // The receiver is whichever side of the call is not this client
    val receiver = if (pkg.originator == this.id) pkg.responder else pkg.originator
    this.send(
        WSRequestFactory.createRequestForRTC(pkg, this.id, receiver)
    ) { response ->
        completion(response.header?.code == 200, response.header?.error)
    }
}

/**
 * Sender and target are read from the package itself, so this provider's id plays no part in
 * addressing.
 */
fun WSRequestProvider<*>.sendMRTC(pkg: MRTCPackage, completion: (Boolean, String?) -> Unit) {
    this.send(
        WSRequestFactory.createRequestForMRTC(pkg, pkg.sender, pkg.target)
    ) { response ->
        completion(response.header?.code == 200, response.header?.error)
    }
}
