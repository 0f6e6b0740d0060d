/*
 * Blocks push for one session and messages for another through the app. It then logs the same
 * phone in from a Peer and checks that the server's login answer backs up both ids in order.
 */
package com.velrito.turnover.manager.push

import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.Peer
import com.velrito.turnover.manager.account.pushBlocker
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushBlockerTest {
    @Test
    fun blockedSessionsAreBackedUpAndComeBackAtLogin() {
        val phone = TestServer.signIn()
        var done: Boolean? = null
        // The second block starts only from the first one's callback, so both run in a fixed
        // order.
        pushBlocker.blockSessionPush("a$1") { ok, _ -> pushBlocker.blockSessionMessage("b$1") { ok2, _ -> done = ok && ok2 } }
        waitFor { done != null }
        assertEquals(true, done)
        assertEquals(true, pushBlocker.isBlockedPush("a$1") && pushBlocker.isBlockedMessage("b$1") && !pushBlocker.isBlockedPush("b$1"))
        val peer = Peer(phone)
        // A fresh SMS code and login are requested only to read the login answer and its backup.
        peer.call("POST", "/sms/login", """{"phoneNumber":"$phone"}""")
        val login = peer.call("POST", "/login", """{"user":"$phone","code":"${TestServer.server.smsCode(phone)}"}""")
        assertEquals(listOf("a$1", "b$1"), login.asJsonObject["backupTransaction"].asJsonObject["blackList"].asJsonArray.map { it.asJsonObject["id"].asString })
    }
}
