/*
 * Builds a WebRTC IceServer from an RTCServer, passing the credentials through and requesting the
 * secure TLS certificate policy.
 */
package com.velrito.turnover.manager.rtc

import org.webrtc.PeerConnection

fun RTCServer.iceServer(): PeerConnection.IceServer {
    return PeerConnection.IceServer.builder(
        url
    ).setUsername(
        username
    ).setPassword(
        password
    ).setTlsCertPolicy(PeerConnection.TlsCertPolicy.TLS_CERT_POLICY_SECURE).createIceServer()
}
