/*
 * Exercises the main messaging list. One test pins, deletes and opens sessions and follows the
 * toolbar menu to class setup; the other checks that an anonymous message is previewed without its
 * text. Both open the list by clicking the first nav bar item and idling the main looper, so the
 * fragment is attached before findFragmentByTag.
 */
package com.velrito.turnover.ui.messaging

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.manager.chat.ChatType
import com.velrito.turnover.ui.MainActivity
import com.velrito.turnover.ui.chat.ChatActivity
import com.velrito.turnover.Peer
import com.velrito.turnover.ui.login.RegisterClassActivity
import com.velrito.turnover.ui.world.texts
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessagingFragmentTest {
    @Test
    fun sessionsArePinnedDeletedOpenedAndMenuLeadsToClassSetup() {
        TestServer.signIn()
        val a = Peer().phone
        val b = Peer().phone
        sessionManager.createSession(a, ChatType.FRIEND)
        sessionManager.createSession(b, ChatType.FRIEND)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.nav_bar.getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = main.supportFragmentManager.findFragmentByTag("MessagingFragment")!!
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.session_list)
        val adapter = list.adapter as MessagingSessionAdapter
        fun layout() { list.measure(0, 0); list.layout(0, 0, 1000, 3000) }
        // the two chats and the welcome notice of registration
        waitFor { list.adapter!!.itemCount == 3 }
        layout()
        // getItem(2) is the last row; the identity check below passes only when that same item
        // object has moved to position 0 after the pin.
        val pinned = adapter.getItem(2)
        list.getChildAt(2).findViewById<TextView>(R.id.top).performClick()
        waitFor { adapter.getItem(0) === pinned }
        layout()
        assertEquals("取消\n置顶", list.getChildAt(0).findViewById<TextView>(R.id.top).text.toString())
        // After the pin, slot 1 holds one of the two unpinned rows. Deleting it drops the count
        // from 3 to 2, and allSessions.size is checked too, so the delete must reach
        // sessionManager and not only the adapter.
        list.getChildAt(1).findViewById<TextView>(R.id.delete).performClick()
        waitFor { list.adapter!!.itemCount == 2 }
        assertEquals(2, sessionManager.allSessions.size)
        layout()
        list.getChildAt(0).performClick()
        assertEquals(ChatActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // The toolbar's right button shows a popup window, and Robolectric keeps the latest one on
        // the application shadow, which is how its join_class item is reached.
        fragment.requireView().findViewById<TextView>(R.id.tb_right).performClick()
        shadowOf(main.application).latestPopupWindow.contentView.findViewById<TextView>(R.id.join_class).performClick()
        assertEquals(RegisterClassActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun anAnonymousMessageIsPreviewedWithoutItsText() {
        val peer = Peer()
        val me = Peer.signIn()
        peer.text(me, "悄悄话", extra = mapOf("anonymous" to true))
        // Waiting until a session's lastMessage holds the full text shows the text is stored. The
        // list must still show only the anonymous placeholder.
        waitFor { sessionManager.allSessions.any { it.lastMessage?.content == "悄悄话" } }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.nav_bar.getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val list = main.supportFragmentManager.findFragmentByTag("MessagingFragment")!!.requireView().findViewById<RecyclerView>(R.id.session_list)
        waitFor { list.texts().contains("匿名消息") }
        assertEquals(false, list.texts().contains("悄悄话"))
    }
}
