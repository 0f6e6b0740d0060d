/*
 * Drives a conference from the host side. The signed-in app user starts one with a friend, adds a
 * second friend, then ends it. After start, add and end, the test waits for intent-14 packages of
 * types 0, 2 and 1 on the peers.
 */
package com.velrito.turnover.manager.conference

import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.Peer
import com.velrito.turnover.manager.account.conferenceManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConferenceManagerTest {
    @Test
    fun hostStartsInvitesMoreAndEndsTheConference() {
        val me = TestServer.signIn()
        // Puts an activity in front, because befriendMe expects the app to be in the foreground.
        org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).setup()
        val peer = Peer().befriendMe()
        val late = Peer().befriendMe()
        var started: Boolean? = null
        conferenceManager.startConference(listOf(peer.phone), null) { ok, _ -> started = ok }
        waitFor { started != null }
        assertEquals(true, started)
        waitFor { peer.packages(14).any { it["type"].asInt == 0 } }
        val invite = peer.packages(14).first()["conferencing"].asJsonObject
        assertEquals(me to listOf(peer.phone), invite["host"].asString to invite["members"].asJsonArray.map { it.asString })
        // addMembers takes the running engine's conference, so it is read while the engine is
        // still live.
        val conference = conferenceManager.currentEngine!!.conference
        var added: Boolean? = null
        conferenceManager.addMembers(listOf(late.phone), conference) { ok, _ -> added = ok }
        waitFor { added != null }
        assertEquals(true, added)
        waitFor { late.packages(14).any { it["type"].asInt == 2 } }
        conferenceManager.currentEngine!!.terminateConference()
        // Both the local flag and the first peer's end notice must hold.
        waitFor { !conferenceManager.inConference && peer.packages(14).any { it["type"].asInt == 1 } }
    }
}
