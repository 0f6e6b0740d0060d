/*
 * Under Robolectric against the test server, checks that a viewer who opens another peer's world
 * after that peer has posted a text vision can tap the visit layout to reach ChatActivity for that
 * peer, and that the world screen then finishes.
 */
package com.velrito.turnover.ui.vision

import android.view.View
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.ui.chat.ChatActivity
import com.velrito.turnover.Peer
import com.velrito.turnover.ui.world.host
import com.velrito.turnover.ui.world.OtherWorldActivity
import com.velrito.turnover.ui.world.startNext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VisionNotYetFragmentTest {
    @Test
    fun aLockedInnerWorldOffersAChat() {
        val other = Peer(approve = true)
        other.post("vision", "秘密")
        // Signs in as a second, fresh peer, so the world that opens belongs to someone else.
        TestServer.signIn(Peer(approve = true).phone)
        OtherWorldActivity.launch(host(), other.phone, false)
        val a = startNext<OtherWorldActivity>()
        waitFor { a.findViewById<View>(R.id.layout_visit) != null }
        a.findViewById<View>(R.id.layout_visit).performClick()
        val chat = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        // The extra's key is not fixed here, so every extra value is searched; first throws if
        // none equals the phone.
        assertEquals(other.phone, chat.extras!!.keySet().map { chat.extras!!.get(it) }.first { it == other.phone })
        assertEquals(true, a.isFinishing)
    }
}
