/*
 * Checks that tapping the video icon in a group's ChatActivity sends the group's creator a type-14
 * package with type 0. That invite must name the signed-in user as host and the other two as
 * members.
 */
package com.velrito.turnover.ui.conference

import android.view.View
import com.velrito.turnover.Peer
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.ui.chat.ChatActivity
import com.velrito.turnover.ui.chat.launched
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConferenceLauncherTest {
    @Test
    fun aMemberStartsTheGroupsConferenceAndTheCreatorIsInvited() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA)
        val me = TestServer.signIn(Peer().phone)
        val creator = Peer()
        val other = Peer()
        val id = creator.create("group-chat", "三班", me, other.phone)
        // getAllCircle loads the groups into circleManager, and the callback is empty because the
        // test polls getCircle instead.
        circleManager.getAllCircle { _, _ -> }
        waitFor { circleManager.getCircle(id) != null }
        val chat = TestServer.start<ChatActivity>(launched { ChatActivity.launch(it, id, 1) })
        chat.findViewById<View>(R.id.iconVideo).performClick()
        waitFor { creator.packages(14).any { it["type"].asInt == 0 } }
        val invite = creator.packages(14).first()["conferencing"].asJsonObject
        // Members are compared as a set, so their order in the invite does not matter, and the
        // host is expected to be absent from them.
        assertEquals(me to setOf(other.phone, creator.phone), invite["host"].asString to invite["members"].asJsonArray.map { it.asString }.toSet())
    }
}
