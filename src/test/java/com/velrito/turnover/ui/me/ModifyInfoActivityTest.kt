/*
 * Checks that the edit-profile screen saves a new name, a signature and a locally picked avatar
 * for a signed-in user. An 8x8 PNG is written to a temp path and returned as the avatar pick
 * result. After saving, the server's account must hold the trimmed name, the signature and an http
 * avatar URL, and the local account must show the new name too. The server is queried only after
 * the screen finishes, which follows the save.
 */
package com.velrito.turnover.ui.me

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.widget.EditText
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.common.extension.tempPathForName
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.model.account.AccountModel
import com.velrito.turnover.network.http.ApiHelper
import com.velrito.turnover.network.http.getAccountInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ModifyInfoActivityTest {
    @Test
    fun newNameSignAndLocalAvatarAreUploadedAndSaved() {
        TestServer.signIn()
        val act = Robolectric.buildActivity(ModifyInfoActivity::class.java).setup().get()
        // The parent directory is created first so that writing the file does not fail on a
        // missing folder.
        val file = File("me.png".tempPathForName()).apply { parentFile.mkdirs() }
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        act.findViewById<android.view.View>(R.id.outer_avatar).performClick()
        // The avatar picker reports a file path under this key, and the screen is expected to
        // upload that file on save.
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivity, Activity.RESULT_OK, Intent().putExtra("extra_current_avatar", file.absolutePath))
        act.findViewById<EditText>(R.id.et_outer_name).setText(" 新名字 ")
        act.findViewById<EditText>(R.id.et_outer_sign).setText("签名")
        act.findViewById<android.view.View>(R.id.btn_save).performClick()
        waitFor { act.isFinishing }
        var server: AccountModel? = null
        ApiHelper.INSTANCE.getAccountInfo { _, m -> server = m }
        waitFor { server != null }
        assertEquals("新名字", server!!.info.name)
        assertEquals("签名", server!!.info.sign)
        // A URL starting with http shows the local file was uploaded; the avatar value doubles as
        // the failure message.
        assertTrue(server!!.info.avatar, server!!.info.avatar!!.startsWith("http"))
        assertEquals("新名字", accountManager.currentAccount!!.info.name)
    }
}
