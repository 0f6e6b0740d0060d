/*
 * Sets up the local media side of a WebRTC call. The constructor initialises WebRTC, builds one
 * PeerConnectionFactory on the shared EGL context, and creates a local stream that holds a
 * microphone track and, when camera permission is granted and a camera exists, a camera track.
 * Callers create peer connections from that same factory, start or stop capture, attach one
 * renderer at a time, and toggle the microphone, camera and speakerphone. The audio manager stays
 * in communication mode for the life of the object. clean() releases capture, the sources and the
 * factory and restores normal mode, so nothing else here should be called after it.
 */
package com.velrito.turnover.manager.conference.mrtc

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import androidx.core.content.ContextCompat
import com.velrito.turnover.common.extension.appContext
import com.velrito.turnover.common.extension.screenHeight
import com.velrito.turnover.common.extension.screenWidth
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * This user's side of a conference: one factory, microphone and camera shared by every
 * MRTCConnection of the engine.
 */
class MRTCLocalPeer(val id: String, private val eglBase: EglBase) {
    /**
     * Built once in init, with both flags of the encoder factory turned on and both codec
     * factories bound to eglBase; every peer connection and media object here comes from it.
     */
    private val factory: PeerConnectionFactory
    /**
     * Offer constraints asking the remote side for both audio and video; public so that
     * connections can pass it in.
     */
    val offer = MediaConstraints().apply {
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
    }
    /**
     * Local stream named by id. It holds the audio track and, if a camera was opened, the video
     * track. clean() sets it to null.
     */
    var stream: MediaStream? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    /**
     * Stays null without camera permission or when no camera device is listed, and every camera
     * method then does nothing.
     */
    private var videoCapturer: VideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    /**
     * The one sink currently fed by videoTrack; set() replaces it.
     */
    private var renderer: VideoSink? = null
    /**
     * Null if the cast fails; every speaker call then does nothing, and isSpeaker() reports false.
     */
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    init {
        // The global WebRTC initialisation has to run before the factory is built.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(appContext).createInitializationOptions()
        )
        factory = PeerConnectionFactory.builder()
            .setOptions(PeerConnectionFactory.Options())
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()
        stream = factory.createLocalMediaStream(id)
        audioSource = factory.createAudioSource(MediaConstraints())
        audioTrack = factory.createAudioTrack("ARDAMSa0", audioSource)?.also { stream?.addTrack(it) }
        // Without camera permission the peer joins with audio only.
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // Uses Camera2 when the device supports it, otherwise the older Camera1 API.
            val enumerator = if (Camera2Enumerator.isSupported(appContext)) Camera2Enumerator(appContext) else Camera1Enumerator()
            // Prefers the first front-facing camera and falls back to the first camera of any
            // kind. It is null when the device lists none, which leaves the peer without video.
            val deviceName = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) } ?: enumerator.deviceNames.firstOrNull()
            videoCapturer = deviceName?.let { enumerator.createCapturer(it, null) }?.also { capturer ->
                surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.eglBaseContext)
                videoSource = factory.createVideoSource(capturer.isScreencast)
                // Connects the capturer to videoSource through its observer. Capture itself does
                // not start until startPreview().
                capturer.initialize(surfaceTextureHelper, appContext, videoSource?.capturerObserver)
                videoTrack = factory.createVideoTrack("ARDAMSv0", videoSource)?.also { stream?.addTrack(it) }
            }
        }
        // Communication mode lasts until clean() sets it back to normal.
        audioManager?.mode = AudioManager.MODE_IN_COMMUNICATION
    }

    /**
     * Every connection shares this factory and therefore the same local tracks. The result is null
     * if WebRTC fails to create the connection.
     */
    fun peerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        factory.createPeerConnection(config, observer)

    fun startPreview() {
        // Captures at screenWidth by screenHeight, at 30 frames per second; this does nothing when
        // no camera was opened.
        videoCapturer?.startCapture(screenWidth, screenHeight, 30)
    }

    fun stopPreview() {
        videoCapturer?.stopCapture()
    }

    /**
     * Detaches the previous renderer before attaching r, so only one sink receives local video.
     * Passing the same sink again removes it and then adds it back.
     */
    fun set(r: VideoSink) {
        renderer?.let { videoTrack?.removeSink(it) }
        renderer = r
        videoTrack?.addSink(r)
    }

    fun enableSpeaker() {
        audioManager?.isSpeakerphoneOn = true
    }

    fun disableSpeaker() {
        audioManager?.isSpeakerphoneOn = false
    }

    fun isSpeaker(): Boolean = audioManager?.isSpeakerphoneOn ?: false

    /**
     * Disables the track but keeps it in the stream; unmute() enables it again.
     */
    fun mute() {
        audioTrack?.setEnabled(false)
    }

    fun unmute() {
        audioTrack?.setEnabled(true)
    }

    fun enableCamera() {
        videoTrack?.setEnabled(true)
    }

    fun disableCamera() {
        videoTrack?.setEnabled(false)
    }

    /**
     * Only camera capturers can switch; the null handler means the outcome is not reported.
     */
    fun switchCamera() {
        (videoCapturer as? CameraVideoCapturer)?.switchCamera(null)
    }

    fun clean() {
        // Because of the finally block, the capturer is disposed even when stopCapture throws.
        videoCapturer?.apply {
            try {
                stopCapture()
            } finally {
                dispose()
            }
        }
        videoCapturer = null
        // The sources and the texture helper are released before the factory that made them.
        videoSource?.dispose()
        surfaceTextureHelper?.dispose()
        audioSource?.dispose()
        stream = null
        factory.dispose()
        // Restores the mode that init set.
        audioManager?.mode = AudioManager.MODE_NORMAL
    }
}
