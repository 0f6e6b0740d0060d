/*
 * Sends an anonymous order through the provider using the factory's request. It reports success
 * when the response header code is 200 and passes on the header's error text.
 */
package com.velrito.turnover.network.websocket

import com.velrito.turnover.manager.anonymous.AnonymousOrder
import com.velrito.turnover.network.websocket.core.WSRequestProvider

fun WSRequestProvider<*>.sendAnonymous(order: AnonymousOrder, receivers: List<String>, completion: (success: Boolean, message: String?) -> Unit) {
    this.send(WSRequestFactory.createRequestForAnonymous(order, receivers)) {
        completion(
            it.header?.code == 200,
            it.header?.error
        )
    }
}
