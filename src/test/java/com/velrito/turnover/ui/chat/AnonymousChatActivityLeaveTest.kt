package com.velrito.turnover.ui.chat

import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.anonymousManager
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.manager.circle.Peer
import com.velrito.turnover.manager.circle.atNight
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.widget.chat.LightSwitchView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnonymousChatActivityLeaveTest {
    @Test
    fun lightSwitchLeavesTheRoomBackToTheGroupChat() {
        atNight()
        val me = TestServer.signIn()
        var circle: CircleModel? = null
        circleManager.createCircle("十二班", listOf(Peer().phone)) { _, c, _ -> circle = c }
        waitFor { circle != null }
        val id = circle!!.id
        anonymousManager.openAnonymous(sessionManager.createSession(id, 1), true)
        waitFor { anonymousManager.getState(id).members.contains(me) }
        val app = RuntimeEnvironment.getApplication()
        AnonymousChatActivity.launch(app, id)
        val a = TestServer.start<AnonymousChatActivity>(shadowOf(app).nextStartedActivity)
        a.findViewById<LightSwitchView>(R.id.right_light_switch).switchCallback!!(true)
        waitFor { a.isFinishing }
        assertFalse(anonymousManager.getState(id).members.contains(me))
        assertEquals(ChatActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
