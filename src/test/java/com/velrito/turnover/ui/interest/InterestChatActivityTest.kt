/*
 * Exercises the chat screen of a hole the signed-in user creates with one peer. A plain text must
 * be stored with status 2, and a burn duration picked on the burn row must go out with the next
 * text. A message from the peer must show that peer's hole name in the list.
 */
package com.velrito.turnover.ui.interest

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.Peer
import com.velrito.turnover.manager.circle.launched
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.interestManager
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.model.interest.InterestModel
import com.velrito.turnover.ui.world.withText
import com.velrito.turnover.ui.world.tap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InterestChatActivityTest {
    @Test
    fun textSentInAHoleIsAcceptedByTheServerAndRowsShowHoleNames() {
        val me = TestServer.signIn(Peer().phone)
        val peer = Peer()
        var hole: InterestModel? = null
        interestManager.createInterest("吉他社", listOf(peer.phone)) { _, h, _ -> hole = h }
        waitFor { hole != null }
        val id = hole!!.id
        val a = launched<InterestChatActivity> { InterestChatActivity.launch(it, hole!!.id) }
        a.findViewById<EditText>(R.id.field).setText("有人吗")
        a.findViewById<View>(R.id.send).tap()
        val session = sessionManager.getSession(hole!!.id, 2)!!
        waitFor { messageManager.getMessages(session).any { it.content == "有人吗" && it.status == 2 } }
        // a duration picked on the burn row goes with the next text
        listOf(R.id.iconBurn, R.id.burn_15s, R.id.burn_1m).forEach { a.findViewById<View>(it).tap() }
        a.findViewById<EditText>(R.id.field).setText("树洞里焚一句")
        a.findViewById<View>(R.id.send).tap()
        // The destroy value is 60 and not 15 because 15s was tapped before 1m, and the later pick
        // is the one sent.
        waitFor { peer.packages(0).any { it["content"]?.asString == "树洞里焚一句" && it["destroy"].asInt == 60 } }
        // a member's row shows the name the server gave them in the hole (their inner-world name)
        peer.text(me, "在", chat = 2, extra = mapOf("sessionId" to "$id\$2"))
        // The peer's text is filed under the sessionId extra, the hole id followed by $2, and its
        // row must show the name 里友 plus the peer's phone.
        waitFor { a.findViewById<RecyclerView>(R.id.message_list).withText("里友${peer.phone}")?.isShown == true }
    }
}
