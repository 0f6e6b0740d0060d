package com.velrito.turnover.manager.reply

/**
 * These values are stored in ReplyModel.type. Incoming GIFT replies are filed with vision replies.
 */
object ReplyType {
    const val VISION = 0
    const val MOMENT = 1
    const val GIFT = 2
}
