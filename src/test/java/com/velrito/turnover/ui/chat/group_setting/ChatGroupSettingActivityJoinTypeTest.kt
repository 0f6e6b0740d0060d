/*
 * A group creator flips two switches in the group settings, and the change must reach both stores:
 * joinType and anonymous both become 1 in the local circle and in the server's copy. Each switch
 * is toggled by a down and then an up touch event at the origin.
 */
package com.velrito.turnover.ui.chat.group_setting

import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.Peer
import com.velrito.turnover.manager.circle.launched
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.widget.SlideButton
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatGroupSettingActivityJoinTypeTest {
    @Test
    fun managerTurnsJoinApprovalOffAndLightsOffPermissionOff() {
        TestServer.signIn(Peer().phone)
        var circle: CircleModel? = null
        circleManager.createCircle("七班", null) { _, c, _ -> circle = c }
        waitFor { circle != null }
        val id = circle!!.id
        // This launched takes a type argument and yields the screen itself, unlike the
        // Intent-returning one in the chat package.
        val s = launched<ChatGroupSettingActivity> { ChatGroupSettingActivity.launch(it, id) }
        waitFor { s.findViewById<View>(R.id.name_row).findViewById<TextView>(R.id.name).text.toString() == "七班" }
        for (b in listOf(R.id.apply_switch, R.id.anonymous_switch))
            for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) s.findViewById<SlideButton>(b).dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 0f, 0f, 0))
        // The test waits on the local circle first, so the server is queried only after both
        // values have changed here.
        waitFor { circleManager.getCircle(id)!!.run { joinType == 1 && anonymous == 1 } }
        val c = Peer().circle(id)
        assertEquals(1, c["joinType"].asInt)
        assertEquals(1, c["anonymous"].asInt)
    }
}
