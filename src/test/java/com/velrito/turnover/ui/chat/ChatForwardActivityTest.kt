/*
 * Forwards two received texts to a friend as a single record message and checks that the record
 * opens with both texts in order. The peer first binds as a friend and sends a type 4 package
 * carrying message type 14. The test then waits until the friend list holds the peer, since the
 * forward screen's first row is the one tapped. The record's content is checked against a name
 * built from both phone numbers, and it is reopened through the intent the chat starts.
 */
package com.velrito.turnover.ui.chat

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.Peer
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.network.websocket.WSBodyContent
import com.velrito.turnover.ui.chat.messagerecord.ChatMessageRecordActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ChatForwardActivityTest {
    @Test
    fun twoMessagesGoToAFriendAsOneRecordThatOpensWithBoth() {
        val peer = Peer()
        val me = Peer.signIn()
        peer.call("POST", "/friend/bind", """{"originator":"$me"}""")
        peer.send(WSBodyContent(4, mapOf("id" to UUID.randomUUID().toString(), "sender" to peer.phone, "type" to 14), 0, ""), me)
        waitFor { friendManager.allFriends.any { it.id == peer.phone } }
        // The ids are kept in send order, which is the order the record screen must list the texts
        // in at the end.
        val ids = arrayListOf(peer.text(me, "一"), peer.text(me, "二"))
        val session = sessionManager.createSession(peer.phone, 0)
        // Waiting for two stored messages in the peer's one-to-one session (type 0) makes sure
        // both ids exist locally before the forward screen is given them.
        waitFor { messageManager.getMessages(session).size == 2 }
        val screen = TestServer.start<ChatForwardActivity>(launched { ChatForwardActivity.launchForMessage(it, ids) })
        val list = screen.findViewById<RecyclerView>(R.id.list)
        waitFor { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.item).performClick()
        screen.findViewById<View>(R.id.confirm).performClick()
        waitFor { peer.packages(0).any { it["type"].asInt == 12 } }
        // single fails if more than one type 12 package reached the peer, so the forward must
        // produce exactly one record for both texts.
        val record = peer.packages(0).single { it["type"].asInt == 12 }
        assertEquals("用户${me}和友${peer.phone}的聊天记录", record["content"].asString)
        val chat = TestServer.start<ChatActivity>(launched { ChatActivity.launch(it, peer.phone, 0) })
        // Clicking the record in the chat starts the record screen, whose intent is then taken
        // from the chat's shadow.
        chat.handleMessageClick(chat.adapter.getItems().single { it.type == 12 })
        val open = TestServer.start<ChatMessageRecordActivity>(shadowOf(chat).nextStartedActivity)
        assertEquals(listOf("一", "二"), open.adapter.getItems().map { it.content })
    }
}
