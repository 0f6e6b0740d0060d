/*
 * Checks the wall. Two posters of different gender each publish an image moment. The signed-in
 * user gains auth by creating a class that one poster approves. The wall then lists both posters,
 * drops to one after the second tag is tapped, and opens the remaining poster's world when that
 * row's image is tapped.
 */
package com.velrito.turnover.ui.wall

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.manager.account.updateMyInfo
import com.velrito.turnover.manager.circle.createClass
import com.velrito.turnover.model.account.StudentInfo
import com.velrito.turnover.ui.MainActivity
import com.velrito.turnover.Peer
import com.velrito.turnover.ui.world.OtherWorldActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WallFragmentTest {
    @Test
    fun wallShowsPostersFiltersByGenderAndOpensPostersWorld() {
        val she = Peer(gender = 2)
        val he = Peer(gender = 1)
        for (p in listOf(she, he)) p.call("POST", "/moment/new", """{"text":"hi","contents":[{"type":1,"image":"http://127.0.0.1:${TestServer.server.port}/filesystem/none"}]}""")
        TestServer.signIn()
        var classId: String? = null
        // The callback runs later, so the class id is stored here and polled for below.
        circleManager.createClass("三班", StudentInfo().apply { schoolCode = "10001"; schoolName = "北京大学" }, "") { _, c, _ -> classId = c?.id }
        waitFor { classId != null }
        he.call("POST", "/admin/approve?target=$classId")
        // Reloads my info after the approval, then polls until hasAuth turns true.
        accountManager.updateMyInfo { }
        waitFor { accountManager.hasAuth }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = main.supportFragmentManager.findFragmentByTag("WallFragment")!!.requireView()
        val wall = view.findViewById<RecyclerView>(R.id.wall_list)
        val tags = view.findViewById<RecyclerView>(R.id.tag_list)
        waitFor { wall.adapter!!.itemCount == 2 }
        // Lays the tag list out at a fixed size so its chips exist as children before getChildAt
        // reads them.
        tags.measure(0, 0); tags.layout(0, 0, 2000, 200)
        tags.getChildAt(1).findViewById<android.view.View>(R.id.textview).performClick()
        waitFor { wall.adapter!!.itemCount == 1 }
        wall.measure(0, 0); wall.layout(0, 0, 1000, 2000)
        // Runs pending main-thread work before the row is clicked.
        shadowOf(Looper.getMainLooper()).idle()
        wall.getChildAt(0).findViewById<android.view.View>(R.id.image).performClick()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(OtherWorldActivity::class.java.name, next.component!!.className)
        // The row left after filtering is expected to be hers.
        assertEquals(she.phone, next.getStringExtra("TAG_USER"))
    }
}
