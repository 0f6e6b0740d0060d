/*
 * Tests the student card verification screen both when creating a new class and when re-applying
 * after that class was rejected. pickCardAndSubmit is the shared step: it starts the screen from a
 * given intent and checks the title layout. It then serves a small PNG through a content URI,
 * picks that image through the card tile's dialog and submits until the screen finishes. The test
 * creates a class, has the test server reject it through an admin endpoint, and opens the class
 * chat, whose dialog leads back to the screen. It then submits again and checks the server's
 * stored card image and the chat's pending state.
 */
package com.velrito.turnover.ui.login

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.TextView
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.model.account.AccountModel
import com.velrito.turnover.model.account.StudentInfo
import com.velrito.turnover.network.http.ApiHelper
import com.velrito.turnover.network.http.getAccountInfo
import com.velrito.turnover.ui.chat.ChatActivity
import com.velrito.turnover.ui.chat.launched
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class VerifyCardActivityTest {
    /**
     * Returns the finished activity so callers can read which activity it started next.
     */
    private fun pickCardAndSubmit(intent: Intent): VerifyCardActivity {
        val act = TestServer.start<VerifyCardActivity>(intent)
        // the title shows whole below the status bar that pads the bar's top
        val bar = act.findViewById<android.view.View>(R.id.title_bar).also { b -> waitFor { b.height > 0 } }
        // The title must have the expected text, sit at or below the bar's top padding, and have
        // room between its paddings for its whole text layout, so it is not clipped.
        assertTrue(act.findViewById<TextView>(R.id.tb_title).run { text.toString() == "学生证认证" && top >= bar.paddingTop && height - totalPaddingTop - totalPaddingBottom >= layout.height })
        // A 40x30 bitmap is encoded as PNG bytes, which are then registered as the content behind
        // the URI so the screen can read an image from it.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val uri = Uri.parse("content://media/external/images/media/7")
        shadowOf(act.contentResolver).registerInputStream(uri, png.inputStream())
        act.findViewById<android.view.View>(R.id.school_card).performClick()
        // The second dialog action starts an activity; the next line delivers that activity's
        // result with the URI as data.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.action2).performClick()
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivity, Activity.RESULT_OK, Intent().setData(uri))
        act.findViewById<android.view.View>(R.id.btn_next).performClick()
        waitFor { act.isFinishing }
        return act
    }

    @Test
    fun newClassIsCreatedWithCardPhotoThenReappliedAfterRejection() {
        TestServer.signIn()
        val info = StudentInfo().apply { role = "大学生"; area = "北京市"; schoolCode = "10001"; schoolName = "北京大学"; faculty = "数学学院"; grade = "2021级" }
        val app = RuntimeEnvironment.getApplication()
        val create = pickCardAndSubmit(Intent(app, VerifyCardActivity::class.java).putExtra("extra_class_name", "数学一班").putExtra("extra_student_info", info))
        // A newly created class leads on to the finish screen.
        assertEquals(LoginFinishActivity::class.java.name, shadowOf(create).nextStartedActivity.component!!.className)
        // single throws unless exactly one circle has this name, so the class name must be unique
        // for this account.
        val circle = circleManager.getAllCircles().single { it.name == "数学一班" }
        waitFor { accountManager.hasClass }
        // A7: the operator rejects the class; its chat offers a fresh photo for it
        (URL("http://127.0.0.1:${TestServer.server.port}/admin/reject?target=${circle.id}").openConnection() as HttpURLConnection).run { requestMethod = "POST"; inputStream.close() }
        // Type 2 is the circle state the client is expected to reach once the rejection arrives.
        waitFor { circleManager.getCircle(circle.id)?.type == 2 }
        val chat = TestServer.start<ChatActivity>(launched { ChatActivity.launch(it, circle.id, 1) })
        // Confirming the chat's dialog starts the verify screen again, and the shared step is run
        // on the intent it fired.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btn_confirm).performClick()
        pickCardAndSubmit(shadowOf(chat).nextStartedActivity)
        var me: AccountModel? = null
        ApiHelper.INSTANCE.getAccountInfo { _, m -> me = m }
        waitFor { me != null }
        // The card image is looked up by class id; an http prefix shows it was uploaded rather
        // than kept as a local path.
        val image = me!!.info.students!!.single { it.classId == circle.id }.image
        assertTrue(image, image!!.startsWith("http"))
        // the server tells of the re-submission: the class chat waits for review, no longer rejected
        waitFor { circleManager.getCircle(circle.id)?.type == 1 }
        TestServer.start<ChatActivity>(launched { ChatActivity.launch(it, circle.id, 1) })
        // After the re-submission, the chat opens with the not-reviewed dialog title.
        assertEquals("班级未审核", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.title).text.toString())
    }
}
