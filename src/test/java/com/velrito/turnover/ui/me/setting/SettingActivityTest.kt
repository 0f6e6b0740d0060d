/*
 * Walks the settings screen for a signed-in user. It checks the shown phone, turns off being found
 * by phone on both client and server, opens the policy page from the statement's link, clears the
 * cache and resets the guides. It then logs out back to the login screen. Every step relies on the
 * sign-in, so logout comes last; afterwards the current account is null and the login screen is
 * started from the application context.
 */
package com.velrito.turnover.ui.me.setting

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.widget.TextView
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.TurnoverApplication
import com.velrito.turnover.common.extension.tempDir
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.model.account.AccountModel
import com.velrito.turnover.network.http.ApiHelper
import com.velrito.turnover.network.http.getAccountInfo
import com.velrito.turnover.ui.login.LoginActivity
import com.velrito.turnover.ui.webview.WebActivity
import com.velrito.turnover.widget.guide.guideManager
import kotlinx.android.synthetic.main.activity_setting.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
    @Test
    fun searchMePolicyCacheGuidesAndLogout() {
        val phone = TestServer.signIn()
        val act = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        assertEquals(phone, act.tv_phone_number.text.toString())
        // L3: hide me from phone search
        act.search_me.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        waitFor { accountManager.currentAccount?.searchMe == false }
        var server: AccountModel? = null
        ApiHelper.INSTANCE.getAccountInfo { _, m -> server = m }
        // The server's copy of the account is fetched separately, so the setting is checked on
        // both client and server.
        waitFor { server != null }
        assertFalse(server!!.searchMe)
        // L7: the statement's link opens the policy page
        val text = act.tv_statement.text as Spanned
        // The first clickable span in the statement is taken to be the policy link.
        text.getSpans(0, text.length, ClickableSpan::class.java).first().onClick(act.tv_statement)
        assertEquals(WebActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        // L5: clear the cache
        val junk = File(tempDir, "junk").apply { parentFile.mkdirs(); writeText("x") }
        act.tv_clean.performClick()
        waitFor { !junk.exists() }
        // L8: reset the guides
        repeat(5) { guideManager.addNavBarTipsVisitCount() }
        assertFalse(guideManager.checkNavBarTipsVisible())
        act.tv_version_code.performLongClick()
        assertTrue(guideManager.checkNavBarTipsVisible())
        // L9: log out
        act.btn_exit.performClick()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btn_confirm).performClick()
        waitFor { !accountManager.hasAccount }
        assertEquals(null, accountManager.currentAccount)
        // The login screen is started from the application context, not from the settings
        // activity.
        val next = shadowOf(TurnoverApplication.appContext).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
    }
}
