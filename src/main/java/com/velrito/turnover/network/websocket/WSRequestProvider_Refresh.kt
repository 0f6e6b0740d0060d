/*
 * Sends a refresh notice, tagged with this provider's id, to an explicit receiver list and reports
 * header code 200 as success along with any error text.
 */
package com.velrito.turnover.network.websocket

import com.velrito.turnover.manager.refresh.RefreshModel
import com.velrito.turnover.network.websocket.core.WSRequestProvider

fun WSRequestProvider<*>.sendRefreshNotice(refresh: RefreshModel, receivers: List<String>, completion: (Boolean, String?) -> Unit) {
    this.send(
        WSRequestFactory.createRequestForRefresh(refresh, this.id, receivers)
    ) { response ->
        completion(response.header?.code == 200, response.header?.error)
    }
}
