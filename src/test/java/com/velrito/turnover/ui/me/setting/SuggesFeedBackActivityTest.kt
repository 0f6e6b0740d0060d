/*
 * Checks that a signed-in user can send feedback with attachments. An 8x8 PNG is written to a temp
 * path, and the screenshot list's first placeholder opens the gallery. The gallery result returns
 * the image path together with a video path, and the list must then hold two items. After text is
 * entered and sent, the screen must finish.
 */
package com.velrito.turnover.ui.me.setting

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.common.extension.tempPathForName
import com.velrito.turnover.ui.gallery.GalleryActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SuggesFeedBackActivityTest {
    @Test
    fun feedbackWithAScreenshotIsSent() {
        TestServer.signIn()
        val act = Robolectric.buildActivity(SuggesFeedBackActivity::class.java).setup().get()
        val shot = File("shot.png".tempPathForName()).apply { parentFile.mkdirs() }
        shot.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val list = act.findViewById<RecyclerView>(R.id.screenshot_list)
        // Rows exist only after a manual measure and layout, here in a 1000x300 box.
        list.measure(0, 0); list.layout(0, 0, 1000, 300)
        list.getChildAt(0).findViewById<android.view.View>(R.id.placeholder).performClick()
        val gallery = shadowOf(act).nextStartedActivity
        assertEquals(GalleryActivity::class.java.name, gallery.component!!.className)
        // The test never writes the second path; only the item count is checked for it.
        shadowOf(act).receiveResult(gallery, Activity.RESULT_OK, Intent().putExtra("TAG_SELECT_MODEL", arrayOf(shot.absolutePath, "/sdcard/clip.mp4")))
        // The test expects exactly two items after two paths come back from the gallery.
        assertEquals(2, list.adapter!!.itemCount)
        act.findViewById<EditText>(R.id.edit).setText("很好用")
        act.findViewById<android.view.View>(R.id.btn_send).performClick()
        // Finishing the screen is the only sign of a successful send that this test checks.
        waitFor { act.isFinishing }
    }
}
