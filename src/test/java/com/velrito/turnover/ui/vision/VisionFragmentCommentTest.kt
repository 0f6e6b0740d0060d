package com.velrito.turnover.ui.vision

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.Peer
import com.velrito.turnover.ui.world.host
import com.velrito.turnover.ui.world.OtherWorldActivity
import com.velrito.turnover.ui.world.startNext
import com.velrito.turnover.ui.world.texts
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class VisionFragmentCommentTest {
    @Test
    fun commentOnAFriendsVision() {
        // Frames follow the clock, as on a device; otherwise each frame moves the clock itself, a
        // barrage item crosses within one idle and overlapping items never let the looper idle.
        ShadowChoreographer.setPaused(true)
        val me = Peer(approve = true)
        val other = Peer(approve = true)
        me.befriend(other.phone)
        val id = other.post("vision", "星空")
        TestServer.signIn(me.phone)
        waitFor { friendManager.getFriend(other.phone).info.visible.isNotEmpty() }
        OtherWorldActivity.launch(host(), other.phone, false)
        val a = startNext<OtherWorldActivity>()
        waitFor { "星空" in a.window.decorView.texts() }
        a.findViewById<View>(R.id.iv_comment).performClick()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("text_content", "好美"))
        waitFor { "好美" in other.json("/vision/vision?id=$id").toString() }
        // It runs as the vision's barrage (H3), and the looper still goes idle.
        val barrage = a.findViewById<ViewGroup>(R.id.sv_danmaku)
        waitFor { "好美" in barrage.texts() && barrage.getChildAt(0).isShown }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
