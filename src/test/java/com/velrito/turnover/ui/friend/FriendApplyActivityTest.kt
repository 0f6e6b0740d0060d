/*
 * Opens the friend-apply screen for another approved peer and taps join. It expects the screen to
 * finish and the signed-in phone to appear in what that peer reads from /invite/merge-query.
 */
package com.velrito.turnover.ui.friend

import android.view.View
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.Peer
import com.velrito.turnover.ui.world.host
import com.velrito.turnover.ui.world.startNext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FriendApplyActivityTest {
    @Test
    fun askToBeFriendsFromAQrCode() {
        val other = Peer(approve = true)
        val me = TestServer.signIn(Peer(approve = true).phone)
        FriendApplyActivity.launch(host(), other.phone)
        val a = startNext<FriendApplyActivity>()
        a.findViewById<View>(R.id.btn_join).performClick()
        waitFor { a.isFinishing }
        waitFor { me in other.call("GET", "/invite/merge-query").toString() }
    }
}
