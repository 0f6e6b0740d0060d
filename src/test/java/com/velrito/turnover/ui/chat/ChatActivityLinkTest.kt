package com.velrito.turnover.ui.chat

import com.velrito.turnover.Peer
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.ui.webview.BurnWebActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatActivityLinkTest {
    @Test
    fun aReceivedLinkGetsItsResolvedTitleAndOpensOnTap() {
        val peer = Peer()
        val me = Peer.signIn()
        val chat = TestServer.start<ChatActivity>(launched { ChatActivity.launch(it, peer.phone, 0) })
        val id = peer.text(me, "https://news.school.example/a/1", type = 7)
        waitFor { messageManager.getMessage(id)?.media?.url?.title == "news.school.example" }
        chat.handleMessageClick(chat.adapter.getItems()[0])
        val web = shadowOf(chat).nextStartedActivity
        assertEquals(BurnWebActivity::class.java.name, web.component!!.className)
    }
}
