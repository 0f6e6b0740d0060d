package com.velrito.turnover.manager.chat

import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.Peer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageManagerTest {
    @Test
    fun revokingASentTextRemovesItOnBothSides() {
        val peer = Peer()
        Peer.signIn()
        val session = sessionManager.createSession(peer.phone, 0)
        messageManager.send("说错了", session)
        // Revoking waits until the single sent message reaches status 2.
        waitFor { messageManager.getMessages(session).singleOrNull()?.status == 2 }
        var revoked: Boolean? = null
        val id = messageManager.getMessages(session)[0].id
        messageManager.revoke(messageManager.getMessages(session)[0], session) { revoked = it }
        waitFor { revoked == true }
        // The peer must receive an intent-3 package that names this message id with type 1.
        waitFor { peer.packages(3).any { it["messageId"].asString == id && it["type"].asInt == 1 } }
        // After revoking, content holds the revoke notice and describe1 keeps the original text.
        assertEquals(listOf("你撤回了一条消息" to "说错了"), messageManager.getMessages(session).map { it.content to it.describe1 })
    }

    @Test
    fun aBannedWordRightAfterAWordStartIsRefused() {
        Peer.signIn()
        val session = sessionManager.createSession(Peer().phone, 0)
        assertEquals(MessageError.BANNED, messageManager.send("枪赌博", session))
        // A refused text leaves the session empty.
        assertEquals(emptyList<Any>(), messageManager.getMessages(session))
    }
}
