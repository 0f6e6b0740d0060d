/*
 * Likes another user's moment in their world screen and confirms on the server that the signed-in
 * phone appears in the moment's like list.
 */
package com.velrito.turnover.ui.moment

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.Peer
import com.velrito.turnover.ui.world.host
import com.velrito.turnover.ui.world.OtherWorldActivity
import com.velrito.turnover.ui.world.startNext
import com.velrito.turnover.ui.world.texts
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MomentFragmentLikeTest {
    @Test
    fun likeAnotherUsersMoment() {
        val other = Peer(approve = true)
        val id = other.post("moment", "花开")
        val me = TestServer.signIn(Peer(approve = true).phone)
        OtherWorldActivity.launch(host(), other.phone)
        val list = startNext<OtherWorldActivity>().findViewById<RecyclerView>(R.id.moment_list)
        // The moment is expected at position 1, so the list must hold more than one item before
        // scrolling to it.
        waitFor { list.adapter!!.itemCount > 1 }
        list.scrollToPosition(1)
        // Waiting for no pending adapter updates keeps the holder at position 1 from being
        // replaced between the lookup and the click.
        waitFor { "花开" in list.texts() && !list.hasPendingAdapterUpdates() }
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.like).performClick()
        waitFor { me in other.json("/moment/moment?id=$id")["moment"].asJsonObject["likeList"].toString() }
    }
}
