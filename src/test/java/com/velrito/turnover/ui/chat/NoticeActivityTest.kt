/*
 * Checks that an approval of the signed-in user, posted by another client to the admin endpoint,
 * arrives as two messages in the notice session. The notice screen must then list exactly those
 * two contents in order.
 */
package com.velrito.turnover.ui.chat

import android.content.Intent
import com.velrito.turnover.Peer
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.manager.account.sessionManager
import kotlinx.android.synthetic.main.activity_simple_list.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NoticeActivityTest {
    @Test
    fun theOperatorsApprovalIsListedAsANotice() {
        val me = Peer.signIn()
        Peer().call("POST", "/admin/approve?target=$me")
        // The dollar signs in the session key are escaped so Kotlin keeps them literal. The wait
        // holds until that session exists and has two messages.
        waitFor { sessionManager.getSession("<\$notice\$>")?.let { messageManager.getMessages(it) }?.size == 2 }
        val notices = TestServer.start<NoticeActivity>(Intent(RuntimeEnvironment.getApplication(), NoticeActivity::class.java))
        assertEquals(listOf("你的账号已通过审核", "欢迎加入，快去和同学们聊天吧"), (notices.list.adapter as NoticeActivity.NoticeAdapter).getItems().map { it.content })
    }
}
