/*
 * Runs the local user's side of a group video call on top of MRTCEngine, turning engine events
 * into render updates, delegate callbacks and timestamped chat notices in the conference's
 * session. joinConference and leaveConference drive the lifecycle. Join runs on its own queue and
 * reports on the main queue. Leave sets hasLeft, notifies delegate and completed, then leaves the
 * room and clears renders on the global queue under locker. Every MRTCEngineDelegate callback
 * except onLeaveChannelResult is re-posted to the main queue before it touches renderManager,
 * spokesman or the delegate. The companion functions build notices without needing an engine
 * instance.
 */
package com.velrito.turnover.manager.conference

import com.velrito.turnover.common.extension.trueTime
import com.velrito.turnover.common.extension.toTime
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.common.util.L
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.manager.chat.ChatType
import com.velrito.turnover.manager.conference.mrtc.MRTCEngine
import com.velrito.turnover.manager.conference.mrtc.MRTCEngineDelegate
import com.velrito.turnover.manager.conference.mrtc.MRTCNetworkQuality
import com.velrito.turnover.model.SessionModel
import com.velrito.turnover.model.folderPath
import java.lang.ref.WeakReference
import java.util.Date
import org.webrtc.RendererCommon

class ConferenceEngine(
    val conference: ConferenceModel,
    val id: String
) : MRTCEngineDelegate {

    companion object {
        private const val TAG = "ConferenceEngine"
        const val MAX_MEMBER_COUNT = 16
        /**
         * Formats every notice header and the record file name, so all notices share one timestamp
         * style.
         */
        private const val CONFERENCE_TIME_PATTERN = "yyyy年M月d日HH:mm"

        /**
         * Posts an important notice that the group video started, into the session that
         * createSession returns for this id.
         */
        fun conferenceInfoStart(id: String) {
            val model = sessionManager.createSession(
                id,
                1
            )
            val header = Date().trueTime.toTime(CONFERENCE_TIME_PATTERN)
            val conferenceInfo = "$header 群视频开始"
            createConferenceInfo(conferenceInfo, true, model)
        }

        /**
         * Posts a notice with a detail line asking whether to rejoin. The extra arguments are
         * passed through to messageManager.send unchanged.
         */
        fun conferenceInfoRefuse(id: String) {
            val model = sessionManager.createSession(
                id,
                1
            )
            val header = Date().trueTime.toTime(CONFERENCE_TIME_PATTERN)
            val conferenceInfo = "$header 您拒绝了加入群视频，"
            val detailInfo = "是否要重新加入群视频"
            messageManager.send(
                conferenceInfo,
                detailInfo,
                true,
                5,
                true,
                model
            )
        }

        /**
         * Posted for the local user when they leave, through conferenceInfoLeave. The rejoin
         * prompt matches conferenceInfoRefuse, and only the headline differs.
         */
        fun conferenceInfoComeback(id: String) {
            val model = sessionManager.createSession(
                id,
                1
            )
            val header = Date().trueTime.toTime(CONFERENCE_TIME_PATTERN)
            val conferenceInfo = "$header 您离开了群视频，"
            val detailInfo = "是否要重新加入群视频"
            messageManager.send(
                conferenceInfo,
                detailInfo,
                true,
                5,
                true,
                model
            )
        }

        fun createConferenceInfo(
            text: String,
            isImportant: Boolean = false,
            session: SessionModel
        ) {
            messageManager.send(text, important = isImportant, session = session)
        }

        /**
         * Builds the path from the session folder and the conference's created time rather than
         * the current time, so one conference always maps to the same file.
         */
        fun recordPath(conference: ConferenceModel): String {
            val model =
                sessionManager.createSession(
                    conference.id,
                    1
                )
            return model.folderPath + "/" + conference.createdTime.toTime(
                CONFERENCE_TIME_PATTERN
            ) + " 群视频记录.aac"
        }

        /**
         * Posts the invitation notice with a detail line asking whether to join.
         */
        fun conferenceInfoEnter(id: String) {
            val model = sessionManager.createSession(
                id,
                1
            )
            val header = Date().trueTime.toTime(CONFERENCE_TIME_PATTERN)
            val conferenceInfo = "$header 您收到了群视频邀请，"
            val detailInfo = "是否要加入群视频"
            messageManager.send(
                conferenceInfo,
                detailInfo,
                true,
                5,
                true,
                model
            )
        }

        fun sendRecordFile(conference: ConferenceModel) {
        }
    }

    private val locker = Object()

    /**
     * Held weakly, so the engine does not keep its delegate alive. Every call goes through get()
     * and is skipped once the delegate is gone.
     */
    var delegate: WeakReference<ConferenceEngineDelegate>? = null
    var completed: ((conferenceEngine: ConferenceEngine, completedReason: CompletedReason) -> Unit)? =
        null

    /**
     * Created on first use with ChatType.CIRCLE. The companion functions instead pass their own
     * second argument to createSession.
     */
    val session: SessionModel by lazy {
        sessionManager.createSession(conference.id, ChatType.CIRCLE)
    }

    /**
     * Set only after a successful joinRoom callback.
     */
    var isJoined = false
    /**
     * Guards leaveConference against running twice, and lets deinit skip leaveRoom once a leave
     * has started.
     */
    var hasLeft = false

    /**
     * Read live from the engine, so reading it creates the engine if it does not exist yet.
     */
    val useSpeaker get() = engine.isEnableSpeakerphone()
    /**
     * id is the local user's id. Host status comes from comparing it with conference.host.
     */
    val isHost get() = conference.host == id

    var isFrontCamera = true
    var useMic = true
    var useCamera = true
    var spokesman: String? = null
    private var myUid: String? = null
    var enterTime: Long = 0
    /**
     * True while fewer than 15 members are listed. For example, 14 members gives true and 15 gives
     * false.
     */
    val canAddMember get() = conference.members.count() < MAX_MEMBER_COUNT - 1

    // Engine
    val engine: MRTCEngine by lazy {
        // Passes this object as the engine's delegate. Each new engine starts with speakerphone on
        // and the mic unmuted.
        MRTCEngine(id, this).apply {
            enableSpeakerphone(true)
            muteLocalMic(false)
        }
    }

    val renderManager: ConferenceMemberRenderManager by lazy {
        // On first access the manager is seeded with the conference members and the local user is
        // marked online.
        ConferenceMemberRenderManager().apply {
            setupMembers(conference)
            memberOnLine(id)
        }
    }

    /**
     * Leaves the room directly when no leave is under way. Unlike leaveConference, it fires no
     * delegate or completed callback and posts no notice.
     */
    fun deinit() {
        if (!hasLeft) {
            engine.leaveRoom()
        }
        clean()
    }

    fun joinConference(completion: ((success: Boolean, errormsg: String?) -> Unit)) {
        DispatchQueue("JoinConferenceQueue").postRunnable(Runnable {
            // Copies the members so that adding the host does not change conference.members.
            val joinIds = ArrayList<String>(conference.members)
            joinIds.add(conference.host)
            // 如果是主持人，连接一次传空
            if (conference.host == id) {
                joinIds.clear()
            }
            // A result of 0 means success. The result is handled on the main queue because
            // completion and the notices touch UI-facing state.
            engine.joinRoom(conference.id, joinIds) {
                DispatchQueue.main.post {
                    if (it == 0) {
                        // hostAction runs before isJoined is set. The join notice is posted only
                        // after completion has been called.
                        if (isHost) {
                            hostAction()
                        }
                        enterTime = Date().trueTime
                        isJoined = true
                        completion(true, null)
                        conferenceInfoJoin(id)
                    } else {
                        completion(false, null)
                    }
                }
            }
        })
    }

    fun leaveConference(
        reason: CompletedReason = CompletedReason.LEAVE,
        completion: (() -> Unit)? = null
    ) {
        if (hasLeft) {
            return
        }

        // Set before the callbacks run, so a leave that a callback triggers returns at the guard
        // above.
        hasLeft = true
        delegate?.get()?.conferenceCompleted(reason)
        completed?.invoke(this, reason)

        // INFO 不是被结束的，都要发消息.
        if (reason != CompletedReason.TERMINATED) {
            conferenceInfoLeave(id)
        }

        // leaveRoom and clean run off the main queue. locker keeps two leaves from overlapping
        // there. completion comes back on the main queue.
        DispatchQueue.global.postRunnable(Runnable {
            synchronized(locker) {
                engine.leaveRoom()
                clean()
            }
            DispatchQueue.main.post {
                completion?.invoke()
            }
        })
    }

    fun terminateConference(completion: (() -> Unit)? = null) {
        // For a non-host this is the same as a plain leave. Only the host's call reports
        // TERMINATED, which also skips the leave notice.
        leaveConference(
            if (isHost) CompletedReason.TERMINATED else CompletedReason.LEAVE,
            completion
        )
    }

    fun clean() {
        // Accessing renderManager here creates it if it was never used before.
        renderManager.clean()
    }

    /**
     * Ignores a model for a different conference and copies only the member list. Passing null
     * tells the delegate to refresh without naming a single render.
     */
    fun updateConference(conference: ConferenceModel) {
        if (this.conference.id != conference.id) {
            return
        }
        this.conference.members = conference.members
        delegate?.get()?.conferenceMemberRenderChanged(null)
    }


    internal fun hostAction() {

    }

    fun startLocalPreview() {
        // The render view is released before init so that a view that is already set up can be
        // bound again to the engine's shared EGL context.
        val memberRender = renderManager.memberUpdateTrack(id)
        val render = memberRender.renderView
        render.release()
        render.init(engine.eglBase.eglBaseContext, null)
        render.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        render.setEnableHardwareScaler(false)
        // The view is attached before startPreview so that the first frames have a target.
        engine.setLocalViewRender(memberRender.renderView)
        engine.startPreview() // Open preview
        delegate?.get()?.conferenceMemberRenderChanged(memberRender)
    }

    enum class CompletedReason {
        KICKED_OUT,
        TERMINATED,
        LEAVE
    }

    /// --------------------- MRTCEngineDelegate ---------------------

    override fun onLeaveChannelResult(result: Int) {
        // The hasLeft guard in leaveConference makes this a no-op after a local leave. The preview
        // is stopped and the engine torn down in either case.
        if (isHost) {
            terminateConference()
        } else {
            leaveConference(CompletedReason.LEAVE)
        }
        engine.stopPreview()
        engine.deinit()
    }

    override fun onSubscribeChanged(uid: String) {
        DispatchQueue.main.post {
            L.d(TAG, "Subscribe Changed: $uid")
            val targetId = getUserId(uid)
            // Rebinds the member's view the same way startLocalPreview does, but attaches it as
            // the remote view for this uid.
            val memberRender = renderManager.memberUpdateTrack(targetId)
            val render = memberRender.renderView
            render.release()
            render.init(engine.eglBase.eglBaseContext, null)
            render.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            render.setEnableHardwareScaler(false)
            renderManager.memberOnLine(targetId)
            engine.setRemoteViewRender(memberRender.renderView, uid)
            delegate?.get()?.conferenceMemberRenderChanged(memberRender)
        }
    }

    override fun onNetworkQualityChanged(
        uid: String,
        upQuality: MRTCNetworkQuality,
        downQuality: MRTCNetworkQuality
    ) {
        DispatchQueue.main.post {
            L.d(
                TAG,
                "Network quality changed: $uid, up: $upQuality, down: $downQuality"
            )
            val targetId = getUserId(uid)
            // A DISCONNECT in either direction counts as lost. Losing our own link ends our
            // session, while another member is only marked disconnected.
            if (upQuality == MRTCNetworkQuality.DISCONNECT
                || downQuality == MRTCNetworkQuality.DISCONNECT
            ) {
                if (targetId == id) {
                    leaveConference(CompletedReason.LEAVE)
                } else {
                    renderManager.memberConnected(targetId, false)
                }
            } else {
                renderManager.memberConnected(targetId, true)
            }
        }
    }

    override fun onRemoteUserOnline(uid: String) {
        DispatchQueue.main.post {
            L.d(TAG, "Remote user online: $uid")
            val targetId = getUserId(uid)
            renderManager.memberOnLine(targetId)
            val onlineUsers = this@ConferenceEngine.onlineUsers
            delegate?.get()?.conferenceOnlineMembersChanged(onlineUsers)

            // The host's arrival gets no join notice. Every other member's arrival does.
            if (targetId != conference.host) {
                conferenceInfoJoin(targetId)
            }
        }
    }

    override fun onRemoteUserOffline(uid: String) {
        DispatchQueue.main.post {
            L.d(TAG, "Remote user offline: $uid")
            val targetId = getUserId(uid)

            // A departing spokesman gives up the role before the render and online-list updates go
            // out.
            if (targetId == spokesman) {
                spokesman = null
            }

            val memberRender = renderManager.memberOffLine(targetId)
            delegate?.get()?.conferenceMemberRenderChanged(memberRender)
            val onlineUsers = this@ConferenceEngine.onlineUsers
            delegate?.get()?.conferenceOnlineMembersChanged(onlineUsers)
            conferenceInfoLeave(targetId)
        }
    }

    override fun onUserWillResignActive(uid: String) {
        DispatchQueue.main.post {
            val targetId = getUserId(uid)
            renderManager.memberResignActive(targetId)
        }
    }

    override fun onUserWillBecomeActive(uid: String) {
        DispatchQueue.main.post {
            val targetId = getUserId(uid)
            renderManager.memberBecomeActive(targetId)

        }
    }

    override fun onUserAudioMuted(uid: String, isMuted: Boolean) {
        DispatchQueue.main.post {
            val targetId = getUserId(uid)
            // The host is never made spokesman by these events. For example, if B unmutes and then
            // C unmutes, C becomes spokesman. If C then mutes, the role is cleared rather than
            // handed back to B.
            if (targetId != conference.host) {
                if (isMuted) {
                    if (targetId == spokesman) {
                        spokesman = null
                    }
                } else {
                    spokesman = targetId
                }
                delegate?.get()?.conferenceSpokesmanChanged(spokesman)
            }
            renderManager.memberAudioMuted(targetId, isMuted)
        }
    }

    override fun onRemoteUserSpeakChanged(uid: String, speaking: Boolean) {
        DispatchQueue.main.post {
            // uid goes straight to renderManager, without the getUserId mapping the other
            // callbacks use.
            renderManager.memberSpeaking(uid, speaking)
        }
    }

    /// --------------------- Actions ---------------------

    fun setSpeaker(use: Boolean): Boolean {
        engine.enableSpeakerphone(use)
        // Returns the state read back from the engine rather than the requested value.
        return useSpeaker
    }

    fun setMic(use: Boolean): Boolean {
        // The engine call returns 0 on success. useMic changes only in that case.
        val result = engine.muteLocalMic(!use)
        if (result == 0) {
            useMic = use
        }
        // spokesman follows useMic even when the engine call failed, because useMic then keeps its
        // old value. Muting clears the spokesman only if the local user held the role.
        spokesman = if (useMic) id else if (spokesman == id) null else spokesman
        // The local render follows useMic, so it keeps the old state when the engine call failed.
        renderManager.memberAudioMuted(id, !useMic)
        return useMic
    }

    /**
     * Same pattern as setMic: the flag changes only when the engine returns 0, and the current
     * flag is returned.
     */
    fun setCamera(use: Boolean): Boolean {
        val result = engine.muteLocalCamera(!use)
        if (result == 0) {
            useCamera = use
        }
        return useCamera
    }

    fun switchCamera(): Boolean {
        val result = engine.switchCamera()
        if (result == 0) {
            // The flag flips only when the engine reports success, so a failed switch keeps the
            // old facing.
            isFrontCamera = !isFrontCamera
        }
        return isFrontCamera
    }

    /**
     * Local id first, then each remote id that is not empty and not our own. A null engine list is
     * treated as empty, which gives a list of just the local id.
     */
    val onlineUsers: List<String> get() {
        val joinedUsers = engine.getOnlineRemoteUsers() ?: emptyList()
        val onlineUsers = mutableListOf<String>()
        onlineUsers.add(id)
        joinedUsers.forEach {
            val memberId = getUserId(it)
            if (memberId.isNotEmpty() && memberId != id) {
                onlineUsers.add(memberId)
            }
        }
        return onlineUsers
    }

    /// --------------------- 信息流 ---------------------

    internal fun conferenceInfoJoin(joiner: String) {
        val enterTime = Date().trueTime.toTime(CONFERENCE_TIME_PATTERN)
        val user = friendManager.getFriend(joiner)
        createConferenceInfo("$enterTime ${user.displayName}进入群视频", true, session)
    }

    /**
     * Our own leave posts the rejoin prompt for the conference id. A leave by anyone else posts a
     * plain notice that is not marked important.
     */
    private fun conferenceInfoLeave(leaver: String) {
        if (id == leaver) {
            conferenceInfoComeback(conference.id)
        } else {
            val leaveTime = Date().trueTime.toTime(CONFERENCE_TIME_PATTERN)
            val user = friendManager.getFriend(leaver)
            createConferenceInfo("$leaveTime ${user.displayName}离开群视频", false, session)
        }
    }

    // --------------------- Utils ---------------------

    private fun getUserId(uid: String): String {
        return uid
    }
}
