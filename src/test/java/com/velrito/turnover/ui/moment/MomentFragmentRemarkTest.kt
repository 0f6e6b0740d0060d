/*
 * Sets a remark on a friend from their world screen. Tapping the name in the first row opens a
 * dialog, and the entered remark must reach friendManager and then appear in the list.
 */
package com.velrito.turnover.ui.moment

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.Peer
import com.velrito.turnover.ui.world.host
import com.velrito.turnover.ui.world.OtherWorldActivity
import com.velrito.turnover.ui.world.startNext
import com.velrito.turnover.ui.world.texts
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MomentFragmentRemarkTest {
    @Test
    fun remarkAFriendFromTheirWorld() {
        val me = Peer(approve = true)
        val other = Peer(approve = true)
        // The friendship is made before sign-in, so it is already in place when the signed-in
        // user's data loads.
        other.befriend(me.phone)
        TestServer.signIn(me.phone)
        OtherWorldActivity.launch(host(), other.phone)
        val list = startNext<OtherWorldActivity>().findViewById<RecyclerView>(R.id.moment_list)
        waitFor { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.name).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.et_content).setText("老同学")
        dialog.findViewById<View>(R.id.btn_confirm).performClick()
        // The manager is checked first; the list check then shows the screen refreshed from the
        // new remark.
        waitFor { friendManager.getFriend(other.phone).remark == "老同学" }
        waitFor { "老同学" in list.texts() }
    }
}
