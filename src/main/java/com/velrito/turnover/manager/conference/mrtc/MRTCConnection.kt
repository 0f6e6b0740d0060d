/*
 * Wraps one WebRTC peer connection between a local peer and a single remote peer. It also opens a
 * pre-negotiated data channel and reports every outcome to a weakly held delegate. Construction
 * builds the PeerConnection from the given servers and opens the channel. start() then adds the
 * local stream and runs either the offer path or the answer path. Generated SDP, ICE candidates,
 * connection state, incoming remote streams and decoded channel messages all leave through
 * overloaded rtcConnection delegate calls. setRemoteSDP and add feed the remote answer and
 * candidates back in, and stop() tears everything down through a single-thread executor.
 */
package com.velrito.turnover.manager.conference.mrtc

import com.velrito.turnover.common.extension.fromJson
import com.velrito.turnover.common.util.L
import com.velrito.turnover.manager.rtc.RTCCandidateContainer
import com.velrito.turnover.manager.rtc.RTCErrorCode
import com.velrito.turnover.manager.rtc.RTCServer
import com.velrito.turnover.manager.rtc.SimpleSdpObserver
import com.velrito.turnover.manager.rtc.iceServer
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.Executors
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.SessionDescription
import org.webrtc.StatsObserver
import org.webrtc.StatsReport

class MRTCConnection(
    connectionId: String? = null,
    val local: MRTCLocalPeer,
    val remote: MRTCRemotePeer,
    connectionDelegate: MRTCConnectionDelegate,
    turns: List<RTCServer>
) :
    PeerConnection.Observer, DataChannel.Observer {
    /**
     * The same id also labels the data channel created in init.
     */
    val id: String = connectionId ?: UUID.randomUUID().toString()
    /**
     * Used only by stop(), so that close and dispose run in order, one after the other, off the
     * calling thread.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Fixed at construction: a remote peer with no SDP yet makes this side the offerer. A later
     * setRemoteSDP call does not change it.
     */
    val isInitiator = (remote.sdp == null)
    var quality: MRTCNetworkQuality = MRTCNetworkQuality.UNKNOWN
    var isSpeaking: Boolean = false

    private var connection: PeerConnection? = null
    var dataChannel: DataChannel? = null
    /**
     * Held weakly so this connection does not keep the delegate alive. Once the delegate is
     * collected, every callback below silently does nothing.
     */
    var delegate: WeakReference<MRTCConnectionDelegate>? = null

    init {
        delegate = WeakReference(connectionDelegate)

        val iceServers = turns.map {
            it.iceServer()
        }

        val config = PeerConnection.RTCConfiguration(iceServers)
        // Passing this as the observer routes the PeerConnection.Observer overrides below to this
        // object.
        connection = local.peerConnection(config, this)

        val dataChannelInit = DataChannel.Init()
        dataChannelInit.ordered = true
        dataChannelInit.id = 12
        // A negotiated channel with fixed id 12 sends no in-band open message. The remote side
        // must create a channel with the same id for the two to pair, which is why onDataChannel
        // is left empty.
        dataChannelInit.negotiated = true
        // -1 leaves the retransmit limit unset, so together with ordered delivery the channel
        // stays reliable.
        dataChannelInit.maxRetransmits = -1
        connection?.createDataChannel(this.id, dataChannelInit)?.apply {
            registerObserver(this@MRTCConnection)
            dataChannel = this
        }
    }

    /**
     * Call once, after construction. The local stream is added before the offer or answer is
     * created so that it is described in that SDP.
     */
    fun start() {
        local.stream?.let {
            connection?.addStream(it)
        }

        if (isInitiator)
            startAsInitiator()
        else
            startAsResponder()
    }

    /**
     * Creates an offer with the local.offer constraints and applies it as the local description.
     * The delegate receives the SDP only after that succeeds, and each failure maps to its own
     * error code. The remote answer arrives later through setRemoteSDP.
     */
    private fun startAsInitiator() {
        connection?.createOffer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(sdp: SessionDescription) {
                connection?.setLocalDescription(object : SimpleSdpObserver() {
                    override fun onSetSuccess() {
                        delegate?.get()?.rtcConnection(this@MRTCConnection, sdp)
                    }

                    override fun onSetFailure(e: String) {
                        delegate?.get()
                            ?.rtcConnection(this@MRTCConnection, RTCErrorCode.SDP_SET_FAILED)
                    }
                }, sdp)
            }

            override fun onCreateFailure(e: String) {
                delegate?.get()?.rtcConnection(this@MRTCConnection, RTCErrorCode.SDP_CREATE_FAILED)
            }

        }, local.offer)
    }

    /**
     * Runs only when the stored remote SDP is an offer. Any other case returns without a callback
     * or error. The chain is: set remote offer, then create answer, then set it locally, then hand
     * it to the delegate.
     */
    private fun startAsResponder() {
        val remoteSdp = remote.sdp
        if (remoteSdp != null && remoteSdp.type == SessionDescription.Type.OFFER) {
            connection?.setRemoteDescription(object : SimpleSdpObserver() {
                override fun onSetSuccess() {
                    // Creating an answer requires the remote offer to be applied first, so this
                    // call sits inside the success callback.
                    connection?.createAnswer(object : SimpleSdpObserver() {
                        override fun onCreateSuccess(sdp: SessionDescription) {
                            connection?.setLocalDescription(object : SimpleSdpObserver() {
                                override fun onSetSuccess() {
                                    delegate?.get()?.rtcConnection(this@MRTCConnection, sdp)
                                }

                                override fun onSetFailure(e: String) {
                                    delegate?.get()?.rtcConnection(
                                        this@MRTCConnection,
                                        RTCErrorCode.SDP_SET_FAILED
                                    )
                                }
                            }, sdp)
                        }

                        override fun onCreateFailure(e: String) {
                            delegate?.get()?.rtcConnection(
                                this@MRTCConnection,
                                RTCErrorCode.SDP_CREATE_FAILED
                            )
                        }
                    }, local.offer)
                }

                override fun onSetFailure(e: String) {
                    delegate?.get()
                        ?.rtcConnection(this@MRTCConnection, RTCErrorCode.SDP_SET_FAILED)
                }

            }, remoteSdp)
        }
    }

    /**
     * Stores the SDP on the remote peer and applies it. Success is silent, and only failure
     * reaches the delegate.
     */
    fun setRemoteSDP(sdp: SessionDescription) {
        remote.sdp = sdp

        connection?.setRemoteDescription(object : SimpleSdpObserver() {
            override fun onSetFailure(e: String) {
                delegate?.get()?.rtcConnection(this@MRTCConnection, RTCErrorCode.SDP_SET_FAILED)
            }

            override fun onSetSuccess() {}
        }, sdp)
    }

    /**
     * Candidates are applied in list order. If the connection is null they are dropped.
     */
    fun add(candidates: List<RTCCandidateContainer>) {
        for (container in candidates) {
            connection?.addIceCandidate(container.toCandidate())
        }
    }

    fun deinit() {}
    /**
     * The data channel is disposed first. Close is queued only if the connection is not already
     * CLOSED. Streams are then removed on the caller's thread, possibly before the queued close
     * runs. Dispose and nulling are queued last. shutdown() still lets queued tasks finish, and a
     * second stop() finds the executor shut down and skips the queued work.
     */
    fun stop() {
        dataChannel?.dispose()
        dataChannel = null
        if (!executor.isShutdown && connection?.connectionState() != PeerConnection.PeerConnectionState.CLOSED)
            executor.execute {
                connection?.close()
            }

        local.apply {
            stream?.let {
                connection?.removeStream(it)
            }
        }

        remote.apply {
            stream?.let {
                connection?.removeStream(it)
            }
        }

        if (!executor.isShutdown) {
            executor.execute {
                connection?.dispose()
                connection = null
            }
            executor.shutdown()
        }

    }

    /**
     * Returns without calling completion when there is no remote audio track. Otherwise completion
     * runs from the getStats callback. A level found in a later report overwrites one set by an
     * earlier report.
     */
    fun getVolumeInfo(completion: (stats: MRTCStreamVolumeInfo) -> Unit) {
        if (remote.audioTrack == null) return
        connection?.getStats(object : StatsObserver {
            override fun onComplete(reports: Array<StatsReport>) {
                val stats = MRTCStreamVolumeInfo()
                for (report in reports) {
                    report.values.find {
                        it.name == "audioInputLevel"
                    }?.value?.let {
                        stats.setInputLevel(it)
                    }
                    report.values.find {
                        it.name == "audioOutputLevel"
                    }?.value?.let {
                        stats.setOutputLevel(it)
                    }
                }
                completion(stats)
            }
        }, remote.audioTrack)
    }

    /**
     * Returns without calling completion when there is no remote video track.
     */
    fun getPacketInfo(completion: (stats: MRTCStreamPacketInfo) -> Unit) {
        if (remote.videoTrack == null) return
        connection?.getStats(object : StatsObserver {
            override fun onComplete(reports: Array<StatsReport>) {
                val stats = MRTCStreamPacketInfo()
                for (report in reports) {
                    // Only reports whose id contains "recv" describe received media, so the others
                    // are skipped.
                    if (!report.id.contains("recv")) continue

                    val packetsReceived = report.values.find {
                        it.name == "packetsReceived"
                    }?.value

                    val packetsLost = report.values.find {
                        it.name == "packetsLost"
                    }?.value

                    if (packetsReceived != null && packetsLost != null) {
                        stats.setVideo(
                            packetsReceived,
                            packetsLost
                        )
                    }
                    // Stops at the first "recv" report even if it lacked either value, in which
                    // case stats are returned unset.
                    break
                }
                completion(stats)
            }
        }, remote.videoTrack)
    }


    /*
    **************************************************
        Override
    **************************************************
     */

    override fun onSignalingChange(newState: PeerConnection.SignalingState) {
        L.d("MRTC", "${remote.id} onSignalingChange: $newState")
    }

    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
        L.d("MRTC", "${remote.id} onIceConnectionChange: $newState")
    }

    override fun onIceConnectionReceivingChange(change: Boolean) {}
    /**
     * Of the state callbacks, only this one reaches the delegate; signaling, ICE and gathering
     * changes are just logged.
     */
    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
        L.d("MRTC", "${remote.id} onConnectionChange: ${newState}")
        delegate?.get()?.rtcConnection(this, newState)
    }

    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {
        L.d("MRTC", "${remote.id} onIceGatheringChange: $newState")
    }

    override fun onIceCandidate(candidate: IceCandidate) {
        // Each gathered candidate is forwarded at once as a one-element list.
        delegate?.get()?.rtcConnection(this, listOf(candidate))
    }

    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}

    override fun onAddStream(stream: MediaStream) {
        L.d("MRTC", "${remote.id} onAddStream")

        // The remote peer is set up with the stream before the delegate hears of it.
        remote.setup(stream)
        delegate?.get()?.rtcConnection(this, stream)
    }

    override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {}
    override fun onRemoveStream(stream: MediaStream) {}

    override fun onDataChannel(dataChannel: DataChannel) {}
    override fun onRenegotiationNeeded() {}

    /// Channel

    override fun onBufferedAmountChange(previousAmount: Long) {}

    override fun onStateChange() {}

    /**
     * Copies the buffer's bytes into an array sized by its capacity and decodes them with the
     * platform default charset. The text is then parsed as JSON into MRTCMessage, and a null parse
     * result is dropped.
     */
    override fun onMessage(buffer: DataChannel.Buffer) {
        val bytes = buffer.data
        if (bytes != null) {
            val byteArray = ByteArray(bytes.capacity())
            bytes.get(byteArray)
            String(byteArray).fromJson(MRTCMessage::class.java)?.let {
                delegate?.get()?.rtcConnection(this, it)
            }
        }
    }
}
