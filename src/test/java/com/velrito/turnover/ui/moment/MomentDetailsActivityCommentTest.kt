/*
 * Comments on another user's moment from MomentDetailsActivity. The comment editor is replaced by
 * a result fed straight back to the activity. The comment is then checked on the server and in the
 * list, with its emoticon tag drawn as an image.
 */
package com.velrito.turnover.ui.moment

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.Peer
import com.velrito.turnover.ui.world.host
import com.velrito.turnover.ui.world.imagesShown
import com.velrito.turnover.ui.world.startNext
import com.velrito.turnover.ui.world.texts
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MomentDetailsActivityCommentTest {
    @Test
    fun commentOnAMoment() {
        val other = Peer(approve = true)
        val id = other.post("moment", "看海")
        // Signing in as a third, fresh user after the post means the viewer is not the moment's
        // author.
        TestServer.signIn(Peer(approve = true).phone)
        MomentDetailsActivity.launch(host(), id, other.phone)
        val a = startNext<MomentDetailsActivity>()
        val list = a.findViewById<RecyclerView>(R.id.moment_list)
        waitFor { "看海" in list.texts() }
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.comment).performClick()
        val input = shadowOf(a).nextStartedActivityForResult
        // The text carries a leading space, a trailing newline and the [微笑] tag. The checks below
        // match by substring, so they do not require the whitespace to be trimmed.
        shadowOf(a).receiveResult(input.intent, Activity.RESULT_OK, Intent().putExtra("text_content", " 真好看[微笑]\n"))
        waitFor { "真好看" in other.json("/moment/moment?id=$id")["moment"].asJsonObject["comments"].toString() }
        waitFor { list.texts().any { "真好看" in it } }
        assertEquals(listOf("[微笑]"), list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ViewGroup>(R.id.comments).getChildAt(0).imagesShown())
    }
}
