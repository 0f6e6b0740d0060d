/*
 * Holds an ICE candidate's mid, line index and SDP text in mutable fields, so it can be built
 * empty, filled, then converted back by toCandidate.
 */
package com.velrito.turnover.manager.rtc

import org.webrtc.IceCandidate

class RTCCandidateContainer {
    constructor(candidate: IceCandidate) {
        sdpMid = candidate.sdpMid
        sdp = candidate.sdp
        sdpMLineIndex = candidate.sdpMLineIndex
    }

    constructor()

    var sdpMid: String? = null
    var sdp: String = ""
    var sdpMLineIndex: Int = 0

    fun toCandidate(): IceCandidate {
        return IceCandidate(sdpMid, sdpMLineIndex, sdp)
    }
}
