/*
 * Drives a one-to-one chat by touch. It sends a plain text with an emoji code, then a
 * burn-after-reading text at 30 seconds, then plain text again after leaving burn mode. Each send
 * is checked at the peer by content and destroy value. The test then opens the message menu, the
 * detail page, a revoke of the user's own message and the settings button. Finally it checks that
 * burn mode does not survive closing and reopening the chat.
 */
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
import com.velrito.turnover.ui.world.withText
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
        // The first text is confirmed at the peer before burn mode starts, so the sends are
        // checked in order.
        waitFor { peer.packages(0).any { it["content"]?.asString == "你好[微笑]" } }
        // Burn mode by finger: the labels fan out, 30秒 is picked, and leaving burn mode sends plain text again.
        chat.findViewById<View>(R.id.iconBurn).tap()
        // 15s is tapped before 30s, and the sent text must carry 30, so the last pick is the one
        // that holds.
        chat.findViewById<View>(R.id.burn_15s).tap()
        chat.findViewById<View>(R.id.burn_30s).tap()
        chat.findViewById<EditText>(R.id.field).setText("看完就焚")
        chat.findViewById<View>(R.id.send).tap()
        // destroy 30 shows that the picked time travelled with the message.
        waitFor { peer.packages(0).any { it["content"]?.asString == "看完就焚" && it["destroy"].asInt == 30 } }
        // burnIconBurn leaves burn mode, so the next text must go out with destroy 0.
        chat.findViewById<View>(R.id.burnIconBurn).tap()
        chat.findViewById<EditText>(R.id.field).setText("不焚了")
        chat.findViewById<View>(R.id.send).tap()
        // Three stored messages at status 2 means all sends were accepted before the list is
        // compared.
        waitFor { messageManager.getMessages(chat.session).count { it.status == 2 } == 3 }
        // The destroy values must run 0, 30, 0 in send order.
        assertEquals(listOf("你好[微笑]" to 0, "看完就焚" to 30, "不焚了" to 0), messageManager.getMessages(chat.session).map { it.content to it.destroy })
        assertEquals(3, chat.findViewById<RecyclerView>(R.id.message_list).rowsShown())
        // Position 0 is the first text, the one with the emoji code.
        val text = chat.findViewById<RecyclerView>(R.id.message_list).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.text)
        assertEquals(listOf("[微笑]"), text.imagesShown())
        // A finger's long press on the text opens the message menu; a tap opens the message's page.
        text.tap(hold = 1000)
        // latestPopupWindow is the menu that the long press opened; its first label is checked.
        assertEquals("复制", shadowOf(chat.application).latestPopupWindow.contentView.texts().first())
        text.tap()
        assertEquals(ChatDetailMessageActivity::class.java.name, shadowOf(chat).nextStartedActivity.component!!.className)
        // The user's own row offers 撤回: the peer is told to delete its copy, and a notice takes the row's place.
        val sent = messageManager.getMessages(chat.session).first()
        text.tap(hold = 1000)
        // The menu item is found by its label and tapped.
        shadowOf(chat.application).latestPopupWindow.contentView.withText("撤回")!!.tap()
        // Looks among the peer's packages of body type 3, the type the receive test uses for
        // revokes, for this message's id with inner type 1.
        waitFor { peer.packages(3).any { it["messageId"].asString == sent.id && it["type"].asInt == 1 } }
        waitFor { messageManager.getMessages(chat.session).none { it.id == sent.id } }
        // The notice row is matched by its prefix.
        waitFor { chat.findViewById<View>(R.id.message_list).texts().any { it.startsWith("你撤回了一条消息") } }
        chat.findViewById<View>(R.id.tb_right).performClick()
        // In a one-to-one chat tb_right opens ChatSettingActivity.
        assertEquals(ChatSettingActivity::class.java.name, shadowOf(chat).nextStartedActivity.component!!.className)
        // Left in burn mode, the chat opens again out of it, and its next text does not burn.
        chat.findViewById<View>(R.id.iconBurn).tap()
        // tb_left finishes the chat while burn mode is still on.
        chat.findViewById<View>(R.id.tb_left).performClick()
        assertTrue(chat.isFinishing)
        // A new ChatActivity for the same peer.
        val again = TestServer.start<ChatActivity>(launched { ChatActivity.launch(it, peer.phone, 0) })
        again.findViewById<EditText>(R.id.field).setText("回来了")
        again.findViewById<View>(R.id.send).tap()
        // destroy 0 shows that burn mode was not restored.
        waitFor { peer.packages(0).any { it["content"]?.asString == "回来了" && it["destroy"].asInt == 0 } }
    }
}
