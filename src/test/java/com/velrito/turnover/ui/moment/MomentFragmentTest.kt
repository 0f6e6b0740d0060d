/*
 * Shows that a moment posted by another user appears in that user's world screen once the list has
 * loaded past its first row.
 */
package com.velrito.turnover.ui.moment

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
class MomentFragmentTest {
    @Test
    fun anotherUsersMomentsShowInTheirWorld() {
        val other = Peer(approve = true)
        other.post("moment", "春天来了")
        // The viewer is a separate fresh user, so the moment is seen by someone other than its
        // author.
        TestServer.signIn(Peer(approve = true).phone)
        OtherWorldActivity.launch(host(), other.phone)
        val a = startNext<OtherWorldActivity>()
        val list = a.findViewById<RecyclerView>(R.id.moment_list)
        waitFor { list.adapter!!.itemCount > 1 }
        // Scrolling binds the row at position 1, so its text becomes visible to texts().
        list.scrollToPosition(1)
        waitFor { "春天来了" in list.texts() }
    }
}
