/*
 * SdpObserver base whose four callbacks do nothing, so subclasses override only the create or set
 * results they need.
 */
package com.velrito.turnover.manager.rtc

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

abstract class SimpleSdpObserver:SdpObserver {
    override fun onSetSuccess() {
    }

    override fun onSetFailure(e: String) {
    }

    override fun onCreateSuccess(sdp: SessionDescription) {
    }

    override fun onCreateFailure(e: String) {
    }
}
