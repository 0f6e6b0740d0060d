/*
 * Request body answering an invite: its id, a ResolveType action code and optional permission
 * settings.
 */
package com.velrito.turnover.network.http.request

class ReplyInviteParameter {
    var inviteId: String = ""
    var action: Int = ResolveType.ALLOW
    var extra: FriendVisionPermissionParameter? = null

    constructor()

    constructor(
        inviteId: String,
        accept: Boolean,
        extra: FriendVisionPermissionParameter?
    ) {
        this.inviteId = inviteId
        // accept true gives 2, false gives 1.
        this.action = if (accept) ResolveType.ALLOW else ResolveType.REFUSE
        this.extra = extra
    }
}
