/*
 * Request data that carries one socket message body of any payload type.
 */
package com.velrito.turnover.network.websocket.core

import com.velrito.turnover.network.websocket.WSMessageBody

class WSMessageRequestData(val message: WSMessageBody<*>) : WSRequestData()
