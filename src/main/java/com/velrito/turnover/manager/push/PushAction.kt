/*
 * Integer codes for push actions, with zero meaning unknown.
 */
package com.velrito.turnover.manager.push

object  PushAction{
    const val UNKNOWN = 0
    const val CHAT = 1
    const val INVITE = 2
    const val VISION = 3
}
