/*
 * Follows a chat with a stranger opened with makeFriend. Opening it must send a type 14 request to
 * the peer. The user can then send texts only while the accost counter for that peer is above
 * zero. Once the counter is used up, a further text stays local behind a notice and the hint shows
 * zero left. A type 14 reply from the peer brings the counter back to 5, and handling that reply
 * sends the became-friends text.
 */
package com.velrito.turnover.ui.chat

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.velrito.turnover.Peer
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.ui.chat.setting.ChatStrangerSettingActivity
import com.velrito.turnover.ui.world.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatActivityStrangerTest {
    @Test
    fun strangerGetsAFriendRequestAndFewLinesUntilAReplyAndAcceptingTheirsMakesFriends() {
        val peer = Peer()
        val me = Peer.signIn()
        val chat = TestServer.start<ChatActivity>(launched { ChatActivity.launch(it, peer.phone, 3, makeFriend = true) })
        waitFor { peer.packages(0).any { it["type"].asInt == 14 } }
        val hint = chat.findViewById<TextView>(R.id.invite_hint)
        // The screen is told of a message before the session counts it, so the count is read from the manager.
        var lines = 0
        // Each pass sends one text; lines counts them and is the number the peer must later have
        // received.
        while (sessionManager.accost.getMessageCount(peer.phone) > 0) {
            // More than five passes fails the test, which also stops the loop from running
            // forever.
            assertTrue(++lines <= 5)
            chat.findViewById<EditText>(R.id.field).setText("嗨")
            chat.findViewById<View>(R.id.send).tap()
            // Waits for exactly lines accepted copies, so each send is complete before the counter
            // is read again.
            waitFor { messageManager.getMessages(chat.session).count { it.content == "嗨" && it.status == 2 } == lines }
        }
        // The peer must have received every one of those texts.
        waitFor { peer.packages(0).count { it["content"]?.asString == "嗨" } == lines }
        chat.findViewById<EditText>(R.id.field).setText("还在吗")
        chat.findViewById<View>(R.id.send).tap()
        // The extra text yields a local notice instead of a send.
        waitFor { messageManager.getMessages(chat.session).any { it.content == "你已经不能再给他发消息了，互加好友解锁全部功能" } }
        // The held-back text must never reach the peer.
        assertTrue(peer.packages(0).none { it["content"]?.asString == "还在吗" })
        waitFor { hint.text.toString() == "还能撩0句" }
        chat.findViewById<View>(R.id.tb_right).performClick()
        assertEquals(ChatStrangerSettingActivity::class.java.name, shadowOf(chat).nextStartedActivity.component!!.className)
        // The reply uses chat 3 and type 14, matching the launch arguments and the request sent on
        // opening.
        peer.text(me, "加我吧", chat = 3, type = 14)
        // Both the counter back at 5 and the reply as the last row are awaited, so the click below
        // acts on the reply.
        waitFor { sessionManager.accost.getMessageCount(peer.phone) == 5 && chat.adapter.getItems().last().content == "加我吧" }
        chat.handleMessageClick(chat.adapter.getItems().last())
        // Handling the reply must send the became-friends text to the peer.
        waitFor { peer.packages(0).any { it["content"]?.asString == "我们已经成为好友，开始聊天吧！" } }
    }
}
