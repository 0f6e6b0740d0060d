/*
 * Wraps a conference and its type in a ConferencePackage and sends it from the provider's own id
 * to every listed member. It reports success and error text from the response header.
 */
package com.velrito.turnover.network.websocket

import com.velrito.turnover.manager.conference.ConferenceModel
import com.velrito.turnover.manager.conference.ConferencePackage
import com.velrito.turnover.network.websocket.core.WSRequestProvider

fun WSRequestProvider<*>.sendConference(
    conference: ConferenceModel, type: Int, completion: (success: Boolean, message: String?) -> Unit
    ) {
    val cp = ConferencePackage(type, conference)
    val request = WSRequestFactory.createRequestForConference(cp, this.id, conference.members)
    // Only type 1 raises the level to 1 after the factory builds the request; other types keep the
    // request's default level.
    if (type == 1) {
        request.level = 1
    }
    this.send(request) {
        completion(
            it.header?.code == 200,
            it.header?.error
        )
    }
}
