/*
 * Receives a shared user card from a peer in a one-to-one chat and checks both its layout and its
 * click handling. The card's label must sit below its avatar. Handling the message must then start
 * OtherWorldActivity with the card's user among the extras.
 */
package com.velrito.turnover.ui.chat

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.Peer
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.ui.world.OtherWorldActivity
import com.velrito.turnover.ui.world.rowsShown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatActivityCardTest {
    @Test
    fun aSharedUserCardOpensThatUsersWorld() {
        val peer = Peer()
        val me = Peer.signIn()
        val chat = TestServer.start<ChatActivity>(launched { ChatActivity.launch(it, peer.phone, 0) })
        // Type 16 with describe1 set to the peer's phone is what the assertions below expect to
        // open that user's world.
        peer.text(me, "名片", type = 16, extra = mapOf("describe1" to peer.phone, "describe2" to "0"))
        // The card arrives asynchronously, so the adapter is polled for its single item.
        waitFor { chat.adapter.getItems().size == 1 }
        // The card's label (个人名片) shows below its avatar.
        val row = chat.findViewById<RecyclerView>(R.id.message_list).also { it.rowsShown() }.getChildAt(0)
        // top >= bottom holds only when the label starts at or below the avatar's lower edge; both
        // positions are relative to their parent.
        assertTrue(row.findViewById<View>(R.id.card_type).top >= row.findViewById<View>(R.id.card_avatar).bottom)
        // handleMessageClick is called directly, not through a tap on the row.
        chat.handleMessageClick(chat.adapter.getItems()[0])
        val world = shadowOf(chat).nextStartedActivity
        assertEquals(OtherWorldActivity::class.java.name, world.component!!.className)
        // Matched by any extra equal to the peer's phone, whatever its key.
        assertTrue(world.extras!!.keySet().any { world.extras!!.get(it) == peer.phone })
    }
}
