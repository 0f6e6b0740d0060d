package com.velrito.turnover.model

import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.friendManager

/**
 * Compares only name, avatar and cover. Other info fields are ignored, so two friends can match
 * here and still differ elsewhere.
 */
fun FriendModel.isEqualInfo(other: FriendModel): Boolean {
    return info.name == other.info.name && info.avatar == other.info.avatar && info.cover == other.info.cover
}

// Takes over the other friend's info
fun FriendModel.syncInfo(other: FriendModel) {
    info = other.info
}

val FriendModel.isMyFriend: Boolean
    get() = friendManager.isMyFriend(id)

val FriendModel.isWishfulFriend: Boolean
    get() = friendManager.isWishfulFriend(id)

/**
 * False when no account is signed in. Checks whether this friend's id is in my own visible list.
 */
val FriendModel.canSeeMe: Boolean get() = accountManager.currentAccount?.info?.visible?.contains(id) ?: false

val FriendModel.canSeeHim: Boolean get() = accountManager.currentAccount?.phone?.let { info.visible.contains(it) } ?: false

// Does nothing; the completion is never invoked
fun FriendModel.contactName(completion: (String) -> Unit) {
}
