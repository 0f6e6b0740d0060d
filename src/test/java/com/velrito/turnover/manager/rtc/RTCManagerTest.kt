/*
 * Places a voice call to a friend, and the friend refuses it over the socket. The friend must get
 * an intent-5 offer of type 1 naming both sides, and the call screen must be started. Afterwards
 * the RTC client must be cleared, the audio mode must be back to normal, and a type-5 message must
 * appear in the 1:1 session.
 */
package com.velrito.turnover.manager.rtc

import android.content.Context
import android.media.AudioManager
import androidx.appcompat.app.AppCompatActivity
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.Peer
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.manager.account.rtcManager
import com.velrito.turnover.model.SessionModel
import com.velrito.turnover.network.websocket.WSBodyContent
import com.velrito.turnover.ui.chat.RTCChatActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RTCManagerTest {
    @Test
    fun voiceCallRingsTheFriendAndRefusalLeavesACallRecord() {
        // Granted before the call starts, since a voice call records audio.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val me = TestServer.signIn()
        // This host activity puts the app in front for befriendMe and is also the activity passed
        // to callRTC.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val peer = Peer().befriendMe()
        rtcManager.callRTC(host, peer.phone, 0)
        waitFor { peer.packages(5).any { it["type"].asInt == 1 } }
        val offer = peer.packages(5).first { it["type"].asInt == 1 }
        assertEquals(me to peer.phone, offer["originator"].asString to offer["responder"].asString)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        assertEquals(RTCChatActivity::class.java.name, app.nextStartedActivity.component!!.className)
        // The refusal copies the offer's id and created time; type 4 and reason 2 are sent as they
        // stand.
        val end = RTCPackage().apply { originator = me; responder = peer.phone; id = offer["id"].asString
            createdTime = offer["createdTime"].asLong; type = 4; reason = 2; sessionId = peer.phone }
        // Sent from the peer as an intent-5 content whose id is the package's id.
        peer.send(WSBodyContent(5, end, 0, end.id), me)
        waitFor { rtcManager.client == null }
        val audio = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        val session = SessionModel.getSessionId(peer.phone, me, 0)
        // Asks for up to 10 messages older than Long.MAX_VALUE, which is the newest ones, filtered
        // to type 5.
        waitFor { messageManager.getNormalMessages(session, Long.MAX_VALUE, 10, listOf(5)).isNotEmpty() }
    }
}
