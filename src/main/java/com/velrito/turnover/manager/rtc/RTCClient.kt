/*
 * Wraps one WebRTC peer connection for an audio-only or video call and reports its progress to an
 * RTCClientDelegate. Construction builds the factory, the peer connection with the given ICE
 * servers, the local tracks and the AudioManager call mode, so the connection exists before any
 * signalling. A caller runs setup(id, toId) then startRTC, and later passes the remote answer to
 * setRemote; a callee runs setup(pkg) to cache the remote offer, then answerRTC. Local
 * descriptions are applied on the main queue before being handed to the delegate, and gathered ICE
 * candidates are released once the status reaches CONNECTING or CONNECTED. Status changes are
 * serialized on one executor and can only advance; hangUpRTC tears everything down and shuts that
 * executor, after which further status requests are dropped.
 */
package com.velrito.turnover.manager.rtc

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import androidx.core.content.ContextCompat
import com.velrito.turnover.common.extension.appContext
import com.velrito.turnover.common.extension.screenHeight
import com.velrito.turnover.common.extension.screenWidth
import com.velrito.turnover.common.extension.trueTime
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.common.util.L
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * A mediaType of 1 turns on camera capture and makes speakerphone the default; any other value
 * builds audio only. hangUpRTC calls release on rootEglBase, so that EGL context cannot be used
 * after the call ends.
 */
class RTCClient(val mediaType: Int,
		turns: List<RTCServer>,
		private val rootEglBase: EglBase,
		internal val delegate: RTCClientDelegate) : PeerConnection.Observer {
	companion object {
		private const val TAG = "RTCClient"

		const val TIMEOUT = 60

		const val CONNECTING_TIMEOUT = 7

		/**
		 * Used as the ids of the local tracks, which are added to the single stream id "ARDAMS".
		 */
		private const val VIDEO_TRACK_ID = "ARDAMSv0"
		private const val AUDIO_TRACK_ID = "ARDAMSa0"
	}

	/**
	 * One thread runs every status update, so the compare-then-set on sessionStatus and the
	 * callbacks it fires happen in request order.
	 */
	private val executor = Executors.newSingleThreadExecutor()

	internal var peerConnection: PeerConnection? = null
	private var factory: PeerConnectionFactory? = null
	private var audioSource: AudioSource? = null
	private var audioConstraints: MediaConstraints? = null
	internal var sdpMediaConstraints: MediaConstraints? = null
	private var localAudioTrack: AudioTrack? = null
	private var videoSource: VideoSource? = null
	private var surfaceTextureHelper: SurfaceTextureHelper? = null
	private var videoCapturer: VideoCapturer? = null
	private var localVideoTrack: VideoTrack? = null
	private var remoteAudioTrack: AudioTrack? = null
	private var remoteVideoTrack: VideoTrack? = null
	private var audioManager: AudioManager? = null
	var totalDuration: Long = 0
	private var hangUp = false

	/**
	 * Grows for the whole session; the delegate is always handed this full list, not just the
	 * newest candidate.
	 */
	private var localCandidates = ArrayList<IceCandidate>()
	private var remoteCandidates = ArrayList<IceCandidate>()
	/**
	 * Remote description waiting to be applied; answerRTC clears it before applying, so a second
	 * answerRTC without a new description does nothing.
	 */
	private var cacheSdp: SessionDescription? = null

	private var connectedTime: Long = 0

	/**
	 * Time since ICE reached CONNECTED, in trueTime's units; 0 until then.
	 */
	val duration: Long
		get() = if (connectedTime != 0L) Date().trueTime - connectedTime else 0
	var isMute = false
	var isSpeaker = mediaType == 1
	var isInitiator = false
	var sessionId = UUID.randomUUID().toString()
	var createdTime: Long = Date().trueTime
	var originator = ""
	var responder = ""
	private var remoteDevice = 1
	var listenSessionStatus: ((sessionStatus: RTCSessionStatus) -> Unit)? = null
	/**
	 * Written only on the executor thread, but also read from other threads by
	 * checkAndCallbackCandidates.
	 */
	var sessionStatus = RTCSessionStatus.STANDBY

	private var addVideoTrack: ((videoTrack: VideoTrack) -> Unit)? = null
	private var removeVideoTrack: ((videoTrack: VideoTrack) -> Unit)? = null

	/**
	 * Order matters: the library must be initialized before the factory is built, and the factory
	 * before the peer connection and its tracks.
	 */
	init {
		PeerConnectionFactory.initialize(
				PeerConnectionFactory.InitializationOptions.builder(appContext).createInitializationOptions()
		)

		createPeerConnectionFactory()

		createPeerConnection(turns)

		audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
		// Puts the device into communication mode with the current mute and speaker flags.
		audioManager?.let {
			it.isMicrophoneMute = isMute
			it.isSpeakerphoneOn = isSpeaker
			it.mode = AudioManager.MODE_IN_COMMUNICATION
			it.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
		}
	}

	private fun createPeerConnectionFactory() {
		// The two true arguments enable the Intel VP8 encoder and H.264 High profile.
		val encoderFactory = DefaultVideoEncoderFactory(rootEglBase.eglBaseContext, true, true)
		val decoderFactory = DefaultVideoDecoderFactory(rootEglBase.eglBaseContext)
		factory = PeerConnectionFactory.builder()
				.setOptions(PeerConnectionFactory.Options())
				.setVideoEncoderFactory(encoderFactory)
				.setVideoDecoderFactory(decoderFactory)
				.createPeerConnectionFactory()
	}

	private fun createPeerConnection(turns: List<RTCServer>) {
		// Must run first: createAudioTrack reads audioConstraints, and the offer/answer calls read
		// sdpMediaConstraints.
		createMediaConstraints()

		val iceServers = turns.map { it.iceServer() }
		val configuration = PeerConnection.RTCConfiguration(iceServers)
		// Passing this as the observer routes connection events to the overrides at the end of the
		// class.
		peerConnection = factory?.createPeerConnection(configuration, this)

		val streamIds = listOf("ARDAMS")
		// A missing camera permission or no usable camera reports VIDEO_CREATE_FAILED, but the
		// audio track below is still added, so the call goes on without local video.
		if (mediaType == 1) {
			if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				delegate?.rtcClient(this, RTCErrorCode.VIDEO_CREATE_FAILED)
			} else {
				videoCapturer = createVideoCapturer()
				val capturer = videoCapturer
				if (capturer != null) {
					peerConnection?.addTrack(createVideoTrack(capturer), streamIds)
				} else {
					delegate?.rtcClient(this, RTCErrorCode.VIDEO_CREATE_FAILED)
				}
			}
		}
		peerConnection?.addTrack(createAudioTrack(), streamIds)
	}

	private fun createMediaConstraints() {
		audioConstraints = MediaConstraints()

		sdpMediaConstraints = MediaConstraints()
		// Asks to receive both audio and video, even when mediaType sets up an audio-only call.
		sdpMediaConstraints?.mandatory?.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
		sdpMediaConstraints?.mandatory?.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
	}

	private fun createAudioTrack(): AudioTrack? {
		audioSource = factory?.createAudioSource(audioConstraints)
		localAudioTrack = factory?.createAudioTrack(AUDIO_TRACK_ID, audioSource)
		localAudioTrack?.setEnabled(true)
		return localAudioTrack
	}

	private fun createVideoTrack(capturer: VideoCapturer): VideoTrack? {
		// Capture frames are produced on a "CaptureThread" sharing the root EGL context and pushed
		// into videoSource through its capturer observer.
		surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", rootEglBase.eglBaseContext)
		videoSource = factory?.createVideoSource(capturer.isScreencast)
		capturer.initialize(surfaceTextureHelper, appContext, videoSource?.capturerObserver)
		// Requests capture at the screen's width and height at 30 frames per second.
		capturer.startCapture(screenWidth, screenHeight, 30)
		localVideoTrack = factory?.createVideoTrack(VIDEO_TRACK_ID, videoSource)
		localVideoTrack?.setEnabled(true)
		return localVideoTrack
	}

	private fun createVideoCapturer(): VideoCapturer? {
		// Camera2 is used when the device supports it, otherwise Camera1.
		val enumerator = if (Camera2Enumerator.isSupported(appContext)) {
			Camera2Enumerator(appContext)
		} else {
			Camera1Enumerator()
		}
		val deviceName = enumerator.deviceNames.firstOrNull {
			enumerator.isFrontFacing(it)
		}
		// Prefer the front camera, otherwise fall back to the first available device
		val videoCapturer: VideoCapturer? = if (deviceName != null) {
			enumerator.createCapturer(deviceName, null)
		} else {
			enumerator.deviceNames.firstOrNull()?.let { enumerator.createCapturer(it, null) }
		}
		return videoCapturer
	}

	/**
	 * Caller side: this client becomes the initiator and moves to CALLING.
	 */
	fun setup(id: String, toId: String) {
		originator = id
		responder = toId
		isInitiator = true
		setRTCSessionStatus(RTCSessionStatus.CALLING)
	}

	/**
	 * Callee side: adopts the remote session's ids and creation time, and keeps its SDP until
	 * answerRTC.
	 */
	fun setup(pkg: RTCPackage) {
		originator = pkg.originator
		responder = pkg.responder
		sessionId = pkg.id
		createdTime = pkg.createdTime
		remoteDevice = pkg.device
		cacheSdp = pkg.sdp?.toDescription()
		setRTCSessionStatus(RTCSessionStatus.INCOMING)
	}

	/**
	 * Requests are ignored once hangUpRTC has shut the executor.
	 */
	private fun setRTCSessionStatus(status: RTCSessionStatus) {
		if (executor.isShutdown) return
		executor.execute(object : Runnable {
			override fun run() {
				// Enum comparison by declaration order, so the status only moves forward; for
				// example, a CONNECTING request arriving after CONNECTED changes nothing and fires
				// no callback.
				if (status > sessionStatus) {
					sessionStatus = status
					L.i(TAG, "set rtc session status: $status")
					listenSessionStatus?.invoke(status)
					delegate?.rtcClient(this@RTCClient, status)
				}
			}
		})
	}

	/**
	 * A failed offer reaches handleLocalDescription as null, which reports SDP_CREATE_FAILED.
	 */
	fun startRTC() {
		peerConnection?.createOffer(object : SimpleSdpObserver() {
			override fun onCreateSuccess(sdp: SessionDescription) {
				handleLocalDescription(sdp)
			}

			override fun onCreateFailure(e: String) {
				handleLocalDescription(null)
			}
		}, sdpMediaConstraints)
	}

	/**
	 * Serves both sides: for a cached offer it produces an answer; for a cached answer (caller,
	 * via setRemote) the local offer is already set, so it only flushes candidates.
	 */
	fun answerRTC() {
		cacheSdp?.let {
			// CONNECTING is requested before the description is applied so that later candidate
			// flushes can pass the status check.
			setRTCSessionStatus(RTCSessionStatus.CONNECTING)
			cacheSdp = null
			peerConnection?.setRemoteDescription(object : SimpleSdpObserver() {
				override fun onSetSuccess() {
					if (it.type == SessionDescription.Type.OFFER) {
						peerConnection?.createAnswer(object : SimpleSdpObserver() {
							override fun onCreateSuccess(sdp: SessionDescription) {
								handleLocalDescription(sdp)
							}

							override fun onCreateFailure(e: String) {
								handleLocalDescription(null)
							}
						}, sdpMediaConstraints)
					} else {
						checkAndCallbackCandidates()
					}
				}

				override fun onSetFailure(e: String) {
					L.e(TAG, "answer rtc set remote description failure: $e")
				}
			}, it)
		}
	}

	/**
	 * Reason codes 1, 2, 3, 4 and 8 map to a status; any other code, including the default 0, only
	 * tears down.
	 */
	fun hangUpRTC(reason: Int = 0) {
		L.e(TAG, "hangUpRTC: $reason")
		// Map the hang-up reason code to a session status
		when (reason) {
			1 -> setRTCSessionStatus(RTCSessionStatus.DISCONNECTED)
			2 -> setRTCSessionStatus(RTCSessionStatus.REFUSE)
			3 -> setRTCSessionStatus(RTCSessionStatus.BUSY)
			4 -> setRTCSessionStatus(RTCSessionStatus.TIMEOUT)
			8 -> setRTCSessionStatus(RTCSessionStatus.ON_THE_PHONE)
		}

		// Teardown runs once: a null or already closed connection skips it.
		if (peerConnection != null && peerConnection?.signalingState() != PeerConnection.SignalingState.CLOSED) {
			// If an ICE DISCONNECTED or CLOSED event arrives after this, it is reported as CLOSED
			// instead of DISCONNECTED.
			hangUp = true
			peerConnection?.dispose()
			peerConnection = null
			audioSource?.dispose()
			audioSource = null
			videoCapturer?.apply {
				// dispose runs even if stopCapture throws.
				try {
					stopCapture()
				} finally {
					dispose()
					videoCapturer = null
				}
			}
			videoSource?.dispose()
			videoSource = null
			surfaceTextureHelper?.dispose()
			surfaceTextureHelper = null
			// The factory is disposed after the connection, sources and helper created from it.
			factory?.dispose()
			factory = null
			try {
				rootEglBase.release()
			} catch (e: Exception) {
			}
			listenSessionStatus = null
			addVideoTrack = null
			removeVideoTrack = null
			audioManager?.let {
				it.mode = AudioManager.MODE_NORMAL
				it.abandonAudioFocus(null)
			}
			// Status tasks already queued still run after shutdown; they reach the delegate, and
			// reach listenSessionStatus only if it is still set.
			executor.shutdown()
			L.e(TAG, "hangUpRTC finish")
		}
	}

	/**
	 * Caller side: replaces any cached description with the remote answer and applies it.
	 */
	fun setRemote(byPackage: RTCPackage) {
		cacheSdp = byPackage.sdp?.toDescription()
		answerRTC()
	}

	/**
	 * Posts to the main queue; once the description is set the delegate gets it, followed by a
	 * candidate flush.
	 */
	fun handleLocalDescription(desc: SessionDescription?) {
		DispatchQueue.main.post(object : Runnable {
			override fun run() {
				desc?.let {
					peerConnection?.setLocalDescription(object : SimpleSdpObserver() {
						override fun onSetSuccess() {
							delegate?.rtcClient(this@RTCClient, desc)
							checkAndCallbackCandidates()
						}
					}, desc)
				} ?: kotlin.run {
					delegate?.rtcClient(this@RTCClient, RTCErrorCode.SDP_CREATE_FAILED)
				}
			}
		})
	}

	/**
	 * Each remote candidate is recorded; after hang-up the connection is null, so it is only
	 * recorded.
	 */
	fun add(containers: List<RTCCandidateContainer>) {
		containers.forEach {
			val candidate = it.toCandidate()
			remoteCandidates.add(candidate)
			peerConnection?.addIceCandidate(candidate)
		}
	}

	/**
	 * Candidates gathered earlier are held back until the status allows it; for example, three
	 * gathered during CALLING go out together at the first flush after CONNECTING is set, and
	 * every later flush resends all of them.
	 */
	internal fun checkAndCallbackCandidates() {
		if (sessionStatus == RTCSessionStatus.CONNECTING || sessionStatus == RTCSessionStatus.CONNECTED) {
			delegate?.rtcClient(this, localCandidates)
		}
	}

	private fun mute() {
		isMute = true
		audioManager?.isMicrophoneMute = true
	}

	private fun unMute() {
		isMute = false
		audioManager?.isMicrophoneMute = false
	}

	fun switchMute() {
		if (isMute) {
			unMute()
		} else {
			mute()
		}
	}

	private fun enableSpeaker() {
		isSpeaker = true
		audioManager?.isSpeakerphoneOn = true
	}

	private fun disableSpeaker() {
		isSpeaker = false
		audioManager?.isSpeakerphoneOn = false
	}

	fun switchSpeaker() {
		if (isSpeaker) {
			disableSpeaker()
		} else {
			enableSpeaker()
		}
	}

	/**
	 * Applies the current isSpeaker value to the AudioManager again without toggling it.
	 */
	fun refreshSpeaker() {
		if (isSpeaker) {
			enableSpeaker()
		} else {
			disableSpeaker()
		}
	}

	/**
	 * Only the track's enabled flag changes; the capturer keeps running.
	 */
	fun enableCamera() {
		localVideoTrack?.apply {
			setEnabled(true)
			addVideoTrack?.invoke(this)
		}
	}

	fun disableCamera() {
		localVideoTrack?.apply {
			setEnabled(false)
			removeVideoTrack?.invoke(this)
		}
	}

	/**
	 * Has no effect unless the capturer is a camera capturer.
	 */
	fun switchCamera() {
		(videoCapturer as? CameraVideoCapturer)?.switchCamera(null)
	}

	/**
	 * Moves one sink between the local and remote tracks, so a single renderer shows only one of
	 * them.
	 */
	fun setVideoSink(sink: VideoSink, remote: Boolean) {
		if (remote) {
			localVideoTrack?.removeSink(sink)
			remoteVideoTrack?.addSink(sink)
		} else {
			remoteVideoTrack?.removeSink(sink)
			localVideoTrack?.addSink(sink)
		}
	}

	/**
	 * ---------------------------------------------------------------------------------------------------------
	 * PeerConnection.Observer
	 * ---------------------------------------------------------------------------------------------------------
	 */
	override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
	}

	override fun onDataChannel(dataChannel: DataChannel?) {
	}

	override fun onIceCandidate(candidate: IceCandidate?) {
		candidate?.let {
			localCandidates.add(it)
			checkAndCallbackCandidates()
		}
	}

	override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {
	}

	/**
	 * CONNECTED starts the duration clock; DISCONNECTED or CLOSED stores the elapsed time in
	 * totalDuration before the status changes.
	 */
	override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
		state?.let {
			when (it) {
				PeerConnection.IceConnectionState.CONNECTED -> {
					connectedTime = Date().trueTime
					setRTCSessionStatus(RTCSessionStatus.CONNECTED)
				}
				PeerConnection.IceConnectionState.FAILED -> setRTCSessionStatus(RTCSessionStatus.FAILED)
				PeerConnection.IceConnectionState.DISCONNECTED,
				PeerConnection.IceConnectionState.CLOSED -> {
					totalDuration = duration
					setRTCSessionStatus(if (hangUp) RTCSessionStatus.CLOSED else RTCSessionStatus.DISCONNECTED)
				}
				else -> {
				}
			}
		}
	}

	override fun onIceConnectionReceivingChange(receiving: Boolean) {
	}

	override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {
	}

	/**
	 * The last audio and video tracks of the added stream become the remote tracks that
	 * setVideoSink attaches to.
	 */
	override fun onAddStream(stream: MediaStream?) {
		L.i(TAG, stream.toString())
		remoteAudioTrack = stream?.audioTracks?.lastOrNull()
		stream?.let {
			it.videoTracks?.lastOrNull()?.let {
				remoteVideoTrack = it
				addVideoTrack?.invoke(it)
			}
		}
	}

	override fun onRemoveStream(stream: MediaStream?) {
		stream?.let {
			it.videoTracks?.lastOrNull()?.let {
				removeVideoTrack?.invoke(it)
			}
		}
	}

	override fun onRenegotiationNeeded() {
	}

	override fun onSignalingChange(state: PeerConnection.SignalingState?) {
	}
}
