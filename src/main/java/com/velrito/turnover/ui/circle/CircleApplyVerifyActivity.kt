/*
 * Collects an application message for one circle and submits it, reporting success to the caller
 * through RESULT_OK. It is only launched for a result, with the circle id in the intent, and the
 * id is saved in the bundle again so it survives recreation. onCreate wires the send button, a
 * live length counter and a prefilled greeting. sendApply then reloads the circle and passes the
 * message to applyToJoinCircle.
 */
package com.velrito.turnover.ui.circle

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.common.impl.SimpleTextWatcher
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.widget.TitleBar
import com.velrito.turnover.widget.TurnoverButton
import android.app.Activity

class CircleApplyVerifyActivity : BaseActivity() {

    companion object {

        /**
         * Takes an Activity rather than a Context because startActivityForResult is needed for the
         * caller's onActivityResult to see the outcome.
         */
        fun launch(context: Activity, circleId: String, requestCode: Int) {
            val intent = Intent(context, CircleApplyVerifyActivity::class.java)
            intent.putExtra(EXTRA_CIRCLE_ID, circleId)
            context.startActivityForResult(intent, requestCode)
        }

        private const val EXTRA_CIRCLE_ID = "extra_circle_id"
    }

    private var circleId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_circle_apply_verify)

        this.circleId = if (savedInstanceState != null) savedInstanceState.getString(EXTRA_CIRCLE_ID) else intent.getStringExtra(EXTRA_CIRCLE_ID)

        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener {
            finish()
        }
        findViewById<TurnoverButton>(R.id.btn_send).setOnClickListener {
            // Send does nothing when no id was supplied.
            circleId?.let {
                sendApply(it)
            }
        }
        // The watcher is attached before the text is prefilled below, so the counter already
        // reflects the greeting when the screen first shows.
        findViewById<EditText>(R.id.content).addTextChangedListener(object : SimpleTextWatcher() {

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Shows the current length over 100; for example, "我是" plus a three-character name
                // gives 5/100.
                findViewById<TextView>(R.id.count).setText("${s?.length ?: 0}/100")
            }
        })
        // Falls back to "..." when no account or name is available.
        findViewById<EditText>(R.id.content).setText("我是${accountManager.currentAccount?.info?.name ?: "..."}")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(EXTRA_CIRCLE_ID, circleId)
    }

    private fun sendApply(circleId: String) {
        showLoading()
        // The circle is fetched again so that applyToJoinCircle receives a full model rather than
        // just the id.
        circleManager.getCircle(circleId, false) { model ->
            if (model != null) {
                circleManager.applyToJoinCircle(model, findViewById<EditText>(R.id.content).text?.toString()) { code, reason ->
                    dismissLoading()
                    // Any non-negative code counts as sent, so both 0 and 1 finish with RESULT_OK.
                    if (code >= 0) {
                        toast("发送成功")
                        setResult(Activity.RESULT_OK)
                        finish()
                    } else {
                        toast(reason ?: "发送失败")
                    }
                }
            } else {
                // This branch never reaches the inner callback, so the loading indicator has to be
                // dismissed here.
                dismissLoading()
                toast("群组不存在")
            }
        }
    }

}
