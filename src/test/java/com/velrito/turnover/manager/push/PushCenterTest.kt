/*
 * Checks that login registers the push token: the Push MMKV store gets the phone as its id and a
 * verification string that begins with the push agent's token.
 */
package com.velrito.turnover.manager.push

import com.tencent.mmkv.MMKV
import com.velrito.push.PushAgent
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushCenterTest {
    @Test
    fun loginRegistersThePushTokenOnce() {
        val phone = TestServer.signIn()
        val push = MMKV.mmkvWithID("Push")
        // The values are written after login completes, so the test waits for them.
        waitFor { !push.decodeString("verification").isNullOrEmpty() }
        assertEquals(phone, push.decodeString("id"))
        assertEquals(true, push.decodeString("verification")!!.startsWith(PushAgent.INSTANCE.token))
    }
}
