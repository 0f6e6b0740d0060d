/*
 * Receives two messages and deletes the first through check mode. The test checks that it is gone
 * from the adapter and from the stored history. The nav bar must be visible afterwards.
 */
package com.velrito.turnover.ui.chat

import android.view.View
import com.velrito.turnover.Peer
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.messageManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatActivityDeleteTest {
    @Test
    fun aMessageCheckedFromItsPopupIsDeletedFromListAndHistory() {
        val peer = Peer()
        val me = Peer.signIn()
        val chat = TestServer.start<ChatActivity>(launched { ChatActivity.launch(it, peer.phone, 0) })
        peer.text(me, "一")
        peer.text(me, "二")
        waitFor { chat.adapter.getItems().size == 2 }
        // Entering check mode with the first item preselects it, as picking check from that row's
        // popup would.
        chat.setCheckMode(true, chat.adapter.getItems()[0])
        // multi_delete acts on the checked item only.
        chat.findViewById<View>(R.id.multi_delete).performClick()
        waitFor { chat.adapter.getItems().size == 1 }
        // The history must keep only the second text, so deletion reaches the stored message and
        // not just the row.
        assertEquals(listOf("二"), messageManager.getMessages(chat.session).map { it.content })
        // nav_bar must be visible once the delete is done.
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.nav_bar).visibility)
    }
}
