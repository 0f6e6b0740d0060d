/*
 * Lists a hole through interestManager and then has the peer block the user on the server before
 * the join screen opens. The join attempt must end in the toast "别试了，不行的" with the screen still
 * open. The user is first approved through /admin/approve and marked setupClass, as in the
 * successful join test.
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
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class InterestJoinActivityBlockedTest {
    @Test
    fun userBlockedAfterTheHoleWasListedIsRefused() {
        val me = TestServer.signIn(Peer().phone)
        accountManager.setupClass = true
        val peer = Peer()
        peer.call("POST", "/admin/approve?target=$me")
        val id = peer.create("hole", "象棋")
        var hole: InterestModel? = null
        interestManager.getInterest(id, false) { hole = it }
        waitFor { hole != null }
        // The block is made after the hole was fetched, so the client's copy of the hole predates
        // it.
        peer.call("POST", "/hole/blocked", """{"groupChatId":"$id","users":["$me"]}""")
        val a = launched<InterestJoinActivity> { InterestJoinActivity.launch(it, hole!!) }
        waitFor { accountManager.hasAuth }
        a.findViewById<View>(R.id.btn_join).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "别试了，不行的" }
        assertFalse(a.isFinishing)
    }
}
