/*
 * Sends text in an anonymous room and checks where it lands. Setup matches the leave test: night
 * time, a new circle, the anonymous session opened and membership awaited. The text is typed and
 * sent with a tap. It is then looked up in the circle's session of kind 4, where it must reach
 * status 2 and carry a destroy value of 60. The list must show two rows, with the emoji code drawn
 * as an image.
 */
package com.velrito.turnover.ui.chat

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.anonymousManager
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.Peer
import com.velrito.turnover.manager.circle.launched
import com.velrito.turnover.manager.circle.atNight
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.ui.world.imagesShown
import com.velrito.turnover.ui.world.rowsShown
import com.velrito.turnover.ui.world.withText
import com.velrito.turnover.ui.world.tap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnonymousChatActivityTest {
    @Test
    fun anonymousTextIsSentAsBurningMessageOfTheLightsOffSession() {
        atNight()
        val me = TestServer.signIn(Peer().phone)
        var circle: CircleModel? = null
        circleManager.createCircle("十一班", listOf(Peer().phone)) { _, c, _ -> circle = c }
        waitFor { circle != null }
        val id = circle!!.id
        anonymousManager.openAnonymous(sessionManager.createSession(id, 1), true)
        waitFor { anonymousManager.getState(id).members.contains(me) }
        val a = launched<AnonymousChatActivity> { AnonymousChatActivity.launch(it, id) }
        // The text mixes plain characters with an emoji code so that both the stored content and
        // the rendering can be checked.
        a.findViewById<EditText>(R.id.field).setText("悄悄话[微笑]")
        a.findViewById<View>(R.id.send).tap()
        // The message is read from session kind 4 of the circle, not from the session that was
        // opened, which is where the sent text must end up.
        val session = sessionManager.getSession(id, 4)!!
        // Status 2 is the accepted state awaited throughout this suite; the wait ends once the
        // sent copy reaches it.
        waitFor { messageManager.getMessages(session).any { it.content == "悄悄话[微笑]" && it.status == 2 } }
        // single() also fails if the text was stored twice; 60 is the destroy value this message
        // must carry.
        assertEquals(60, messageManager.getMessages(session).single { it.content == "悄悄话[微笑]" }.destroy)
        // rowsShown counts laid-out rows; the expected 2 includes one row besides the sent text.
        assertEquals(2, a.findViewById<RecyclerView>(R.id.message_list).rowsShown())
        // withText finds the view holding the text, and the only image code expected in it is
        // [微笑].
        assertEquals(listOf("[微笑]"), a.findViewById<RecyclerView>(R.id.message_list).withText("悄悄话[微笑]")!!.imagesShown())
    }
}
