/*
 * Looks up another approved user by phone number on the invite screen and sends them an
 * invitation. Typing the number into the search bar must show the network result row with that
 * user's name. Tapping invite must then make the signed-in user's id appear in the other user's
 * merge-query reply.
 */
package com.velrito.turnover.ui.chat

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.Peer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatInviteActivityTest {
    @Test
    fun findAUserByNumberAndAddThem() {
        val other = Peer(approve = true)
        val me = TestServer.signIn(Peer(approve = true).phone)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        val a = TestServer.start<ChatInviteActivity>(Intent(RuntimeEnvironment.getApplication(), ChatInviteActivity::class.java))
        a.findViewById<View>(R.id.search_bar).findViewById<EditText>(R.id.field).setText(other.phone)
        waitFor { a.findViewById<View>(R.id.layout_net).visibility == View.VISIBLE }
        assertEquals("友${other.phone}", a.findViewById<TextView>(R.id.tv_name).text.toString())
        a.findViewById<View>(R.id.tv_invite).performClick()
        // The reply is searched as raw text, so the id appearing in any field satisfies the wait.
        waitFor { me in other.call("GET", "/invite/merge-query").toString() }
    }
}
