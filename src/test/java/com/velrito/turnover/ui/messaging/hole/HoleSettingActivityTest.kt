/*
 * Quits a hole from HoleSettingActivity and checks the effects on both sides. The server's member
 * list must no longer contain the user, and the local interest and its type-2 session must be
 * gone. The hole is created by another user with the signed-in phone passed in, then synced into
 * interestManager before the screen opens.
 */
package com.velrito.turnover.ui.messaging.hole

import android.view.View
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.interestManager
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.Peer
import com.velrito.turnover.manager.circle.launched
import com.velrito.turnover.network.http.ApiResult
import com.velrito.turnover.ui.MainActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HoleSettingActivityTest {
    @Test
    fun memberQuitsAHoleAndLosesItAndItsSession() {
        val me = TestServer.signIn(Peer().phone)
        val peer = Peer()
        val id = peer.create("hole", "摄影", me)
        var synced: ApiResult? = null
        interestManager.getAllInterest { r, _ -> synced = r }
        // Both conditions are needed. The callback result alone does not show the hole is stored
        // locally, and getInterest must succeed before the quit can remove it.
        waitFor { synced != null && interestManager.getInterest(id) != null }
        sessionManager.createSession(id, 2)
        val a = launched<HoleSettingActivity> { HoleSettingActivity.launch(it, id) }
        a.findViewById<View>(R.id.quit).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick()
        waitFor { shadowOf(a).nextStartedActivity?.component?.className == MainActivity::class.java.name }
        assertFalse(peer.call("GET", "/hole/search-by-id/$id").asJsonObject["members"].asJsonArray.any { it.asString == me })
        assertNull(interestManager.getInterest(id))
        assertNull(sessionManager.getSession(id, 2))
    }
}
