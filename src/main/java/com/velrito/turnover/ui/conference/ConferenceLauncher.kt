/*
 * Decides, for one group-chat session, whether to open the conference screen, rejoin a running
 * conference, start a new one or only show a message, based on what the shared conferenceManager
 * reports. The two public entry points both ask for camera and microphone permission first and
 * then branch on the same three checks: this circle is already in a conference, the user is in
 * another one, or a stored conference for the circle exists. The two private helpers do the actual
 * start or join, show a loading indicator around the asynchronous manager call, and open
 * ConferenceActivity on success.
 */
package com.velrito.turnover.ui.conference

import android.Manifest
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.manager.account.conferenceManager
import com.velrito.turnover.manager.chat.ChatType
import com.velrito.turnover.manager.conference.ConferenceModel
import com.velrito.turnover.model.SessionModel
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.dialog.CustomDialog
import java.lang.ref.WeakReference

class ConferenceLauncher(context: BaseActivity, val session: SessionModel) {

    /**
     * Held weakly so a pending callback does not keep a finished screen alive; every step calls
     * get() again, so if the activity is gone that step does nothing.
     */
    private var activity: WeakReference<BaseActivity>? = WeakReference(context)

    /**
     * Does nothing for sessions whose type is not CIRCLE, and nothing if the activity has already
     * been released.
     */
    fun startConference() {
        if (session.type == ChatType.CIRCLE) {
            // The granted flag passed to the callback is not read, so the checks below run
            // whatever the callback reports.
            this.activity?.get()?.requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) { aBoolean ->
                if (conferenceManager.circleIsInConference(session.target)) {
                    activity?.get()?.let {
                        ConferenceActivity.launch(it)
                    }
                } else if (conferenceManager.inConference) {
                    activity?.get()?.toast("你已加入其他群视频，请结束后再试")
                } else {
                    // A conference that still exists for this circle is offered for rejoining
                    // before a new one is started.
                    val conference = conferenceManager.getConference(session.target)
                    if (conference != null) {
                        activity?.get()?.let { context ->
                            CustomDialog(context)
                                    .setTitle("提示")
                                    .setMessage("这个群视频还没结束，是否重新加入？")
                                    .setConfirmListener("加入") {
                                        this.joinConferenceInternal(conference)
                                    }
                                    .setCancelListener("取消")
                                    .show()
                        }
                    } else {
                        this.startConferenceInternal()
                    }
                }
            }
        }
    }

    /**
     * Same checks as startConference, but it never starts a new conference: a running circle
     * conference and a missing conference only produce messages.
     */
    fun joinConference() {
        if (session.type == ChatType.CIRCLE) {
            this.activity?.get()?.requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) { aBoolean ->
                if (conferenceManager.circleIsInConference(session.target)) {
                    this.activity?.get()?.toast("群视频正在进行中")
                } else if (conferenceManager.inConference) {
                    this.activity?.get()?.toast("你已加入其他群视频，请结束后再试")
                } else {
                    val conference = conferenceManager.getConference(session.target)
                    if (conference != null) {
                        activity?.get()?.let { context ->
                            CustomDialog(context)
                                    .setTitle("提示")
                                    .setMessage("这个群视频还没结束，是否重新加入？")
                                    .setConfirmListener("加入") {
                                        this.joinConferenceInternal(conference)
                                    }
                                    .setCancelListener("取消")
                                    .show()
                        }
                    } else {
                        this.activity?.get()?.toast("群视频已结束")
                    }
                }
            }
        }
    }

    private fun startConferenceInternal() {
        // A circle the manager cannot find ends the call with no feedback.
        circleManager.getCircle(session.target)?.let { circle ->
            // the circle's members plus the current user
            if (circle.members.size + 1 <= 16) {
                this.activity?.get()?.showLoading()
                // The creator is added to the member list sent to the manager, and the loading
                // indicator is dismissed before the result is handled, on both success and
                // failure.
                conferenceManager.startConference(circle.members + circle.creator, circle) { success, message ->
                    this.activity?.get()?.dismissLoading()
                    if (success) {
                        activity?.get()?.let {
                            ConferenceActivity.launch(it)
                        }
                    } else {
                        this.activity?.get()?.toast(message ?: "发起群视频失败")
                    }
                }
            } else {
                // Over the limit, for example 16 members giving 17, the user is sent to pick
                // participants instead.
                activity?.get()?.let { context ->
                    CustomDialog(context)
                            .setTitle("提示")
                            .setMessage("请选择最多16人参加群视频")
                            .setConfirmListener("继续") {
                                ConferenceMemberSelectActivity.launch(context, circle.id, false)
                            }
                            .setCancelListener("取消")
                            .show()
                }
            }
        }
    }

    /**
     * Rejects joining only when the conference already has 15 or more members and the current user
     * is neither its host nor listed in it, so an existing participant can always rejoin. For
     * example, 15 members and an outsider is refused, while 15 members including the user goes
     * ahead.
     */
    private fun joinConferenceInternal(conference: ConferenceModel) {
        val me = accountManager.currentAccount?.phone
        if (conference.members.size >= 15 &&
                conference.host != me &&
                !conference.members.contains(me)) {
            this.activity?.get()?.toast("当前群视频人数已达上限")
        } else {
            this.activity?.get()?.showLoading()
            // A failure toast uses the manager's message when one is given, otherwise a fixed
            // text.
            conferenceManager.joinConference(conference, false, true) { success, message ->
                this.activity?.get()?.dismissLoading()
                if (success) {
                    activity?.get()?.let {
                        ConferenceActivity.launch(it)
                    }
                } else {
                    this.activity?.get()?.toast(message ?: "加入群视频失败")
                }
            }
        }
    }
}
