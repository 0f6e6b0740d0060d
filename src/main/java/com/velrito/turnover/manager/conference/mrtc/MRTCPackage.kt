/*
 * Builds signaling packets addressed from a connection's local id to its remote id, tagged with
 * the connection id and a caller-supplied rid. The three factories differ only in payload and
 * type: SDP carries a description, CANDIDATE a candidate list and BYE nothing.
 */
package com.velrito.turnover.manager.conference.mrtc

import com.velrito.turnover.manager.rtc.RTCCandidateContainer
import com.velrito.turnover.manager.rtc.RTCDescriptionContainer

class MRTCPackage {
    companion object {
        fun sdp(sdp: RTCDescriptionContainer, connection: MRTCConnection, rid:String): MRTCPackage{
            val mrtcp = MRTCPackage()
            mrtcp.sender = connection.local.id
            mrtcp.target = connection.remote.id
            mrtcp.cid = connection.id
            mrtcp.rid = rid
            mrtcp.sdp = sdp
            mrtcp.type = MRTCPackageType.SDP
            return mrtcp
        }

        fun candidates(candidates: List<RTCCandidateContainer>, connection: MRTCConnection,rid:String): MRTCPackage{
            val mrtcp = MRTCPackage()
            mrtcp.sender = connection.local.id
            mrtcp.target = connection.remote.id
            mrtcp.cid = connection.id
            mrtcp.rid = rid
            mrtcp.candidates = candidates
            mrtcp.type = MRTCPackageType.CANDIDATE
            return mrtcp
        }

        fun bye(connection: MRTCConnection,rid:String): MRTCPackage{
            val mrtcp = MRTCPackage()
            mrtcp.sender = connection.local.id
            mrtcp.target = connection.remote.id
            mrtcp.cid = connection.id
            mrtcp.rid = rid
            mrtcp.type = MRTCPackageType.BYE
            return mrtcp
        }
    }
    /**
     * sdp and candidates stay null unless the matching factory sets them, so a reader checks type
     * before using either.
     */
    var sdp: RTCDescriptionContainer? = null
    var candidates: List<RTCCandidateContainer>? = null
    var rid:String = ""
    var cid:String = ""
    /**
     * A packet built without a factory defaults to BYE and to device 1, with empty ids.
     */
    var type:Int = MRTCPackageType.BYE
    var device:Int = 1
    var sender:String = ""
    var target:String = ""
}
