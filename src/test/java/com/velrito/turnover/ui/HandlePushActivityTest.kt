/*
 * Checks where a notification tap leads. Signed out, it goes to login, and signed in without class
 * setup, to the class setup screen. Once setupClass is set, action 0 opens the main screen and
 * action 1 opens the chat, with the session's other party as its target.
 */
package com.velrito.turnover.ui

import android.content.Intent
import com.velrito.turnover.TestServer
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.model.SessionModel
import com.velrito.turnover.ui.chat.ChatActivity
import com.velrito.turnover.ui.login.LoginActivity
import com.velrito.turnover.ui.login.RegisterClassActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HandlePushActivityTest {
    /**
     * Starts HandlePushActivity with string extras, requires it to be finishing right after setup,
     * and returns the intent it started.
     */
    private fun open(vararg extras: Pair<String, String>): Intent {
        val intent = Intent(RuntimeEnvironment.getApplication(), HandlePushActivity::class.java)
        extras.forEach { intent.putExtra(it.first, it.second) }
        val activity = Robolectric.buildActivity(HandlePushActivity::class.java, intent).setup().get()
        assertEquals(true, activity.isFinishing)
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun notificationTapOpensTheSessionOrTheSetupScreens() {
        assertEquals(LoginActivity::class.java.name, open().component!!.className)
        val me = TestServer.signIn()
        assertEquals(RegisterClassActivity::class.java.name, open().component!!.className)
        accountManager.setupClass = true
        assertEquals(MainActivity::class.java.name, open("action" to "0").component!!.className)
        // The 1:1 session id is built from a fixed other phone and the user, and the chat target
        // must be that phone again.
        val chat = open("action" to "1", "sessionType" to "0", "sessionId" to SessionModel.getSessionId("13900000001", me, 0))
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals("13900000001", chat.getStringExtra("extra_chat_target"))
    }
}
