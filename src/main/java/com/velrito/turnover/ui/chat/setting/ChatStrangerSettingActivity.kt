/*
 * Shows the settings screen for one stranger chat session, whose id arrives through the launch
 * intent. onCreate looks up the session with sessionManager, sets both switches from pushBlocker's
 * current state, and only then attaches the listeners. Buttons open the other user's page, or ask
 * for confirmation before clearing history or revoking all messages. Each switch toggle calls the
 * matching pushBlocker block or unblock method behind a loading indicator, and turns the switch
 * back if the call fails.
 */
package com.velrito.turnover.ui.chat.setting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.manager.account.pushBlocker
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.manager.chat.ChatType
import com.velrito.turnover.model.SessionModel
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.dialog.CustomDialog
import com.velrito.turnover.ui.world.OtherWorldActivity
import com.velrito.turnover.widget.SlideButton
import kotlinx.android.synthetic.main.activity_chat_stranger_setting.*

class ChatStrangerSettingActivity : BaseActivity(), SlideButton.OnCheckedChangeListener, View.OnClickListener {

    // Stays "" when neither the intent nor the saved state supplies TAG_ID.
    var id: String = ""
    // Null when sessionManager has no STRANGER session for id. In that case the clear, revoke and
    // both switch handlers do nothing, and the switches keep their layout defaults.
    var sessionModel: SessionModel? = null

    companion object {
        private const val TAG_ID = "tag_id"

        /**
         * Sets the TAG_ID extra that onCreate reads first.
         */
        fun launch(context: Context, id: String) {
            val intent = Intent(context, ChatStrangerSettingActivity::class.java)
                .apply { putExtra(TAG_ID, id) }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_stranger_setting)
        // The intent extra wins over the saved bundle. The empty string is the last fallback.
        id = intent.getStringExtra(TAG_ID) ?: savedInstanceState?.getString(TAG_ID) ?: ""
        // The switches are set here, before their listeners are attached below, so this initial
        // state does not reach onCheckedChanged and starts no block or unblock calls.
        sessionModel = sessionManager.getSession(id, ChatType.STRANGER)?.also {
            disturb_switch.setChecked(pushBlocker.isBlockedPush(it.id))
            shield_switch.setChecked(pushBlocker.isBlockedMessage(it.id))
        }
        title_bar.setLeftClickListener { finish() }
        check.setOnClickListener(this)
        clear.setOnClickListener(this)
        recall.setOnClickListener(this)
        disturb_switch.setOnCheckedChangeListener(this)
        shield_switch.setOnCheckedChangeListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.check -> {
                // Uses the raw id, so this button works even when sessionModel is null.
                OtherWorldActivity.launch(this, id)
            }
            R.id.clear -> {
                CustomDialog(this)
                    .setTitle("提示")
                    .setMessage("是否清除聊天记录？")
                    .setConfirmListener("清除") {
                        // Runs only after the user confirms. The toast comes from the completion
                        // callback, not right after the call.
                        sessionModel?.let {
                            sessionManager.cleanSessionHistory(it) {
                                toast("聊天数据已清除")
                            }
                        }
                    }
                    .setCancelListener("取消")
                    .show()
            }
            R.id.recall -> {
                CustomDialog(this)
                    .setTitle("提示")
                    .setMessage("是否撤回全部消息？")
                    .setConfirmListener("撤回") {
                        sessionModel?.let {
                            // The callback's success flag picks the toast text.
                            messageManager.revokeAllMessage(it) { success ->
                                toast(if (success) "撤回成功" else "操作失败")
                            }
                        }
                    }
                    .setCancelListener("取消")
                    .show()
            }
        }
    }

    override fun onCheckedChanged(button: SlideButton, isChecked: Boolean) {
        when (button?.id) {
            R.id.disturb_switch -> {
                sessionModel?.let {
                    if (isChecked) {
                        // Loading stays visible until the asynchronous callback runs, and is
                        // dismissed on both success and failure.
                        showLoading()
                        pushBlocker.blockSessionPush(it.id) { isSuccess, msg ->
                            dismissLoading()
                            if (!isSuccess) {
                                // Revert the switch without triggering this listener again
                                disturb_switch.setOnCheckedChangeListener(null)
                                disturb_switch.setChecked(false)
                                disturb_switch.setOnCheckedChangeListener(this)
                                // A null message from pushBlocker falls back to the generic
                                // failure text.
                                toast(msg ?: "操作失败")
                            }
                        }
                    } else {
                        showLoading()
                        pushBlocker.unblockSessionPush(it.id) { isSuccess, msg ->
                            dismissLoading()
                            if (!isSuccess) {
                                // The value is the reverse of the one above. The user turned the
                                // switch off, the unblock failed, so the switch goes back to
                                // checked. The listener is detached so the rollback does not start
                                // another request.
                                disturb_switch.setOnCheckedChangeListener(null)
                                disturb_switch.setChecked(true)
                                disturb_switch.setOnCheckedChangeListener(this)
                                toast(msg ?: "操作失败")
                            }
                        }
                    }
                }
            }
            // Mirrors the disturb switch, but calls the message-blocking pair instead of the
            // push-blocking pair.
            R.id.shield_switch -> {
                sessionModel?.let {
                    if (isChecked) {
                        showLoading()
                        pushBlocker.blockSessionMessage(it.id) { isSuccess, msg ->
                            dismissLoading()
                            if (!isSuccess) {
                                // The failed block rolls the switch back to unchecked without
                                // firing this handler again.
                                shield_switch.setOnCheckedChangeListener(null)
                                shield_switch.setChecked(false)
                                shield_switch.setOnCheckedChangeListener(this)
                                toast(msg ?: "操作失败")
                            }
                        }
                    } else {
                        showLoading()
                        pushBlocker.unblockSessionMessage(it.id) { isSuccess, msg ->
                            dismissLoading()
                            if (!isSuccess) {
                                // The failed unblock restores the checked state, again with the
                                // listener detached during setChecked.
                                shield_switch.setOnCheckedChangeListener(null)
                                shield_switch.setChecked(true)
                                shield_switch.setOnCheckedChangeListener(this)
                                toast(msg ?: "操作失败")
                            }
                        }
                    }
                }
            }
        }
    }

}
