/*
 * After sign-in, the later button on the class setup screen finishes that screen, sets hasClass
 * and starts LoginFinishActivity. That screen's finish button must then start MainActivity.
 */
package com.velrito.turnover.ui.login

import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginFinishActivityTest {
    @Test
    fun skippingClassSetupFinishesOnboardingIntoMain() {
        TestServer.signIn()
        val cls = Robolectric.buildActivity(RegisterClassActivity::class.java).setup().get()
        cls.findViewById<android.view.View>(R.id.btn_later).performClick()
        assertTrue(cls.isFinishing)
        // Skipping still leaves hasClass true right after the click.
        assertTrue(accountManager.hasClass)
        // The finish screen is started by hand from the intent the class screen queued.
        val finish = TestServer.start<LoginFinishActivity>(shadowOf(cls).nextStartedActivity)
        finish.findViewById<android.view.View>(R.id.btn_finish).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(finish).nextStartedActivity.component!!.className)
    }
}
