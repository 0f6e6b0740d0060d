/*
 * Checks the options screen reached from a friend's world. Flipping the switch lets that friend
 * see my world on the server. The unfriend button and its confirm dialog remove the friendship
 * both locally and on the server.
 */
package com.velrito.turnover.ui.world

import android.view.MotionEvent
import android.view.View
import com.velrito.turnover.Peer
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.friendManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class OtherOptionActivityTest {
    @Test
    fun letAFriendIntoMyInnerWorldThenUnfriendThem() {
        val me = Peer(approve = true)
        val friend = Peer(approve = true)
        me.befriend(friend.phone)
        TestServer.signIn(me.phone)
        OtherWorldActivity.launch(host(), friend.phone)
        startNext<OtherWorldActivity>().findViewById<View>(R.id.camera).performClick()
        val o = startNext<OtherOptionActivity>()
        val sw = o.findViewById<View>(R.id.check_world_switch)
        // A real down and up touch pair toggles the switch, as a user's tap would.
        for (e in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) sw.dispatchTouchEvent(MotionEvent.obtain(0, 0, e, 1f, 1f, 0))
        val mine = """{"queryList":["${me.phone}"],"filter":0}"""
        // Polls until the friend's query for my account answers with the friend's phone in it.
        waitFor { friend.phone in friend.call("POST", "/account/", mine).toString() }
        o.findViewById<View>(R.id.tv_friend).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick()
        waitFor { !friendManager.isMyFriend(friend.phone) }
        waitFor { "[]" == friend.call("POST", "/friend/query/all-friend").toString() }
    }
}
