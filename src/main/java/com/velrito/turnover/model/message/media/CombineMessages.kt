/*
 * Wrapper for a nullable message list, decoded from JSON in describe1.
 */
package com.velrito.turnover.model.message.media

import com.velrito.turnover.model.message.MessageModel

data class CombineMessages(var messages: MutableList<MessageModel>?)
