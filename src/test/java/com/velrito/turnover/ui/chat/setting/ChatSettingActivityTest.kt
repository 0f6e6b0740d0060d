/*
 * Runs the chat settings screen against the test server. A peer's text lands in a kind-0 session,
 * and the shield switch is toggled with a raw touch. The test then checks that a later text to
 * that session stays out while a text on chat kind 3 still arrives. Finally it clears the history
 * through the confirm dialog.
 */
package com.velrito.turnover.ui.chat.setting

import android.view.MotionEvent
import android.view.View
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.manager.account.pushBlocker
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.Peer
import com.velrito.turnover.ui.chat.launched
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ChatSettingActivityTest {
    @Test
    fun blockingKeepsThePeersMessagesOutAndClearEmptiesTheHistory() {
        val peer = Peer()
        val me = Peer.signIn()
        val session = sessionManager.createSession(peer.phone, 0)
        peer.text(me, "第一句")
        waitFor { messageManager.getMessages(session).size == 1 }
        val setting = TestServer.start<ChatSettingActivity>(launched { ChatSettingActivity.launch(it, session.id, peer.phone) })
        val shield = setting.findViewById<View>(R.id.shield_switch)
        // A press and a release are dispatched instead of performClick, so the switch gets the
        // same down/up touch sequence a finger produces, both at coordinates 0,0.
        for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) shield.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 0f, 0f, 0))
        waitFor { pushBlocker.isBlockedMessage(session.id) }
        peer.text(me, "屏蔽后")
        peer.text(me, "陌生人那边", chat = 3)
        // Waiting for the kind-3 text is a barrier: that text was sent after the blocked one, so
        // once it is stored the earlier text has had its chance to arrive before the assertion
        // below.
        waitFor { sessionManager.getSession(peer.phone, 3)?.let { messageManager.getMessages(it).size } == 1 }
        assertEquals(listOf("第一句"), messageManager.getMessages(session).map { it.content })
        setting.findViewById<View>(R.id.clear).performClick()
        // Tapping R.id.clear only opens a dialog, and the history is emptied after that dialog's
        // confirm button is pressed.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick()
        waitFor { messageManager.getMessages(session).isEmpty() }
    }
}
