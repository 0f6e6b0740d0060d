/*
 * Stores a session description's SDP text and its type as a canonical string, and rebuilds a
 * SessionDescription by parsing that string with fromCanonicalForm.
 */
package com.velrito.turnover.manager.rtc

import org.webrtc.SessionDescription

class RTCDescriptionContainer {
    constructor(description: SessionDescription) {
        sdp = description.description
        type = description.type.canonicalForm()
    }

    constructor()

    var sdp: String = ""
    var type: String = ""

    fun toDescription(): SessionDescription {
        return SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdp)
    }
}
