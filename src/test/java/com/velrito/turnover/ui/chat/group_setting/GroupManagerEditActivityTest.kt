/*
 * Two cases for the admin picker. Tapping the first row and confirming must make the only other
 * member the sole manager, on the server and locally. Launching with an id that matches no known
 * circle must finish the screen right away.
 */
package com.velrito.turnover.ui.chat.group_setting

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.Peer
import com.velrito.turnover.manager.circle.launched
import com.velrito.turnover.model.CircleModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GroupManagerEditActivityTest {
    @Test
    fun selectedMemberIsAppointedAdmin() {
        TestServer.signIn(Peer().phone)
        val peer = Peer()
        var circle: CircleModel? = null
        circleManager.createCircle("六班", listOf(peer.phone)) { _, c, _ -> circle = c }
        waitFor { circle != null }
        val id = circle!!.id
        val a = launched<GroupManagerEditActivity> { GroupManagerEditActivity.launch(it, id, true) }
        // The first row must be the peer, since the assertions expect exactly that phone in the
        // managers list.
        a.findViewById<RecyclerView>(R.id.list).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        a.findViewById<View>(R.id.confirm).performClick()
        waitFor { a.isFinishing }
        assertEquals(listOf(peer.phone), peer.circle(id)["managers"].asJsonArray.map { it.asString })
        assertEquals(listOf(peer.phone), circleManager.getCircle(id)!!.managers)
    }

    @Test
    fun anUnknownCircleClosesTheScreen() {
        TestServer.signIn()
        // isFinishing is read right after launch, so the screen must close while it is starting.
        assertTrue(launched<GroupManagerEditActivity> { GroupManagerEditActivity.launch(it, "missing", true) }.isFinishing)
    }
}
