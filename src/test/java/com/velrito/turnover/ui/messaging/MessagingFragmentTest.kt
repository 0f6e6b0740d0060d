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
import com.velrito.turnover.ui.login.Peer
import com.velrito.turnover.ui.login.RegisterClassActivity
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
        fun targets(): List<String> { list.measure(0, 0); list.layout(0, 0, 1000, 3000); return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.name).text.toString() } }
        waitFor { list.adapter!!.itemCount == 2 }
        val last = list.adapter!!.itemCount - 1
        targets()
        val pinnedName = list.getChildAt(last).findViewById<TextView>(R.id.name).text.toString()
        list.getChildAt(last).findViewById<TextView>(R.id.top).performClick()
        waitFor { targets().first() == pinnedName }
        assertEquals("取消\n置顶", list.getChildAt(0).findViewById<TextView>(R.id.top).text.toString())
        list.getChildAt(1).findViewById<TextView>(R.id.delete).performClick()
        waitFor { list.adapter!!.itemCount == 1 }
        assertEquals(1, sessionManager.allSessions.size)
        targets()
        list.getChildAt(0).performClick()
        assertEquals(ChatActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        fragment.requireView().findViewById<TextView>(R.id.tb_right).performClick()
        shadowOf(main.application).latestPopupWindow.contentView.findViewById<TextView>(R.id.join_class).performClick()
        assertEquals(RegisterClassActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
