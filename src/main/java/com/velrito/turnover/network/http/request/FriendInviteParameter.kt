/*
 * Names the invite acceptor and an optional message, and os defaults to android.
 */
package com.velrito.turnover.network.http.request

data class FriendInviteParameter(
        var acceptor: String,
        var content: String?,
        var os: String = "android"
)
