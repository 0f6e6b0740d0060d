/*
 * Plain mutable pair of a session id and its text content.
 */
package com.velrito.turnover.manager.push

data class ForcePushModel(
    var sessionId: String,
    var content: String
)
