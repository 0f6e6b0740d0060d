/*
 * Deletes the signed-in user's own moment from its details screen. After the delete button and the
 * dialog confirmation, the activity finishes, the server no longer returns the moment and
 * momentManager holds no local copy.
 */
package com.velrito.turnover.ui.moment

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.momentManager
import com.velrito.turnover.Peer
import com.velrito.turnover.ui.world.host
import com.velrito.turnover.ui.world.startNext
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MomentDetailsActivityDeleteTest {
    @Test
    fun deleteMyMoment() {
        val me = Peer(approve = true)
        val id = me.post("moment", "删掉我")
        TestServer.signIn(me.phone)
        // The same peer posts and signs in, so the viewer is the author.
        MomentDetailsActivity.launch(host(), id, me.phone)
        val a = startNext<MomentDetailsActivity>()
        val list = a.findViewById<RecyclerView>(R.id.moment_list)
        waitFor { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.delete).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick()
        waitFor { a.isFinishing }
        // runCatching turns the fetch of the deleted moment into a failure result instead of an
        // exception that would end the test.
        assertTrue(runCatching { me.json("/moment/moment?id=$id") }.isFailure)
        assertTrue(momentManager.getLocalMoment(id) == null)
    }
}
