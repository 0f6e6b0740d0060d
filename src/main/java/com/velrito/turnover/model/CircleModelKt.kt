/*
 * Extension helpers on CircleModel that refresh one model from another and check roles. The role
 * checks use phone numbers, and several compare against the current account's phone from
 * accountManager.
 */
package com.velrito.turnover.model

import com.velrito.turnover.manager.account.accountManager

/**
 * Copies everything except dbId, id, createdTime and updateTime. The lists are taken by reference,
 * not copied.
 */
fun CircleModel.syncInfo(other: CircleModel) {
    name = other.name
    creator = other.creator
    avatar = other.avatar
    members = other.members
    managers = other.managers
    joinType = other.joinType
    type = other.type
    status = other.status
    anonymous = other.anonymous
    student = other.student
}

/**
 * A circle counts as a class only when student info is present.
 */
fun CircleModel.isClass(): Boolean {
    return (student) != null
}

/**
 * False when there is no current account or phone. The creator counts as included even if not
 * listed in members.
 */
val CircleModel.includeMe: Boolean
    get() {
        val phone = accountManager.currentAccount?.phone
        return if (phone == null) {
            false
        } else {
            if (creator == phone) {
                true
            } else {
                members.contains(phone)
            }
        }
    }

/**
 * With no current phone, the non-null creator is compared with null, so this gives false.
 */
fun CircleModel.isMine(): Boolean {
    return creator == accountManager.currentAccount?.phone
}

/**
 * The creator is always treated as a manager, whether or not they are in managers.
 */
infix fun CircleModel.isManager(id: String?): Boolean {
    if (id == null) {
        return false
    } else if (id == creator) {
        return true
    } else {
        return managers.contains(id)
    }
}

/**
 * Puts the creator first and then the members: creator "a" with members [b, c] gives [a, b, c]. A
 * creator also listed in members appears twice.
 */
val CircleModel.all: List<String>
    get() {
        var all = arrayListOf<String>()
        all.addAll(members)
        all.add(0, creator)
        return all
    }
