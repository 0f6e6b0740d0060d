/*
 * Feeds a synthetic camera frame into the scanner screen and checks that a user code in it opens
 * that user. The test builds the same link shape the personal QR screen shows and renders it with
 * ZXing into a 300×300 bit matrix. That matrix becomes a luminance array, which is passed to the
 * CameraAnalysisFragment's frame callback in place of real camera output.
 */
package com.velrito.turnover.ui.capture.qrcode

import android.content.Intent
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.common.extension.toJson
import com.velrito.turnover.common.extension.toURLBase64
import com.velrito.turnover.common.extension.trueTime
import com.velrito.turnover.Peer
import com.velrito.turnover.manager.friend.FriendCodeModel
import com.velrito.turnover.ui.capture.CameraAnalysisFragment
import com.velrito.turnover.ui.capture.CameraPlane
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class QrCodeActivityTest {
    @Test
    fun scannedUserCodeOpensThatUser() {
        TestServer.signIn()
        val peer = Peer()
        // expire is one day (86,400,000 ms) past trueTime, so the code is still within its
        // validity when scanned.
        val code = FriendCodeModel(id = peer.phone, expire = Date().trueTime + 86_400_000, sender = peer.phone).toJson()
        val m = QRCodeWriter().encode("https://www.sample-app.example/user?par=" + code.toURLBase64(), BarcodeFormat.QR_CODE, 300, 300)
        // The array is row-major: index it maps to column it % 300 and row it / 300, so index 301
        // is column 1, row 1. Set modules become 0 (black) and the rest -1, which as an unsigned
        // byte is 255 (white).
        val y = ByteArray(300 * 300) { if (m[it % 300, it / 300]) 0 else -1 }
        val app = RuntimeEnvironment.getApplication()
        val activity = TestServer.start<QrCodeActivity>(Intent(app, QrCodeActivity::class.java))
        // single() requires exactly one CameraAnalysisFragment attached to the activity.
        val camera = activity.supportFragmentManager.fragments.filterIsInstance<CameraAnalysisFragment>().single()
        // The frame is a single plane wrapping the packed array, so the scanner receives only
        // luminance data.
        camera.callback!!.onFrame(300, 300, 0, arrayOf(CameraPlane(300, 1, ByteBuffer.wrap(y))))
        var next: Intent? = null
        waitFor { shadowOf(app).nextStartedActivity?.also { next = it } != null }
        // The opened screen is matched by any extra equal to the peer's phone, not by extra key or
        // target class.
        assertEquals(true, next!!.extras!!.keySet().any { next!!.extras!!.get(it) == peer.phone })
    }
}
