/*
 * Adds a friend to a group through the member picker. The friend binds to the user and the friend
 * list is refreshed from the service, while the group is created with one other peer. Only when
 * both are done and the friend is known locally is the picker opened with true. Afterwards the
 * member list must end with the friend, on the server and locally, and the group chat must show an
 * invite notice naming that friend.
 */
package com.velrito.turnover.ui.chat.group_setting

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.Peer
import com.velrito.turnover.manager.circle.launched
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.ui.chat.ChatActivity
import com.velrito.turnover.ui.world.texts
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroupMemberEditActivityAddTest {
    @Test
    fun selectedFriendIsAddedOnServerAndLocally() {
        val me = TestServer.signIn(Peer().phone)
        val (p1, friend) = Peer() to Peer()
        friend.call("POST", "/friend/bind", """{"originator":"$me"}""")
        var synced = false
        friendManager.getAllFriendsFromService { synced = true }
        var circle: CircleModel? = null
        circleManager.createCircle("五班", listOf(p1.phone)) { _, c, _ -> circle = c }
        // All three conditions are needed, because the picker's first row must already be the
        // friend when it opens.
        waitFor { synced && circle != null && friendManager.isMyFriend(friend.phone) }
        val id = circle!!.id
        val a = launched<GroupMemberEditActivity> { GroupMemberEditActivity.launch(it, id, true) }
        a.findViewById<RecyclerView>(R.id.list).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        a.findViewById<View>(R.id.confirm).performClick()
        waitFor { a.isFinishing }
        assertEquals(listOf(p1.phone, friend.phone), p1.circle(id)["members"].asJsonArray.map { it.asString })
        assertEquals(listOf(p1.phone, friend.phone), circleManager.getCircle(id)!!.members)
        val chat = launched<ChatActivity> { ChatActivity.launch(it, id, 1) }
        waitFor { "你邀请友${friend.phone}加入了群聊" in chat.window.decorView.texts() }
    }
}
