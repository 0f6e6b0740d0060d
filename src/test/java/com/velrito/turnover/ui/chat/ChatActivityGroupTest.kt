/*
 * Creates a circle, opens its group chat and types a text with taps. The test waits until the
 * stored message reaches status 2, which the test name treats as accepted by the server. It then
 * checks that the title bar's right button opens group settings.
 */
package com.velrito.turnover.ui.chat

import android.view.View
import android.widget.EditText
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.Peer
import com.velrito.turnover.manager.circle.launched
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.ui.chat.group_setting.ChatGroupSettingActivity
import com.velrito.turnover.ui.world.tap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatActivityGroupTest {
    @Test
    fun textSentInAGroupIsAcceptedByTheServer() {
        // The signed-in user is a fresh peer's phone; the circle adds a second fresh peer as its
        // member.
        TestServer.signIn(Peer().phone)
        var circle: CircleModel? = null
        // The callback fills circle asynchronously, so the launch below waits for it.
        circleManager.createCircle("二班", listOf(Peer().phone)) { _, c, _ -> circle = c }
        waitFor { circle != null }
        val chat = launched<ChatActivity> { ChatActivity.launch(it, circle!!.id, 1) }
        // The user first taps away the light switch's guide that lies over the screen.
        chat.findViewById<View>(R.id.right_light_switch).tap()
        chat.findViewById<EditText>(R.id.field).setText("大家好")
        // tap delivers touch events to the send button rather than calling its click listener
        // directly.
        chat.findViewById<View>(R.id.send).tap()
        // The wait is on the stored message's status, so it covers the round trip and not only the
        // new row.
        waitFor { messageManager.getMessages(chat.session).any { it.content == "大家好" && it.status == 2 } }
        chat.findViewById<View>(R.id.tb_right).performClick()
        // In this group chat tb_right must start ChatGroupSettingActivity; the one-to-one tests
        // expect other settings screens from the same button.
        assertEquals(ChatGroupSettingActivity::class.java.name, shadowOf(chat).nextStartedActivity.component!!.className)
    }
}
