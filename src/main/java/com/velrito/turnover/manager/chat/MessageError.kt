/*
 * Reasons a message can fail to send, each with two user-facing texts.
 */
package com.velrito.turnover.manager.chat

enum class MessageError(val value: Int) {
    EMPTY(0),
    LONG(1),
    LARGE(2),
    BANNED(3),
    UNKNOWN(4);

    /**
     * This property has no BANNED branch, so BANNED gets the generic unknown-error text here,
     * while sendingDescription gives it its own text.
     */
    val localizedDescription: String
        get() = when(value) {
                MessageError.EMPTY.value -> "消息内容为空"
                MessageError.LONG.value -> "消息内容过长"
                MessageError.LARGE.value -> "消息媒体过大"
                else -> "未知错误"
        }

    val sendingDescription: String
        get() = when(value) {
            MessageError.EMPTY.value -> "发送内容不能为空"
            MessageError.LONG.value -> "发送内容太长"
            MessageError.LARGE.value -> "发送文件过大"
            MessageError.BANNED.value -> "发送内容违规"
            else -> "未知错误"
        }
}
