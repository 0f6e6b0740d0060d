/*
 * Payload serialized into interest QR codes: interest id, expiry timestamp and sender id.
 */
package com.velrito.turnover.manager.interest

data class InterestCodeModel(
    var id: String = "", // 圈子id
    var expire: Long = 0,
    var sender: String = ""
)
