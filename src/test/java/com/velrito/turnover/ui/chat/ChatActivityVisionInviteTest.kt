/*
 * Receives an inner-world invite of type 15 from a peer and accepts it by handling the message.
 * The ticket row must show its label. OtherWorldActivity must then be started. Finally the peer
 * must receive something in packages(4) as well as the became-friends text.
 */
package com.velrito.turnover.ui.chat

import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.Peer
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.ui.world.OtherWorldActivity
import com.velrito.turnover.ui.world.rowsShown
import com.velrito.turnover.ui.world.withText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatActivityVisionInviteTest {
    @Test
    fun acceptingAnInnerWorldInviteBefriendsAndOpensTheirWorld() {
        val peer = Peer()
        val me = Peer.signIn()
        val chat = TestServer.start<ChatActivity>(launched { ChatActivity.launch(it, peer.phone, 0) })
        peer.text(me, "来我的里世界", type = 15)
        // The invite arrives asynchronously, so the adapter is polled for its single item.
        waitFor { chat.adapter.getItems().size == 1 }
        // The invite shows its word on the ticket.
        assertTrue(chat.findViewById<RecyclerView>(R.id.message_list).also { it.rowsShown() }.withText("里世界邀请")!!.isShown)
        chat.handleMessageClick(chat.adapter.getItems()[0])
        // peekNextStartedActivity checks without taking the record, so the next line can still
        // read it.
        waitFor { shadowOf(chat).peekNextStartedActivity() != null }
        assertEquals(OtherWorldActivity::class.java.name, shadowOf(chat).nextStartedActivity.component!!.className)
        // Both conditions are awaited together, since either may arrive first.
        waitFor { peer.packages(4).isNotEmpty() && peer.packages(0).any { it["content"]?.asString == "我们已经成为好友，开始聊天吧！" } }
    }
}
