/*
 * Mutable response header: code defaults to 200, meaning success, type to WSResponseType.UNKNOWN,
 * and error to null.
 */
package com.velrito.turnover.network.websocket.core

class WSResponseHeader {
    var uri: String = ""
    var id: String = ""
    var type: Int = WSResponseType.UNKNOWN
    /**
     * 返回代码 200成功，其余为错误
     */
    var code: Int = 200
    /**
     * 错误描述
     */
    var error: String? = null
}
