/*
 * Checks that a friend's vision is shown on their world screen once the friendship data has
 * loaded.
 */
package com.velrito.turnover.ui.vision

import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.Peer
import com.velrito.turnover.ui.world.host
import com.velrito.turnover.ui.world.OtherWorldActivity
import com.velrito.turnover.ui.world.startNext
import com.velrito.turnover.ui.world.texts
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VisionFragmentTest {
    @Test
    fun browseTheVisionsOfAFriendWhoLetsMeIn() {
        val me = Peer(approve = true)
        val other = Peer(approve = true)
        // Befriending and posting happen before sign-in. The wait on the friend's visible list
        // keeps the screen from opening before that data is local.
        me.befriend(other.phone)
        other.post("vision", "星空")
        TestServer.signIn(me.phone)
        waitFor { friendManager.getFriend(other.phone).info.visible.isNotEmpty() }
        OtherWorldActivity.launch(host(), other.phone, false)
        val a = startNext<OtherWorldActivity>()
        waitFor { "星空" in a.window.decorView.texts() }
    }
}
