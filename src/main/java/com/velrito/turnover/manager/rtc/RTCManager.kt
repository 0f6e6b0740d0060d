/*
 * Coordinates one-to-one audio and video calls for the local user id, keeping at most one
 * RTCClient at a time and exchanging signalling packages with the peer over the socket. Outgoing
 * calls start in the public callRTC, which checks network, conference, friend state and
 * permissions before building the client. Incoming packages arrive as EventBus events and are
 * handled in order on packageQueue. The client reports SDP, candidates, errors and status back
 * through the RTCClientDelegate methods, which this class turns into outgoing packages or session
 * ends. A single disposable timer bounds the ringing and connecting phases, and stopSession posts
 * the result and finished events and clears client.
 */
package com.velrito.turnover.manager.rtc

import android.Manifest
import androidx.appcompat.app.AppCompatActivity
import com.velrito.turnover.common.Event
import com.velrito.turnover.common.extension.alert
import com.velrito.turnover.common.extension.appContext
import com.velrito.turnover.common.extension.trueTime
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.manager.account.conferenceManager
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.manager.account.pushBlocker
import com.velrito.turnover.manager.account.socketProvider
import com.velrito.turnover.model.SessionModel
import com.velrito.turnover.model.isMyFriend
import com.velrito.turnover.network.hasSocket
import com.velrito.turnover.network.websocket.sendRTC
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription
import android.telephony.TelephonyManager
import java.util.Date
import java.util.concurrent.TimeUnit

class RTCManager(private val id: String): RTCClientDelegate {
    /**
     * TURN server list handed to each new RTCClient; it is built once, on first use.
     */
    private val turns: List<RTCServer> by lazy {
        listOf<RTCServer>(RTCServer(url = "turn:turn1.example?transport=udp", username = "TURN_USERNAME", password = "TURN_PASSWORD"))
    }

    var client: RTCClient? = null
    var eglBase: EglBase? = null
    private var disposable: Disposable? = null
    /**
     * Runs handle for each batch of socket packages one after another, off the posting thread, so
     * the packages of one session are processed in arrival order.
     */
    private var packageQueue = DispatchQueue("RTCManager/packageQueue")

    /**
     * True from the moment a client is built in callRTC or incomingRTC until stopSession clears
     * it.
     */
    val onCall: Boolean get() = client != null

    /**
     * Hangs up and cancels the timer without going through stopSession, so no result or finished
     * event is posted and client stays set; after unregistering, no further socket packages reach
     * this instance.
     */
    fun deinit() {
        client?.hangUpRTC()
        disposable?.dispose()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Ends the active call with end code 8, the code incomingRTC also sends when the phone is not
     * idle, then stops the session with reason 0; does nothing when there is no call.
     */
    fun phoneCallIncoming() {
        if (this.client == null) {
            return
        }

        var client = this.client!!
        val pkg = RTCPackage.createForEnd(8, null, client)
        sendRefuse(pkg)
        stopSession(0)
    }

    /**
     * Registering here is what lets onEventBus receive socket packages; deinit undoes it.
     */
    init {
        EventBus.getDefault().register(this)
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEventBus(event: Event) {
        when (event.action) {
            "WSPackageIntent/RTC" -> {
                // Any other payload type ends the handler silently.
                val packages = event.obj1 as? List<RTCPackage> ?: return
                packageQueue.postRunnable({
                    handle(packages)
                })
            }
        }
    }

    fun handle(packages: List<RTCPackage>) {
        // The copy lets the cancel lookup below see the whole batch while the loop iterates.
        var packages = ArrayList(packages)
        for (`package` in packages) {
            when (`package`.type) {
                1 -> {
                    // Only an idle manager accepts a call. Example: a batch [type 1 id A, type 4
                    // id A] finds the matching end, records a missed result and never rings; the
                    // later type 4 entry is then skipped because client is still null.
                    if (this.client == null) {
                        val cancel = packages.firstOrNull {
                            it.id == `package`.id && it.type == 4
                        }
                        if (cancel == null) {
                            incomingRTC(`package`)
                        } else {
                            createResult(cancel, true)
                        }
                    } else {
                        // A second caller while a call is active gets end code 3, the same code
                        // incomingRTC sends during a conference.
                        val pkg = RTCPackage.createForEnd(3, `package`, null)
                        if (pkg != null) {
                            sendRefuse(pkg)
                            createResult(pkg, false)
                        }
                    }
                }
                2 -> {
                    // Packages for other session ids are ignored, so signalling left over from an
                    // ended call cannot touch the current client.
                    if (this.client?.sessionId == `package`.id) {
                        this.client?.setRemote(`package`)
                    }
                }
                3 -> {
                    if (this.client?.sessionId == `package`.id) {
                        this.client?.add(`package`.candidates!!)
                    }
                }
                4 -> {
                    if (this.client?.sessionId == `package`.id) {
                        val reason = `package`.reason
                        if (reason != null) {
                            // Counted as missed only when this side was called and the peer ended
                            // with reason 1, the code stopRTC sends while still CALLING or
                            // CONNECTING.
                            stopSession(reason, (this.client?.isInitiator == false && reason == 1))
                        }
                    }
                }
            }
        }
    }

    /**
     * Each refusal path returns before any client exists; on success the private callRTC runs
     * inside the permission callback.
     */
    fun callRTC(activity: AppCompatActivity, toId: String, type: Int, showAlert: Boolean = true) {
        if (hasSocket == false) {
            activity.toast("当前网络不可用，无法通话")
            return
        }

        if (conferenceManager.inConference == true) {
            activity.toast("正在进行群视频，无法通话")
            return
        }

        val friend = friendManager.getFriend(toId)
        if (friend.type == 4) {
            return
        }

        // A non-zero status posts a completed result straight away, so listeners still see the
        // attempt end even though no call is made.
        if (friend.status != 0) {
            val result = RTCResult(this.id, toId, type)
            EventBus.getDefault().post(Event(EVENT_RTC_COMPLETED, result))
            if (showAlert) {
                val alert = activity.alert("${friend.displayName}开启了好友验证，您还不是他(她)的好友。请先发送邀请，对方通过后才能聊天", title = "提示") {
                    positiveButton("确定") {}
                    negativeButton("取消") {}
                }
                alert.setCancelable(false)
                alert.show()
            }
            return
        }

        // Types 1 and 2 need camera and microphone; every other type asks only for the microphone.
        if (type != 1 && type != 2) {
            RxPermissions(activity).request(Manifest.permission.RECORD_AUDIO).subscribe { boolean ->
                if (boolean == true) {
                    this.callRTC(toId, type)
                } else {
                    val alert = activity.alert("请打开麦克风权限", "提示") {
                        positiveButton("确定") {}
                    }
                    alert.setCancelable(false)
                    alert.show()
                }
            }
        } else {
            RxPermissions(activity).request(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).subscribe { boolean ->
                if (boolean == true) {
                    this.callRTC(toId, type)
                } else {
                    val alert = activity.alert("请打开相机和麦克风权限", "提示") {
                        positiveButton("确定") {}
                    }
                    alert.setCancelable(false)
                    alert.show()
                }
            }
        }
    }

    /**
     * Order matters: setup must precede startRTC, and the 60-second timer and started event are in
     * place before signalling begins.
     */
    private fun callRTC(toId: String, rtcType: Int) {
        this.eglBase = EglBase.create()
        client = RTCClient(rtcType, this.turns, eglBase!!, this)
        this.client!!.setup(this.id, toId)
        enableTimeout(60)
        EventBus.getDefault().post(Event(EVENT_RTC_STARTED, this.client!!.mediaType))
        this.client!!.startRTC()
    }

    /**
     * Requests for a replaced client are ignored. The peer is only sent end code 1 while the call
     * has not connected; otherwise stopSession alone hangs up.
     */
    fun stopRTC(client: RTCClient) {
        if (this.client != client) {
            return
        }

        if (client.sessionStatus == RTCSessionStatus.CALLING || client.sessionStatus == RTCSessionStatus.CONNECTING) {
            val pkg = RTCPackage.createForEnd(1, null, client)
            sendRefuse(pkg)
        }
        stopSession(0)
    }

    private fun incomingRTC(pkg: RTCPackage) {
        // 离线消息
        if (pkg.createdTime + 60 * 1000 <= Date().trueTime) {
            createResult(pkg, true)
            return
        }

        // 非好友不处理
        val friend = friendManager.getFriend(pkg.originator)
        if (friend.isMyFriend == false) {
            return
        }

        // 是否被拉黑
        if (pushBlocker.isBlockedMessage(SessionModel.getSessionId(friend.id, this.id, 0)) == true) {
            return
        }

        // If the telephony service is unavailable, callState is null rather than idle, so the call
        // is refused with code 8.
        var telPhone = appContext.getSystemService(android.content.Context.TELEPHONY_SERVICE) as? TelephonyManager
        if (telPhone?.callState == TelephonyManager.CALL_STATE_IDLE) {
            if (conferenceManager.inConference == true) {
                // 返回占线
                val pkg = RTCPackage.createForEnd(3, pkg, null)
                if (pkg != null) {
                    sendRefuse(pkg)
                    createResult(pkg, false)
                }
                return
            }

            this.eglBase = EglBase.create()
            this.client = RTCClient(pkg.mediaType, this.turns, eglBase!!, this)

            // Unlike callRTC there is no startRTC here; the call waits for answerRTC, and the
            // 60-second timer ends it if nobody answers.
            this.client!!.setup(pkg)
            enableTimeout(60)
            EventBus.getDefault().post(Event(EVENT_RTC_STARTED, this.client!!.mediaType))
        } else {
            // 返回占线
            val pkg = RTCPackage.createForEnd(8, pkg, null)
            if (pkg != null) {
                sendRefuse(pkg)
                createResult(pkg, false)
            }
        }
    }

    /**
     * Accepting is left to the client; the 60-second timer keeps running until the client reports
     * CONNECTING, which replaces it with a 7-second one.
     */
    fun answerRTC(client: RTCClient) {
        if (this.client != client) {
            return
        }
        client.answerRTC()
    }

    fun refuseRTC(client: RTCClient) {
        if (this.client != client) {
            return
        }

        var pkg = RTCPackage.createForEnd(2, null, client)
        sendRefuse(pkg)
        stopSession(0)
    }

    /**
     * Cancelling first keeps at most one pending timer, so a new phase replaces the previous
     * deadline rather than adding a second one.
     */
    private fun enableTimeout(seconds: Int) {
        disableTimeout()
        // delay runs on RxJava's computation scheduler by default, so timeup is not called on the
        // main thread.
        disposable = Observable.just(0).delay(seconds.toLong(), TimeUnit.SECONDS).subscribe {
            timeup()
        }
    }

    private fun disableTimeout() {
        disposable?.dispose()
    }

    /**
     * Sessions in any other state, such as connected, are left alone when the timer fires.
     */
    private fun timeup() {
        val client = this.client ?: return
        if (client.sessionStatus == RTCSessionStatus.CALLING || client.sessionStatus == RTCSessionStatus.INCOMING) {
            // 无人接听
            val pkg = RTCPackage.createForEnd(4, null, client)
            sendRefuse(pkg)
            if (client.sessionStatus == RTCSessionStatus.CALLING) {
                // Only the caller's side announces the missed call, naming the responder.
                sendMissedCall(client.responder)
            }
            stopSession(4)
        } else if (client.sessionStatus == RTCSessionStatus.CONNECTING) {
            // 连接超时
            val pkg = RTCPackage.createForEnd(5, null, client)
            sendRefuse(pkg)
            stopSession(5)
        }
    }

    /**
     * Synchronized because it is reached from the package queue, the timer thread and delegate
     * callbacks; the null check makes a second call for the same session do nothing.
     */
    @Synchronized
    private fun stopSession(reason: Int, missed: Boolean = false) {
        if (this.client == null) {
            return
        }
        this.client!!.hangUpRTC(reason)

        // Must run before client is cleared, because this overload builds the result from the
        // current client and posts nothing when it is null.
        createResult(reason, missed)

        this.client = null

        EventBus.getDefault().post(Event(EVENT_RTC_FINISHED))
        disableTimeout()
    }

    private fun createResult(reason: Int, missed: Boolean) {
        var client = this.client ?: return

        val result = RTCResult(client = client, reason = reason)
        EventBus.getDefault().post(Event(EVENT_RTC_COMPLETED, result, missed))
    }

    /**
     * Used when no client exists, building the result from the package alone.
     */
    private fun createResult(pkg: RTCPackage, missed: Boolean) {
        val result = RTCResult(pkg = pkg)
        EventBus.getDefault().post(Event(EVENT_RTC_COMPLETED, result, missed))
    }

    private fun sendRefuse(pkg: RTCPackage?) {
        if (pkg == null) {
            return
        }
        // The send result is ignored.
        socketProvider.sendRTC(pkg) { _, _ ->
        }
    }

    private fun sendMissedCall(target: String) {
        EventBus.getDefault().post(Event("rtc_no_answer", target))
    }

    override fun rtcClient(client: RTCClient, sdp: SessionDescription) {
        val sdpContainer = RTCDescriptionContainer(sdp)
        val pkg = RTCPackage.createForSdp(sdpContainer, client)
        socketProvider.sendRTC(pkg) { _, _ ->
        }
    }

    override fun rtcClient(client: RTCClient, candidates: List<IceCandidate>) {
        val candidatesContainer = candidates.map {
            RTCCandidateContainer(it)
        }
        val pkg = RTCPackage.createForCandidates(candidatesContainer, client)
        socketProvider.sendRTC(pkg) { _, _ ->
        }
    }

    override fun rtcClient(client: RTCClient, error: RTCErrorCode) {
        // Other error codes are ignored. The one-second delay and switch to the main thread let
        // the toast show before refuseRTC sends end code 2 and stops the session.
        if (error == RTCErrorCode.VIDEO_CREATE_FAILED) {
            Observable.just(0).delay(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        appContext.toast("打开摄像头失败，请确定您是否打开相机权限")
                        this.refuseRTC(client)
                    }
        }
    }

    override fun rtcClient(client: RTCClient, status: RTCSessionStatus) {
        // FAILED ends with reason 5, the same code the connecting timeout uses; CONNECTING starts
        // the shorter connect timer.
        if (status == RTCSessionStatus.FAILED) {
            // 连接失败
            stopSession(5)
        } else if (status == RTCSessionStatus.CLOSED || status == RTCSessionStatus.DISCONNECTED) {
            stopSession(0)
        } else if (status == RTCSessionStatus.CONNECTING) {
            enableTimeout(7)
        }
    }

    override fun rtcClient(client: RTCClient, sPackets: Int, rPackets: Int, delay: Int) {
    }

    companion object {
        const val EVENT_RTC_STARTED = "event_rtc_started"
        const val EVENT_RTC_FINISHED = "event_rtc_finished"
        const val EVENT_RTC_COMPLETED = "event_rtc_completed"
    }
}
