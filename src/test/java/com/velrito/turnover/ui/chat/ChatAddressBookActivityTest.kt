/*
 * Opens the address book for a signed-in user who has one friend. Tapping the friend's row must
 * start ChatActivity with that friend. The test then checks the visible tab labels and switches to
 * the second tab. Both peers are created approved and befriended before sign-in, so the friend is
 * already there when the list loads.
 */
package com.velrito.turnover.ui.chat

import android.content.Intent
import androidx.viewpager2.widget.ViewPager2
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.ui.chat.addressbook.ChatAddressBookActivity
import com.velrito.turnover.Peer
import com.velrito.turnover.ui.world.withText
import com.velrito.turnover.widget.TurnoverTabBar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatAddressBookActivityTest {
    @Test
    fun openAChatFromTheAddressBook() {
        val me = Peer(approve = true)
        val friend = Peer(name = "小明", approve = true)
        // The friendship is made from the friend's side before the user signs in.
        friend.befriend(me.phone)
        TestServer.signIn(me.phone)
        val a = TestServer.start<ChatAddressBookActivity>(Intent(RuntimeEnvironment.getApplication(), ChatAddressBookActivity::class.java))
        // Polls the whole window until the friend's name is drawn.
        waitFor { a.window.decorView.withText("小明") != null }
        (a.window.decorView.withText("小明")!!.parent as android.view.View).performClick()
        // The click above goes to the name's parent, which is the row, rather than to the text
        // itself.
        val chat = shadowOf(a).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        // Matched by any extra equal to the friend's phone, whatever its key.
        assertEquals(true, chat.extras!!.keySet().any { chat.extras!!.get(it) == friend.phone })
        val tabs = a.findViewById<TurnoverTabBar>(R.id.tab_bar).views
        // Only tab views that are shown and have a width are counted.
        assertEquals(listOf("好友", "群组"), tabs.filter { it.isShown && it.width > 0 }.map { it.text.toString() })
        // tabs[1] is the second tab view.
        tabs[1].performClick()
        // The page change is awaited until the pager sits on index 1.
        waitFor { a.findViewById<ViewPager2>(R.id.view_pager).currentItem == 1 }
    }
}
