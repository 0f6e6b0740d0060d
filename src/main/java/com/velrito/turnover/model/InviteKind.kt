/*
 * Integer codes for what an invite record refers to, with -1 meaning unknown.
 */
package com.velrito.turnover.model

/**
 * Invite record kind
 */
object InviteKind {

    const val UNKNOWN = -1

    const val FRIEND = 0

    const val CIRCLE = 1

    const val CLASS = 2

}
