/*
 * Requests the session's history messages, using the send time of the first loaded message as the
 * reference point.
 */
package com.velrito.turnover.ui.interest

import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.model.message.MessageModel

import kotlin.jvm.internal.Ref

internal fun InterestChatActivity.loadHistoryMessages(firstMessage: Ref.ObjectRef<MessageModel>) =
    messageManager.getHistoryMessages(session.id, firstMessage.element.sendTime)
