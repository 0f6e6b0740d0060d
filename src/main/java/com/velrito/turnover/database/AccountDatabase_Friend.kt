/*
 * Stores, changes, removes and reads friend rows in the account's ObjectBox friend box, converting
 * with toEntity and toModel. Each write first fills a missing dbId by looking up the stored row
 * with the same id, so that put overwrites that row rather than adding a second one. The list
 * writes do nothing when the store is closed or the list is empty, and they run all their lookups
 * and the write in one transaction. The caller's models are changed in place, so their resolved
 * dbId, and for some calls their type and remark, remain set afterwards.
 */
package com.velrito.turnover.database

import com.velrito.turnover.model.FriendModel
import com.velrito.turnover.model.Friend_
import io.objectbox.kotlin.query

fun AccountDatabase.insertOrReplace(model: FriendModel) {
    // If no stored row has this id, findLong gives null, dbId stays 0, and ObjectBox inserts the
    // entity as a new row.
    if (model.dbId == 0L) {
        model.dbId =
            friendBox.query { equal(Friend_.id, model.id) }.property(Friend_.dbId).findLong()
            ?: 0
    }
    friendBox.put(model.toEntity())
}

fun AccountDatabase.insertOrReplace(models: List<FriendModel>) {
    if (!boxStore.isClosed && models.isNotEmpty()) {
        boxStore.runInTx {
            // distinctBy keeps the first model for each id, so ids [a, b, a] write the first a and
            // b only.
            friendBox.put(models.distinctBy { it.id }.map { model ->
                if (model.dbId == 0L) {
                    model.dbId = friendBox.query { equal(Friend_.id, model.id) }
                        .property(Friend_.dbId)
                        .findLong() ?: 0
                }
                model.toEntity()
            })
        }
    }
}

fun AccountDatabase.update(models: List<FriendModel>) {
    if (!boxStore.isClosed && models.isNotEmpty()) {
        boxStore.runInTx {
            // Same steps as insertOrReplace, so an id with no stored row is inserted rather than
            // skipped.
            friendBox.put(models.distinctBy { it.id }.map { model ->
                if (model.dbId == 0L) {
                    model.dbId = friendBox.query { equal(Friend_.id, model.id) }
                        .property(Friend_.dbId)
                        .findLong() ?: 0
                }
                model.toEntity()
            })
        }
    }
}

fun AccountDatabase.update(models: List<FriendModel>, friendType: Int) {
    if (!boxStore.isClosed && models.isNotEmpty()) {
        boxStore.runInTx {
            friendBox.put(models.distinctBy { it.id }.map { model ->
                model.type = friendType
                if (model.dbId == 0L) {
                    model.dbId = friendBox.query { equal(Friend_.id, model.id) }
                        .property(Friend_.dbId)
                        .findLong() ?: 0
                }
                model.toEntity()
            })
        }
    }
}

fun AccountDatabase.unfriend(models: List<FriendModel>) {
    if (!boxStore.isClosed && models.isNotEmpty()) {
        boxStore.runInTx {
            friendBox.put(models.distinctBy { it.id }.map { model ->
                model.type = 2
                model.remark = ""
                if (model.dbId == 0L) {
                    model.dbId = friendBox.query { equal(Friend_.id, model.id) }
                        .property(Friend_.dbId)
                        .findLong() ?: 0
                }
                model.toEntity()
            })
        }
    }
}

fun AccountDatabase.delete(models: List<FriendModel>) {
    if (!boxStore.isClosed && models.isNotEmpty()) {
        boxStore.runInTx {
            // There is no deduplication here. A model whose lookup finds no row keeps dbId 0 and
            // is dropped by the filter before remove.
            friendBox.remove(models.map { model ->
                if (model.dbId == 0L) {
                    model.dbId = friendBox.query { equal(Friend_.id, model.id) }
                        .property(Friend_.dbId)
                        .findLong() ?: 0
                }
                model.toEntity()
            }.filter { it.dbId > 0 })
        }
    }
}

fun AccountDatabase.deleteAllFriends() {
    // robot entries (type 4) are kept
    friendBox.remove(friendBox.query { notEqual(Friend_.type, 4L) }.find())
}

fun AccountDatabase.getAllFriends(): List<FriendModel> {
    val friendModels = mutableListOf<FriendModel>()
    // Loads every row with no condition or ordering.
    friendBox.query().build().find().forEach { entity ->
        val friendModel = entity.toModel()
        friendModels.add(friendModel)
    }
    return friendModels
}

fun AccountDatabase.getFriendType(fid: String): Int? {
    // Returns null when no stored friend has this id.
    return friendBox.query { equal(Friend_.id, fid) }.property(Friend_.type).findInt()
}
