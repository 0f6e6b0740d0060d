/*
 * Sends a chat message built by createRequestForMessage and reports only whether the response
 * header code equals 200. A missing header counts as failure.
 */
package com.velrito.turnover.network.websocket

import com.velrito.turnover.model.SessionModel
import com.velrito.turnover.model.message.MessageModel
import com.velrito.turnover.network.websocket.core.WSRequestProvider

fun WSRequestProvider<*>.sendApply(
    message: MessageModel, session: SessionModel, receivers: List<String>,
    completion: (success: Boolean) -> Unit
) {
    this.send(WSRequestFactory.createRequestForMessage(message, session, receivers)) {
        completion(it.header?.code == 200)
    }
}
