/*
 * Opens the settings of a group the user created with one peer and checks the member grid and the
 * pin switch. The grid items are the user, the peer, then a "+" tile and a "-" tile. A down and an
 * up touch on the top switch must give the session a top index above 0, and the back button must
 * finish the screen.
 */
package com.velrito.turnover.ui.chat.group_setting

import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.Peer
import com.velrito.turnover.manager.circle.launched
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.widget.SlideButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatGroupSettingActivityTest {
    @Test
    fun showsMembersWithEditTilesAndPinsTheSession() {
        val me = TestServer.signIn(Peer().phone)
        val peer = Peer()
        // The waits poll circle, which the createCircle callback fills in once the creation
        // reports back.
        var circle: CircleModel? = null
        circleManager.createCircle("三班", listOf(peer.phone)) { _, c, _ -> circle = c }
        waitFor { circle != null }
        val s = launched<ChatGroupSettingActivity> { ChatGroupSettingActivity.launch(it, circle!!.id) }
        waitFor { s.findViewById<View>(R.id.name_row).findViewById<TextView>(R.id.name).text.toString() == "三班" }
        // The creator comes first, then the members passed to createCircle, then the two edit
        // tiles.
        assertEquals(listOf(me, peer.phone, "+", "-"), s.adapter.getItems())
        val top = s.findViewById<SlideButton>(R.id.top_switch)
        for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) top.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 0f, 0f, 0))
        waitFor { sessionManager.sorter.topIndex(s.session) > 0 }
        s.findViewById<View>(R.id.tb_left).performClick()
        assertTrue(s.isFinishing)
    }
}
