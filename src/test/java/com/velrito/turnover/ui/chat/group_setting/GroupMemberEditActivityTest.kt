/*
 * Removes a member through the member picker opened with false. The picker lists the two
 * non-creator members and the first one is tapped. After confirming, only the second member
 * remains, on the server and in the local circle.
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
import com.velrito.turnover.ui.world.rowsShown
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GroupMemberEditActivityTest {
    @Test
    fun selectedMemberIsRemovedOnServerAndLocally() {
        TestServer.signIn(Peer().phone)
        val (p1, p2) = Peer() to Peer()
        var circle: CircleModel? = null
        circleManager.createCircle("四班", listOf(p1.phone, p2.phone)) { _, c, _ -> circle = c }
        waitFor { circle != null }
        val id = circle!!.id
        val a = launched<GroupMemberEditActivity> { GroupMemberEditActivity.launch(it, id, false) }
        // Exactly two rows means the signed-in creator is not offered for removal.
        assertEquals(2, a.findViewById<RecyclerView>(R.id.list).rowsShown())
        a.findViewById<RecyclerView>(R.id.list).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        a.findViewById<View>(R.id.confirm).performClick()
        waitFor { a.isFinishing }
        // The server copy is read through p1, even though p1 has just been removed from the group.
        assertEquals(listOf(p2.phone), p1.circle(id)["members"].asJsonArray.map { it.asString })
        assertEquals(listOf(p2.phone), circleManager.getCircle(id)!!.members)
    }
}
