/*
 * A befriended peer sends the user a one-picture message, and SharedPreviewActivity is opened on
 * it to check its page counter. The test then long-presses the image, picks the first dialog
 * action and waits for the "保存成功" toast. The picture's bytes are uploaded through the peer first,
 * so the message carries a URL the server knows.
 */
package com.velrito.turnover.ui.gallery

import android.Manifest
import android.app.Activity
import android.view.View
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.common.extension.trueTime
import com.velrito.turnover.Peer
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.model.SessionModel
import com.velrito.turnover.model.message.MessageModel
import com.velrito.turnover.network.websocket.WSBodyContent
import kotlinx.android.synthetic.main.activity_shared_preview.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SharedPreviewActivityTest {
    @Test
    fun receivedPhotoIsShownFullScreenAndSaved() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val me = TestServer.signIn()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val peer = Peer().befriendMe()
        // SessionModel.getSessionId builds the id from the peer's phone, the signed-in user and
        // kind 0, and the wait below reads that same session.
        val session = SessionModel.getSessionId(peer.phone, me, 0)
        val photo = MessageModel().apply { id = "photo-${peer.phone}"; type = 1; sessionId = session; sender = peer.phone
            sendTime = Date().trueTime; url = peer.upload(byteArrayOf(1, 2, 3), "jpg"); describe6 = "jpg" }
        peer.send(WSBodyContent(0, photo, 0, photo.id, 1), me)
        // The query is limited to type 1, the type given to the photo, so this waits for the photo
        // itself and not any other message.
        waitFor { messageManager.getNormalMessages(session, Long.MAX_VALUE, 10, listOf(1)).isNotEmpty() }
        SharedPreviewActivity.launch(host, photo.id, 0, session, SharedPreviewActivity.TAG_TYPE_MESSAGE)
        val preview = TestServer.start<SharedPreviewActivity>(shadowOf(host).nextStartedActivity)
        // The session holds one picture, so the counter reads 1/1.
        assertEquals("1/1", preview.tv_num.text.toString())
        // iv_image is looked up only after this wait, because it may not exist yet when the
        // activity first starts.
        waitFor { preview.findViewById<View>(R.id.iv_image) != null }
        preview.findViewById<View>(R.id.iv_image).performLongClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.action1).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "保存成功" }
    }
}
