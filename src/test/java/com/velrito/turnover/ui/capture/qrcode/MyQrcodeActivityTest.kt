/*
 * Checks that the personal QR screen renders a code for the signed-in user. After launch it waits
 * for the image view to hold a bitmap, then decodes it with QRCodeManager. The link must start
 * with the fixed user address, and the URL-safe Base64 payload after "par=" must be JSON whose id
 * equals the signed-in id.
 */
package com.velrito.turnover.ui.capture.qrcode

import android.graphics.drawable.BitmapDrawable
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.common.extension.fromURLBase64
import com.velrito.turnover.manager.account.QRCodeManager
import kotlinx.android.synthetic.main.activity_my_qrcode.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyQrcodeActivityTest {
    @Test
    fun showsMyCodeThatCarriesMyId() {
        val me = TestServer.signIn()
        val host = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        MyQrcodeActivity.launch(host, MyQrcodeActivity.TAG_TYPE_USER, me)
        val activity = TestServer.start<MyQrcodeActivity>(shadowOf(host).nextStartedActivity)
        // The bitmap is set asynchronously, so the test polls until the view holds a
        // BitmapDrawable before casting.
        waitFor { activity.iv_qrcode.drawable is BitmapDrawable }
        val text = QRCodeManager.decodeBitmap((activity.iv_qrcode.drawable as BitmapDrawable).bitmap, false)!!.text
        // Only the part before the query string is compared here; the parameters are checked on
        // the next line.
        assertEquals("https://www.sample-app.example/user", text.substringBefore("?"))
        assertEquals(true, text.substringAfter("par=").fromURLBase64()!!.contains("\"id\":\"$me\""))
        // Only the prefix of the validity label is checked.
        assertEquals(true, activity.tv_date.text.startsWith("该二维码7天内"))
    }
}
