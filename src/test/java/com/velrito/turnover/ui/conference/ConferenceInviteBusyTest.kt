/*
 * Checks that a second invitation, sent while the first one is ringing, is kept as a message in
 * the group's chat and can be joined from there. After both invites, the test waits for a message
 * with describe6 "5" and opens ChatActivity on the group. It fires the clickable span on the row
 * with the join text and confirms the dialog. The engine must then hold that group's conference,
 * and ConferenceActivity must start.
 */
package com.velrito.turnover.ui.conference

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.Peer
import com.velrito.turnover.R
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.manager.account.conferenceManager
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.manager.circle.launched
import com.velrito.turnover.manager.conference.ConferenceModel
import com.velrito.turnover.manager.conference.ConferencePackage
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.network.websocket.WSBodyContent
import com.velrito.turnover.ui.chat.ChatActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ConferenceInviteBusyTest {
    @Test
    fun aBusyUserFindsTheInviteInTheGroupChatAndJoinsFromIt() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA)
        val me = Peer.signIn()
        val peer = Peer().befriendMe()
        var circle: CircleModel? = null
        // createCircle reports through a callback, so the created group is captured in a local and
        // polled for instead of returned.
        circleManager.createCircle("二班", listOf(peer.phone)) { _, c, _ -> circle = c }
        waitFor { circle != null }
        // The first invite rings; the class's invite then finds the user busy (J6).
        for (id in listOf("circle-${peer.phone}", circle!!.id)) peer.send(WSBodyContent(14, ConferencePackage(0, ConferenceModel(id, peer.phone, listOf(me))), 0, id, 1), me)
        waitFor { messageManager.getMessages(sessionManager.createSession(circle!!.id, 1)).any { it.describe6 == "5" } }
        val chat = launched<ChatActivity> { ChatActivity.launch(it, circle!!.id, 1) }
        val list = chat.findViewById<RecyclerView>(R.id.message_list)
        var row: TextView? = null
        // Every visible child is searched down to its nested TextViews, and isShown rules out a
        // hidden match. The join link is a ClickableSpan inside that text rather than a clickable
        // view, so the next line calls its onClick directly, and single() fails if the row holds
        // no span or several.
        waitFor { row = (0 until list.childCount).flatMap { list.getChildAt(it).textViews() }.firstOrNull { "加入群视频" in it.text }; row?.isShown == true }
        (row!!.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single().onClick(row!!) }
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick()
        waitFor { conferenceManager.currentEngine?.conference?.id == circle!!.id && peer.packages(15).isNotEmpty() }
        assertEquals(ConferenceActivity::class.java.name, shadowOf(chat).nextStartedActivity.component!!.className)
    }

    /**
     * Collects TextViews depth first: a TextView yields itself, a ViewGroup yields the TextViews
     * of all its children in order, and any other view yields an empty list.
     */
    private fun View.textViews(): List<TextView> = if (this is TextView) listOf(this) else (this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).textViews() } } ?: listOf()
}
