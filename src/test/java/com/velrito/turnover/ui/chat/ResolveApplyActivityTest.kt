/*
 * Accepts a pending friend request on the request screen. The peer posts an invite to the
 * signed-in user and the first row's status view is tapped. The test then waits for the peer to
 * get any package of type 2 and for the peer to appear among the local friends.
 */
package com.velrito.turnover.ui.chat

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.Peer
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.friendManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResolveApplyActivityTest {
    @Test
    fun acceptingAFriendRequestTellsTheSenderAndMakesFriends() {
        val peer = Peer()
        val me = Peer.signIn()
        peer.call("POST", "/friend/invite", """{"acceptor":"$me","content":"加个好友"}""")
        val screen = TestServer.start<ResolveApplyActivity>(Intent(RuntimeEnvironment.getApplication(), ResolveApplyActivity::class.java))
        val list = screen.findViewById<RecyclerView>(R.id.list)
        // The row is clicked only once its view holder exists, because the list fills after the
        // screen starts.
        waitFor { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.status).performClick()
        waitFor { peer.packages(2).isNotEmpty() }
        waitFor { friendManager.allFriends.any { it.id == peer.phone } }
    }
}
