/*
 * Mutable data holder for a circle code: id, expiry timestamp, sender.
 */
package com.velrito.turnover.manager.circle

data class CircleCodeModel(
    var id: String = "",
    var expire: Long = 0,//过期时间戳
    var sender: String = ""
)
