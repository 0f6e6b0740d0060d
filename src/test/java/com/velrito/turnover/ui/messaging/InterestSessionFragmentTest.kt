/*
 * Checks the interest-session list in MainActivity against the test server. It seeds sessions
 * through sessionManager, opens the list by a long press on the messaging title, then pins,
 * deletes and opens rows. Each step after a click waits on the list, since the adapter changes
 * only after the managers respond.
 */
package com.velrito.turnover.ui.messaging

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.manager.chat.MessageFactory
import com.velrito.turnover.manager.chat.ChatType
import com.velrito.turnover.ui.MainActivity
import com.velrito.turnover.ui.interest.InterestChatActivity
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InterestSessionFragmentTest {
    @Test
    fun holeSessionsAreClearedDailyPinnedDeletedAndOpened() {
        TestServer.signIn()
        val old = sessionManager.createSession("hole-a", ChatType.INTEREST)
        // a tree-hole message from two days ago goes at the daily clear
        messageManager.receive(listOf(MessageFactory.createFakeMessage("前天的话", old).apply { sessionType = old.type; sendTime -= 2 * 86_400_000L }))
        // The message is back-dated by 2 × 86,400,000 = 172,800,000 ms. Waiting for it to land
        // here means the later wait for null shows that the daily clear removed it, not that it
        // never arrived.
        waitFor { old.lastMessage != null }
        sessionManager.createSession("hole-b", ChatType.INTEREST)
        sessionManager.createSession("friend", ChatType.FRIEND)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.nav_bar.getChildAt(0).performClick()
        main.text_messaging.performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = main.supportFragmentManager.findFragmentByTag("InterestSessionFragment")!!
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.session_list)
        // Unspecified measure specs and a 1000 × 3000 frame lay the rows out, so getChildAt
        // follows the current adapter order; it is rerun after every change of order or count.
        fun layout() { list.measure(0, 0); list.layout(0, 0, 1000, 3000) }
        // Three sessions exist but only two are INTEREST, so a count of 2 shows the FRIEND session
        // is left out.
        waitFor { list.adapter!!.itemCount == 2 }
        waitFor { old.lastMessage == null }
        layout()
        list.getChildAt(1).findViewById<TextView>(R.id.top).performClick()
        // The row pinned from slot 1 moves to slot 0, so slot 0 must now show the unpin label;
        // layout runs inside the condition because the order changes after the click.
        waitFor { layout(); list.getChildAt(0).findViewById<TextView>(R.id.top).text.toString() == "取消\n置顶" }
        list.getChildAt(1).findViewById<TextView>(R.id.delete).performClick()
        waitFor { list.adapter!!.itemCount == 1 }
        layout()
        list.getChildAt(0).performClick()
        assertEquals(InterestChatActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
