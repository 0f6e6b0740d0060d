/*
 * Tests the reply reminder list with two approved peers who are friends: one user posts a moment
 * and the other comments on it. remind builds a moment reply that carries the comment as JSON and
 * has the other peer push it over the websocket. It then waits until the reply manager holds the
 * reply. The first test opens the reminder list, finds the comment and taps it to reach the moment
 * details. The second test deletes the moment and expects no reminders to remain.
 */
package com.velrito.turnover.ui.me

import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.common.extension.toJson
import com.velrito.turnover.manager.account.momentManager
import com.velrito.turnover.manager.account.replyManager
import com.velrito.turnover.manager.reply.ReplyModel
import com.velrito.turnover.manager.reply.ReplyType
import com.velrito.turnover.model.moment.CommentModel
import com.velrito.turnover.model.moment.MomentModel
import com.velrito.turnover.network.websocket.WSBodyContent
import com.velrito.turnover.ui.moment.MomentDetailsActivity
import com.velrito.turnover.Peer
import com.velrito.turnover.ui.world.host
import com.velrito.turnover.ui.world.startNext
import com.velrito.turnover.ui.world.texts
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageRemindActivityTest {
    /** [other]'s [comment] reaches [me] as a reply on the moment it targets. */
    private fun remind(other: Peer, me: Peer, comment: CommentModel) {
        // The reply takes its id from the moment id, so for moment id X it is rX, and that same id
        // is passed as the message id.
        val id = comment.targetId
        val reply = ReplyModel().apply { this.id = "r$id"; type = ReplyType.MOMENT; sender = other.phone; obj = comment.toJson(); targetId = id }
        // The body of type 9 carries the reply and is addressed to the receiving peer's phone.
        other.send(WSBodyContent(9, reply, 0, reply.id), me.phone)
        // Delivery passes through the server and the socket, so this wait is given a longer limit
        // of 40.
        waitFor(40) { replyManager.allReplies.isNotEmpty() }
    }

    @Test
    fun aCommentOnMyMomentIsShownAndOpensIt() {
        val me = Peer(approve = true)
        val other = Peer(approve = true)
        other.befriend(me.phone)
        val id = me.post("moment", "我的动态")
        // Signing in after the post means the moment already exists on the server when the client
        // starts.
        TestServer.signIn(me.phone)
        val screen = host()
        val comment = CommentModel().apply { targetId = id; user = other.phone; content = "赞一个" }
        // The comment is actually posted so the details screen can show it, and its server id is
        // copied onto the comment carried by the reminder.
        comment.id = other.call("POST", "/moment/comment", """{"momentId":"$id","comment":{"content":"赞一个"}}""").asJsonObject["_id"].asString
        remind(other, me, comment)
        MessageRemindActivity.launch(screen)
        val list = startNext<MessageRemindActivity>().findViewById<RecyclerView>(R.id.recyclerview)
        waitFor { list.texts().any { "赞一个" in it } }
        // Position 0 holds the only reminder, the one remind created above.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val details = startNext<MomentDetailsActivity>()
        waitFor { details.window.decorView.texts().any { "赞一个" in it } }
    }

    @Test
    fun aCommentOnAMomentIDeleteIsNoLongerReminded() {
        val me = Peer(approve = true)
        val other = Peer(approve = true)
        other.befriend(me.phone)
        val id = me.post("moment", "我的动态")
        TestServer.signIn(me.phone)
        host()
        var moment: MomentModel? = null
        // Fetching my moments gives the model that deleteMoment needs; single throws unless
        // exactly one moment comes back.
        momentManager.getMyMoments(0, false, 10) { _, list -> moment = list?.single() }
        waitFor { moment != null }
        // This comment is only sent as a reminder and never posted, since the test only looks at
        // the local reply store.
        val comment = CommentModel().apply { targetId = id; user = other.phone; content = "赞一个" }
        remind(other, me, comment)
        var deleted = false
        momentManager.deleteMoment(moment!!) { ok, _ -> deleted = ok }
        waitFor { deleted }
        // Deleting the moment is expected to drop every reminder that targets it.
        assertEquals(0, replyManager.allReplies.size)
    }
}
