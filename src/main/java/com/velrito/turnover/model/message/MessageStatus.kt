package com.velrito.turnover.model.message

/**
 * 消息状态
 */
object MessageStatus {
    /**
     * FAILED is 0, which is also the initial status of a new MessageModel.
     */
    const val FAILED = 0           // 失败
    const val SENDING = 1          // 发送中
    const val SUCCESS = 2          // 发送成功
    const val RECEIVED = 3       // 已接收
}
