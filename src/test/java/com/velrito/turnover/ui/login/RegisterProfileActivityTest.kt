/*
 * Drives registration end to end against the test server: a fresh phone number gets a login code
 * and logs in, then the info screen and the profile screen are filled in. The test checks that the
 * profile screen moves on to class setup and that the info screen finishes. It also checks that
 * the stored account holds the trimmed name, the picked gender and a birthday. The order is fixed:
 * login must succeed before the info screen opens, and the profile screen is started from the
 * intent the info screen fired.
 */
package com.velrito.turnover.ui.login

import android.content.Intent
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.network.http.ApiHelper
import com.velrito.turnover.network.http.sendLoginCode
import kotlinx.android.synthetic.main.activity_register_profile.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RegisterProfileActivityTest {
    @Test
    fun newUserPicksGenderBirthdayAndNamesThenIsRegisteredAndSentToClassSetup() {
        val phone = TestServer.newPhone()
        var sent = false
        // The code request has to finish before login, so that the server holds an SMS code for
        // this phone to hand back.
        ApiHelper.INSTANCE.sendLoginCode(phone) { _, _ -> sent = true }
        waitFor { sent }
        var result: Int? = null
        accountManager.login(phone, TestServer.server.smsCode(phone)) { r, _, _ -> result = r }
        waitFor { result != null }
        // A result of 0 is the outcome the rest of the test needs; any other value stops it before
        // the UI steps.
        assertEquals(0, result)
        val info = TestServer.start<RegisterInfoActivity>(Intent(com.velrito.turnover.TurnoverApplication.appContext, RegisterInfoActivity::class.java).putExtra("extra_register_phone", phone))
        info.findViewById<android.view.View>(R.id.female).performClick()
        info.findViewById<android.view.View>(R.id.btn_next).performClick()
        val profile = TestServer.start<RegisterProfileActivity>(shadowOf(info).nextStartedActivity)
        // The spaces around the name check that the saved name is trimmed, as the later assertion
        // expects.
        profile.et_outer_name.setText(" 小明 ")
        profile.et_inner_name.setText("阿明")
        profile.btn_next.performClick()
        var next: Intent? = null
        waitFor { shadowOf(profile).nextStartedActivity?.also { next = it } != null }
        assertEquals(RegisterClassActivity::class.java.name, next!!.component!!.className)
        waitFor { info.isFinishing }
        val me = accountManager.currentAccount!!
        assertEquals(phone, me.phone)
        assertEquals("小明", me.info.name)
        // Picking the female button is expected to store gender 2.
        assertEquals(2, me.info.gender)
        // No birthday is chosen in these steps, so the test expects the flow to save this value on
        // its own.
        assertEquals("2000-1-1", me.info.birthday)
    }
}
