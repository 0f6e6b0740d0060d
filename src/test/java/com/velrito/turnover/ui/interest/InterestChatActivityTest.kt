package com.velrito.turnover.ui.interest

import android.view.View
import android.widget.EditText
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.Peer
import com.velrito.turnover.manager.circle.launched
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.interestManager
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.model.interest.InterestModel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InterestChatActivityTest {
    @Test
    fun textSentInAHoleIsAcceptedByTheServer() {
        TestServer.signIn(Peer().phone)
        var hole: InterestModel? = null
        interestManager.createInterest("吉他社") { _, h, _ -> hole = h }
        waitFor { hole != null }
        val a = launched<InterestChatActivity> { InterestChatActivity.launch(it, hole!!.id) }
        a.findViewById<EditText>(R.id.field).setText("有人吗")
        a.findViewById<View>(R.id.send).performClick()
        val session = sessionManager.getSession(hole!!.id, 2)!!
        waitFor { messageManager.getMessages(session).any { it.content == "有人吗" && it.status == 2 } }
    }
}
