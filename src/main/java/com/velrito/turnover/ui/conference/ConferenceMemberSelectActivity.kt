/*
 * Lets the user pick contacts for a group video call, either to start a new one from their friends
 * or from a circle's members, or to add people to the conference already running. onCreate reads
 * the launch extras, builds the list through setupMembers and registers on EventBus, and onDestroy
 * unregisters it. The adapter reports each selection count through its callback, which updates the
 * count label. On confirm, the adapter's selectedMembers either go to the running conference or,
 * after camera and microphone permissions are granted, start a new conference.
 */
package com.velrito.turnover.ui.conference

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager

import com.velrito.turnover.R
import com.velrito.turnover.common.Event
import com.velrito.turnover.common.extension.alert
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.manager.account.conferenceManager
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.manager.conference.ConferenceModel
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.ui.basic.BaseActivity
import com.tbruyelle.rxpermissions2.RxPermissions

import kotlinx.android.synthetic.main.activity_conference_member_select.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ConferenceMemberSelectActivity : BaseActivity() {

    companion object {

        private const val EXTRA_CIRCLE_ID = "extra_circle_id"
        private const val EXTRA_ADD_MEMBER = "extra_add_member"

        /**
         * A null circleId selects from all friends; with addMember true, circleId must equal the
         * running conference's id or no list is built.
         */
        fun launch(context: Context, circleId: String?, addMember: Boolean) {
            context.startActivity(Intent(context, ConferenceMemberSelectActivity::class.java).apply {
                putExtra(EXTRA_CIRCLE_ID, circleId)
                putExtra(EXTRA_ADD_MEMBER, addMember)
            })
        }
    }

    private lateinit var rxPermissions: RxPermissions

    private lateinit var adapter: ConferenceMemberSelectAdapter

    private var circleId: String? = null
    private var addMember: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conference_member_select)

        rxPermissions = RxPermissions(this)

        circleId = intent.getStringExtra(EXTRA_CIRCLE_ID)
        addMember = intent.getBooleanExtra(EXTRA_ADD_MEMBER, false)

        title_bar.setLeftClickListener { finish() }
        confirm.setOnClickListener { confirm() }

        list.layoutManager = LinearLayoutManager(this)
        list.itemAnimator = null

        setupMembers()

        // Registration here is balanced by the unregister in onDestroy.
        EventBus.getDefault().register(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for this request code that carries data replaces the whole
        // selection and rewrites the count label from the new list size.
        if (requestCode == 12580 && resultCode == RESULT_OK && data != null) {
            data.getStringArrayListExtra("extra_selected_members")?.let {
                adapter.selectedMembers = it
                adapter.notifyDataSetChanged()
                count.text = "已选择${it.size}人"
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun setupMembers() {
        if (null == circleId) {
            // Every branch passes a number and a callback that receives the selection count; here
            // it is 15 with the full friends list.
            adapter = ConferenceMemberSelectAdapter(15) { count.text = "已选择${it}人" }
            list.adapter = adapter
            adapter.addAll(friendManager.allFriends.map { it.id })
            return
        }

        if (addMember) {
            // 添加成员
            val conference = conferenceManager.currentEngine?.conference ?: return
            // Returning early here, or when no engine or conference exists, leaves adapter
            // uninitialized, which confirm checks for.
            if (conference.id != circleId) {
                return
            }
            // The number shrinks with the call's size, for example 5 existing members gives 16 - 5
            // - 1 = 10.
            adapter = ConferenceMemberSelectAdapter(16 - conference.members.size - 1) {
                count.text = "已选择${it}人"
            }
            list.adapter = adapter
            // Friends who are already the host or a member are removed, so only people not yet in
            // the call are offered.
            val members = friendManager.allFriends.map { it.id }.toMutableList().apply {
                remove(conference.host)
                removeAll(conference.members)
            }
            adapter.addAll(members)
        } else {
            val circle = circleManager.getCircle(circleId!!) ?: return
            // The creator is put first, then every entry equal to the current account's phone is
            // removed, so if the user created the circle the creator is dropped as well.
            val members = circle.members.toMutableList().apply {
                this.add(0, circle.creator)
                removeAll { it == accountManager.currentAccount?.phone }
            }
            adapter = ConferenceMemberSelectAdapter(15) { count.text = "已选择${it}人" }
            list.adapter = adapter
            adapter.addAll(members)
        }
    }

    private fun confirm() {
        // Covers the setupMembers paths that return before creating an adapter.
        if (!::adapter.isInitialized) return
        val members = adapter.selectedMembers

        if (members.isEmpty()) {
            toast("请至少选择1人")
            return
        }

        if (addMember) {
            val conference = conferenceManager.currentEngine?.conference ?: return
            if (conference.id == circleId) {
                addConferenceMembers(members, conference)
            }
        } else {
            // The return inside let leaves confirm when a circleId is set but the circle is not
            // found; a null circleId passes a null circle, starting from friends.
            val circle = circleId?.let { circleManager.getCircle(it) ?: return }
            checkConferencePermissions { startConference(members, circle) }
        }
    }

    private fun startConference(members: List<String>, circle: CircleModel?) {
        showLoading()
        // On success the conference screen opens and this one closes; on failure the returned
        // message, or a default, is shown and the selection stays.
        conferenceManager.startConference(members, circle) { success, msg ->
            dismissLoading()
            if (success) {
                ConferenceActivity.launch(this)
                finish()
            } else {
                toast(msg ?: "发起群视频失败")
            }
        }
    }

    private fun addConferenceMembers(members: List<String>, conference: ConferenceModel) {
        showLoading()
        // Success closes the screen; failure keeps it open with the message.
        conferenceManager.addMembers(members, conference) { success, msg ->
            dismissLoading()
            if (success) {
                finish()
            } else {
                toast(msg ?: "添加成员失败")
            }
        }
    }

    /**
     * The action runs only when both permissions are granted; otherwise a non-cancelable alert is
     * shown and nothing starts.
     */
    private fun checkConferencePermissions(action: (() -> Unit)? = null) {
        rxPermissions.request(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO)
                .subscribe {
                    if (!it) {
                        alert("请打开相机和麦克风权限", "提示") {
                            positiveButton("确定") {
                            }
                        }.apply {
                            setCancelable(false)
                        }.show()
                    } else {
                        action?.invoke()
                    }
                }
    }

    /**
     * Delivered on the main thread; only the action "ConferenceMemberSelectActivityFinish" is
     * handled, closing the screen, and other actions are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "ConferenceMemberSelectActivityFinish" -> {
                finish()
            }
        }
    }
}
