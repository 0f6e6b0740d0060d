/*
 * Drives the capture flow under Robolectric. A bare host activity launches CameraActivity for a
 * result, and TestServer starts it from the recorded intent. The test waits for the camera
 * fragment, presses the shutter, then starts the preview screen that the camera launched and
 * confirms there. The preview's result is handed back to the camera by hand, and the camera's own
 * result must carry one non-empty file path.
 */
package com.velrito.turnover.ui.capture

import android.app.Activity
import android.view.View
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.widget.camera.CameraButton
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CameraActivityTest {
    @Test
    fun photoTakenAndConfirmedInPreviewIsReturned() {
        // The grants are recorded on the shadow application before launch, so permission checks
        // made while the camera screen starts see them as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        CameraActivity.launch(host, 7, preview = true)
        val camera = TestServer.start<CameraActivity>(shadowOf(host).nextStartedActivityForResult.intent)
        // runCatching turns the read into a readiness probe: the loop keeps polling while reading
        // imageCapture throws.
        waitFor { runCatching { camera.fragment.imageCapture }.isSuccess }
        camera.findViewById<CameraButton>(R.id.camera_button).listener!!.onCameraButtonClick()
        var next: android.content.Intent? = null
        // also copies the intent out while the condition checks for non-null; reading
        // nextStartedActivityForResult takes the entry, so it is kept in next.
        waitFor { shadowOf(camera).nextStartedActivityForResult?.also { next = it.intent } != null }
        val preview = TestServer.start<CapturePreviewActivity>(next!!)
        preview.findViewById<View>(R.id.confirm).performClick()
        // next must be the same intent the camera started, so the request code matches when the
        // preview's result is delivered as onActivityResult.
        shadowOf(camera).receiveResult(next, shadowOf(preview).resultCode, shadowOf(preview).resultIntent)
        assertEquals(Activity.RESULT_OK, shadowOf(camera).resultCode)
        // single() fails unless exactly one path comes back for the one shot taken.
        val path = shadowOf(camera).resultIntent.getStringArrayExtra(CameraActivity.TAG_CAMERA_RESULT)!!.single()
        assertEquals(true, File(path).length() > 0)
        assertEquals(true, camera.isFinishing)
    }
}
