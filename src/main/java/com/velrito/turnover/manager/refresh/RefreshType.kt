/*
 * Integer codes stored in Refresh.type. Zero means undefined, and the other codes pair an entity
 * with update, delete or insert, though not every entity has all three.
 */
package com.velrito.turnover.manager.refresh

object RefreshType {
    const val UNDEFINE = 0

    const val CIRCLE_UPDATE = 1
    const val CIRCLE_DELETE = 2

    const val INTEREST_UPDATE = 3
    const val INTEREST_DELETE = 4

    const val MOMENT_UPDATE = 5
    const val MOMENT_DELETE = 6
    const val MOMENT_INSERT = 7

    const val VISION_UPDATE = 8
    const val VISION_DELETE = 9
    const val VISION_INSERT = 10

    const val CIRCLE_MANAGER_DELETE = 11
    const val CIRCLE_MANAGER_INSERT = 12

    const val USER_UPDATE = 13
    const val FRIENDS_UPDATE = 14
    const val ACCOUNT_UPDATE = 15
}
