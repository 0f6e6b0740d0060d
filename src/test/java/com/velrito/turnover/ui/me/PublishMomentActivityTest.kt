/*
 * Tests publishing a moment with one photo, and defines photo, which writes an 8x8 PNG into the
 * app cache dir and returns its path for use as a gallery result. The test taps the media list's
 * first placeholder, answers the started picker with that path under TAG_SELECT_MODEL, enters text
 * and sends. A second approved peer then polls the server for my moments until one holds both the
 * text and a file-system link for the upload.
 */
package com.velrito.turnover.ui.me

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.Peer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** A photo file as the gallery hands it back. */
fun photo(name: String = "p.png"): String = File(RuntimeEnvironment.getApplication().cacheDir, name).also { f ->
    f.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
}.path

@RunWith(RobolectricTestRunner::class)
class PublishMomentActivityTest {
    @Test
    fun publishAMomentWithAPhoto() {
        val me = TestServer.signIn(Peer(approve = true).phone)
        val a = TestServer.start<PublishMomentActivity>(Intent(RuntimeEnvironment.getApplication(), PublishMomentActivity::class.java))
        val list = a.findViewById<RecyclerView>(R.id.media_list)
        // The first row exists only after the list binds, so the wait guards the lookup below.
        waitFor { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.placeholder).performClick()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("TAG_SELECT_MODEL", arrayOf(photo())))
        a.findViewById<EditText>(R.id.et_content).setText("今天的照片")
        a.findViewById<View>(R.id.btn_send).performClick()
        waitFor { a.isFinishing }
        val other = Peer(approve = true)
        // Uploading and publishing finish on the server after the screen closes, so the poll uses
        // a longer limit of 30 and reads the result as a separate peer.
        waitFor(30) { other.json("/moment/query?user=$me")["momentList"].toString().let { "今天的照片" in it && "/filesystem/" in it } }
    }
}
