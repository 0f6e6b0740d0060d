/*
 * Reports a user. A reason is picked in ReportActivity, and the ReportEditActivity it starts for a
 * result is launched by hand from that intent. It is then filled in, submitted, and must finish
 * with RESULT_OK.
 */
package com.velrito.turnover.ui.vision

import android.app.Activity
import android.widget.EditText
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.Peer
import com.velrito.turnover.ui.world.host
import com.velrito.turnover.ui.world.startNext
import com.velrito.turnover.ui.world.withText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReportActivityTest {
    @Test
    fun reportAUser() {
        val other = Peer(approve = true)
        TestServer.signIn(Peer(approve = true).phone)
        ReportActivity.launch(host(), other.phone, 0)
        val a = startNext<ReportActivity>()
        a.window.decorView.withText("色情低俗")!!.performClick()
        // Robolectric only records the started intent, so the edit screen is created from it
        // directly.
        val edit = TestServer.start<ReportEditActivity>(shadowOf(a).nextStartedActivityForResult.intent)
        edit.findViewById<EditText>(R.id.content_field).setText("发不雅图片")
        edit.findViewById<android.view.View>(R.id.btn_submit).performClick()
        waitFor { edit.isFinishing }
        // resultCode is the value the edit screen set for its caller before finishing.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
    }
}
