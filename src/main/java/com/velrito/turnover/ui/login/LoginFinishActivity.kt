/*
 * Shows a registration-complete screen: opening it records a completion event, and tapping finish
 * opens the main screen and closes this one.
 */
package com.velrito.turnover.ui.login

import android.content.Intent
import android.os.Bundle

import com.velrito.thirdparty.umeng.umengAgent
import com.velrito.turnover.R
import com.velrito.turnover.ui.MainActivity
import com.velrito.turnover.ui.basic.BaseActivity

import kotlinx.android.synthetic.main.activity_login_finish.*

class LoginFinishActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_finish)
        btn_finish.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
        umengAgent.onEvent(this,"pv_reg_num","注册完成人数")
    }
}
