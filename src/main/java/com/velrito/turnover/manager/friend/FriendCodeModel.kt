/*
 * Payload serialized into friend QR codes: target id, expiry timestamp and sender.
 */
package com.velrito.turnover.manager.friend

data class FriendCodeModel(
    var id: String = "",
    var expire: Long = 0,
    var sender: String = ""
)
