/*
 * Sends a gallery photo, a file and a location from a one-to-one chat, checks that each reaches
 * the peer, and then opens a received file. Each picker is started from its icon and answered by
 * feeding a result to the chat by hand. The peer's packages are then searched by type: 1 for the
 * image, 11 for the file and 4 for the location. Uploads are checked over HTTP: the image URL must
 * answer 200, and the file URL must return exactly the bytes written.
 */
package com.velrito.turnover.ui.chat

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import com.velrito.turnover.Peer
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.media.MediaFactory
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import java.io.Serializable
import java.net.URL
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ChatActivityMediaTest {
    @Test
    fun galleryPhotoFileAndLocationAreUploadedAndReachThePeer() {
        val peer = Peer()
        val me = Peer.signIn()
        val app = RuntimeEnvironment.getApplication()
        val chat = TestServer.start<ChatActivity>(launched { ChatActivity.launch(it, peer.phone, 0) })
        // javax.imageio writes a real 40×30 RGB PNG on the host JVM, so the upload path receives a
        // decodable image.
        val photo = File(app.filesDir, "p.png").also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }
        chat.findViewById<View>(R.id.iconPhoto).performClick()
        // The result is paired with the picker intent just started; TAG_SELECT_MODEL carries the
        // chosen paths as a String array.
        shadowOf(chat).receiveResult(shadowOf(chat).nextStartedActivity, Activity.RESULT_OK, Intent().putExtra("TAG_SELECT_MODEL", arrayOf(photo.path)))
        // waitFor gets a larger argument here than its default in other tests, to leave room for
        // the upload.
        waitFor(30) { peer.packages(0).any { it["type"].asInt == 1 } }
        val image = peer.packages(0).single { it["type"].asInt == 1 }
        // The image URL is opened for real; any status other than 200 fails the test.
        assertEquals(200, (URL(image["url"].asString).openConnection() as java.net.HttpURLConnection).responseCode)
        val doc = File(app.filesDir, "课表.txt").apply { writeText("周一 数学") }
        chat.findViewById<View>(R.id.iconFile).performClick()
        // The file pick returns its Uri in the intent's data rather than in an extra.
        shadowOf(chat).receiveResult(shadowOf(chat).nextStartedActivity, Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(doc)))
        waitFor(30) { peer.packages(0).any { it["type"].asInt == 11 } }
        // Compares the local file with the downloaded upload byte for byte.
        assertArrayEquals(doc.readBytes(), URL(peer.packages(0).single { it["type"].asInt == 11 }["url"].asString).readBytes())
        // a received file opens to the viewer or, without the X5 core, to its "open with another app"
        peer.text(me, "作业.txt", type = 11, extra = mapOf("url" to peer.upload("周二 语文".toByteArray(), "txt"), "describe6" to "txt", "describe3" to "13"))
        // source 1 picks the received copy, matching the value the receive test expects for the
        // peer's texts.
        waitFor { chat.adapter.getItems().any { it.type == 11 && it.source == 1 } }
        chat.handleMessageClick(chat.adapter.getItems().single { it.type == 11 && it.source == 1 })
        val viewer = TestServer.start<ChatFileActivity>(shadowOf(chat).nextStartedActivity)
        // The viewer branch counts when reader_layout holds more than one child.
        waitFor { viewer.findViewById<View>(R.id.open).isShown || viewer.findViewById<android.view.ViewGroup>(R.id.reader_layout).childCount > 1 }
        // The location is built directly from a name, a snapshot bitmap and two coordinates rather
        // than through a map screen.
        val place = MediaFactory.createForLocation("图书馆", Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888), 29.56, 106.45)
        chat.findViewById<View>(R.id.iconLocation).performClick()
        // The cast to Serializable selects the putExtra overload that stores the model under the
        // key location.
        shadowOf(chat).receiveResult(shadowOf(chat).nextStartedActivity, Activity.RESULT_OK, Intent().putExtra("location", place as Serializable))
        waitFor(30) { peer.packages(0).any { it["type"].asInt == 4 } }
        // The location's name travels as the package content.
        assertEquals("图书馆", peer.packages(0).single { it["type"].asInt == 4 }["content"]?.asString)
    }
}
