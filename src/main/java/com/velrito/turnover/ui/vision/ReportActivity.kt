/*
 * Shows a report screen for a target and its type, then passes the tapped reason to
 * ReportEditActivity as a request for a result. When that result comes back OK under
 * REQUEST_CODE_FINISH, this screen closes as well.
 */
package com.velrito.turnover.ui.vision

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.velrito.turnover.R
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.widget.TitleBar

class ReportActivity : BaseActivity() {

    companion object {
        private const val REQUEST_CODE_FINISH = 100

        private const val EXTRA_TARGET = "extra_target"
        private const val EXTRA_TARGET_TYPE = "extra_target_type"

        /**
         * doComplaint reads both extras back, using an empty target and type 0 if they are
         * missing.
         */
        fun launch(context: Context, target: String, targetType: Int) {
            val intent = Intent(context, ReportActivity::class.java).apply {
                putExtra(EXTRA_TARGET, target)
                putExtra(EXTRA_TARGET_TYPE, targetType)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)

        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener(View.OnClickListener { finish() })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from the edit screen closes this one, so a cancel lets the user pick
        // another reason.
        if (requestCode == REQUEST_CODE_FINISH && resultCode == Activity.RESULT_OK) {
            finish()
        }
    }

    fun doComplaint(v: View) {
        val target = intent.getStringExtra(EXTRA_TARGET) ?: ""
        val targetType = intent.getIntExtra(EXTRA_TARGET_TYPE, 0)
        // The report reason is stored in the clicked view's tag
        val source = v.tag.toString().toInt()

        // REQUEST_CODE_FINISH routes the edit screen's result back to onActivityResult.
        ReportEditActivity.launch(this, target, targetType, source, REQUEST_CODE_FINISH)
    }
}
