/*
 * Checks membership, ownership, bans and blocks of an InterestModel for the current account, found
 * by phone through accountManager; when there is no account or phone, each of these checks returns
 * false.
 */
@file:JvmName("InterestModelKt")

package com.velrito.turnover.model.interest

import com.velrito.turnover.common.extension.trueTime
import com.velrito.turnover.manager.account.accountManager
import java.util.Date

/**
 * Overwrites the group details from other but keeps id, dbId and both timestamps, and shares
 * other's lists and maps instead of copying them.
 */
fun InterestModel.syncInfo(other: InterestModel) {
    this.name = other.name
    this.remark = other.remark
    this.creator = other.creator
    this.avatar = other.avatar
    this.members = other.members
    this.membersInfo = other.membersInfo
    this.banned = other.banned
    this.blocked = other.blocked
    this.type = other.type
    this.status = other.status
}

val InterestModel.includeMe: Boolean
    get() {
        accountManager.currentAccount?.phone?.let {
            return creator == it || members.contains(it)
        }
        return false
    }

fun InterestModel.isMine(): Boolean {
    return creator == accountManager.currentAccount?.phone
}

/**
 * The creator is appended to a copy, so a creator who is also in members appears twice.
 */
fun InterestModel.allMembers(): List<String> {
    val allMembers = ArrayList(members)
    allMembers.add(creator)
    return allMembers
}

fun InterestModel.isBanned(): Boolean {
    accountManager.currentAccount?.phone?.let {
        return isBanned(it)
    }
    return false
}

/**
 * An entry of -1 bans with no end; a larger value bans until Date().trueTime passes it; a missing
 * id is not banned.
 */
fun InterestModel.isBanned(id: String): Boolean {
    val banDate = banned[id]
    return banDate != null && (banDate == -1L || banDate > Date().trueTime)
}

fun InterestModel.isBlocked(): Boolean {
    accountManager.currentAccount?.phone?.let {
        return isBlocked(it)
    }
    return false
}

fun InterestModel.isBlocked(id: String): Boolean {
    val blockedDate = blocked[id]
    return blockedDate != null && (blockedDate == -1L || blockedDate > Date().trueTime)
}
