/*
 * Opens another user's moment in MomentDetailsActivity and reports it from the toolbar popup.
 * Checks that ReportActivity is started for that moment with target type 3.
 */
package com.velrito.turnover.ui.moment

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.ui.vision.ReportActivity
import com.velrito.turnover.Peer
import com.velrito.turnover.ui.world.host
import com.velrito.turnover.ui.world.startNext
import com.velrito.turnover.ui.world.texts
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MomentDetailsActivityTest {
    @Test
    fun detailsShowTheMomentAndReportIt() {
        val other = Peer(approve = true)
        val id = other.post("moment", "看海")
        TestServer.signIn(Peer(approve = true).phone)
        MomentDetailsActivity.launch(host(), id, other.phone)
        val a = startNext<MomentDetailsActivity>()
        waitFor { "看海" in a.findViewById<RecyclerView>(R.id.moment_list).texts() }
        a.findViewById<View>(R.id.tb_right).performClick()
        // The popup is looked up through the application shadow, which tracks the most recently
        // shown popup window.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        popup.contentView.findViewById<View>(R.id.tv_delete_or_report).performClick()
        val report = startNext<ReportActivity>()
        // Target and type are compared as one pair. getIntExtra yields 0 if the type extra is
        // missing, so a missing extra fails rather than matching 3.
        assertEquals(id to 3, report.intent.getStringExtra("extra_target") to report.intent.getIntExtra("extra_target_type", 0))
    }
}
