/*
 * Checks that a login to the same phone from another device signs the app out. The login screen
 * must start with the task cleared, the account must be gone, and a notice dialog titled 提示 must
 * appear.
 */
package com.velrito.turnover.manager.device

import android.content.Intent
import android.widget.TextView
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.TurnoverApplication
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.ui.MainActivity
import com.velrito.turnover.ui.login.LoginActivity
import com.velrito.turnover.Peer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DeviceManagerTest {
    @Test
    fun loginOnAnotherDeviceLogsThisOneOutWithANotice() {
        val phone = TestServer.signIn()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // A Peer built with the app's own phone logs that number in under a new device id and
        // opens its socket.
        Peer(phone)
        var next: Intent? = null
        // The started intent is kept from inside the wait, because reading nextStartedActivity
        // removes it.
        waitFor { shadowOf(TurnoverApplication.appContext).nextStartedActivity?.also { next = it } != null }
        assertEquals(LoginActivity::class.java.name, next!!.component!!.className)
        assertTrue(next!!.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals(null, accountManager.currentAccount)
        assertTrue(!accountManager.hasAccount)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("提示", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.title).text.toString())
    }
}
