/*
 * Loads history older than the given message on the IO dispatcher. It prepends the results, or
 * shows a toast when nothing is returned, and then stops the pull-to-refresh spinner.
 */
package com.velrito.turnover.ui.chat

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.model.message.MessageModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatActivity.loadBeforeMessagesRoutine(model: MessageModel) {
  val messages = withContext(Dispatchers.IO) {
    messageManager.getHistoryMessages(session.id, model.sendTime)
  }
  if (messages.isEmpty()) {
    toast("已加载全部")
  } else {
    // Inserting at index 0 keeps the older messages above the ones already shown.
    adapter.addAll(0, messages)
  }
  // This runs in both branches, so the spinner stops even when no messages arrive.
  findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
}
