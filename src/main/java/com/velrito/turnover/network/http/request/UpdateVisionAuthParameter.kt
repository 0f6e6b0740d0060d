/*
 * Pairs a hideMyVision flag with a non-null list of friend strings.
 */
package com.velrito.turnover.network.http.request

data class UpdateVisionAuthParameter(
    var hideMyVision: Boolean,
    var friendList: List<String>
)
