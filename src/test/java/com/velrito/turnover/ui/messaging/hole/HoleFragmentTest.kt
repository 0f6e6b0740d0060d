/*
 * Hosts HoleFragment alone in a plain FragmentActivity. Checks that a hole made by another user is
 * listed and that tapping it opens InterestJoinActivity.
 */
package com.velrito.turnover.ui.messaging.hole

import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.Peer
import com.velrito.turnover.ui.interest.InterestJoinActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HoleFragmentTest {
    @Test
    fun plazaShowsRecommendedHolesAndOpensJoinForOthers() {
        TestServer.signIn(Peer().phone)
        Peer().create("hole", "篮球")
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val f = HoleFragment.newInstance()
        // commitNow attaches the fragment synchronously, so its view is created before the adapter
        // is polled.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, f, HoleFragment.TAG).commitNow()
        waitFor { f.adapter.count == 1 }
        assertEquals("篮球", f.adapter.getItem(0).name)
        // getView is called directly with a FrameLayout parent to get a row view to click, without
        // laying out the host.
        f.adapter.getView(0, null, FrameLayout(host)).performClick()
        assertEquals(InterestJoinActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
    }
}
