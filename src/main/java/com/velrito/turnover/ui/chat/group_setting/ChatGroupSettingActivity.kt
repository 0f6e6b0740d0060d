/*
 * Shows and edits the settings of one group chat, which the code calls a circle, and of the
 * session that goes with it. onCreate reads the circle id from the saved state or the launch
 * intent and asks circleManager for the circle. CircleSetupCallback then wires the listeners,
 * builds the member grid and calls setupCircle, so circle, session and adapter are only set once
 * that callback has run. Clicks open other screens or confirm dialogs. Switch toggles send
 * requests and move the switch back on failure. EventBus events either redraw the screen or close
 * it.
 */
package com.velrito.turnover.ui.chat.group_setting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.Group

import com.velrito.turnover.R
import com.velrito.turnover.common.Event
import com.velrito.turnover.common.extension.loadImageForAvatar
import com.velrito.turnover.common.extension.repeatClickLock
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.manager.account.pushBlocker
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.manager.chat.ChatType
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.model.SessionModel
import com.velrito.turnover.model.isClass
import com.velrito.turnover.model.isManager
import com.velrito.turnover.ui.MainActivity
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.capture.qrcode.MyQrcodeActivity
import com.velrito.turnover.ui.chat.ChatForwardActivity
import com.velrito.turnover.ui.chat.ChatHistoryActivity
import com.velrito.turnover.ui.chat.group_setting.adapter.GroupMemberAdapter
import com.velrito.turnover.ui.dialog.CustomDialog
import com.velrito.turnover.widget.AvatarView
import com.velrito.turnover.widget.SlideButton
import com.velrito.turnover.widget.TurnoverButton

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Serves as the click listener and the checked-change listener for the views that
 * CircleSetupCallback wires, and dispatches on the view id.
 */
class ChatGroupSettingActivity : BaseActivity(), View.OnClickListener,
    SlideButton.OnCheckedChangeListener {

    /**
     * Set in setupCircle and read by ClearChatDataCallback when chat history is cleared.
     */
    internal lateinit var session: SessionModel
    /**
     * Holds the latest circle passed to setupCircle; the click and switch handlers that read it
     * assume the first load has finished.
     */
    private lateinit var circle: CircleModel
    /**
     * Assigned by CircleSetupCallback before setupCircle runs, because setupMemberList fills it on
     * every redraw.
     */
    internal lateinit var adapter: GroupMemberAdapter
    /**
     * Stays true once the more link is tapped, so later redraws from circle-change events keep the
     * full list; it is not written to the saved state.
     */
    private var isShowAllMembers = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_group_setting)
        // A restored instance prefers the id saved in onSaveInstanceState; a missing id becomes an
        // empty string and is passed to getCircle unchanged.
        val circleId = if (savedInstanceState != null) {
            savedInstanceState.getString(EXTRA_CIRCLE_ID) ?: ""
        } else {
            intent.getStringExtra(EXTRA_CIRCLE_ID) ?: ""
        }
        // The rest of the setup waits for the circle to arrive; a null result makes
        // CircleSetupCallback show a toast and finish.
        val setup = CircleSetupCallback(this, circleId)
        circleManager.getCircle(circleId) { circle -> setup(circle) }
        // Registered here and unregistered in onDestroy, so events can arrive before the circle
        // loads; onEventBus checks isInitialized for that reason.
        EventBus.getDefault().register(this)
    }

    /**
     * Saves the loaded circle's id, or the launch extra when the circle has not arrived yet, so a
     * recreated activity reloads the same circle.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(
            EXTRA_CIRCLE_ID,
            if (::circle.isInitialized) circle.id else intent.getStringExtra(EXTRA_CIRCLE_ID)
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Routes clicks by view id; most branches read circle or session, which exist only after
     * CircleSetupCallback has attached these listeners.
     */
    override fun onClick(v: View?) {
        v?.repeatClickLock()
        when (v?.id) {
            R.id.tb_left -> finish()
            R.id.tb_share -> {
                showLoading()
                // Fetches the circle again instead of sharing the cached one; a null result only
                // dismisses the loading indicator.
                circleManager.getCircle(circle.id) { circle->
                    dismissLoading()
                    circle?.apply {
                        ChatForwardActivity.launchForCard(this@ChatGroupSettingActivity, this)
                    }
                }
            }
            // Expands the grid to every member, and the flag keeps it expanded through later
            // redraws.
            R.id.more_member -> {
                isShowAllMembers = true
                setupMemberList(accountManager.currentAccount?.phone, isShowAllMembers)
            }
            R.id.circle_name -> GroupEditNameActivity.launch(this, circle.id)
            R.id.circle_avatar -> ChatModifyGroupIconActivity.launch(
                this,
                "tag_modify_group_icon",
                circle.id
            )
            R.id.managers -> GroupManagerActivity.launch(this, circle.id)
            R.id.history -> ChatHistoryActivity.launch(this, session.id)
            R.id.qrcode -> MyQrcodeActivity.launch(this, "TAG_TYPE_GROUP", circle.id)
            // Confirming runs ClearChatDataCallback on this session; cancelling does nothing.
            R.id.clear -> CustomDialog(this)
                .setTitle("提示")
                .setMessage("确定清除聊天记录？")
                .setConfirmListener("确定", ClearChatDataCallback(this))
                .setCancelListener("取消")
                .show()
            // Confirming calls quitCircle, which shows loading and waits for the server reply.
            R.id.quit -> CustomDialog(this)
                .setTitle("提示")
                .setMessage("你确定退出该群吗？")
                .setConfirmListener("确定", object : () -> Unit {
                    override fun invoke() {
                        quitCircle()
                    }
                })
                .setCancelListener("取消")
                .show()
        }
    }

    /**
     * Each server-backed switch follows one pattern: show loading, send the new value, and on
     * failure put the switch back to its former state and toast the hint or a default message. On
     * success nothing else changes, since the switch already shows the new state.
     */
    override fun onCheckedChanged(button: SlideButton, isChecked: Boolean) {
        when (button?.id) {
            // Checked sends join type 0 and unchecked sends 1, matching setupCircle, which checks
            // this switch only when joinType == 0.
            R.id.apply_switch -> {
                if (isChecked) {
                    showLoading()
                    circleManager.updateCircleJoinType(0, circle) { result: Boolean, hint: String? ->
                        dismissLoading()
                        if (!result) {
                            // Detaching the listener around setChecked keeps the rollback from
                            // being handled here as a new toggle and sending another request; the
                            // listener is put back right after.
                            findViewById<SlideButton>(R.id.apply_switch).setOnCheckedChangeListener(
                                null
                            )
                            findViewById<SlideButton>(R.id.apply_switch).setChecked(false)
                            findViewById<SlideButton>(R.id.apply_switch).setOnCheckedChangeListener(
                                this
                            )
                            toast(hint ?: "操作失败")
                        }
                    }
                } else {
                    showLoading()
                    circleManager.updateCircleJoinType(1, circle) { result: Boolean, hint: String? ->
                        dismissLoading()
                        if (!result) {
                            findViewById<SlideButton>(R.id.apply_switch).setOnCheckedChangeListener(
                                null
                            )
                            findViewById<SlideButton>(R.id.apply_switch).setChecked(true)
                            findViewById<SlideButton>(R.id.apply_switch).setOnCheckedChangeListener(
                                this
                            )
                            toast(hint ?: "操作失败")
                        }
                    }
                }
            }
            // Same mapping as the apply switch: checked sends anonymous type 0 and unchecked sends
            // 1, as setupCircle reads it back.
            R.id.anonymous_switch -> {
                if (isChecked) {
                    showLoading()
                    circleManager.updateCircleAnonymousType(0, circle) { result: Boolean, hint: String? ->
                        dismissLoading()
                        if (!result) {
                            findViewById<SlideButton>(R.id.anonymous_switch).setOnCheckedChangeListener(
                                null
                            )
                            findViewById<SlideButton>(R.id.anonymous_switch).setChecked(false)
                            findViewById<SlideButton>(R.id.anonymous_switch).setOnCheckedChangeListener(
                                this
                            )
                            toast(hint ?: "操作失败")
                        }
                    }
                } else {
                    showLoading()
                    circleManager.updateCircleAnonymousType(1, circle) { result: Boolean, hint: String? ->
                        dismissLoading()
                        if (!result) {
                            findViewById<SlideButton>(R.id.anonymous_switch).setOnCheckedChangeListener(
                                null
                            )
                            findViewById<SlideButton>(R.id.anonymous_switch).setChecked(true)
                            findViewById<SlideButton>(R.id.anonymous_switch).setOnCheckedChangeListener(
                                this
                            )
                            toast(hint ?: "操作失败")
                        }
                    }
                }
            }
            // Pinning is local to the session sorter, with no loading, no callback and no
            // rollback.
            R.id.top_switch -> {
                if (isChecked) sessionManager.sorter.topSession(session)
                else sessionManager.sorter.untopSession(session)
            }
            // Push blocking, and message blocking below, go through pushBlocker by session id and
            // roll back the same way as the circle switches.
            R.id.disturb_switch -> {
                if (isChecked) {
                    showLoading()
                    pushBlocker.blockSessionPush(session.id) { result: Boolean, hint: String? ->
                        dismissLoading()
                        if (!result) {
                            findViewById<SlideButton>(R.id.disturb_switch).setOnCheckedChangeListener(
                                null
                            )
                            findViewById<SlideButton>(R.id.disturb_switch).setChecked(false)
                            findViewById<SlideButton>(R.id.disturb_switch).setOnCheckedChangeListener(
                                this
                            )
                            toast(hint ?: "操作失败")
                        }
                    }
                } else {
                    showLoading()
                    pushBlocker.unblockSessionPush(session.id) { result: Boolean, hint: String? ->
                        dismissLoading()
                        if (!result) {
                            findViewById<SlideButton>(R.id.disturb_switch).setOnCheckedChangeListener(
                                null
                            )
                            findViewById<SlideButton>(R.id.disturb_switch).setChecked(true)
                            findViewById<SlideButton>(R.id.disturb_switch).setOnCheckedChangeListener(
                                this
                            )
                            toast(hint ?: "操作失败")
                        }
                    }
                }
            }
            // Separate from the push setting above; setupCircle reads this switch's state from
            // isBlockedMessage.
            R.id.shield_switch -> {
                if (isChecked) {
                    showLoading()
                    pushBlocker.blockSessionMessage(session.id) { result: Boolean, hint: String? ->
                        dismissLoading()
                        if (!result) {
                            findViewById<SlideButton>(R.id.shield_switch).setOnCheckedChangeListener(
                                null
                            )
                            findViewById<SlideButton>(R.id.shield_switch).setChecked(false)
                            findViewById<SlideButton>(R.id.shield_switch).setOnCheckedChangeListener(
                                this
                            )
                            toast(hint ?: "操作失败")
                        }
                    }
                } else {
                    showLoading()
                    pushBlocker.unblockSessionMessage(session.id) { result: Boolean, hint: String? ->
                        dismissLoading()
                        if (!result) {
                            findViewById<SlideButton>(R.id.shield_switch).setOnCheckedChangeListener(
                                null
                            )
                            findViewById<SlideButton>(R.id.shield_switch).setChecked(true)
                            findViewById<SlideButton>(R.id.shield_switch).setOnCheckedChangeListener(
                                this
                            )
                            toast(hint ?: "操作失败")
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies a circle to the screen. It is called first from CircleSetupCallback and again from
     * onEventBus whenever this circle changes, so it runs repeatedly and replaces circle and
     * session on each call.
     */
    internal fun setupCircle(circle: CircleModel) {
        this.circle = circle
        // The session is keyed by the circle id with type CIRCLE, so history, clear, pin and block
        // all act on the group's session.
        this.session = sessionManager.createSession(circle.id, ChatType.CIRCLE)
        val CURRENT_PHONE = accountManager.currentAccount?.phone
        // Only the creator may rename the group or change its icon; for everyone else both rows
        // are disabled.
        if (circle.creator != CURRENT_PHONE) {
            findViewById<TextView>(R.id.circle_name).setEnabled(false)
            findViewById<TextView>(R.id.circle_avatar).setEnabled(false)
        }
        // Join approval is shown only to managers of non-class circles, and the managers and
        // anonymous rows are hidden from all non-managers.
        if (!circle.isManager(CURRENT_PHONE) || circle.isClass()) {
            findViewById<androidx.constraintlayout.widget.Group>(R.id.apply_group).setVisibility(View.GONE)
        }
        if (!circle.isManager(CURRENT_PHONE)) {
            findViewById<Group>(R.id.managers_group).setVisibility(View.GONE)
            findViewById<Group>(R.id.anonymous_group).setVisibility(View.GONE)
        }
        findViewById<View>(R.id.name_row).findViewById<TextView>(R.id.name).setText(circle.name)
        findViewById<View>(R.id.avatar_row).findViewById<AvatarView>(R.id.avatar).loadImageForAvatar(circle.avatar)
        // The label's suffix depends on whether the circle is a class.
        findViewById<TextView>(R.id.managers).setText("授权群" + (if (circle.isClass()) "副理" else "执事"))
        findViewById<SlideButton>(R.id.apply_switch).setChecked(if (circle.joinType == 0) true else false)
        findViewById<SlideButton>(R.id.anonymous_switch).setChecked(if (circle.anonymous == 0) true else false)
        // A topIndex above zero counts as pinned; zero or below shows the switch off.
        findViewById<SlideButton>(R.id.top_switch).setChecked(sessionManager.sorter.topIndex(session) > 0)
        findViewById<SlideButton>(R.id.shield_switch).setChecked(pushBlocker.isBlockedMessage(session.id))
        findViewById<SlideButton>(R.id.disturb_switch).setChecked(pushBlocker.isBlockedPush(session.id))

        // The creator of a class circle cannot quit: the button is made invisible, still taking up
        // its space, and is disabled as well.
        if (circle.isClass()) {
            if (circle.creator == accountManager.currentAccount?.phone) {
                findViewById<TurnoverButton>(R.id.quit).visibility = View.INVISIBLE
                findViewById<TurnoverButton>(R.id.quit).isEnabled = false
            }
        }
        // Uses the stored flag, so an expanded list stays expanded after a redraw.
        setupMemberList(CURRENT_PHONE, isShowAllMembers)
    }

    /**
     * Builds the grid items: the creator first, then the members, then the add and remove markers
     * for managers. With 12 members and the list collapsed, it takes the creator plus the first 9
     * members (10 items) and shows the more row. A manager gets 12 items in all, which fill the
     * five-column grid as rows of 5, 5 and 2.
     */
    private fun setupMemberList(CURRENT_PHONE: String?, showMore: Boolean) {
        val members = mutableListOf<String>()
        members.add(circle.creator)
        // With nine or fewer members nothing is cut, so the more row is hidden; the same happens
        // once the user has expanded the list.
        if (showMore || circle.members.size <= 9) {
            members.addAll(circle.members)
            findViewById<Group>(R.id.more_group).setVisibility(View.GONE)
        } else {
            members.addAll(circle.members.subList(0, 9))
            findViewById<Group>(R.id.more_group).setVisibility(View.VISIBLE)
        }
        // Managers get the add / remove member entries
        if (circle.isManager(CURRENT_PHONE)) {
            members.add("+")
            members.add("-")
        }
        // Hands the whole new list to the adapter on every call.
        adapter.reset(members)
    }

    /**
     * Leaves the circle through circleManager; on failure the hint or a default message is toasted
     * and the screen stays open.
     */
    private fun quitCircle() {
        showLoading()
        circleManager.quitCircle(circle) { result: Boolean, hint: String? ->
            dismissLoading()
            if (result) {
                // CLEAR_TOP together with SINGLE_TOP returns to an existing MainActivity in the
                // task. The activities above it, this screen included, are finished, and the
                // intent goes to that instance instead of creating a new one.
                Intent(this, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    startActivity(this)
                }
            } else {
                toast(hint ?: "操作失败")
            }
        }
    }

    /**
     * Runs on the main thread, so it can touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_circle_info_changed" -> {
                // Ignores events that arrive before the circle has loaded and events for other
                // circles; a matching event redraws the screen from the new model.
                if (::circle.isInitialized && event.obj1 is CircleModel && (event.obj1 as CircleModel).id == circle.id) {
                    setupCircle(event.obj1 as CircleModel)
                }
            }
            "event_session_deleted" -> {
                // Closes the screen when its own session is deleted; obj1 is compared with the
                // session id.
                if (::session.isInitialized && event.obj1 == session.id) {
                    finish()
                }
            }
        }
    }

    companion object {

        /**
         * Key shared by the launch intent and the saved-state bundle.
         */
        private const val EXTRA_CIRCLE_ID = "extra_circle_id"

        /**
         * Starts the settings screen for one circle id, using the caller's context.
         */
        fun launch(context: Context, circleId: String) {
            Intent(context, ChatGroupSettingActivity::class.java).apply {
                putExtra(EXTRA_CIRCLE_ID, circleId)
                context.startActivity(this)
            }
        }
    }
}
