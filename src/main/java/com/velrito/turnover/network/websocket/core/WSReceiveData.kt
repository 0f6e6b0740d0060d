/*
 * Request payload naming a receiver and the strings sent under the "readed" key.
 */
package com.velrito.turnover.network.websocket.core

import com.google.gson.annotations.SerializedName

class WSReceiveData(
        var receiver: String,
        @SerializedName("readed") var read: List<String>
) : WSRequestData()
