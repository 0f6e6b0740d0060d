package com.velrito.turnover.ui.chat

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.Peer
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.ui.chat.setting.ChatSettingActivity
import com.velrito.turnover.ui.world.imagesShown
import com.velrito.turnover.ui.world.rowsShown
import com.velrito.turnover.ui.world.tap
import com.velrito.turnover.ui.world.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    @Test
    fun typedTextAndABurnAfterReadingTextReachThePeer() {
        val peer = Peer()
        Peer.signIn()
        val chat = TestServer.start<ChatActivity>(launched { ChatActivity.launch(it, peer.phone, 0) })
        chat.findViewById<EditText>(R.id.field).setText("你好[微笑]")
        chat.findViewById<View>(R.id.send).tap()
        waitFor { peer.packages(0).any { it["content"]?.asString == "你好[微笑]" } }
        chat.findViewById<View>(R.id.iconBurn).performClick()
        chat.findViewById<EditText>(R.id.field).setText("看完就焚")
        chat.findViewById<View>(R.id.send).tap()
        waitFor { peer.packages(0).any { it["content"]?.asString == "看完就焚" && it["destroy"].asInt == 15 } }
        waitFor { messageManager.getMessages(chat.session).count { it.status == 2 } == 2 }
        assertEquals(listOf("你好[微笑]" to 0, "看完就焚" to 15), messageManager.getMessages(chat.session).map { it.content to it.destroy })
        assertEquals(2, chat.findViewById<RecyclerView>(R.id.message_list).rowsShown())
        val text = chat.findViewById<RecyclerView>(R.id.message_list).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.text)
        assertEquals(listOf("[微笑]"), text.imagesShown())
        // A finger's long press on the text opens the message menu; a tap opens the message's page.
        text.tap(hold = 1000)
        assertEquals("复制", shadowOf(chat.application).latestPopupWindow.contentView.texts().first())
        text.tap()
        assertEquals(ChatDetailMessageActivity::class.java.name, shadowOf(chat).nextStartedActivity.component!!.className)
        chat.findViewById<View>(R.id.tb_right).performClick()
        assertEquals(ChatSettingActivity::class.java.name, shadowOf(chat).nextStartedActivity.component!!.className)
        chat.findViewById<View>(R.id.tb_left).performClick()
        assertTrue(chat.isFinishing)
    }
}
