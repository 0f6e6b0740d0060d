/*
 * Creates a hole twice under the same name through CreateHoleActivity. The first attempt finishes
 * the activity and yields a local interest, a session of type 2 and a server record naming the
 * signed-in user as creator. The second is refused with a toast, and the activity stays open.
 */
package com.velrito.turnover.ui.messaging.hole

import android.view.View
import android.widget.EditText
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.interestManager
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.Peer
import com.velrito.turnover.manager.circle.launched
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CreateHoleActivityTest {
    @Test
    fun holeIsCreatedWithItsSessionAndATakenNameIsRefused() {
        val me = TestServer.signIn(Peer().phone)
        fun create() = launched<CreateHoleActivity> { CreateHoleActivity.launch(it, CreateHoleActivity.TAG_CREATE_HOLE) }.apply {
            findViewById<EditText>(R.id.et_hole).setText("猫咪")
            findViewById<View>(R.id.btn_create).performClick()
        }
        val a = create()
        waitFor { a.isFinishing }
        // single fails if zero or several interests carry the name, so it also catches a duplicate
        // local entry.
        val hole = interestManager.getAllInterests().single { it.name == "猫咪" }
        assertNotNull(sessionManager.getSession(hole.id, 2))
        assertEquals(me, Peer().call("GET", "/hole/search-by-id/${hole.id}").asJsonObject["creator"].asString)
        val b = create()
        // The refusal is detected by the toast text, and assertFalse confirms the second activity
        // did not finish.
        waitFor { ShadowToast.getTextOfLatestToast()?.contains("已经有人居住") == true }
        assertFalse(b.isFinishing)
    }
}
