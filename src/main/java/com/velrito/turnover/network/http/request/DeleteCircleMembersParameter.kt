/*
 * Gives a group chat id and a nullable list of users to remove.
 */
package com.velrito.turnover.network.http.request

data class DeleteCircleMembersParameter(
    var groupChatId: String,
    var users: List<String>?
)
