/*
 * Pairs two mutable Boolean flags, hideHisVision and hideMyVision, in one value.
 */
package com.velrito.turnover.network.http.request

data class UpdateFriendVisionParameter(
    var hideHisVision: Boolean,
    var hideMyVision: Boolean
)
