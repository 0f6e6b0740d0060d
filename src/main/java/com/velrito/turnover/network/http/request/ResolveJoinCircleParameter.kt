/*
 * Request body resolving a circle join invite; action defaults to REFUSE.
 */
package com.velrito.turnover.network.http.request

data class ResolveJoinCircleParameter(
    var inviteId: String,
    var action: Int = ResolveType.REFUSE
)
