/*
 * Covers two ways a member loses a group: quitting from group settings, and a delete notice pushed
 * by another user. Both cases start from syncedGroup, which has a peer create a group containing
 * the user and then fetches all circles until that group is stored locally. In each case the
 * circle and its type 1 session must be gone afterwards.
 */
package com.velrito.turnover.ui.chat.group_setting

import android.view.View
import android.widget.TextView
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.Peer
import com.velrito.turnover.manager.circle.launched
import com.velrito.turnover.network.http.ApiResult
import com.velrito.turnover.network.websocket.WSBodyContent
import com.velrito.turnover.ui.MainActivity
import com.velrito.turnover.ui.world.host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ChatGroupSettingActivityQuitTest {
    /** A group of [peer]'s with [me] in it, once the app has it; returns its id. */
    private fun syncedGroup(peer: Peer, me: String): String {
        // A fetch result alone is not enough; the circle itself must be in the manager before its
        // id is returned.
        val id = peer.create("group-chat", "八班", me)
        var synced: ApiResult? = null
        circleManager.getAllCircle { r, _ -> synced = r }
        waitFor { synced != null && circleManager.getCircle(id) != null }
        return id
    }

    @Test
    fun memberQuitsAGroupAndLosesItAndItsSession() {
        val me = TestServer.signIn(Peer().phone)
        val peer = Peer()
        val id = syncedGroup(peer, me)
        val s = launched<ChatGroupSettingActivity> { ChatGroupSettingActivity.launch(it, id) }
        waitFor { s.findViewById<View>(R.id.name_row).findViewById<TextView>(R.id.name).text.toString() == "八班" }
        s.findViewById<View>(R.id.quit).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick()
        // Confirming the quit must start MainActivity. After that, the server's member list for
        // the group must be empty.
        waitFor { shadowOf(s).nextStartedActivity?.component?.className == MainActivity::class.java.name }
        assertEquals(0, peer.circle(id)["members"].asJsonArray.size())
        assertNull(circleManager.getCircle(id))
        assertNull(sessionManager.getSession(id, 1))
    }

    @Test
    fun theCreatorsDeleteNoticeTakesTheGroupAndItsSessionAway() {
        val me = TestServer.signIn(Peer().phone)
        val peer = Peer()
        val id = syncedGroup(peer, me)
        // A session is created explicitly so that its removal can be checked.
        sessionManager.createSession(id, 1)
        host()
        peer.call("POST", "/group-chat/quit", """{"groupChatId":"$id","users":["$me"]}""")
        // The server-side quit is posted before this notice. The notice is a type 4 package whose
        // id is the group id and whose type is 2.
        peer.send(WSBodyContent(4, mapOf("id" to id, "sender" to peer.phone, "type" to 2), 0, ""), me)
        waitFor { circleManager.getCircle(id) == null }
        assertNull(sessionManager.getSession(id, 1))
    }
}
