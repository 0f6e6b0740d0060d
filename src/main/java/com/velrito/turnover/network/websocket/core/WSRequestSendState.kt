package com.velrito.turnover.network.websocket.core

/**
 * value gives the numeric code, from TIMEOUT 0 to SUCCESS 3.
 */
enum class WSRequestSendState(val value: Int) {
    TIMEOUT(0),     //超时
    WAITING(1),     //等待中
    SENT(2),        //已发送
    SUCCESS(3),     //成功
}
