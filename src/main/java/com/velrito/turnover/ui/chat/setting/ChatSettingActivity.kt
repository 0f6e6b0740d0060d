/*
 * Shows chat settings for one session and one peer, whose ids arrive as Intent extras. onCreate
 * reads both ids and sets two SlideButton switches from pushBlocker's stored state. It then wires
 * each switch to an asynchronous block or unblock call, and a failed call flips the switch back
 * without firing its listener again. Taps on history, clear and delete go through onClick, and
 * clear and delete first ask for confirmation in a CustomDialog. Deleting the friend closes the
 * screen only when friendManager reports success.
 */
package com.velrito.turnover.ui.chat.setting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.repeatClickLock
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.manager.account.pushBlocker
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.chat.ChatHistoryActivity
import com.velrito.turnover.ui.chat.ChatHistoryMediaActivity
import com.velrito.turnover.ui.dialog.CustomDialog
import com.velrito.turnover.ui.world.OtherWorldActivity
import com.velrito.turnover.widget.SlideButton
import com.velrito.turnover.widget.TitleBar
import com.velrito.turnover.widget.TurnoverButton
import kotlinx.android.synthetic.main.activity_chat_setting.*

class ChatSettingActivity : BaseActivity(), View.OnClickListener {

    companion object {

        /**
         * Both ids travel as Intent extras under the private keys below, so callers must start
         * this screen through launch for onCreate to find them.
         */
        fun launch(context: Context, sessionId: String, targetId: String) {
            val intent = Intent(context, ChatSettingActivity::class.java)
            intent.putExtra(TAG_SESSION_ID, sessionId)
            intent.putExtra(TAG_TARGET_ID, targetId)
            context.startActivity(intent)
        }

        private const val TAG_SESSION_ID = "TAG_SESSION_ID"
        private const val TAG_TARGET_ID = "TAG_TARGET_ID"
    }

    // Set in onCreate; because they are lateinit, reading either one before onCreate runs throws.
    private lateinit var sessionId: String
    private lateinit var targetId: String

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(TAG_TARGET_ID, targetId)
        outState.putString(TAG_SESSION_ID, sessionId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_setting)
        // A missing extra becomes an empty string rather than null, so later manager calls receive
        // "" instead of failing here.
        targetId = intent.getStringExtra(TAG_TARGET_ID) ?: ""
        sessionId = intent.getStringExtra(TAG_SESSION_ID) ?: ""
        title_bar.setLeftClickListener(View.OnClickListener { finish() })
        check.setOnClickListener {
            it.repeatClickLock()
            OtherWorldActivity.launch(this, targetId)
        }
        // The stored state is applied before any listener is attached, so this first setChecked
        // cannot send a block or unblock request.
        disturb_switch.setChecked(pushBlocker.isBlockedPush(sessionId))
        disturb_switch.setOnCheckedChangeListener(object : SlideButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: SlideButton, isChecked: Boolean) {
                if (isChecked) {
                    showLoading()
                    // The switch has already moved when this request starts. On success nothing
                    // more happens, and on failure the callback moves it back.
                    pushBlocker.blockSessionPush(sessionId) { success, message ->
                        dismissLoading()
                        if (!success) {
                            // The listener is detached before reverting so that setChecked(false)
                            // does not call onCheckedChanged and send an unblock request. Here
                            // `this` is the anonymous listener object, so it is attached again
                            // afterwards. Example: the user turns the switch on, the block fails,
                            // and the switch returns to off with no second request.
                            disturb_switch.setOnCheckedChangeListener(null)
                            disturb_switch.setChecked(false)
                            disturb_switch.setOnCheckedChangeListener(this)
                            // Shows the message from the callback when there is one, otherwise a
                            // fixed fallback text.
                            toast(message ?: "操作失败")
                        }
                    }
                } else {
                    showLoading()
                    pushBlocker.unblockSessionPush(sessionId) { success, message ->
                        dismissLoading()
                        if (!success) {
                            disturb_switch.setOnCheckedChangeListener(null)
                            disturb_switch.setChecked(true)
                            disturb_switch.setOnCheckedChangeListener(this)
                            toast(message ?: "操作失败")
                        }
                    }
                }

            }
        })
        // Uses the same pattern as the disturb switch, but it blocks or unblocks the session's
        // messages instead of its push notifications.
        shield_switch.setChecked(pushBlocker.isBlockedMessage(sessionId))
        shield_switch.setOnCheckedChangeListener(object : SlideButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: SlideButton, isChecked: Boolean) {
                if (isChecked) {
                    showLoading()
                    pushBlocker.blockSessionMessage(sessionId) { success, message ->
                        dismissLoading()
                        if (!success) {
                            shield_switch.setOnCheckedChangeListener(null)
                            shield_switch.setChecked(false)
                            shield_switch.setOnCheckedChangeListener(this)
                            toast(message ?: "操作失败")
                        }
                    }
                } else {
                    showLoading()
                    pushBlocker.unblockSessionMessage(sessionId) { success, message ->
                        dismissLoading()
                        if (!success) {
                            // Mirrors the revert above: a failed unblock puts the switch back on
                            // without firing onCheckedChanged.
                            shield_switch.setOnCheckedChangeListener(null)
                            shield_switch.setChecked(true)
                            shield_switch.setOnCheckedChangeListener(this)
                            toast(message ?: "操作失败")
                        }
                    }
                }
            }
        })
        // Only these three views are routed to onClick.
        history.setOnClickListener(this)
        clear.setOnClickListener(this)
        btn_delete.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.media -> {
                ChatHistoryMediaActivity.launch(this, sessionId)
            }
            R.id.history -> {
                ChatHistoryActivity.launch(this, sessionId)
            }
            R.id.btn_delete -> {
                // deleteFriend runs only from the dialog's confirm button; cancel just closes the
                // dialog.
                CustomDialog(this)
                        .setTitle("提示")
                        .setMessage("确定删除该好友？")
                        .setConfirmListener("确定") {
                            deleteFriend()
                        }
                        .setCancelListener("取消")
                        .show()
            }
            R.id.clear -> {
                CustomDialog(this)
                        .setTitle("提示")
                        .setMessage("确定清除聊天记录？")
                        .setConfirmListener("确定") {
                            // The session is looked up when the user confirms. If none exists for
                            // this id, nothing is cleared and no toast appears.
                            val session = sessionManager.getSession(sessionId)
                            if (session != null) {
                                sessionManager.cleanSessionHistory(session) {
                                    toast("聊天数据已清除")
                                }
                            }
                        }
                        .setCancelListener("取消")
                        .show()
            }
            else -> {
            }
        }
    }

    private fun deleteFriend() {
        showLoading()
        // The loading overlay stays up until the callback. Success shows a toast and finishes the
        // activity, while failure keeps the screen open and shows the message.
        friendManager.deleteFriend(targetId) { success, message ->
            dismissLoading()
            if (success) {
                toast("已删除")
                finish()
            } else {
                toast(message ?: "操作失败")
            }
        }
    }
}
