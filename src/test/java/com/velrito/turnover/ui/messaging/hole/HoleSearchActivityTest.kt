/*
 * Searches holes by typing into the search field and firing the IME search action. Of three holes
 * created by another user, only the two whose names contain the typed text must come back, both in
 * the activity's list and in the first results page.
 */
package com.velrito.turnover.ui.messaging.hole

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.Peer
import com.velrito.turnover.manager.circle.launched
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HoleSearchActivityTest {
    @Test
    fun searchListsMatchingHolesByFuzzyName() {
        TestServer.signIn(Peer().phone)
        val peer = Peer()
        peer.create("hole", "读书会")
        peer.create("hole", "读书角", Peer().phone)
        peer.create("hole", "跑步")
        val a = launched<HoleSearchActivity> { HoleSearchActivity.launch(it) }
        a.findViewById<EditText>(R.id.et_search).apply { setText("读书"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        waitFor { a.list != null }
        // The names are compared as sets, so the order of results does not matter.
        assertEquals(setOf("读书会", "读书角"), a.list!!.map { it.name }.toSet())
        // single fails unless exactly one attached page reports position 0.
        val page0 = a.supportFragmentManager.fragments.filterIsInstance<HoleSearchFragment>().single { it.position == 0 }
        waitFor { page0.adapter.itemCount == 2 }
    }
}
