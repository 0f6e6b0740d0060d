/*
 * Searches a one-to-one chat's history and opens the chat at a hit. The user sends one text and
 * the peer sends two. A search for one word must match the sent text and one received text, but
 * not the third. Clicking a result must start the chat with the peer as target and the hit's send
 * time as the start time, and a second search must replace the earlier results.
 */
package com.velrito.turnover.ui.chat

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.Peer
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.ui.chat.adapter.ChatHistoryAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatHistoryActivityTest {
    @Test
    fun searchFindsSentAndReceivedTextsAndOpensTheChatAtOne() {
        val peer = Peer()
        val me = Peer.signIn()
        val session = sessionManager.createSession(peer.phone, 0)
        messageManager.send("明天考数学", session)
        peer.text(me, "去吃饭")
        peer.text(me, "数学作业写完了吗")
        // All three messages, sent and received, must be stored before the history screen opens,
        // so that the search has all of them to look through.
        waitFor { messageManager.getMessages(session).size == 3 }
        val history = TestServer.start<ChatHistoryActivity>(launched { ChatHistoryActivity.launch(it, session.id) })
        history.findViewById<EditText>(R.id.field).apply { setText("数学") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val list = history.findViewById<RecyclerView>(R.id.list)
        waitFor { list.adapter!!.itemCount == 2 }
        val found = (list.adapter as ChatHistoryAdapter).getItems()
        // The results are compared as a set, so the test does not depend on their order.
        assertEquals(setOf("明天考数学", "数学作业写完了吗"), found.map { it.content }.toSet())
        (list.adapter as ChatHistoryAdapter).click(found[1].sessionType, found[1].sendTime)
        val chat = shadowOf(history).nextStartedActivity
        assertEquals(peer.phone, chat.getStringExtra("extra_chat_target"))
        assertEquals(found[1].sendTime, chat.getLongExtra("extra_message_start_time", 0))
        history.findViewById<EditText>(R.id.field).apply { setText("吃饭") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor { (list.adapter as ChatHistoryAdapter).getItems().map { it.content } == listOf("去吃饭") }
    }
}
