/*
 * Tracks one remote participant's id, description, stream and tracks, and keeps an optional video
 * sink attached. setup and set may run in either order, and the later call attaches the sink.
 */
package com.velrito.turnover.manager.conference.mrtc

import org.webrtc.AudioTrack
import org.webrtc.MediaStream
import org.webrtc.SessionDescription
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

class MRTCRemotePeer {
    val id:String
    var sdp: SessionDescription? = null
    var renderer: VideoSink? = null
    var stream: MediaStream? = null
    var audioTrack: AudioTrack? = null
    var videoTrack: VideoTrack? = null

    constructor(id: String,sdp: SessionDescription? = null) {
        this.id = id
        this.sdp = sdp
    }

    fun setup(s: MediaStream) {
        stream = s
        // Takes the last track of each kind, or null if there is none.
        audioTrack = s.audioTracks.lastOrNull()
        videoTrack = s.videoTracks.lastOrNull()
        renderer?.let { videoTrack?.addSink(it) }
    }

    fun set(r: VideoSink) {
        val local = renderer
        if (local != null) {
            // Passing the current sink again does nothing, and a new sink replaces the old one.
            if (local != r) {
                videoTrack?.removeSink(renderer)
                renderer = r
                videoTrack?.addSink(r)
            }
        } else {
            renderer = r
            videoTrack?.addSink(r)
        }
    }
}
