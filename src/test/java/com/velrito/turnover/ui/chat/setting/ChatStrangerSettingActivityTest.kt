/*
 * Checks the recall action on the stranger settings screen. Two texts are sent on a chat-kind-3
 * session, and the recall is confirmed through the dialog. The peer must then receive exactly one
 * kind-3 package of type 2 naming the session, and the local history must be replaced by a single
 * notice line.
 */
package com.velrito.turnover.ui.chat.setting

import android.view.View
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.Peer
import com.velrito.turnover.ui.chat.launched
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ChatStrangerSettingActivityTest {
    @Test
    fun recallTakesBackEverythingISentToTheStranger() {
        val peer = Peer()
        Peer.signIn()
        val session = sessionManager.createSession(peer.phone, 3)
        messageManager.send("你好呀", session)
        messageManager.send("在吗", session)
        // Both texts must reach the peer as kind-0 packages first, so the recall cannot overtake
        // them.
        waitFor { peer.packages(0).size == 2 }
        val setting = TestServer.start<ChatStrangerSettingActivity>(launched { ChatStrangerSettingActivity.launch(it, peer.phone) })
        setting.findViewById<View>(R.id.recall).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick()
        waitFor { peer.packages(3).any { it["type"].asInt == 2 } }
        // single() also fails if the recall produced more than one kind-3 package.
        assertEquals(session.id, peer.packages(3).single()["sessionId"].asString)
        waitFor { messageManager.getMessages(session).map { it.content } == listOf("你撤回了所有消息") }
    }
}
