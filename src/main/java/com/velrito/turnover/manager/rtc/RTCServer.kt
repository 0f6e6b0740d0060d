/*
 * ICE server address with optional credentials, turned into a WebRTC server by iceServer.
 */
package com.velrito.turnover.manager.rtc

data class RTCServer(var url: String, var username: String?, var password: String?)
