package com.velrito.turnover.ui.chat

import android.view.View
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.model.message.originPath
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChatFileActivityTest {
    @Test
    fun aReceivedFileIsDownloadedWhenOpened() {
        val peer = Peer()
        val me = Peer.signIn()
        val bytes = "第三章 习题答案".toByteArray()
        peer.text(me, "答案.txt", type = 11, extra = mapOf("url" to peer.upload(bytes, "txt"), "describe6" to "txt", "describe3" to "${bytes.size}"))
        val chat = TestServer.start<ChatActivity>(launched { ChatActivity.launch(it, peer.phone, 0) })
        waitFor { chat.adapter.getItems().size == 1 }
        val message = chat.adapter.getItems()[0]
        chat.handleMessageClick(message)
        val file = TestServer.start<ChatFileActivity>(shadowOf(chat).nextStartedActivity)
        waitFor(30) { file.findViewById<View>(R.id.progress).visibility == View.GONE }
        assertArrayEquals(bytes, File(message.originPath).readBytes())
    }
}
