/*
 * Holds a remark string and a friend string as one mutable value.
 */
package com.velrito.turnover.network.http.request

data class UpdateFriendRemarkParameter(
    var remark: String,
    var friend: String
)
