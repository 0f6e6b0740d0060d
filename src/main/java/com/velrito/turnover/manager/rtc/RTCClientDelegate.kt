/*
 * Callback interface an RTCClient uses to report session status, gathered candidates, a created
 * description, errors and packet counts with delay; the overloads differ only by parameters.
 */
package com.velrito.turnover.manager.rtc

import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

 interface RTCClientDelegate {
    fun rtcClient(client: RTCClient, status: RTCSessionStatus)
    fun rtcClient(client: RTCClient, candidates: List<IceCandidate>)
    fun rtcClient(client: RTCClient, sdp: SessionDescription)
    fun rtcClient(client: RTCClient, error: RTCErrorCode)
    fun rtcClient(client: RTCClient, sPackets: Int, rPackets: Int, delay: Int)
}
