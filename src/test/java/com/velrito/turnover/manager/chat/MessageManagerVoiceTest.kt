/*
 * Sends a recorded voice clip through the message manager and follows it to the peer. The bytes
 * the peer downloads from the pushed URL must equal the file's bytes, and the stored message must
 * reach status 2. The chat screen's row for the clip must then lay out a play view and a slider
 * with nonzero size.
 */
package com.velrito.turnover.manager.chat

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.manager.media.MediaFactory
import com.velrito.turnover.Peer
import com.velrito.turnover.ui.chat.ChatActivity
import com.velrito.turnover.ui.chat.launched
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class MessageManagerVoiceTest {
    @Test
    fun recordedVoiceIsUploadedAndReachesThePeer() {
        val peer = Peer()
        Peer.signIn()
        val session = sessionManager.createSession(peer.phone, 0)
        // An AMR header followed by 3200 counting bytes, so the download can be compared byte for
        // byte.
        val bytes = "#!AMR\n".toByteArray() + ByteArray(3200) { it.toByte() }
        val amr = File(RuntimeEnvironment.getApplication().cacheDir, "v.amr").apply { writeBytes(bytes) }
        messageManager.send(listOf(MediaFactory.createForAudio(amr, null, 3200)), session)
        // Upload plus delivery gets a longer 30 s wait.
        waitFor(30) { peer.packages(0).any { it["type"].asInt == 3 } }
        assertArrayEquals(bytes, URL(peer.packages(0).single()["url"].asString).readBytes())
        waitFor { messageManager.getMessages(session).single().status == 2 }
        // ChatActivity.launch runs from a plain activity, as other screens call it, and the
        // activity it asks for is then started.
        val chat = TestServer.start<ChatActivity>(launched { ChatActivity.launch(it, peer.phone, 0) })
        waitFor { chat.adapter.itemCount == 1 }
        // The voice row as the chat binds and lays it out for its list.
        val list = chat.findViewById<RecyclerView>(R.id.message_list)
        // The row is created and bound by hand through the adapter instead of being read back from
        // the list.
        val row = chat.adapter.createViewHolder(list, chat.adapter.getItemViewType(0)).also { chat.adapter.bindViewHolder(it, 0) }.itemView
        // The width is fixed exactly to the list's width and the height is left unbounded, as a
        // vertical list measures its rows.
        row.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        assertTrue(row.findViewById<View>(R.id.play_view).measuredHeight > 0)
        assertTrue(row.findViewById<View>(R.id.slider).measuredWidth > 0)
    }
}
