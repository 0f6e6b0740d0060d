/*
 * Carries two vision-hiding flags, both false when not passed.
 */
package com.velrito.turnover.network.http.request

data class FriendVisionPermissionParameter(
    var hideHisVision: Boolean = false,
    var hideMyVision: Boolean = false
)
