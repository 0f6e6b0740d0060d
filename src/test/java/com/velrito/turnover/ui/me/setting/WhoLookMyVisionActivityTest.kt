/*
 * Checks that removing a viewer changes who may see my visions. Two peers are set as allowed
 * viewers through updateVisionAuth before the screen opens, and the list then holds three rows.
 * Tapping remove on the third row opens a selection screen, where the first row is picked and
 * confirmed. That result is fed back to the list screen, which must then drop to two rows while
 * the server keeps only the second peer.
 */
package com.velrito.turnover.ui.me.setting

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.updateVisionAuth
import com.velrito.turnover.model.account.AccountModel
import com.velrito.turnover.network.http.ApiHelper
import com.velrito.turnover.network.http.getAccountInfo
import com.velrito.turnover.Peer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WhoLookMyVisionActivityTest {
    @Test
    fun removingAViewerTakesThemOffMyVisibleList() {
        // The peers are created before sign-in so their phones exist when they are granted access.
        val a = Peer().phone
        val b = Peer().phone
        TestServer.signIn()
        var ok: Boolean? = null
        // The wait ends on either outcome, so a failed update only shows up later as a wrong row
        // count or server list.
        accountManager.updateVisionAuth(true, listOf(a, b)) { s, _ -> ok = s }
        waitFor { ok != null }
        val act = Robolectric.buildActivity(WhoLookMyVisionActivity::class.java).setup().get()
        val list = act.findViewById<RecyclerView>(R.id.member_list)
        // There are three rows for two viewers, so the list holds one row besides them.
        assertEquals(3, list.adapter!!.itemCount)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        list.getChildAt(2).findViewById<android.view.View>(R.id.remove).performClick()
        val toSelect = shadowOf(act).nextStartedActivity
        val select = TestServer.start<SelectLookMyVisionActivity>(toSelect)
        val rows = select.findViewById<RecyclerView>(R.id.member_list)
        rows.measure(0, 0); rows.layout(0, 0, 1000, 2000)
        // The first row of the selection screen is the viewer being removed; the server keeping
        // only b later confirms that it was a.
        rows.getChildAt(0).performClick()
        select.findViewById<android.view.View>(R.id.confirm).performClick()
        // The selection result is delivered to the list screen by hand, under the same intent that
        // started the selection screen.
        shadowOf(act).receiveResult(toSelect, Activity.RESULT_OK, shadowOf(select).resultIntent)
        waitFor { list.adapter!!.itemCount == 2 }
        var server: AccountModel? = null
        ApiHelper.INSTANCE.getAccountInfo { _, m -> server = m }
        waitFor { server != null }
        assertEquals(listOf(b), server!!.info.visible)
    }
}
