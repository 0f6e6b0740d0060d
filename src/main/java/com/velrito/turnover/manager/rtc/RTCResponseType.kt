/*
 * Answer codes for an incoming call: zero accepts, one refuses.
 */
package com.velrito.turnover.manager.rtc

object RTCResponseType {
    const val ALLOW = 0    //接收
    const val REFUSE = 1   //拒绝
}
