/*
 * Signalling message passed between the two call parties: every package carries the call's
 * originator, responder, id, creation time and media type, plus a payload chosen by type. The
 * companion factories copy those header fields from an RTCClient or, for an end package, from an
 * earlier package. They stamp sessionId with the current account's phone, or the literal "error"
 * when no account is present. Offer and answer packages fill sdp, candidate packages fill
 * candidates, and end packages fill reason.
 */
package com.velrito.turnover.manager.rtc

import com.velrito.turnover.manager.account.accountManager

class RTCPackage {

    //    呼叫者
    var originator: String = ""

    //    被呼方
    var responder: String = ""

    //   包id
    var id: String = ""

    /**
     * Copied from the client or the earlier package; no clock is read here.
     */
    var createdTime: Long = 0

    //    终端设备
    var device: Int = 1

    //    会话所属谁的id
    var sessionId: String = ""

    var mediaType: Int = 0

    /*
    * type = 1 无
    * type = 2 无
    * type = 3 无
    * type = 4 有
    * */
    var type: Int = 0

    /*
    *  0 挂断
    *  1 取消
    *  2 拒绝
    *  3 繁忙
    * */
    var reason: Int? = null

    // type = 1 ｜type = 2 有
    var sdp: RTCDescriptionContainer? = null

    // type = 3 有
    var candidates: List<RTCCandidateContainer>? = null

    companion object {
        // type = 1 ｜type = 2 创建
        fun createForSdp(sdp: RTCDescriptionContainer, client: RTCClient): RTCPackage {
            val rtcp = RTCPackage()
            rtcp.originator = client.originator
            rtcp.responder = client.responder
            // id takes the client's sessionId, while the sessionId field below holds the local
            // account's phone, so the two fields carry different values.
            rtcp.id = client.sessionId
            rtcp.createdTime = client.createdTime
            rtcp.mediaType = client.mediaType
            rtcp.sdp = sdp
            // The initiator sends type 1 with its offer; the other side sends type 2 with its
            // answer, matching RTCPackageType SDP and ANSWER.
            rtcp.type = if (client.isInitiator) 1 else 2
            rtcp.sessionId = accountManager.currentAccount?.phone ?: "error"
            return rtcp
        }

        fun createForCandidates(candidates: List<RTCCandidateContainer>, client: RTCClient): RTCPackage {
            val rtcp = RTCPackage()
            rtcp.originator = client.originator
            rtcp.responder = client.responder
            rtcp.id = client.sessionId
            rtcp.createdTime = client.createdTime
            rtcp.mediaType = client.mediaType
            // The list is stored as given, even when empty; candidate packages carry no sdp.
            rtcp.candidates = candidates
            rtcp.type = RTCPackageType.CANDIDATE
            rtcp.sessionId = accountManager.currentAccount?.phone ?: "error"
            return rtcp
        }

        /**
         * Header fields come from pkg when it is non-null, otherwise from client; if both are
         * given, pkg wins, and if both are null the result is null.
         */
        fun createForEnd(reason: Int, pkg: RTCPackage?, client: RTCClient?): RTCPackage? {
            val rtcp = RTCPackage()
            // 4 is RTCPackageType.END.
            rtcp.type = 4
            rtcp.reason = reason
            rtcp.sessionId = accountManager.currentAccount?.phone ?: "error"

            return when {
                pkg != null -> {
                    rtcp.originator = pkg.originator
                    rtcp.responder = pkg.responder
                    // Taken straight from the earlier package; the client branch uses the client's
                    // sessionId instead.
                    rtcp.id = pkg.id
                    rtcp.createdTime = pkg.createdTime
                    rtcp.mediaType = pkg.mediaType
                    rtcp
                }
                client != null -> {
                    rtcp.originator = client.originator
                    rtcp.responder = client.responder
                    rtcp.id = client.sessionId
                    rtcp.createdTime = client.createdTime
                    rtcp.mediaType = client.mediaType
                    rtcp
                }
                else -> {
                    // Null means there is no call header to copy.
                    null
                }
            }
        }
    }
}
