/*
 * Wraps one friend identifier for a request to delete that friend.
 */
package com.velrito.turnover.network.http.request

data class DeleteFriendParameter(
        var friend: String
)
