/*
 * Shows the option screen for another user: report, add or remove friend, QR code, open chat, a
 * message-blocking switch and a switch bound to the friend's canSeeMe flag. The user id comes in
 * through launch, and every lookup is keyed by it. initView wires the listeners and sets the
 * switches from current session and friend data, then initData adapts the friend label and the
 * title. Each switch change calls a manager asynchronously behind a loading indicator, and puts
 * the switch back if the call fails.
 */
package com.velrito.turnover.ui.world

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.velrito.turnover.R
import com.velrito.turnover.common.extension.checkAuth
import com.velrito.turnover.common.extension.repeatClickLock
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.manager.account.pushBlocker
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.manager.account.updateVisionAuth
import com.velrito.turnover.model.canSeeMe
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.capture.qrcode.MyQrcodeActivity
import com.velrito.turnover.ui.chat.ChatActivity
import com.velrito.turnover.ui.dialog.CustomDialog
import com.velrito.turnover.ui.vision.ReportActivity
import com.velrito.turnover.widget.SlideButton
import com.velrito.turnover.widget.TitleBar

class OtherOptionActivity: BaseActivity(),
    SlideButton.OnCheckedChangeListener, View.OnClickListener {

    companion object {
        private const val TAG_USER = "TAG_USER"
        /**
         * Passes the user id as the only extra, and onCreate reads it back under the same key.
         */
        fun launch(context: Context, user: String) {
            val intent = Intent(context, OtherOptionActivity::class.java)
            intent.putExtra(TAG_USER, user)
            context.startActivity(intent)
        }
    }

    /**
     * Evaluated once on first access and cached for the activity's life. Every handler sees the
     * same answer even if friendManager changes later, and the session type 0 or 3 follows from
     * it.
     */
    private val isMyFriend by lazy { friendManager.isMyFriend(user) }

    /**
     * Stays empty until onCreate assigns it, so isMyFriend must not be read before then or it
     * would cache a result for an empty id.
     */
    var user: String = ""

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(TAG_USER, user)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_other_option)
        // The intent extra wins over saved state, and with neither, user stays empty.
        user = intent.getStringExtra(TAG_USER) ?:
                savedInstanceState?.getString(TAG_USER) ?: ""

        initView()
        initData()
    }

    private fun initView() {
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener { finish() }
        findViewById<TextView>(R.id.tv_Complaint).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_friend).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_qr_code).setOnClickListener {
            it.repeatClickLock()
            MyQrcodeActivity.launch(this, "TAG_TYPE_USER", user)
        }
        findViewById<TextView>(R.id.tv_visit).setOnClickListener {
            // checkAuth gates chat; friends open type 0 and others type 3, the same type used for
            // the session lookups below.
            if (!checkAuth()) return@setOnClickListener
            ChatActivity.launch(this, user, type = if (isMyFriend) 0 else 3)
        }
        findViewById<SlideButton>(R.id.disturb_switch).setOnCheckedChangeListener(this)
        findViewById<SlideButton>(R.id.check_world_switch).setOnCheckedChangeListener(this)

        // The switches only reflect stored state when a session exists for this user and type;
        // otherwise they keep their layout defaults.
        sessionManager.getSession(user, if (isMyFriend) 0 else 3)?.run {
            findViewById<SlideButton>(R.id.disturb_switch).setChecked(pushBlocker.isBlockedMessage(id))
            val friend = friendManager.getFriend(user)
            findViewById<SlideButton>(R.id.check_world_switch).setChecked(friend.canSeeMe)
        }

    }

    private fun initData() {
        val layoutCheckWorld = findViewById<ConstraintLayout>(R.id.layout_check_world)
        // Friends get a selected remove-friend label and a visible switch row. Others get an
        // unselected add-friend label, and the row is hidden.
        if (isMyFriend) {
            findViewById<TextView>(R.id.tv_friend).run {
                text = "解除好友"
                isSelected = true
            }
            layoutCheckWorld.visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tv_friend).run {
                isSelected = false
                text = "加好友"
            }
            layoutCheckWorld.visibility = View.GONE
        }
        val friend = friendManager.getFriend(user)
        findViewById<TitleBar>(R.id.title_bar).setTitleText(friend.info.name)
    }

    override fun onClick(v: View?) {
        // Locks against rapid repeat taps before dispatching, for both the report and the friend
        // action.
        v?.repeatClickLock()
        when (v?.id) {
            R.id.tv_Complaint -> {
                ReportActivity.launch(this, user, 0)
            }
            R.id.tv_friend -> {
                // Removal asks for confirmation first. On success the activity finishes; on
                // failure it shows the returned message or a generic text.
                if (isMyFriend) {
                    CustomDialog(this)
                        .setTitle("提示")
                        .setMessage("是否解除好友？")
                        .setConfirmListener("确定") {
                            showLoading()
                            friendManager.deleteFriend(user) { result, msg ->
                                dismissLoading()
                                if (result) {
                                    toast("删除好友成功")
                                    finish()
                                } else {
                                    toast(msg ?: "操作失败")
                                }
                            }
                        }
                        .setCancelListener("取消")
                        .show()
                } else {
                    // Non-friends are sent to chat with makeFriend set.
                    ChatActivity.launch(this, user, type = 3, makeFriend = true)
                }
            }
        }
    }

    override fun onCheckedChanged(button: SlideButton, isChecked: Boolean) {
        when (button?.id) {
            R.id.disturb_switch -> {
                // Blocking works on the session id, so the toggle sends nothing when no session
                // exists for this user.
                sessionManager.getSession(user, if (isMyFriend) 0 else 3)?.run {
                    if (isChecked) {
                        showLoading()
                        pushBlocker.blockSessionMessage(id) { result, msg ->
                            dismissLoading()
                            if (!result) {
                                // On failure the switch is reset with its listener detached, so
                                // the revert cannot reach onCheckedChanged and send another
                                // request; the listener is reattached afterwards.
                                findViewById<SlideButton>(R.id.disturb_switch).setOnCheckedChangeListener(null)
                                findViewById<SlideButton>(R.id.disturb_switch).setChecked(false)
                                findViewById<SlideButton>(R.id.disturb_switch).setOnCheckedChangeListener(this@OtherOptionActivity)
                                toast(msg ?: "操作失败")
                            }
                        }
                    } else {
                        showLoading()
                        pushBlocker.unblockSessionMessage(id) { result, msg ->
                            dismissLoading()
                            if (!result) {
                                findViewById<SlideButton>(R.id.disturb_switch).setOnCheckedChangeListener(null)
                                findViewById<SlideButton>(R.id.disturb_switch).setChecked(true)
                                findViewById<SlideButton>(R.id.disturb_switch).setOnCheckedChangeListener(this@OtherOptionActivity)
                                toast(msg ?: "操作失败")
                            }
                        }
                    }
                }
            }
            R.id.check_world_switch -> {
                showLoading()
                // Sends the new flag for this one user. A failure restores !isChecked, the value
                // before the tap, with the same detach-and-reattach step.
                accountManager.updateVisionAuth(isChecked, listOf(user)) { result, msg ->
                    dismissLoading()
                    if (!result) {
                        findViewById<SlideButton>(R.id.check_world_switch).setOnCheckedChangeListener(null)
                        findViewById<SlideButton>(R.id.check_world_switch).setChecked(!isChecked)
                        findViewById<SlideButton>(R.id.check_world_switch).setOnCheckedChangeListener(this@OtherOptionActivity)
                        toast(msg ?: "操作失败")
                    }
                }
            }
        }
    }
}
