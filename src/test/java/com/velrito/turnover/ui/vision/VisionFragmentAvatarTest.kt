/*
 * Changes the user's inner avatar by handing VisionFragment a result directly. It then polls the
 * account endpoint as another user until innerAvatar holds a filesystem path.
 */
package com.velrito.turnover.ui.vision

import android.app.Activity
import android.content.Intent
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.ui.me.photo
import com.velrito.turnover.Peer
import com.velrito.turnover.ui.world.host
import com.velrito.turnover.ui.world.OtherWorldActivity
import com.velrito.turnover.ui.world.startNext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VisionFragmentAvatarTest {
    @Test
    fun changeMyInnerAvatar() {
        val me = Peer(approve = true)
        TestServer.signIn(me.phone)
        OtherWorldActivity.launch(host(), me.phone, false)
        val a = startNext<OtherWorldActivity>()
        // VisionFragment is a child of the first top-level fragment, so it is found through that
        // fragment's child manager.
        val f = a.supportFragmentManager.fragments[0].childFragmentManager.fragments.first { it is VisionFragment }
        f.onActivityResult(100, Activity.RESULT_OK, Intent().putExtra("extra_current_avatar", photo()))
        val other = Peer(approve = true)
        // A missing innerAvatar field becomes an empty string through orEmpty, so the check keeps
        // failing instead of throwing.
        waitFor(30) { "/filesystem/" in other.call("POST", "/account/", """{"queryList":["${me.phone}"],"filter":0}""").asJsonArray[0].asJsonObject["info"].asJsonObject["innerAvatar"]?.asString.orEmpty() }
    }
}
