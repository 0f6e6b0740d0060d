/*
 * Holds one anonymous-mode order: its sender, creation time, target circle, type code and the
 * members it affects.
 */
package com.velrito.turnover.manager.anonymous

class AnonymousOrder {
    object OrderType {
        const val UNDEFINE = 0
        const val OPEN = 1
        const val CLOSE = 2
        const val JOIN = 3
        const val LEAVE = 4
    }

    var id: String = ""
    var createdTime: Long = 0
    var sender: String = ""
    var targetId: String = ""
    var type: Int = 0
    var members: List<String>? = null
}
