/*
 * Integer codes for chat and session kinds. The name and icon lookups return values only for
 * APPLY_MANAGE and NOTICE and null for every other code.
 */
package com.velrito.turnover.manager.chat

import com.velrito.turnover.R

object ChatType {
    const val FRIEND = 0
    const val CIRCLE = 1
    const val INTEREST = 2
    const val STRANGER = 3
    const val ANONYMOUS = 4
    const val SECRET = 5

    const val APPLY_MANAGE = 6
    const val NOTICE = 7
    const val ROBOT = 8

    fun name(type: Int) : String? {
        return when (type) {
            APPLY_MANAGE -> "新的朋友"
            NOTICE -> "系统通知"
            else -> null
        }
    }

    fun icon(type: Int) : Int? {
        return when (type) {
            APPLY_MANAGE -> R.mipmap.ic_special_avatar
            NOTICE -> R.mipmap.ic_special_avatar
            else -> null
        }
    }

}
