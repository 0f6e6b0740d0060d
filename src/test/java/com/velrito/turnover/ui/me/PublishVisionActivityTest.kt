/*
 * Tests publishing a vision with one photo and then viewing it. After sending, the server is
 * polled until my visions hold the text, an uploaded file path and type 1. Then my world screen is
 * opened from a host and the vision's image is tapped. The preview screen must show a drawable in
 * a visible, laid-out view. photo is the helper defined in the moment publishing test in the same
 * package.
 */
package com.velrito.turnover.ui.me

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.Peer
import com.velrito.turnover.ui.vision.VisionPreviewActivity
import com.velrito.turnover.ui.world.OtherWorldActivity
import com.velrito.turnover.ui.world.host
import com.velrito.turnover.ui.world.startNext
import com.velrito.turnover.ui.world.texts
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PublishVisionActivityTest {
    @Test
    fun publishAVisionWithAPhoto() {
        val me = Peer(approve = true)
        TestServer.signIn(me.phone)
        val a = TestServer.start<PublishVisionActivity>(Intent(RuntimeEnvironment.getApplication(), PublishVisionActivity::class.java))
        a.findViewById<View>(R.id.placeholder).performClick()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("TAG_SELECT_MODEL", arrayOf(photo())))
        a.findViewById<EditText>(R.id.et_content).setText("心里话")
        a.findViewById<View>(R.id.btn_send).performClick()
        waitFor { a.isFinishing }
        // The raw response must contain all three substrings; the test reads "type":1 as the
        // vision having an image.
        waitFor(30) { me.call("GET", "/vision/query?user=${me.phone}").toString().let { "心里话" in it && "/filesystem/" in it && "\"type\":1" in it } }
        // It opens full-screen as an image (H4).
        OtherWorldActivity.launch(host(), me.phone, false)
        val w = startNext<OtherWorldActivity>()
        // texts collects the text shown on screen, so the vision is known to be displayed before
        // its image is tapped.
        waitFor { "心里话" in w.window.decorView.texts() }
        w.findViewById<View>(R.id.iv_image).performClick()
        val image = TestServer.start<VisionPreviewActivity>(shadowOf(w).nextStartedActivityForResult.intent).findViewById<ImageView>(R.id.iv_image)
        // All three conditions must hold, so a hidden view, one with zero height or one without a
        // drawable fails the wait.
        waitFor { image.isShown && image.height > 0 && image.drawable != null }
    }
}
