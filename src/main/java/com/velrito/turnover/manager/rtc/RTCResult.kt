/*
 * Summarises a finished or failed call as a record with a display text in result. The first
 * constructor starts from a cancelled text phrased for caller or callee and overrides it by stop
 * reason. It then replaces that text with the call length whenever duration is positive, and
 * trade-video calls drop their redial and call-back suffixes. The other two constructors build
 * fixed records: one for a NOT_FRIEND failure stamped with the current time, one for an unanswered
 * incoming package.
 */
package com.velrito.turnover.manager.rtc

import com.velrito.turnover.common.extension.trueTime
import com.velrito.turnover.common.extension.toDuration
import com.velrito.turnover.manager.account.accountManager
import java.util.Date

class RTCResult {
    constructor(client: RTCClient, reason: Int) {
        this.duration = client.totalDuration
        this.originator = client.originator
        this.responder = client.responder
        this.type = client.mediaType
        this.createdTime = client.createdTime
        this.reason = reason
        // The caller is detected by comparing the current account's phone to originator; with no
        // account the comparison fails and the callee wording is used.
        this.result = if (accountManager.currentAccount?.phone == this.originator) "已取消，点击重拨" else "已取消，点击回拨"

        when (reason) {
            RTCStopReason.BUSY -> {
                if (accountManager.currentAccount?.phone == this.originator) {
                    this.result = "对方忙线中"
                } else {
                    this.result = "未接听，点击回拨"
                }
            }
            RTCStopReason.TIMEOUT -> {
                this.result = "未接听，点击回拨"
            }
            RTCStopReason.REFUSE -> {
                this.result = "对方拒绝，点击重拨"
            }
            // Cancel keeps the default cancelled text set above.
            RTCStopReason.CANCEL -> {

            }
            // NONE with zero duration also keeps the cancelled text.
            RTCStopReason.NONE -> {
                if (duration != 0L) {
                    this.result = "通话结束"
                }
            }
            RTCStopReason.FAILED -> {
                this.result = "呼叫失败"
            }
            RTCStopReason.NOT_FRIEND -> {
                this.result = "呼叫失败"
            }
            RTCStopReason.ON_THE_PHONE -> {
                if (accountManager.currentAccount?.phone == this.originator) {
                    this.result = "对方忙线中"
                } else {
                    this.result = "未接听，点击回拨"
                }
            }
            RTCStopReason.BAD_NETWORK -> {
                this.result = "呼叫失败"
            }
            else -> {
                this.result = ""
            }
        }
        // Runs after the reason switch, so any positive duration wins over every reason; e.g. BUSY
        // with duration 30 shows the duration text formatted by toDuration.
        if (duration > 0L) {
            this.result = "通话时长 ${this.duration.toDuration()}"
        }
        // Both suffixes are stripped, so the refused text keeps only its first clause.
        if (this.type == RTCMediaType.TRADE_VIDEO) {
            this.result = this.result.replace("，点击回拨", "").replace("，点击重拨", "")
        }
    }

    constructor(id: String, toId: String, rtcType: Int) {
        this.duration = 0L
        this.originator = id
        this.responder = toId
        this.type = rtcType
        // Timestamp comes from the trueTime extension at construction, unlike the other
        // constructors, which copy it.
        this.createdTime = Date().trueTime
        this.reason = RTCStopReason.NOT_FRIEND
        this.result = "呼叫失败"
    }

    constructor(pkg: RTCPackage) {
        this.duration = 0L
        this.originator = pkg.originator
        this.responder = pkg.responder
        this.type = pkg.mediaType
        this.createdTime = pkg.createdTime
        // A package without a reason counts as NONE.
        this.reason = pkg.reason ?: RTCStopReason.NONE
        // Always the missed-call text, whatever the reason; the reason is only stored.
        this.result = "未接听，点击回拨"

        if (this.type == RTCMediaType.TRADE_VIDEO) {
            this.result = this.result.replace("，点击回拨", "")
        }
    }

    val duration: Long
    val originator: String
    val responder: String
    val type: Int
    val createdTime: Long
    var reason: Int = RTCStopReason.NONE
    var result: String = ""

    override fun toString(): String {
        return "RTCResult(duration=$duration, originator='$originator', responder='$responder', type=$type, createdTime=$createdTime, reason=$reason, result='$result')"
    }
}
