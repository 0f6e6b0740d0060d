package com.velrito.turnover.manager.rtc

/**
 * Values of RTCPackage.type. RTCPackage writes 1, 2 and 4 as literals, so changing them here does
 * not follow through.
 */
object RTCPackageType {
    const val UNKNOWN = 0 //未知包
    const val SDP = 1     //包含呼叫方sdp
    const val ANSWER = 2  //包含被呼方sdp
    const val CANDIDATE = 3  //网络、地址信息
    const val END = 4  //结束
}
