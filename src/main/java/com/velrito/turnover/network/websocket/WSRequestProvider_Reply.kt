/*
 * Sends a reply to an explicit receiver list, without this provider's id, and reports header code
 * 200 as success along with any error text.
 */
package com.velrito.turnover.network.websocket

import com.velrito.turnover.manager.reply.ReplyModel
import com.velrito.turnover.network.websocket.core.WSRequestProvider

fun WSRequestProvider<*>.sendReply(reply: ReplyModel, receivers: List<String>, completion: (Boolean, String?) -> Unit) {
    this.send(
        WSRequestFactory.createRequestForReply(reply, receivers)
    ) { response ->
        completion(response.header?.code == 200, response.header?.error)
    }
}
