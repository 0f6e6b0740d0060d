package com.velrito.turnover.ui.friend

import android.view.View
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.ui.world.OtherUser
import com.velrito.turnover.ui.world.host
import com.velrito.turnover.ui.world.startNext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FriendApplyActivityTest {
    @Test
    fun askToBeFriendsFromAQrCode() {
        val other = OtherUser()
        val me = TestServer.signIn(OtherUser().phone)
        FriendApplyActivity.launch(host(), other.phone)
        val a = startNext<FriendApplyActivity>()
        a.findViewById<View>(R.id.btn_join).performClick()
        waitFor { a.isFinishing }
        waitFor { me in other.call("GET", "/invite/merge-query").toString() }
    }
}
