/*
 * Callback contract through which an MRTCConnection reports errors, session descriptions, batched
 * ICE candidates, connection state, remote streams and MRTCMessage values. The overloads differ
 * only in the second parameter's type, which selects the handler.
 */
package com.velrito.turnover.manager.conference.mrtc

import com.velrito.turnover.manager.rtc.RTCErrorCode
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

interface MRTCConnectionDelegate {
    fun rtcConnection(connection: MRTCConnection, error: RTCErrorCode)
    fun rtcConnection(connection: MRTCConnection, sdp: SessionDescription)
    fun rtcConnection(connection: MRTCConnection, candidates: List<IceCandidate>)
    fun rtcConnection(connection: MRTCConnection, status: PeerConnection.PeerConnectionState)
    fun rtcConnection(connection: MRTCConnection, stream: MediaStream)
    fun rtcConnection(connection: MRTCConnection, message: MRTCMessage)
}
