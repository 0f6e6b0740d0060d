/*
 * Replaces the adapter's entire list with messages fetched on the IO dispatcher, starting from
 * minTime when one is given.
 */
package com.velrito.turnover.ui.chat

import com.velrito.turnover.manager.account.messageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatActivity.loadMessagesRoutine(minTime: Long?) {
  val messages = withContext(Dispatchers.IO) {
    messageManager.getMessages(session, minTime)
  }
  adapter.reset(messages)
  // Only a full load, with a null minTime, forces scrolling to the newest message at the bottom.
  if (minTime == null)
    forceRollingToBottom()
}
