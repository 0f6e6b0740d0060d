/*
 * Integer codes for how a push is handled; PushModel defaults to YES.
 */
package com.velrito.turnover.manager.push

object  PushType{
    const val NO = 0        //本次推送不被处理
    const val YES = 1       //本次推送被处理
    const val REVOKE = 2    //本次推送撤回消息
    const val UPDATE = 3
}
