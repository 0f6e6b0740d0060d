/*
 * Approves the user, has a peer create a hole, and opens the join screen on it once hasAuth is
 * set. After join, InterestChatActivity must be started and the user must be a member of the hole.
 */
package com.velrito.turnover.ui.interest

import android.view.View
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.interestManager
import com.velrito.turnover.Peer
import com.velrito.turnover.manager.circle.launched
import com.velrito.turnover.model.interest.InterestModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InterestJoinActivityTest {
    @Test
    fun approvedUserJoinsAHoleAndLandsInItsChat() {
        val me = TestServer.signIn(Peer().phone)
        accountManager.setupClass = true
        val peer = Peer()
        peer.call("POST", "/admin/approve?target=$me")
        val id = peer.create("hole", "吉他")
        var hole: InterestModel? = null
        interestManager.getInterest(id, false) { hole = it }
        waitFor { hole != null }
        val a = launched<InterestJoinActivity> { InterestJoinActivity.launch(it, hole!!) }
        // Join is pressed only after hasAuth turns true, once the account state has loaded.
        waitFor { accountManager.hasAuth }
        a.findViewById<View>(R.id.btn_join).performClick()
        waitFor { a.isFinishing }
        assertEquals(InterestChatActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // Membership is checked twice: in the server's hole record here and in interestManager on
        // the next line.
        assertTrue(peer.call("GET", "/hole/search-by-id/$id").asJsonObject["members"].asJsonArray.any { it.asString == me })
        assertTrue(interestManager.getInterest(id)!!.members.contains(me))
    }
}
