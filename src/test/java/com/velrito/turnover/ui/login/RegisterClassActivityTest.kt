/*
 * Seeds a class at a school through the server, then fills the class setup form by answering each
 * picker's result. It picks the first class found and presses next. The screen must then finish
 * into LoginFinishActivity with hasClass now true, where it was false before.
 */
package com.velrito.turnover.ui.login

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.Peer
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.model.account.SchoolModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RegisterClassActivityTest {
    @Test
    fun studentPicksSchoolFindsClassAndAppliesToJoin() {
        Peer().call("POST", "/class/new", """{"name":"计科一班","about":{"schoolCode":"10001","schoolName":"北京大学","faculty":"计算机学院","grade":"2020级"}}""")
        TestServer.signIn()
        assertEquals(false, accountManager.hasClass)
        val act = Robolectric.buildActivity(RegisterClassActivity::class.java).setup().get()
        val school = SchoolModel().apply { code = "10001"; name = "北京大学"; province = "北京市"; city = "北京市" }
        // Each field starts a picker activity that never runs. The test answers it with RESULT_OK
        // and the value under extra_selected_value: a String for most fields and a SchoolModel for
        // the school, in the order education, area, school, grade, college.
        listOf(R.id.tv_education to "大学生", R.id.tv_area to "北京市", R.id.tv_school to school, R.id.tv_grade to "2020级", R.id.tv_college to "计算机学院").forEach { (v, value) ->
            act.findViewById<android.view.View>(v).performClick()
            val data = Intent().apply { if (value is String) putExtra("extra_selected_value", value) else putExtra("extra_selected_value", value as SchoolModel) }
            shadowOf(act).receiveResult(shadowOf(act).nextStartedActivity, Activity.RESULT_OK, data)
        }
        val list = act.findViewById<RecyclerView>(R.id.class_list)
        waitFor { list.adapter!!.itemCount > 0 }
        // measure(0, 0) passes unspecified specs, and the 1000 by 2000 layout makes the first row
        // exist as a child that can be clicked.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        list.getChildAt(0).performClick()
        assertEquals("计科一班", act.findViewById<EditText>(R.id.et_class).text.toString())
        assertTrue(act.findViewById<android.view.View>(R.id.btn_next).isEnabled)
        act.findViewById<android.view.View>(R.id.btn_next).performClick()
        waitFor { act.isFinishing }
        assertEquals(LoginFinishActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        assertTrue(accountManager.hasClass)
    }
}
