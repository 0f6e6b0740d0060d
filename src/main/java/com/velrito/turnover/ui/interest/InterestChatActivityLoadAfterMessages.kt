/*
 * Fetches messages newer than the given last message on the IO dispatcher, then appends them to
 * the activity's adapter back on the caller's context.
 */
package com.velrito.turnover.ui.interest

import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.model.message.MessageModel

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun InterestChatActivity.loadAfterMessages(lastMessage: Ref.ObjectRef<MessageModel>)
{
    val messages = withContext(Dispatchers.IO)
    {
        messageManager.getMessages(session, lastMessage.element.sendTime + 1)
    }
    adapter.addAll(messages)
}
