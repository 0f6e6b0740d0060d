/*
 * Shows the chat for one interest. The id passed to launch becomes the session key. onCreate loads
 * the latest messages with a notice item pinned at index 0. Paging back inserts older messages
 * just below that notice. Each fetch runs on Dispatchers.IO inside lifecycleScope, and the adapter
 * is updated after withContext returns.
 */
package com.velrito.turnover.ui.interest

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.model.message.MessageModel
import com.tencent.mmkv.MMKV
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InterestChatActivity : MessageChatActivity() {

    companion object {
        private const val EXTRA_INTEREST_ID = "extra_interest_id"

        fun launch(context: Context, interestId: String) {
            val intent = Intent(context, InterestChatActivity::class.java)
            intent.putExtra(EXTRA_INTEREST_ID, interestId)
            context.startActivity(intent)
        }

    }

    private val mmkv: MMKV by lazy {
        val phone = accountManager.currentAccount?.phone ?: "error"
        MMKV.mmkvWithID(phone)
    }

    /**
     * Built on first access from the intent extra; a missing extra gives an empty id rather than
     * null.
     */
    override val session: MessageSession by lazy {
        val interestId = intent.getStringExtra(EXTRA_INTEREST_ID)
        MessageSession("interest", interestId ?: "")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fullscreen(false)
        }

        loadMessages()
    }

    /**
     * 加载历史消息
     */
    override fun loadBeforeMessages() = lifecycleScope.launch {
        // The oldest shown message sits after the notice item at index 0.
        val first = Ref.ObjectRef<MessageModel>().apply { element = adapter.getItems().getOrElse(1) { adapter.getItem(0) } }
        // If only the notice is listed, getOrElse falls back to index 0, so the notice itself
        // becomes the reference point.
        val messages = withContext(Dispatchers.IO) {
            loadHistoryMessages(first)
        }
        if (messages.isNotEmpty()) {
            // Inserting at 1 keeps the notice first: [notice, m5, m6] plus two older messages
            // becomes [notice, older1, older2, m5, m6].
            adapter.addAll(1, messages)
        } else {
            toast("已加载全部")
        }
        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
    }

    /**
     * 加载最近消息
     */
    private fun loadMessages() = lifecycleScope.launch {
        val messages = withContext(Dispatchers.IO) {
            messageManager.getMessages(session, null)
        } as MutableList<MessageModel>
        val new = MessageModel().apply {
            id = "interest_notice_id"
        }
        // This item carries only an id; it is why paging treats index 1 as the oldest real
        // message.
        messages.add(0, new)
        adapter.reset(messages)

        forceRollingToBottom()
    }

}
