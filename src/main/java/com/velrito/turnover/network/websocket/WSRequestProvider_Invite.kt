/*
 * Notifies peers over the websocket provider about an invite and about the reply to one. Each
 * sender builds a request with WSRequestFactory and this provider's id, and reduces the response
 * to success (header code 200) plus the header's error text.
 */
package com.velrito.turnover.network.websocket

import com.velrito.turnover.model.InviteRecordModel
import com.velrito.turnover.network.websocket.core.WSRequestProvider

/**
 * A missing header gives false and a null error, the same as any non-200 code.
 */
fun WSRequestProvider<*>.sendInviteNotice(invite: InviteRecordModel, completion: (Boolean, String?) -> Unit) {
    this.send(
        WSRequestFactory.createRequestForInvite(invite, this.id)
    ) { response ->
        completion(response.header?.code == 200, response.header?.error)
    }
}

fun WSRequestProvider<*>.sendInviteResult(invite: InviteRecordModel, completion: (Boolean, String?) -> Unit) {
    this.send(
        WSRequestFactory.createRequestForInviteReply(invite, this.id)
    ) { response ->
        completion(response.header?.code == 200, response.header?.error)
    }
}
