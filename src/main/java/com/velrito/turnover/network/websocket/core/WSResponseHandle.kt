/*
 * Callbacks a websocket client uses to reset and connect, parse raw text into a WSResponse,
 * process it, and turn an error code and request into a response.
 */
package com.velrito.turnover.network.websocket.core

interface WSResponseHandle {
    fun handleResetSocket()
    fun handleSocketConnect(isReconnect: Boolean):Boolean
    fun handleWhenSocketConnected()
    /**
     * 响应内容
     */
    fun handle(data: String): WSResponse
    /**
     * 响应内容解析
     */
    fun handle(response: WSResponse)
    /**
     * 异常处理
     */
    fun handle(error: Int, request: WSRequest): WSResponse
}
