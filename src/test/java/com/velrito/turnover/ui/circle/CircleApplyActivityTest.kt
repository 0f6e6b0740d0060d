/*
 * Follows an application to a group that a peer creates. The apply screen loads the group's name,
 * and the join button opens the verify screen. The text typed there must appear in what the
 * creator reads back from /invite/merge-query.
 */
package com.velrito.turnover.ui.circle

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.Peer
import com.velrito.turnover.manager.circle.launched
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CircleApplyActivityTest {
    @Test
    fun applicationToAnApprovalGroupReachesItsCreator() {
        // Signs in with a fresh peer's phone, so the acting user and the group's creator are
        // separate accounts.
        TestServer.signIn(Peer().phone)
        val peer = Peer()
        val id = peer.create("group-chat", "九班")
        val a = launched<CircleApplyActivity> { CircleApplyActivity.launch(it, id) }
        waitFor { a.findViewById<TextView>(R.id.name).text.toString() == "九班" }
        a.findViewById<View>(R.id.btn_join).performClick()
        // Robolectric records started activities without creating them, so the verify screen is
        // started by hand from the intent the apply screen queued.
        val v = TestServer.start<CircleApplyVerifyActivity>(shadowOf(a).nextStartedActivity)
        v.findViewById<EditText>(R.id.content).setText("我是小明")
        v.findViewById<View>(R.id.btn_send).performClick()
        waitFor { v.isFinishing }
        assertTrue(peer.call("GET", "/invite/merge-query").toString().contains("我是小明"))
    }
}
