/*
 * Covers leaving an anonymous room with the light switch. The test sets night time, creates a
 * circle and opens its anonymous session. It waits until the signed-in user is a member, then
 * launches AnonymousChatActivity. Flipping the switch must finish the screen, drop the user from
 * the anonymous state and start ChatActivity.
 */
package com.velrito.turnover.ui.chat

import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.anonymousManager
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.Peer
import com.velrito.turnover.manager.circle.launched
import com.velrito.turnover.manager.circle.atNight
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.widget.chat.LightSwitchView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnonymousChatActivityLeaveTest {
    @Test
    fun lightSwitchLeavesTheRoomBackToTheGroupChat() {
        atNight()
        val me = TestServer.signIn(Peer().phone)
        var circle: CircleModel? = null
        // The callback's second argument is the created circle; the test only waits for it to
        // become non-null.
        circleManager.createCircle("十二班", listOf(Peer().phone)) { _, c, _ -> circle = c }
        waitFor { circle != null }
        val id = circle!!.id
        anonymousManager.openAnonymous(sessionManager.createSession(id, 1), true)
        // Membership changes asynchronously, so the launch waits until the user is listed.
        waitFor { anonymousManager.getState(id).members.contains(me) }
        val a = launched<AnonymousChatActivity> { AnonymousChatActivity.launch(it, id) }
        // The switch callback is invoked directly with true, not through a touch, so only its
        // handler runs.
        a.findViewById<LightSwitchView>(R.id.right_light_switch).switchCallback!!(true)
        waitFor { a.isFinishing }
        // After the screen finishes, the user must no longer be among the anonymous members.
        assertFalse(anonymousManager.getState(id).members.contains(me))
        // The next started activity must be ChatActivity, which is the screen the room falls back
        // to.
        assertEquals(ChatActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
