/*
 * Checks the stranger inbox. The user opens one stranger session, and another stranger's incoming
 * text creates a second. The ALL tab must list both, FROM_ME only the user's, and TO_ME only the
 * other, with the received session counted as one unread and showing its dot. The title bar's
 * right button opens a menu whose clear item removes every stranger session, and the left button
 * finishes the screen.
 */
package com.velrito.turnover.ui.chat.accost

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.Peer
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.manager.chat.AccostType
import com.velrito.turnover.manager.chat.ChatType
import com.velrito.turnover.ui.world.host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccostActivityTest {
    @Test
    fun inboxTabsSortByWhoBeganAStrangerWritingFirstShowsUnreadAndTheTitleBarClearsAndLeaves() {
        val mine = Peer()
        val theirs = Peer()
        val me = Peer.signIn()
        // This user opens a chat with one stranger, as ChatActivity does; the other stranger writes first.
        sessionManager.createSession(mine.phone, ChatType.STRANGER)
        // The wait below requires this text, sent with chat = 3, to create a STRANGER session for
        // the sender.
        theirs.text(me, "你好", chat = 3)
        waitFor { sessionManager.getSession(theirs.phone, ChatType.STRANGER) != null }
        val inbox = TestServer.start<AccostActivity>(Intent(host(), AccostActivity::class.java))
        // The pager's item ids are the tabs' accost types, so each page's fragment is tagged "f<type>".
        fun list(tab: Int) = inbox.supportFragmentManager.findFragmentByTag("f$tab")!!.requireView().findViewById<RecyclerView>(R.id.session_list)
        fun targets(tab: Int) = (list(tab).adapter as AccostSessionAdapter).getItems().map { it.target }
        // A childCount of 1 on the TO_ME list means its row is laid out, which the unread-dot
        // check below needs.
        waitFor { targets(AccostType.ALL).size == 2 && list(AccostType.TO_ME).childCount == 1 }
        assertEquals(listOf(mine.phone), targets(AccostType.FROM_ME))
        assertEquals(listOf(theirs.phone), targets(AccostType.TO_ME))
        assertEquals(1, sessionManager.getSession(theirs.phone, ChatType.STRANGER)!!.unread)
        val dot = list(AccostType.TO_ME).getChildAt(0).findViewById<View>(R.id.unread)
        assertTrue(dot.isShown && dot.height > 0)
        val more = inbox.findViewById<View>(R.id.tb_right)
        // The height must be larger than the padding alone, so the button has visible content and
        // is not an empty box.
        assertTrue(more.isShown && more.height > more.paddingTop + more.paddingBottom)
        more.performClick()
        shadowOf(inbox.application).latestPopupWindow.contentView.findViewById<View>(R.id.top_menu_clear).performClick()
        waitFor { sessionManager.allSessions.none { it.type == ChatType.STRANGER } && targets(AccostType.ALL).isEmpty() }
        inbox.findViewById<View>(R.id.tb_left).performClick()
        assertTrue(inbox.isFinishing)
    }
}
