package com.velrito.turnover.ui.interest

import android.view.View
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.interestManager
import com.velrito.turnover.manager.circle.Peer
import com.velrito.turnover.model.interest.InterestModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InterestJoinActivityTest {
    @Test
    fun approvedUserJoinsAHoleAndLandsInItsChat() {
        val me = TestServer.signIn()
        accountManager.setupClass = true
        val peer = Peer()
        peer.call("POST", "/admin/approve?target=$me")
        waitFor { accountManager.hasAuth }
        val id = peer.create("hole", "吉他")
        var hole: InterestModel? = null
        interestManager.getInterest(id, false) { hole = it }
        waitFor { hole != null }
        val app = RuntimeEnvironment.getApplication()
        InterestJoinActivity.launch(app, hole!!)
        val a = TestServer.start<InterestJoinActivity>(shadowOf(app).nextStartedActivity)
        a.findViewById<View>(R.id.btn_join).performClick()
        waitFor { a.isFinishing }
        assertEquals(InterestChatActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(peer.call("GET", "/hole/search-by-id/$id").asJsonObject["members"].asJsonArray.any { it.asString == me })
        assertTrue(interestManager.getInterest(id)!!.members.contains(me))
    }
}
