/*
 * Tracks chat messages picked for multi-select and a weighted total in which a type 8 message
 * counts its image-group size and any other counts one; add returns a warning string when it
 * refuses, and null means the message was added.
 */
package com.velrito.turnover.ui.chat.adapter

import com.velrito.turnover.model.message.MessageModel
import kotlin.math.max

class CombineMessageContainer {
    val selectedMessages = ArrayList<MessageModel>()

    var count = 0
        private set

    // An image group (type 8) counts as all of its images
    fun add(message: MessageModel): String? {
        val count = this.count + if (message.type == 8)
            message.media.imageGroup.count else 1
        // For example, 95 selected plus a 6-image group gives 101, so the message is rejected and
        // the total stays at 95.
        if (count > 100) return "聊天记录多选不能超过100条"
        this.count = count
        selectedMessages += message
        return null
    }

    fun remove(message: MessageModel) {
        if (message in selectedMessages) {
            val count = message.run {
                if (type == 8) media.imageGroup.count else 1
            }
            this.count = max(0, this.count - count)
            selectedMessages -= message
        }
    }

    operator fun contains(message: MessageModel): Boolean {
        return message in selectedMessages
    }

    fun clear() {
        count = 0
        selectedMessages.clear()
    }
}
