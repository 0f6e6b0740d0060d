/*
 * Checks that the select-data screen, opened with data type 5 for a given school, lets a signed-in
 * user add a faculty through the add dialog and then pick it. The picked value must come back as
 * the selected value in the result. The test waits for the first refresh to end before adding, and
 * for the list to fill after the dialog confirms.
 */
package com.velrito.turnover.ui.login

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.model.account.SchoolModel
import kotlinx.android.synthetic.main.activity_register_select_data.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RegisterSelectDataActivityTest {
    @Test
    fun missingFacultyIsAddedThenPicked() {
        TestServer.signIn()
        val school = SchoolModel().apply { code = "10003"; name = "清华大学" }
        val act = TestServer.start<RegisterSelectDataActivity>(Intent(RuntimeEnvironment.getApplication(), RegisterSelectDataActivity::class.java)
            .putExtra("extra_data_type", 5).putExtra("extra_school", school))
        // Waiting here keeps the add from running while the screen's own first load is still in
        // progress.
        waitFor { !act.refresh_layout.isRefreshing }
        act.add.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.et_content).setText("新建院系")
        dialog.findViewById<TextView>(R.id.btn_confirm).performClick()
        waitFor { act.list.adapter!!.itemCount > 0 }
        // Robolectric does not lay out views on its own, so a manual measure and a 1000x2000
        // layout are needed before getChildAt returns a row.
        act.list.measure(0, 0); act.list.layout(0, 0, 1000, 2000)
        act.list.getChildAt(0).performClick()
        // The text of the tapped row comes back in the result intent under this key.
        assertEquals("新建院系", shadowOf(act).resultIntent.getStringExtra("extra_selected_value"))
    }
}
