/*
 * Renames a group and checks how the name is cleaned. The screen opens with the old name. Input
 * with outer spaces and an inner line break is saved as the two characters joined by one space,
 * both on the server and in the local circle.
 */
package com.velrito.turnover.ui.chat.group_setting

import android.view.View
import android.widget.EditText
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.Peer
import com.velrito.turnover.manager.circle.launched
import com.velrito.turnover.model.CircleModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GroupEditNameActivityTest {
    @Test
    fun newNameIsTrimmedAndSavedOnServerAndLocally() {
        TestServer.signIn(Peer().phone)
        var circle: CircleModel? = null
        circleManager.createCircle("旧名", null) { _, c, _ -> circle = c }
        waitFor { circle != null }
        val id = circle!!.id
        val a = launched<GroupEditNameActivity> { GroupEditNameActivity.launch(it, id) }
        assertEquals("旧名", a.findViewById<EditText>(R.id.name).text.toString())
        // For example, " 新\n名 " must become "新 名": the ends are trimmed and the newline turns into
        // a space.
        a.findViewById<EditText>(R.id.name).setText(" 新\n名 ")
        a.findViewById<View>(R.id.confirm).performClick()
        waitFor { a.isFinishing }
        assertEquals("新 名", Peer().circle(id)["name"].asString)
        assertEquals("新 名", circleManager.getCircle(id)!!.name)
    }
}
