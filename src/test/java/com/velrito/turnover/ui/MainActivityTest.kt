/*
 * Walks the main screen's bottom bar. The wall shows first, and a tap on the messaging tab shows
 * messaging. A long press switches that tab to interest sessions and relabels it 树洞. The third bar
 * child shows the account page, and Back returns to the wall. A second Back then finishes the
 * activity.
 */
package com.velrito.turnover.ui

import android.view.ViewGroup
import com.app.hubert.guide.core.GuideLayout
import com.velrito.turnover.TestServer
import com.velrito.turnover.ui.world.tap
import com.velrito.turnover.ui.me.AccountFragment
import com.velrito.turnover.ui.messaging.InterestSessionFragment
import com.velrito.turnover.ui.messaging.MessagingFragment
import com.velrito.turnover.ui.wall.WallFragment
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun tabsSwitchFirstTabTogglesAndDoubleBackExits() {
        TestServer.signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fm = main.supportFragmentManager
        // Exactly one fragment is visible at a time; single throws otherwise.
        fun shown() = fm.fragments.single { it.isVisible }
        assertTrue(shown() is WallFragment)
        // the first-use guides over the wall hold Back; the user taps them away
        (main.window.decorView as ViewGroup).let { d -> (0 until d.childCount).map { d.getChildAt(it) } }.filterIsInstance<GuideLayout>().forEach { it.remove() }
        // a finger on the first tab's word selects it
        main.text_messaging.tap()
        // Tab switches are applied through the main looper, so it is drained before each check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown() is MessagingFragment)
        main.text_messaging.performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown() is InterestSessionFragment)
        assertEquals("树洞", main.text_messaging.text.toString())
        // Child 2 of the nav bar opens the account page.
        main.nav_bar.getChildAt(2).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown() is AccountFragment)
        // Back from a tab other than the wall returns to the wall instead of leaving.
        main.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown() is WallFragment)
        assertFalse(main.isFinishing)
        // A Back 500 ms after the first still counts as the second of a double Back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
