package com.velrito.turnover.model.message

/**
 * @see MessageROType
 */
class MessageROModel(
        var messageId: String = "",
        var sessionId: String = "",
        var sender: String = "",
        var type: Int = 0,
        var time: Long? = null
)
