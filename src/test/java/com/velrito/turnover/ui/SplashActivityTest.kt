/*
 * Steps through the splash screen's flow. With the needed permissions granted, the first launch
 * shows a policy dialog and, once it is confirmed, routes to login. A later launch routes straight
 * to login without a new dialog. With phone-state permission denied, a new dialog asks again, and
 * cancelling it finishes without starting anything.
 */
package com.velrito.turnover.ui

import android.Manifest
import android.widget.TextView
import com.velrito.turnover.R
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.TurnoverApplication
import com.velrito.turnover.ui.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Test
    fun firstLaunchShowsPolicyThenRoutesToLoginOnceGrantedElseAsksAgain() {
        val app = TurnoverApplication.appContext
        // Storage and phone-state permissions are granted, so only the policy dialog stands before
        // login.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
        // Started with the package's launcher intent, as the system starts the app.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<TextView>(R.id.btn_confirm).performClick()
        waitFor { splash.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        // A later launch skips the policy.
        val again = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitFor { again.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        // The latest dialog is still the first one, so the later launch created no new dialog.
        assertEquals(dialog, ShadowDialog.getLatestDialog())
        // Without the permissions the user is asked again, and may leave.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE)
        val denied = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitFor { ShadowDialog.getLatestDialog() != dialog }
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btn_confirm).performClick()
        // Confirming leads to a further dialog, which is then cancelled.
        waitFor { ShadowDialog.getLatestDialog().isShowing }
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btn_cancel).performClick()
        assertTrue(denied.isFinishing)
        // Cancelling finishes the splash and starts no activity.
        assertEquals(null, shadowOf(denied).nextStartedActivity)
    }
}
