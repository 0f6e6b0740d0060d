/*
 * Checks that the owner of a vision can delete it from its preview: open your own world, tap the
 * image, open the title bar menu, choose delete and confirm, and the vision is gone from the
 * server.
 */
package com.velrito.turnover.ui.vision

import android.view.View
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.Peer
import com.velrito.turnover.ui.world.host
import com.velrito.turnover.ui.world.OtherWorldActivity
import com.velrito.turnover.ui.world.startNext
import com.velrito.turnover.ui.world.texts
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class VisionPreviewActivityTest {
    @Test
    fun deleteMyVisionFromItsPreview() {
        val me = Peer(approve = true)
        val id = me.post("vision", "要删的")
        TestServer.signIn(me.phone)
        OtherWorldActivity.launch(host(), me.phone, false)
        val a = startNext<OtherWorldActivity>()
        waitFor { "要删的" in a.window.decorView.texts() }
        a.findViewById<View>(R.id.iv_image).performClick()
        // The image tap starts the preview for a result, so its intent is taken from that queue
        // and started by hand.
        val p = TestServer.start<VisionPreviewActivity>(shadowOf(a).nextStartedActivityForResult.intent)
        p.findViewById<View>(R.id.tb_right).performClick()
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.tv_delete_or_report).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick()
        waitFor { p.isFinishing }
        // Fetching the deleted id must now throw.
        assertTrue(runCatching { me.json("/vision/vision?id=$id") }.isFailure)
    }
}
