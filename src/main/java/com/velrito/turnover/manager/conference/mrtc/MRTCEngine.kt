/*
 * Runs a multi-party WebRTC call as a mesh, with one MRTCConnection per remote member, all sharing
 * one local peer and EGL context. Signaling packages arrive through EventBus and are moved onto
 * packageQueue. There they are dispatched by type into session descriptions, ICE candidates or
 * hang-ups, while outgoing SDP and candidates are sent back through the socket provider tagged
 * with the current room id. connectionDic and remotePeersDic are guarded by dicLocker, and
 * delegate callbacks are posted to the main queue. joinRoom must set rid before any package is
 * accepted, and a stats-polling timer runs from the first remote stream until leaveRoom.
 */
package com.velrito.turnover.manager.conference.mrtc

import com.velrito.turnover.common.Event
import com.velrito.turnover.common.extension.toJson
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.common.util.L
import com.velrito.turnover.manager.account.socketProvider
import com.velrito.turnover.manager.rtc.RTCCandidateContainer
import com.velrito.turnover.manager.rtc.RTCDescriptionContainer
import com.velrito.turnover.manager.rtc.RTCErrorCode
import com.velrito.turnover.manager.rtc.RTCServer
import com.velrito.turnover.network.websocket.sendMRTC

import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.Timer
import java.util.TimerTask

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.webrtc.DataChannel
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import org.webrtc.VideoSink

/**
 * Acts as the delegate of every connection it creates, so all connection events come back through
 * the rtcConnection overloads below.
 */
class MRTCEngine(u: String, d: MRTCEngineDelegate): MRTCConnectionDelegate {
    companion object {
        const val TAG = "MRTC"
    }

    private val uid: String = u
    /**
     * Incoming package batches are handled here instead of on the EventBus posting thread.
     */
    private val packageQueue = DispatchQueue("MRTCEngine/packageQueue")
    /**
     * Non-null only while stats polling runs, which also stops startListenConnection from
     * scheduling twice.
     */
    private var streamTimer: Timer? = null
    /**
     * Guards both maps; set and remove update them together so a connection and its remote peer
     * appear and disappear as a pair.
     */
    private val dicLocker = Any()

    /**
     * Created on first use and shared with the local peer; released in deinit.
     */
    val eglBase: EglBase by lazy { EglBase.create() }
    private val localPeer: MRTCLocalPeer by lazy { MRTCLocalPeer(uid, eglBase) }
    /**
     * Keyed by connection id.
     */
    private val connectionDic: HashMap<String, MRTCConnection> by lazy { HashMap<String, MRTCConnection>() }
    /**
     * Keyed by remote user id, so a reconnect replaces rather than duplicates the user's entry.
     */
    private val remotePeersDic: HashMap<String, MRTCRemotePeer> by lazy { HashMap<String, MRTCRemotePeer>() }
    /**
     * Passed to every connection, including answering connections and reconnects.
     */
    private val turns: List<RTCServer> by lazy { listOf(RTCServer(
        "turn:turn.example?transport=udp",
        "TURN_USERNAME",
        "TURN_PASSWORD"
    )) }

    /**
     * Weak, so callbacks are silently dropped once the owner has been collected.
     */
    internal var delegate: WeakReference<MRTCEngineDelegate>? = WeakReference(d)

    /**
     * Null means not in a room: handle then drops every package, and the SDP and candidate
     * callbacks send nothing.
     */
    private var rid: String? = null

    /**
     * Registration happens at construction, so deinit must be called to unregister, or the bus
     * keeps the engine reachable.
     */
    init {
        EventBus.getDefault().register(this)
    }

    /**
     * Does not stop connections or send bye packages; leaveRoom does that.
     */
    fun deinit() {
        localPeer.clean()
        eglBase.release()
        EventBus.getDefault().unregister(this)
    }

    /**
     * POSTING mode runs on the poster's thread, which is why MRTC packages are handed to
     * packageQueue.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEventBus(event: Event) {
        when (event.action) {
            "WSPackageIntent/MRTC" -> mrtcInComing(event)
            "event_application_passive" -> applicationResignActive()
            "event_application_active" -> applicationBecomeActive()
        }
    }

    /**
     * Acts as initiator, using the constructor form without a connection id, and reports 0 as soon
     * as the connections are started, before any negotiation completes.
     */
    fun joinRoom(rid: String, members: List<String>, completion: (res: Int) -> Unit) {
        this.rid = rid
        // Drops the local user, e.g. members [a, uid, b] opens connections only to a and b.
        val users = ArrayList(members).filter {it != uid}
        for (member in users) {
            val remotePeer = MRTCRemotePeer(member)
            val connection = MRTCConnection(local = localPeer, remote = remotePeer, connectionDelegate = this, turns = turns)
            set(connection, remotePeer)
            connection.start()
        }
        completion(0)
    }

    fun leaveRoom() {
        if (rid == null) return
        val roomId = rid!!
        // Cleared before stopping connections so SDP or candidate callbacks fired afterwards are
        // not sent.
        rid = null
        // Copies the map before the loop so removals triggered while stopping cannot change what
        // is being iterated.
        val connections = HashMap(connectionDic)
        for (connection in connections.values) {
            connection.stop()
            // The bye uses the saved roomId because rid is already null; the send result is
            // ignored.
            val pkg = MRTCPackage.bye(connection, roomId)
            socketProvider.sendMRTC(pkg) { _, _ -> }
        }
        synchronized(dicLocker) {
            connectionDic.clear()
            remotePeersDic.clear()
        }
        stopListenConnection()
        DispatchQueue.main.post {
            delegate?.get()?.onLeaveChannelResult(0)
        }
    }

    fun set(connection: MRTCConnection, remote: MRTCRemotePeer) {
        synchronized(dicLocker) {
            connectionDic[connection.id] = connection
            remotePeersDic[remote.id] = remote
        }
    }

    fun remove(cid: String, uid: String) {
        synchronized(dicLocker) {
            connectionDic.remove(cid)
            remotePeersDic.remove(uid)
        }
    }

    private fun getConnection(cid: String): MRTCConnection? {
        synchronized(dicLocker) {
            return connectionDic[cid]
        }
    }

    private fun getRemote(uid: String): MRTCRemotePeer? {
        synchronized(dicLocker) {
            return remotePeersDic[uid]
        }
    }

    private fun mrtcInComing(event: Event) {
        // Only the List type is checked; element types are erased at runtime.
        val packages = event.obj1 as? List<MRTCPackage> ?: return
        packageQueue.postRunnable(Runnable {
            handle(packages)
        })
    }

    internal fun handle(packages: List<MRTCPackage>) {
        for (pkg in packages) {
            // 跳过不属于当前房间的包
            if (rid != pkg.rid) continue
            // Type 0 carries a session description: it is applied to a known connection, or an
            // unknown cid creates an answering connection under that cid with the sender's
            // description stored on the new remote peer.
            if (pkg.type == 0) {
                val connection = getConnection(pkg.cid)
                if (connection != null) {
                    pkg.sdp?.toDescription()?.let {
                        connection.setRemoteSDP(it)
                    }
                } else {
                    val remote = MRTCRemotePeer(pkg.sender, pkg.sdp?.toDescription())
                    val newConnection = MRTCConnection(pkg.cid, localPeer, remote, this, turns)
                    set(newConnection, remote)
                    newConnection.start()
                }
            } else if (pkg.type == 1) {
                val connection = getConnection(pkg.cid)
                val candidates = pkg.candidates ?: listOf()
                connection?.add(candidates)

            } else if (pkg.type == 2) {
                val connection = getConnection(pkg.cid)
                connection?.let { close(it) }
            }
        }
    }

    /**
     * Called on FAILED. The old pair is removed and its delegate reference cleared before stop.
     * Only the initiator builds a fresh connection to the same user; the other side gets a new one
     * when the next type 0 package arrives in handle.
     */
    private fun reconnect(connection: MRTCConnection) {
        remove(connection.id, connection.remote.id)
        connection.delegate?.clear()
        connection.stop()
        if (connection.isInitiator) {
            val remote = MRTCRemotePeer(connection.remote.id)
            val newConnection = MRTCConnection(local = localPeer, remote = remote, connectionDelegate = this, turns = turns)
            set(newConnection, remote)
            newConnection.start()
            L.d(TAG, "${remote.id} reconnect")
        }
    }

    /**
     * Reached from a type 2 package or a DISCONNECTED state; removes the pair, posts
     * onRemoteUserOffline, then stops the connection.
     */
    fun close(connection: MRTCConnection) {
        remove(connection.id, connection.remote.id)
        DispatchQueue.main.post {
            delegate?.get()?.onRemoteUserOffline(connection.remote.id)
        }
        connection.stop()
    }

    fun startPreview() {
        localPeer.startPreview()
    }

    fun stopPreview() {
        localPeer.stopPreview()
    }

    fun setLocalViewRender(render: VideoSink) {
        localPeer.set(render)
    }

    /**
     * Does nothing if the user has no remote peer yet.
     */
    fun setRemoteViewRender(render: VideoSink, uid: String) {
        val remote = getRemote(uid)
        remote?.set(render)
    }

    fun getOnlineRemoteUsers(): List<String> {
        synchronized(dicLocker) {
            return remotePeersDic.values.map { it.id }
        }
    }

    fun enableSpeakerphone(enable: Boolean) {
        if (enable) localPeer.enableSpeaker()
        else localPeer.disableSpeaker()
    }

    /**
     * Always returns 0, as do muteLocalCamera and switchCamera.
     */
    fun muteLocalMic(mute: Boolean): Int {
        if (mute) localPeer.mute()
        else localPeer.unmute()
        return 0
    }

    fun muteLocalCamera(mute: Boolean): Int {
        if (mute) localPeer.disableCamera()
        else localPeer.enableCamera()
        return 0
    }

    fun isEnableSpeakerphone(): Boolean {
        return localPeer.isSpeaker()
    }

    fun switchCamera(): Int {
        localPeer.switchCamera()
        return 0
    }

    /**
     * Sends message type 1 over each peer's data channel; connections without one are skipped.
     */
    private fun applicationResignActive() {
        val activeConnections = HashMap(connectionDic)
        for (connection in activeConnections.values) {
            connection.dataChannel?.run {
                send(this, MRTCMessage(1))
            }
        }
    }

    /**
     * Serializes the message to JSON and sends it as a text frame, since the binary flag is false.
     */
    private fun send(channel: DataChannel, message: MRTCMessage) {
        channel.send(DataChannel.Buffer(ByteBuffer.wrap(message.toJson().toByteArray()), false))
    }

    /**
     * Sends message type 2, the counterpart of applicationResignActive.
     */
    private fun applicationBecomeActive() {
        val activeConnections = HashMap(connectionDic)
        for (connection in activeConnections.values) {
            connection.dataChannel?.run {
                send(this, MRTCMessage(2))
            }
        }
    }

    /**
     * First poll after 2000 ms, then every 500 ms on the Timer's own thread.
     */
    private fun startListenConnection() {
        if (streamTimer != null) return
        streamTimer = Timer()
        streamTimer?.schedule(object : TimerTask() {
            override fun run() {
                listenConnection()
            }
        }, 2000, 500)
    }

    private fun stopListenConnection() {
        streamTimer?.cancel()
        streamTimer = null
    }

    /**
     * Snapshots the connections under the lock, then asks each for volume and packet stats. A
     * callback is posted only when isSpeaking or quality differs from the stored value, so a
     * quality that stays the same across polls produces no callbacks.
     */
    private fun listenConnection() {
        val connections = synchronized(dicLocker) { HashMap(connectionDic).values }
        for (connection in connections) {
            connection.getVolumeInfo { info ->
                connection?.let {
                    if (it.isSpeaking != info.isSpeaking) {
                        it.isSpeaking = info.isSpeaking
                        DispatchQueue.main.post {
                            delegate?.get()?.onRemoteUserSpeakChanged(connection.remote.id, info.isSpeaking)
                        }
                    }
                }
            }
            connection.getPacketInfo { info ->
                connection?.let {
                    if (connection.quality != info.quality) {
                        connection.quality = info.quality
                        DispatchQueue.main.post {
                            // The same quality value is passed for both quality arguments.
                            delegate?.get()?.onNetworkQualityChanged(
                                connection.remote.id,
                                info.quality,
                                info.quality
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * The first remote stream starts polling; later streams return early at the timer guard.
     */
    override fun rtcConnection(connection: MRTCConnection, stream: MediaStream) {
        DispatchQueue.main.post {
            delegate?.get()?.onSubscribeChanged(connection.remote.id)
        }
        startListenConnection()
    }

    /**
     * Local SDP is relayed through the socket only while rid is set.
     */
    override fun rtcConnection(connection: MRTCConnection, sdp: SessionDescription) {
        if (rid == null) return
        val pkg = MRTCPackage.sdp(RTCDescriptionContainer(sdp), connection, rid!!)
        socketProvider.sendMRTC(pkg) { _, _ -> }
    }

    override fun rtcConnection(connection: MRTCConnection, candidates: List<IceCandidate>) {
        if (rid == null) return
        val pkg = MRTCPackage.candidates(candidates.map { RTCCandidateContainer(it) }, connection, rid!!)
        socketProvider.sendMRTC(pkg) { _, _ -> }
    }

    /**
     * Errors are only logged; the connection is neither closed nor rebuilt.
     */
    override fun rtcConnection(connection: MRTCConnection, error: RTCErrorCode) {
        L.w(TAG, "connection error: ${error}")
    }

    /**
     * FAILED rebuilds the connection, DISCONNECTED treats the user as gone, CONNECTED reports them
     * online, and other states are ignored.
     */
    override fun rtcConnection(connection: MRTCConnection, status: PeerConnection.PeerConnectionState) {
        if (status == PeerConnection.PeerConnectionState.FAILED) {
            reconnect(connection)
        } else if (status == PeerConnection.PeerConnectionState.DISCONNECTED) {
            close(connection)
        } else if (status == PeerConnection.PeerConnectionState.CONNECTED) {
            DispatchQueue.main.post {
                delegate?.get()?.onRemoteUserOnline(connection.remote.id)
            }
        }
    }

    /**
     * Handles data-channel messages from a peer; types 1 and 2 mirror what applicationResignActive
     * and applicationBecomeActive send, and other types are ignored.
     */
    override fun rtcConnection(connection: MRTCConnection, message: MRTCMessage) {
        DispatchQueue.main.post {
            if (message.type == 1) {
                delegate?.get()?.onUserWillResignActive(connection.remote.id)
            } else if (message.type == 2) {
                delegate?.get()?.onUserWillBecomeActive(connection.remote.id)
            }
        }
    }

}
