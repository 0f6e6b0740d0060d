/*
 * Request body carrying the initiator's id for a friend binding.
 */
package com.velrito.turnover.network.http.request

data class BindFriendParameter(
    /// 发起人id
    var originator: String,
)
