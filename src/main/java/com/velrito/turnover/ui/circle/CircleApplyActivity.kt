/*
 * Shows a circle's avatar, name and member count and lets the user join it, either directly or
 * through CircleApplyVerifyActivity. The circle id arrives in the launching intent and is kept in
 * the saved-state bundle under the same key, so onCreate can reload the circle after recreation.
 * Joining goes through join, whose result code decides between finishing, showing an error or
 * opening the verify screen for a result. onActivityResult then closes this screen once that
 * verify screen reports success.
 */
package com.velrito.turnover.ui.circle

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.loadImageForAvatar
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.model.all
import com.velrito.turnover.model.isClass
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.widget.AvatarView
import com.velrito.turnover.widget.TitleBar
import com.velrito.turnover.widget.TurnoverButton
import com.velrito.turnover.widget.TurnoverTextView

class CircleApplyActivity : BaseActivity() {

    companion object {

        /**
         * Request code passed to the verify screen; onActivityResult only reacts to results
         * carrying it.
         */
        private const val REQUEST_CODE_APPLY = 888

        /**
         * Starts the screen without expecting a result; circleId is the only input needed to load
         * the circle.
         */
        fun launch(context: Context, circleId: String) {
            val intent = Intent(context, CircleApplyActivity::class.java)
            intent.putExtra(EXTRA_CIRCLE_ID, circleId)
            context.startActivity(intent)
        }

        private const val EXTRA_CIRCLE_ID = "extra_circle_id"
    }

    private var circleId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_circle_apply)

        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener {
            finish()
        }

        // After recreation the id comes from the bundle written by onSaveInstanceState, otherwise
        // from the launch intent; if both give null, nothing is loaded and the page stays empty.
        val savedId = if (savedInstanceState != null) savedInstanceState.getString(EXTRA_CIRCLE_ID) else intent.getStringExtra(EXTRA_CIRCLE_ID)
        this.circleId = savedId
        val circleId = this.circleId
        if (circleId != null) {
            showLoading()
            // The callback dismisses the loading indicator first, so it closes whether or not the
            // circle was found.
            circleManager.getCircle(circleId, false) { model ->
                dismissLoading()
                if (model != null) {
                    findViewById<AvatarView>(R.id.avatar).loadImageForAvatar(model.avatar)
                    findViewById<TextView>(R.id.name).text = model.name
                    // The count is the size of the model's all collection followed by the unit 人.
                    findViewById<TurnoverTextView>(R.id.count).setText(model.all.size.toString() + "人")
                    // A joinType of 0 labels the button as an application; any other value first
                    // sets the button's tag to 0 and then labels it as a plain join.
                    findViewById<TurnoverButton>(R.id.btn_join).setText(
                        if (model.joinType == 0) "申请加入群组" else findViewById<TurnoverButton>(R.id.btn_join).setTag(0).run {
                            "加入群组"
                        }
                    )
                    findViewById<TurnoverButton>(R.id.btn_join).setOnClickListener {
                        // joinType 0 skips join and opens the verify screen straight away, so the
                        // application message is entered before any request is sent.
                        if (model.joinType == 0) {
                            CircleApplyVerifyActivity.launch(this@CircleApplyActivity, model.id, REQUEST_CODE_APPLY)
                        } else {
                            join(model)
                        }
                    }
                } else {
                    // A null model means the circle could not be found, so the screen tells the
                    // user and closes.
                    toast("群组不存在")
                    this@CircleApplyActivity.finish()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A successful application on the verify screen also closes this screen, which returns the
        // user to whatever launched it.
        if (requestCode == REQUEST_CODE_APPLY && resultCode == Activity.RESULT_OK) {
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(EXTRA_CIRCLE_ID, circleId)
    }

    fun join(circle: CircleModel) {
        // For class circles, a student of the current account whose classId equals the circle id
        // means an application already exists, so no request is sent.
        if (circle.isClass()) {
            val info = accountManager.currentAccount?.info
            if (info?.students?.any { it.classId == circle.id } == true) {
                toast("你已经申请过这个班级了")
                return
            }
        }
        showLoading()
        // A null message is sent here; only the verify screen supplies one.
        circleManager.applyToJoinCircle(circle, null) { code, reason ->
            dismissLoading()

            // -1: failed, 0: joined, 1: verification required
            when (code) {

                -1 -> {
                    // Shows the reason when one is given, otherwise a generic failure message;
                    // codes other than -1, 0 or 1 only dismiss the loading indicator.
                    toast(reason ?: "加入群组失败")
                }
                0 -> {
                    toast("加入群组成功")
                    finish()
                }
                1 -> {
                    // Code 1 means the circle needs verification, so the same verify flow as
                    // joinType 0 is opened for a result.
                    CircleApplyVerifyActivity.launch(this@CircleApplyActivity, circle.id, REQUEST_CODE_APPLY)
                }
            }
        }
    }

}
