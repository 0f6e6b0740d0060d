/*
 * A phone unknown to the test server logs in with the SMS code the server issued. It must be sent
 * to RegisterInfoActivity with no current account yet. Separately, Keychain must store the same
 * value twice as different strings while still reading back the original.
 */
package com.velrito.turnover.ui.login

import android.content.Intent
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.TurnoverApplication.Companion.appContext
import com.velrito.turnover.common.util.Keychain
import com.velrito.turnover.manager.account.accountManager
import kotlinx.android.synthetic.main.activity_login.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Test
    fun newPhoneLogsInWithSmsCodeAndIsSentToRegistration() {
        val phone = TestServer.newPhone()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.et_mobile.setText(phone)
        activity.btn_send.performClick()
        waitFor { TestServer.server.smsCode(phone) != null }
        // The code is read from the server's record for that phone, so the test does not depend on
        // any particular value.
        activity.et_code.setText(TestServer.server.smsCode(phone))
        activity.btn_login.performClick()
        var next: Intent? = null
        waitFor { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
        assertEquals(RegisterInfoActivity::class.java.name, next!!.component!!.className)
        assertEquals(null, accountManager.currentAccount)
    }

    @Test
    fun aTokenStoredTwiceIsSealedUnderItsOwnNonceEachTime() {
        Keychain.set("a.token", "同一个token")
        Keychain.set("b.token", "同一个token")
        val stored = appContext.getSharedPreferences("ks", 0)
        // The "ks" preferences file is read directly to compare the stored strings under the two
        // keys.
        assertNotEquals(stored.getString("a.token", null), stored.getString("b.token", null))
        assertEquals("同一个token", Keychain.string("b.token"))
    }
}
