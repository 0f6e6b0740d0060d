/*
 * Engine-level callbacks, each keyed by a user's uid string except the leave-channel result:
 * active and inactive changes, online and offline, mute, speaking, per-direction network quality
 * and subscription changes.
 */
package com.velrito.turnover.manager.conference.mrtc

interface MRTCEngineDelegate {
    fun onLeaveChannelResult(result: Int)
    fun onUserWillBecomeActive(uid:String)
    fun onUserWillResignActive(uid: String)
    fun onRemoteUserOnline(uid:String)
    fun onRemoteUserOffline(uid: String)
    fun onUserAudioMuted(uid:String, isMute: Boolean)
    fun onNetworkQualityChanged(uid:String, upQuality: MRTCNetworkQuality, downQuality: MRTCNetworkQuality)
    fun onRemoteUserSpeakChanged(uid:String,isSpeaking:Boolean)
    fun onSubscribeChanged(uid: String)
}
