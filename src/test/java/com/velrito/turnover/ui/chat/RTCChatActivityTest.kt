/*
 * Runs a voice call and then a video call against a peer over the websocket. The peer pushes an
 * offer package of type 1, the app starts the call screen by itself, and the user answers. The
 * peer must then receive a type 2 package with the offer's id before the audio fragment appears.
 * Mute and speaker are toggled and checked on the client, and refusing ends the call. A video call
 * is then started from the chat and answered by the peer with the same id and created time, after
 * which the client must be connected.
 */
package com.velrito.turnover.ui.chat

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.common.extension.trueTime
import com.velrito.turnover.Peer
import com.velrito.turnover.manager.account.rtcManager
import com.velrito.turnover.manager.rtc.RTCDescriptionContainer
import com.velrito.turnover.manager.rtc.RTCPackage
import com.velrito.turnover.manager.rtc.RTCSessionStatus
import com.velrito.turnover.network.websocket.WSBodyContent
import com.velrito.turnover.ui.world.startNext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Date
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class RTCChatActivityTest {
    @Test
    fun incomingCallIsAnsweredAndHungUpThenAVideoCallBackConnects() {
        // Both permissions are granted up front, before any call screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA)
        val me = TestServer.signIn()
        Robolectric.buildActivity(Activity::class.java).setup()
        val peer = Peer().befriendMe()
        // The offer gets a fresh UUID as its id, and that id is matched later in the peer's type 2
        // reply.
        val offer = RTCPackage().apply { originator = peer.phone; responder = me; id = UUID.randomUUID().toString()
            createdTime = Date().trueTime; type = 1; sessionId = peer.phone
            sdp = RTCDescriptionContainer().apply { type = "offer"; sdp = "v=0\r\n" } }
        peer.send(WSBodyContent(5, offer, 0, offer.id), me)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // peek leaves the intent in place, so nextStartedActivity below still returns it.
        waitFor { app.peekNextStartedActivity() != null }
        val screen = TestServer.start<RTCChatActivity>(app.nextStartedActivity)
        assertEquals(RTCSessionStatus.INCOMING, rtcManager.client!!.sessionStatus)
        screen.findViewById<View>(R.id.answer).performClick()
        waitFor { peer.packages(5).any { it["type"].asInt == 2 && it["id"].asString == offer.id } }
        waitFor { screen.supportFragmentManager.findFragmentByTag("RTCAudioFragment") != null }
        // in-call controls (J3): mute, speaker, hang up
        val client = rtcManager.client!!
        screen.findViewById<View>(R.id.mute).performClick()
        screen.findViewById<View>(R.id.speaker).performClick()
        assertEquals(true to true, client.isMute to client.isSpeaker)
        screen.findViewById<View>(R.id.refuse).performClick()
        // The client being cleared and the screen finishing must both hold in the same check.
        waitFor { rtcManager.client == null && screen.isFinishing }
        // J1: calling back by video from the chat reaches the connected screen
        val chat = TestServer.start<ChatActivity>(launched { ChatActivity.launch(it, peer.phone, 0) })
        chat.findViewById<View>(R.id.iconVideo).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.action2).performClick()
        val video = startNext<RTCChatActivity>()
        waitFor { peer.packages(6).any { it["type"].asInt == 1 } }
        val call = peer.packages(6).first { it["type"].asInt == 1 }
        // The answer reuses the id and createdTime from the type 1 package the peer received for
        // the outgoing call.
        val answer = RTCPackage().apply { originator = me; responder = peer.phone; id = call["id"].asString; createdTime = call["createdTime"].asLong
            type = 2; mediaType = 1; sessionId = peer.phone; sdp = RTCDescriptionContainer().apply { type = "answer"; sdp = "v=0\r\n" } }
        peer.send(WSBodyContent(6, answer, 0, answer.id), me)
        val mute = video.findViewById<TextView>(R.id.mute)
        // The wait holds until the mute control is visible and laid out, which is taken as the
        // connected screen being up.
        waitFor { mute.isShown && mute.height > 0 }
        assertEquals(RTCSessionStatus.CONNECTED, rtcManager.client!!.sessionStatus)
    }
}
