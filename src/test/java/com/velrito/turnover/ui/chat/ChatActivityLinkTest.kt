/*
 * Covers links in a one-to-one chat. A received type 7 message gets a title resolved in the
 * background and opens BurnWebActivity when handled. A URL inside a plain text message is a
 * tappable span that opens WebActivity instead. The span is hit by sending raw down and up touch
 * events at the first character of the text.
 */
package com.velrito.turnover.ui.chat

import android.view.MotionEvent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.Peer
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.ui.webview.BurnWebActivity
import com.velrito.turnover.ui.webview.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatActivityLinkTest {
    @Test
    fun aReceivedLinkGetsItsResolvedTitleAndOpensOnTap() {
        val peer = Peer()
        val me = Peer.signIn()
        val chat = TestServer.start<ChatActivity>(launched { ChatActivity.launch(it, peer.phone, 0) })
        // text returns the new message's id, which is used to read the stored copy.
        val id = peer.text(me, "https://news.school.example/a/1", type = 7)
        // The title is filled in later, so the stored message is polled until its title equals the
        // link's host.
        waitFor { messageManager.getMessage(id)?.media?.url?.title == "news.school.example" }
        chat.handleMessageClick(chat.adapter.getItems()[0])
        val web = shadowOf(chat).nextStartedActivity
        // A type 7 link opens BurnWebActivity.
        assertEquals(BurnWebActivity::class.java.name, web.component!!.className)
        // A plain text whose first characters are a URL; the touch below lands on that URL.
        peer.text(me, "https://news.school.example/a/2 看这个")
        // Waits until position 1 is bound, because the row exists only after the message arrives.
        waitFor { chat.findViewById<RecyclerView>(R.id.message_list).findViewHolderForAdapterPosition(1) != null }
        val text = chat.findViewById<RecyclerView>(R.id.message_list).findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.text)
        val (x, y) = text.totalPaddingLeft + text.layout.getLineLeft(0) + 1 to text.totalPaddingTop + 1f
        // Down then up at the same point form a tap that the text view's touch handling can turn
        // into a click on the span.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { text.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, x, y, 0)) }
        // The link inside plain text opens WebActivity, unlike the type 7 message above.
        assertEquals(WebActivity::class.java.name, shadowOf(chat).nextStartedActivity.component!!.className)
    }
}
