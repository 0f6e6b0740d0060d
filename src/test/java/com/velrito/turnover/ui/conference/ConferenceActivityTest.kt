/*
 * Covers an incoming call invitation. A befriended peer sends a type-14 package, and the ringing
 * ConferenceActivity is refused. A later join through ConferenceLauncher, after a confirm dialog,
 * must put conferenceManager into a conference, send the peer a type-15 package and start
 * ConferenceActivity from the host activity.
 */
package com.velrito.turnover.ui.conference

import android.view.View
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.Peer
import com.velrito.turnover.manager.account.conferenceManager
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.manager.conference.ConferenceModel
import com.velrito.turnover.manager.conference.ConferencePackage
import com.velrito.turnover.network.websocket.WSBodyContent
import com.velrito.turnover.ui.webview.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ConferenceActivityTest {
    @Test
    fun invitationRingsIsRefusedAndIsJoinedLaterFromTheGroup() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA)
        val me = TestServer.signIn()
        // ConferenceLauncher needs a running activity to start from, and WebActivity serves as
        // that host; its started intents are inspected at the end.
        val host = Robolectric.buildActivity(WebActivity::class.java).setup().get()
        val peer = Peer().befriendMe()
        // The conference id is the peer's phone with the circle- prefix, and the same id becomes
        // the session id for the later join at kind 1.
        val conference = ConferenceModel("circle-${peer.phone}", peer.phone, listOf(me))
        peer.send(WSBodyContent(14, ConferencePackage(0, conference), 0, conference.id, 1), me)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        waitFor { app.peekNextStartedActivity() != null }
        val ringing = TestServer.start<ConferenceActivity>(app.nextStartedActivity)
        ringing.findViewById<View>(R.id.refuse).performClick()
        // Refusing must both finish the ringing screen and clear conferenceManager.incoming, so
        // the two values are compared as one pair against true to null.
        assertEquals(true to null, ringing.isFinishing to conferenceManager.incoming)
        ConferenceLauncher(host, sessionManager.createSession(conference.id, 1)).joinConference()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick()
        // The three effects of the join, on the manager, the peer and the host, are awaited
        // together in one poll.
        waitFor { conferenceManager.inConference && peer.packages(15).isNotEmpty() && shadowOf(host).peekNextStartedActivity() != null }
        assertEquals(ConferenceActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
    }
}
