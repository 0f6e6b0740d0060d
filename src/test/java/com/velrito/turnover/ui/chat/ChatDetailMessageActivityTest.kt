/*
 * Checks that a text a peer sends with destroy = 5 is reported back and burned once read. The chat
 * screen lists it and a click opens the detail screen. The peer must then see a package of type 4
 * and afterwards one of type 3 for that message id, before the local copy reports itself
 * destroyed.
 */
package com.velrito.turnover.ui.chat

import com.velrito.turnover.Peer
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.messageManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatDetailMessageActivityTest {
    @Test
    fun readingABurnMessageTellsTheSenderThenBurnsIt() {
        val peer = Peer()
        val me = Peer.signIn()
        val chat = TestServer.start<ChatActivity>(launched { ChatActivity.launch(it, peer.phone, 0) })
        val id = peer.text(me, "阅后即焚", destroy = 5)
        waitFor { chat.adapter.getItems().size == 1 }
        chat.handleMessageClick(chat.adapter.getItems()[0])
        // The detail screen goes through setup and then pause, stop and destroy, so both opening
        // it and leaving it happen before the waits below.
        Robolectric.buildActivity(ChatDetailMessageActivity::class.java, shadowOf(chat).nextStartedActivity).setup().pause().stop().destroy()
        fun told(op: Int) = peer.packages(3).any { it["messageId"].asString == id && it["type"].asInt == op }
        waitFor { told(4) }
        waitFor(20) { told(3) }
        waitFor { messageManager.getMessage(id)!!.isDestroyed() }
    }
}
