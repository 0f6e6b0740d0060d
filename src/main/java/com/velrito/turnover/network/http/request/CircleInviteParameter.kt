/*
 * Request body for inviting users to a circle, with an optional message.
 */
package com.velrito.turnover.network.http.request

data class CircleInviteParameter(
    /// 圈子id
    var targetId: String,
    /// 邀请人id
    var originator: String,
    /// 被邀请人id
    var acceptors: List<String>,
    /// 邀请信息（非必填）
    var content: String?=null
)
