/*
 * Receives two texts from a peer while the chat is open. It then applies two revokes, each sent as
 * a body of type 3. The first names one messageId. The second has an empty id and inner type 2,
 * and it removes the peer's remaining text while the user's own text stays. Every check reads the
 * adapter, so the screen must update live.
 */
package com.velrito.turnover.ui.chat

import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.Peer
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.model.SessionModel
import com.velrito.turnover.network.websocket.WSBodyContent
import com.velrito.turnover.ui.world.rowsShown
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatActivityReceiveTest {
    @Test
    fun peersTextShowsUpLiveAndItsRevokeTakesItAway() {
        val peer = Peer()
        val me = Peer.signIn()
        val chat = TestServer.start<ChatActivity>(launched { ChatActivity.launch(it, peer.phone, 0) })
        // Built from the same peer, user and 0 as the launch, so the revokes address this chat's
        // session.
        val sid = SessionModel.getSessionId(peer.phone, me, 0)
        // text returns each new message id; the first one is revoked below.
        val ids = listOf("第一句", "第二句").map { peer.text(me, it) }
        waitFor { chat.adapter.getItems().size == 2 }
        assertEquals(listOf("第一句", "第二句"), chat.adapter.getItems().map { it.content })
        // source 1 on both rows marks them as received.
        assertEquals(listOf(1, 1), chat.adapter.getItems().map { it.source })
        assertEquals(2, chat.findViewById<RecyclerView>(R.id.message_list).rowsShown())
        // Inner type 1 with a messageId removes only that message.
        peer.send(WSBodyContent(3, mapOf("messageId" to ids[0], "sessionId" to sid, "sender" to peer.phone, "type" to 1), 0, ""), me)
        waitFor { chat.adapter.getItems().map { it.content } == listOf("第二句") }
        // The user's own text is added so that the next revoke can be shown to leave it in place.
        messageManager.send("我先说一句", chat.session)
        waitFor { chat.adapter.getItems().size == 2 }
        // With an empty messageId and inner type 2, the peer's remaining text goes while the
        // user's own stays.
        peer.send(WSBodyContent(3, mapOf("messageId" to "", "sessionId" to sid, "sender" to peer.phone, "type" to 2), 0, ""), me)
        waitFor { chat.adapter.getItems().map { it.content } == listOf("我先说一句") }
    }
}
