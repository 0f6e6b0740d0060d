/*
 * Checks the lights-off room list. After atNight() and sign-in with a fresh phone, one circle is
 * created and its row is joined. From then on, launching that circle's group chat starts
 * AnonymousChatActivity. atNight() runs before anything else, so every later step sees its
 * setting.
 */
package com.velrito.turnover.ui.messaging.hole

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.anonymousManager
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.Peer
import com.velrito.turnover.manager.circle.launched
import com.velrito.turnover.manager.circle.atNight
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.ui.chat.AnonymousChatActivity
import com.velrito.turnover.ui.chat.ChatActivity
import com.velrito.turnover.ui.world.rowsShown
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatLightOffActivityTest {
    @Test
    fun joiningTheLightsOffRoomOpensItAndRedirectsTheGroupChat() {
        atNight()
        val me = TestServer.signIn(Peer().phone)
        var circle: CircleModel? = null
        // createCircle reports the new circle through its callback, so circle stays null until the
        // server answers.
        circleManager.createCircle("十班", listOf(Peer().phone)) { _, c, _ -> circle = c }
        waitFor { circle != null }
        val a = launched<ChatLightOffActivity> { ChatLightOffActivity.launch(it) }
        // One circle was created, so exactly one row is shown.
        assertEquals(1, a.findViewById<RecyclerView>(R.id.recyclerview).rowsShown())
        a.findViewById<RecyclerView>(R.id.recyclerview).findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<TextView>(R.id.tv_light_off).performClick()
        assertEquals(AnonymousChatActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        waitFor { anonymousManager.getState(circle!!.id).members.contains(me) }
        // This is launched only after membership is recorded in anonymousManager, so the redirect
        // is tested for a member.
        ChatActivity.launch(a, circle!!.id, 1)
        assertEquals(AnonymousChatActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
