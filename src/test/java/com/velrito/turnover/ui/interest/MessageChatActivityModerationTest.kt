/*
 * Drives the avatar menu of a hole's chat as its creator. The first action mutes a member, which
 * is checked in interestManager and in the server's banned map. The third action, after a confirm
 * dialog, blocks the member, who must then be in the blocked map and gone from the member list
 * both locally and on the server.
 */
package com.velrito.turnover.ui.interest

import android.view.View
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.interestManager
import com.velrito.turnover.Peer
import com.velrito.turnover.manager.circle.launched
import com.velrito.turnover.model.interest.InterestModel
import com.velrito.turnover.model.interest.isBanned
import com.velrito.turnover.model.message.MessageModel
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MessageChatActivityModerationTest {
    @Test
    fun creatorMutesThenBlocksAMemberFromTheAvatarMenu() {
        TestServer.signIn(Peer().phone)
        val peer = Peer()
        var hole: InterestModel? = null
        interestManager.createInterest("围棋", listOf(peer.phone)) { _, h, _ -> hole = h }
        waitFor { hole != null }
        val id = hole!!.id
        val a = launched<InterestChatActivity> { InterestChatActivity.launch(it, id) }
        // handleAvatarLongClick is called directly instead of long-pressing a list row, so a
        // MessageModel carrying only a sender is enough.
        val said = MessageModel().apply { sender = peer.phone }
        a.handleAvatarLongClick(said)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.action1).performClick()
        waitFor { interestManager.getInterest(id)!!.isBanned(peer.phone) }
        assertTrue(peer.call("GET", "/hole/search-by-id/$id").asJsonObject["banned"].asJsonObject.has(peer.phone))
        a.handleAvatarLongClick(said)
        // The same message is reused, and action3 opens a second dialog whose confirm button
        // carries out the block.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.action3).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick()
        waitFor { !interestManager.getInterest(id)!!.members.contains(peer.phone) }
        val server = peer.call("GET", "/hole/search-by-id/$id").asJsonObject
        assertTrue(server["blocked"].asJsonObject.has(peer.phone))
        assertFalse(server["members"].asJsonArray.any { it.asString == peer.phone })
    }
}
