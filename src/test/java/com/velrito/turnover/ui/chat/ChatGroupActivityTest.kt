/*
 * Creates a group from the group screen and checks that the circle reaches both the local manager
 * and the server, with a session of type 1 made for it. Entering a name padded with spaces and
 * tapping start opens the icon screen. Confirming there and waiting for RESULT_OK ends the flow.
 */
package com.velrito.turnover.ui.chat

import android.app.Activity
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.Peer
import com.velrito.turnover.ui.chat.group_setting.ChatModifyGroupIconActivity
import com.velrito.turnover.ui.world.rowsShown
import kotlinx.android.synthetic.main.activity_chat_group.*
import kotlinx.android.synthetic.main.activity_chat_modify_group_icon.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatGroupActivityTest {
    @Test
    fun namedGroupIsCreatedWithItsSessionAndReportedBack() {
        val me = TestServer.signIn(Peer().phone)
        val activity = TestServer.start<ChatGroupActivity>(android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), ChatGroupActivity::class.java))
        // Before any input the list shows exactly one row.
        assertEquals(1, activity.recyclerview.rowsShown())
        activity.field.setText(" 班委会 ")
        activity.btn_start.performClick()
        val icon = TestServer.start<ChatModifyGroupIconActivity>(shadowOf(activity).nextStartedActivity)
        icon.btn_confirm.performClick()
        waitFor { shadowOf(icon).resultCode == Activity.RESULT_OK }
        // The name is looked up without its surrounding spaces, so the entered text must be
        // trimmed; single also fails if two circles share that name.
        val circle = circleManager.getAllCircles().single { it.name == "班委会" }
        // A fresh Peer reads the circle from the server to confirm that the signed-in user is its
        // creator.
        assertEquals(me, Peer().circle(circle.id)["creator"].asString)
        assertNotNull(sessionManager.getSession(circle.id, 1))
    }
}
