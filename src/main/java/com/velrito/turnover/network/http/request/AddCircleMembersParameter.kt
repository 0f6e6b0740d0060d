/*
 * Request body naming a group chat and the members to add.
 */
package com.velrito.turnover.network.http.request

data class AddCircleMembersParameter(
    /// 组id
    var groupChatId: String,
    /// 成员列表
    var members: List<String>?,
)
