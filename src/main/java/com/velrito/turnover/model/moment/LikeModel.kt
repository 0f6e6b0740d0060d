/*
 * Holds one like: the user, creation time and an integer mode.
 */
package com.velrito.turnover.model.moment

class LikeModel {
    var user: String = ""
    var createdTime: Long = 0

    var mode: Int = 0
}
