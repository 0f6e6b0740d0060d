/*
 * Decodes the nested messages of a combined message from JSON held in describe1.
 */
package com.velrito.turnover.model.message.media

import com.velrito.turnover.common.extension.fromJson
import com.velrito.turnover.model.message.MessageModel

class MessageCombineMedia {
    var messages: MutableList<MessageModel>

    constructor(message: MessageModel) {
        // A null describe1, a null decode result or a null list all produce an empty mutable list.
        this.messages = message.describe1?.let { it.fromJson<CombineMessages>(CombineMessages::class.java) }?.messages ?: ArrayList()
    }
}
