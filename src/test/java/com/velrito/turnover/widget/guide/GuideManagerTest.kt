/*
 * Checks the messaging tab's guide, a GuideLayout added to the decor view. It holds back the back
 * key, goes away after a tap, and does not come back when the tab is opened again in a new
 * MainActivity.
 */
package com.velrito.turnover.widget.guide

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.app.hubert.guide.core.GuideLayout
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.ui.MainActivity
import com.velrito.turnover.ui.messaging.MessagingFragment
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GuideManagerTest {
    /**
     * Returns the activity with a function, not a list, so each call counts the GuideLayout
     * children of the decor view as they are at that moment.
     */
    private fun openMessaging(): Pair<MainActivity, () -> List<GuideLayout>> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val decor = main.window.decorView as ViewGroup
        shadowOf(Looper.getMainLooper()).idle()
        main.nav_bar.getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return main to { (0 until decor.childCount).map { decor.getChildAt(it) }.filterIsInstance<GuideLayout>() }
    }

    @Test
    fun messagingGuideShowsOnceHoldsBackAndGoesOnTap() {
        TestServer.signIn()
        val (main, guides) = openMessaging()
        val guide = guides().last()
        val before = guides().size
        // While the guide is up, back neither finishes the activity nor leaves the messaging tab.
        main.onBackPressed()
        assertFalse(main.isFinishing)
        assertTrue(main.supportFragmentManager.findFragmentByTag("MessagingFragment")!!.isVisible)
        val tb = main.supportFragmentManager.findFragmentByTag("MessagingFragment")!!.requireView().findViewById<View>(R.id.tb_right)
        val at = IntArray(2).also { tb.getLocationInWindow(it) }
        // A down event at the middle of the title bar's right button, then a click, dismisses one
        // guide layer.
        guide.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + tb.width / 2f, at[1] + tb.height / 2f, 0))
        guide.performClick()
        assertEquals(before - 1, guides().size)
        main.finish()
        val (_, again) = openMessaging()
        assertEquals(before - 1, again().size)
    }
}
