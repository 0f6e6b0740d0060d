/*
 * Maps ICE states by name; valueOf throws on unmatched names; setter ignored.
 */
package com.velrito.turnover.manager.rtc

import org.webrtc.PeerConnection

var PeerConnection.IceConnectionState.clientState: RTCClientState
    get() = RTCClientState.valueOf(name)
    set(value) {}
