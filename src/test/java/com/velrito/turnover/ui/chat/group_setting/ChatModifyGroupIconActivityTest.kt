/*
 * Creates a group with the first default avatar, then picks the avatar at list position 2 on the
 * icon screen and confirms. Once the screen finishes, both the server's circle and the local one
 * must hold the third default avatar.
 */
package com.velrito.turnover.ui.chat.group_setting

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.common.DEFAULT_GROUP_AVATARS
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.Peer
import com.velrito.turnover.manager.circle.launched
import com.velrito.turnover.model.CircleModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatModifyGroupIconActivityTest {
    @Test
    fun pickedDefaultAvatarBecomesTheGroupAvatar() {
        TestServer.signIn(Peer().phone)
        var circle: CircleModel? = null
        circleManager.createCircle("五班", null, DEFAULT_GROUP_AVATARS[0]) { _, c, _ -> circle = c }
        waitFor { circle != null }
        val id = circle!!.id
        val a = launched<ChatModifyGroupIconActivity> { ChatModifyGroupIconActivity.launch(it, ChatModifyGroupIconActivity.TAG_MODIFY_GROUP_ICON, id) }
        // The assertions require position 2 of the grid to yield DEFAULT_GROUP_AVATARS[2], so the
        // list follows that array's order.
        a.findViewById<RecyclerView>(R.id.recyclerview_group).findViewHolderForAdapterPosition(2)!!.itemView
            .findViewById<View>(R.id.iv_header).performClick()
        a.findViewById<View>(R.id.btn_confirm).performClick()
        waitFor { a.isFinishing }
        // The server copy is read through a fresh Peer, while the local check goes through
        // circleManager.
        assertEquals(DEFAULT_GROUP_AVATARS[2], Peer().circle(id)["avatar"].asString)
        assertEquals(DEFAULT_GROUP_AVATARS[2], circleManager.getCircle(id)!!.avatar)
    }
}
