/*
 * Integer codes for silent task kinds. 0 is INVALID, the default SilentTask type until a factory
 * sets another.
 */
package com.velrito.turnover.manager.silenttask

object SilentTaskType {
    const val INVALID = 0
    const val UPDATE_FRIENDS = 1
    const val UPDATE_FRIENDS_INFO = 2

    // 发心动
    const val VISION = 3

    // 发趣圈
    const val MOMENT = 4

    const val UPDATE_CIRCLE = 5

    const val UPDATE_INTEREST = 6

    const val UPDATE_ACCOUNT = 7
}
