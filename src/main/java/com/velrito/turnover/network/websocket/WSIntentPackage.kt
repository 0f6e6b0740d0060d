/*
 * Incoming WebSocket batch: an intent code, -1 by default, plus raw JSON payload objects.
 */
package com.velrito.turnover.network.websocket

import com.google.gson.JsonObject

import java.util.ArrayList

/**
 *@Description
 *      WebSocket 数据包
 */
class WSIntentPackage {
    var intent: Int = -1
    var pkg: ArrayList<JsonObject> = ArrayList()
}
