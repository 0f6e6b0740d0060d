/*
 * Fetches, on the IO dispatcher, messages sent after the given one and appends them to the
 * adapter.
 */
package com.velrito.turnover.ui.chat

import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.model.message.MessageModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatActivity.loadAfterMessagesRoutine(model: MessageModel) {
  val messages = withContext(Dispatchers.IO) {
    // The lower bound is moved just past the anchor's own time, so a sendTime of 1000 requests
    // from 1001.
    messageManager.getMessages(session, model.sendTime + 1)
  }
  adapter.addAll(messages)
}
