/*
 * Checks the account tab of the main screen for a signed-in user. Its card holds moments in front
 * and visions behind, a gesture callback flips it each way, and the settings button opens the
 * settings screen. The nav bar's third child opens the tab, and the main looper is idled so the
 * fragment transaction commits before the fragment is looked up by tag.
 */
package com.velrito.turnover.ui.me

import android.os.Looper
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.ui.MainActivity
import com.velrito.turnover.ui.me.setting.SettingActivity
import com.velrito.turnover.ui.moment.MomentFragment
import com.velrito.turnover.ui.vision.VisionFragment
import com.velrito.turnover.widget.GestureConstraintLayout
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountFragmentTest {
    @Test
    fun myCardFlipsBetweenMomentsAndVisionsAndOpensSettings() {
        TestServer.signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.nav_bar.getChildAt(2).performClick()
        // Fragment commits are posted to the looper, so without idling the lookup by tag could
        // find nothing.
        shadowOf(Looper.getMainLooper()).idle()
        val card = main.supportFragmentManager.findFragmentByTag("AccountFragment") as AccountFragment
        assertTrue(card.childFragmentManager.findFragmentById(R.id.front_container) is MomentFragment)
        assertTrue(card.childFragmentManager.findFragmentById(R.id.back_container) is VisionFragment)
        val root = card.requireView().findViewById<GestureConstraintLayout>(R.id.root)
        // Invoking the layout's callback with 0 flips the card the way a gesture would; the flip
        // may take time, which is why the test waits.
        root.callback!!(0)
        waitFor { card.mIsShowBack }
        // A second identical call flips the card back, so the callback toggles the side rather
        // than setting one.
        root.callback!!(0)
        waitFor { !card.mIsShowBack }
        card.requireView().findViewById<android.view.View>(R.id.setting).performClick()
        assertEquals(SettingActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
