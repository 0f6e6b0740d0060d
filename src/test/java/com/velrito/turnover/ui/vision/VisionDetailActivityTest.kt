/*
 * Opens a single vision by id in VisionDetailActivity, as a friend of its author, and checks that
 * its text is shown.
 */
package com.velrito.turnover.ui.vision

import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.Peer
import com.velrito.turnover.ui.world.host
import com.velrito.turnover.ui.world.startNext
import com.velrito.turnover.ui.world.texts
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VisionDetailActivityTest {
    @Test
    fun openASingleVision() {
        val me = Peer(approve = true)
        val other = Peer(approve = true)
        me.befriend(other.phone)
        val id = other.post("vision", "一个人的旅行")
        TestServer.signIn(me.phone)
        // The detail is launched only after the friend's visible list has entries in
        // friendManager, once the friendship data has synced.
        waitFor { friendManager.getFriend(other.phone).info.visible.isNotEmpty() }
        VisionDetailActivity.launch(host(), id)
        val a = startNext<VisionDetailActivity>()
        waitFor { "一个人的旅行" in a.window.decorView.texts() }
    }
}
