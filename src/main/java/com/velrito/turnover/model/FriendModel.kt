/*
 * Friend entry mapped for Gson, with id read from "user" and dbId skipped as transient. It
 * converts to a Friend, builds a display name, and has extension checks that defer to
 * friendManager and to the visible lists on accounts. The type code depends on how it was built: 2
 * for the no-argument and id constructors, 3 for one built from an AccountModel.
 */
package com.velrito.turnover.model

import com.google.gson.annotations.SerializedName
import com.velrito.turnover.model.account.AccountInfo
import com.velrito.turnover.model.account.AccountModel
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.friendManager

class FriendModel {
    @Transient
    var dbId: Long = 0
    @SerializedName("user")
    var id: String = ""
    var info: AccountInfo = AccountInfo()
    var remark: String = ""
    var createdTime: Long = 0
    var type: Int = 2
    var status: Int = 0

    constructor()

    constructor(id: String) {
        this.id = id
        this.type = 2
    }

    /**
     * Throws if the account's phone is null.
     */
    constructor(account: AccountModel) {
        this.id = account.phone!!
        this.info = account.info
        this.type = 3
    }

    fun toEntity(): Friend {
        return Friend(dbId, id, info, remark, createdTime, type, status)
    }

    /**
     * Remark comes first, then info.name, then a placeholder: remark "" with name "A" gives "A".
     */
    val displayName: String
        get() = if (remark.isNotEmpty()) {
            remark
        } else if (info.name.isNotEmpty()) {
            info.name
        } else {
            "loading..."
        }
}

/**
 * Only name, avatar and cover are compared; the other info fields are ignored.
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
 * True when this friend's id is in the current account's visible list. It is false if the account,
 * info or list is missing.
 */
val FriendModel.canSeeMe: Boolean get() = accountManager.currentAccount?.info?.visible?.contains(id) ?: false

/**
 * The reverse check: true when the current phone is in this friend's visible list, and false with
 * no current phone.
 */
val FriendModel.canSeeHim: Boolean get() = accountManager.currentAccount?.phone?.let { info.visible.contains(it) } ?: false

// Does nothing; the completion is never invoked
fun FriendModel.contactName(completion: (String) -> Unit) {
}
