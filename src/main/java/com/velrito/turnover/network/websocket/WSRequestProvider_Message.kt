/*
 * Sends chat messages and message operations through the websocket provider, reporting only
 * whether the response header code was 200. Each function builds one request with WSRequestFactory
 * and hands it to the provider's callback-based send. Recipients come from one of three places:
 * sessionManager's receiver list for the session, a list the caller passes in, or the single
 * sender of the targeted message. The four remote operations share one factory method and differ
 * by an integer code.
 */
package com.velrito.turnover.network.websocket

import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.model.SessionModel
import com.velrito.turnover.model.message.MessageModel
import com.velrito.turnover.network.websocket.core.WSRequestProvider

fun WSRequestProvider<*>.send(message: MessageModel, session: SessionModel, completion: (Boolean) -> Unit) {
    // The receiver is looked up from the session each time, so it follows whatever sessionManager
    // holds when the call is made.
    val receiver = sessionManager.getReceiver(session)
    this.send(
        WSRequestFactory.createRequestForMessage(message, session, receiver)
    ) { response ->
        completion(response.header?.code == 200)
    }
}

/**
 * This mention notice uses a fixed text and an explicit receiver list instead of deriving
 * receivers from the session.
 */
fun WSRequestProvider<*>.send(atYou: SessionModel, receivers: List<String>, completion: (Boolean) -> Unit) {
    this.send(
        WSRequestFactory.createRequestForForce("有人@你", atYou, receivers)
    ) { response ->
        completion(response.header?.code == 200)
    }
}

/**
 * Codes 1 to 4 select the remote operation; this function and revokeAllMessage reach every session
 * receiver.
 */
fun WSRequestProvider<*>.revoke(message: MessageModel, session: SessionModel, completion: (Boolean) -> Unit) {
    val receiver = sessionManager.getReceiver(session)
    this.send(
        WSRequestFactory.createRequestForRemoteOperation(
            1, message, session, null, receiver
        )
    ) { response ->
        completion(response.header?.code == 200)
    }
}

/**
 * No single message is targeted, so a new MessageModel() goes with the session instead of a
 * caller-supplied one.
 */
fun WSRequestProvider<*>.revokeAllMessage(session: SessionModel, completion: (Boolean) -> Unit) {
    val receiver = sessionManager.getReceiver(session)
    this.send(
        WSRequestFactory.createRequestForRemoteOperation(
            2, MessageModel(), session, null, receiver
        )
    ) { response ->
        completion(response.header?.code == 200)
    }
}

/**
 * Only the original sender of the message is addressed, not the other session receivers.
 */
fun WSRequestProvider<*>.burn(message: MessageModel, session: SessionModel, completion: (Boolean) -> Unit) {
    this.send(
        WSRequestFactory.createRequestForRemoteOperation(
            3, message, session, null, listOf(message.sender)
        )
    ) { response ->
        completion(response.header?.code == 200)
    }
}

/**
 * This is the only operation that passes a time; the other three pass null.
 */
fun WSRequestProvider<*>.read(message: MessageModel, session: SessionModel, time: Long, completion: (Boolean) -> Unit) {
    this.send(
        WSRequestFactory.createRequestForRemoteOperation(
            4, message, session, time, listOf(message.sender)
        )
    ) { response ->
        completion(response.header?.code == 200)
    }
}

/**
 * Unlike the message send, the screenshot request also carries this provider's id.
 */
fun WSRequestProvider<*>.screenshot(session: SessionModel, completion: (Boolean) -> Unit) {
    val receiver = sessionManager.getReceiver(session)
    this.send(
        WSRequestFactory.createRequestForScreenshot(session, this.id, receiver)
    ) { response ->
        completion(response.header?.code == 200)
    }
}
