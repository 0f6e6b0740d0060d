/*
 * Shows a running video conference as a two-column grid of member render views, one of which can
 * be promoted into a fullscreen container. At creation it binds to conferenceManager.currentEngine
 * and registers itself as the engine's delegate through a weak reference. The grid lists the host
 * first and then the members. Engine callbacks refresh one cell, rebuild the whole list, update
 * the online count or finish the activity. Minimizing either leaves fullscreen or hands the
 * conference to a floating mini view, and the delegate is cleared while that request is pending.
 */
package com.velrito.turnover.ui.conference

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager

import com.velrito.turnover.R
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.common.util.L
import com.velrito.turnover.manager.account.conferenceManager
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.manager.conference.ConferenceEngine
import com.velrito.turnover.manager.conference.ConferenceEngineDelegate
import com.velrito.turnover.manager.conference.ConferenceMemberRender
import com.velrito.turnover.model.SessionModel
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.basic.BaseFragment
import com.velrito.turnover.ui.dialog.CustomDialog

import kotlinx.android.synthetic.main.fragment_conference.*

import java.lang.ref.WeakReference

class ConferenceFragment : BaseFragment(), ConferenceEngineDelegate {

    companion object {
        const val TAG = "ConferenceFragment"
        fun newInstance() = ConferenceFragment()
    }

    private var session: SessionModel?  = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an engine the hosting activity is finished and memberAdapter is never assigned,
        // which is why onDestroyView checks isInitialized.
        if (conferenceManager.currentEngine == null) {
            activity?.finish()
            return
        }
        // A weak reference lets the engine call back without keeping a destroyed fragment
        // reachable.
        conferenceManager.currentEngine?.delegate = WeakReference(this)
        conferenceManager.currentEngine?.conference?.id?.run {
            session = sessionManager.getSession(this)
        }
        // Tapping a cell passes that member's id to fullscreenRender.
        memberAdapter = ConferenceRenderAdapter {
            fullscreenRender(it)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_conference, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity?.run {
                (this as? BaseActivity)?.fullscreen(false)
            }
        }

        // Any mini view is dismissed before the grid takes over the display.
        conferenceManager.dismissMiniView()
        conferenceManager.currentEngine?.run {
            setupConferenceMembers(this)
            setupFunctionView(this)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        fullscreen_sf_container.removeAllViews()
        // findViewHolderForAdapterPosition returns null for positions that are not laid out, so
        // only attached holders are released.
        if (!::memberAdapter.isInitialized) return
        (0 until memberAdapter.itemCount).forEach {
            (member_list.findViewHolderForAdapterPosition(it) as? ConferenceRenderAdapter.ViewHolder)?.release()
        }
    }

    private fun setupConferenceMembers(engine: ConferenceEngine) {
        L.i(TAG, "setupConferenceMembers")
        member_list.layoutManager = GridLayoutManager(context, 2)
        member_list.itemAnimator = null
        member_list.adapter = memberAdapter
        // The host is added first, so position 0 is the host; conferenceMemberRenderChanged
        // rebuilds the list in the same order.
        memberAdapter.addAll(
            ArrayList<String>().apply {
                add(engine.conference.host)
                addAll(engine.conference.members)
            }
        )
        engine.startLocalPreview()
    }

    private fun setupFunctionView(engine: ConferenceEngine) {
        function_layout.attach(engine,
            ::minimality,
            ::addMember,
            ::switchCamera,
            ::muteCamera,
            ::muteMic,
            ::handsFree,
            ::hangup
        )
    }

    /**
     * With a fullscreen member, notifyDataSetChanged rebinds every cell, because fullscreenRender
     * detached the render views from their cells. Otherwise the delegate is cleared before the
     * mini-view request, so no callbacks arrive while the request is pending.
     */
    private fun minimality() {
        if (fullscreenMember != null) {
            memberAdapter.notifyDataSetChanged()
            fullscreen_sf_container.removeAllViews()
            fullscreen_sf_container.isClickable = false
            fullscreenMember = null
        } else {
            conferenceManager.currentEngine?.delegate = null
            conferenceManager.showMiniView { success ->
                if (success) {
                    activity?.finish()
                } else {
                    // When the mini view fails, the delegate is restored. On API 23 and above the
                    // overlay-permission settings screen is opened and a toast asks the user for
                    // that permission.
                    conferenceManager.currentEngine?.delegate = WeakReference(this@ConferenceFragment)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        context?.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION))
                    }
                    context?.toast("请开启翻面悬浮窗权限")

                }
            }
        }
    }

    private fun addMember() {
        activity?.let {
            conferenceManager.currentEngine?.run {
                // canAddMember decides whether the member picker opens; otherwise a toast reports
                // that the limit is reached.
                if (canAddMember) {
                    ConferenceMemberSelectActivity.launch(it, conference.id, true)
                } else {
                    it.toast("群视频人数已到上限")
                }
            }
        }
    }

    private fun switchCamera(): Boolean {
        // Each toggle below returns the engine's result, or true when no engine is present.
        return conferenceManager.currentEngine?.switchCamera() ?: true
    }

    private fun muteCamera(mute: Boolean): Boolean {
        return conferenceManager.currentEngine?.setCamera(mute) ?: true
    }

    private fun muteMic(mute: Boolean): Boolean {
        return conferenceManager.currentEngine?.setMic(mute) ?: true
    }

    private fun handsFree(hf: Boolean): Boolean {
        return conferenceManager.currentEngine?.setSpeaker(hf) ?: true
    }

    private fun hangup() {
        // The host terminates the whole conference and other users only leave it. isHost is read
        // again when the user confirms.
        val title = if (conferenceManager.currentEngine?.isHost == true) "结束" else "退出"
        val message = "${title}群视频"
        activity?.run {
            CustomDialog(this)
                .setTitle("提示")
                .setMessage("是否$message?")
                .setConfirmListener("是") {
                    if (conferenceManager.currentEngine?.isHost == true)
                        conferenceManager.currentEngine?.terminateConference()
                    else
                        conferenceManager.currentEngine?.leaveConference()
                }
                .setCancelListener("否")
                .show()
        }
    }

    /**
     * While this is true, conferenceCompleted does not finish the activity.
     */
    private var switching: Boolean = false

    /**
     * A member is promoted only when its status has no description. A disconnected render maps to
     * a non-null literal, so disconnected members always return early.
     */
    private fun fullscreenRender(user: String) {
        conferenceManager.currentEngine?.run {
            val fRender = renderManager.render(user)

            // A member with a status description (e.g. disconnected) is not shown fullscreen
            if ((if (fRender.isConnected) fRender.status.desc() else "连接中断") != null) {
                return
            }

            // The host's and every member's render views are detached from their cells and their
            // status callbacks cleared. The fullscreen view can then be re-parented, and only the
            // fullscreen render reports changes.
            renderManager.host.run {
                (renderView.parent as? ViewGroup)?.removeAllViews()
                statusChanged = null
            }

            this.conference.members.forEach {member ->
                renderManager.render(member).let {
                    (it.renderView.parent as? ViewGroup)?.removeAllViews()
                    it.statusChanged = null
                }
            }

            // If the member later gets a status description or disconnects, minimality restores
            // the grid. For example, connected becoming false yields the non-null literal, so
            // minimality runs.
            fRender.statusChanged = { status, connected, _ ->
                if ((if (connected) status.desc() else "连接中断") != null) {
                    minimality()
                }
            }

            fullscreenMember = user

            fullscreen_sf_container.removeAllViews()
            fullscreen_sf_container.addView(fRender.renderView)
            fullscreen_sf_container.isClickable = true

        }
    }

    /**
     * Assigned in onCreate only when an engine exists.
     */
    private lateinit var memberAdapter: ConferenceRenderAdapter

    /**
     * Non-null while a member is fullscreen; minimality uses it to choose between restoring the
     * grid and minimizing.
     */
    private var fullscreenMember: String? = null

    override fun conferenceMemberRenderChanged(member: ConferenceMemberRender?) {
        L.i(TAG, "conferenceMemberRenderChanged: ${member?.id}")
        // A non-null member means only that member's render changed, so its cell is found by id
        // and refreshed. A null member means membership changed, so the online count is updated
        // and the list is rebuilt.
        if (member != null) {
            val index = memberAdapter.getItems().indexOfFirst {
                it == member.id
            }
            memberAdapter.notifyItemChanged(index)
        } else {
            conferenceManager.currentEngine?.apply {
                // The total counts the members plus one for the host. For example, with 3 members
                // and 2 online users this passes (2, 4).
                function_layout.updateOnlineInfo(onlineUsers.size, conference.members.size + 1)

                memberAdapter.reset(ArrayList<String>().apply {
                    add(conference.host)
                    addAll(conference.members)
                })
            }
        }

    }

    override fun conferenceOnlineMembersChanged(onlineMembers: List<String>) {
        L.i(TAG, "conferenceOnlineMembersChanged: $onlineMembers")
        conferenceManager.currentEngine?.conference?.run {
            // onlineMembers is counted against the same total of members plus the host.
            function_layout.updateOnlineInfo(onlineMembers.size, members.size + 1)
        }
    }

    override fun conferenceSpokesmanChanged(spokesman: String?) {
        L.i(TAG, "conferenceSpokesmanChanged: $spokesman")
    }

    override fun conferenceCompleted(reason: ConferenceEngine.CompletedReason) {
        L.i(TAG, "conferenceCompleted: $reason")
        if (!switching) {
            conferenceManager.currentEngine?.run {
                // The delegate is cleared before the activity finishes, so no further engine
                // callbacks reach this fragment.
                delegate = null
            }
            activity?.finish()
        }

    }
}
