/*
 * Reads and writes interest rows in the account's ObjectBox interest box, in the same way as the
 * friend functions. A missing dbId is resolved by matching id, so that put overwrites the stored
 * row. The list writes run in one transaction, and only when the store is open and the list is not
 * empty.
 */
package com.velrito.turnover.database

import com.velrito.turnover.model.interest.InterestModel
import com.velrito.turnover.model.interest.Interest_
import io.objectbox.kotlin.query

fun AccountDatabase.getAllInterests(): List<InterestModel> {
    val interestModels = mutableListOf<InterestModel>()
    interestBox.query().build().find().forEach { entity ->
        val interestModel = entity.toModel()
        interestModels.add(interestModel)
    }
    return interestModels
}

fun AccountDatabase.insertOrReplace(models: List<InterestModel>) {
    if (!boxStore.isClosed && models.isNotEmpty()) {
        boxStore.runInTx {
            // Only the first model for each id is kept. An id with no stored row stays at dbId 0
            // and is inserted as a new row.
            interestBox.put(models.distinctBy { it.id }.map { model ->
                if (model.dbId == 0L) {
                    model.dbId = interestBox.query { equal(Interest_.id, model.id) }
                        .property(Interest_.dbId).findLong() ?: 0
                }
                model.toEntity()
            })
        }
    }
}

fun AccountDatabase.update(models: List<InterestModel>) {
    if (!boxStore.isClosed && models.isNotEmpty()) {
        boxStore.runInTx {
            // Same steps as insertOrReplace, so unknown ids are added instead of being ignored.
            interestBox.put(models.distinctBy { it.id }.map { model ->
                if (model.dbId == 0L) {
                    model.dbId = interestBox.query { equal(Interest_.id, model.id) }
                        .property(Interest_.dbId).findLong() ?: 0
                }
                model.toEntity()
            })
        }
    }
}

fun AccountDatabase.delete(models: List<InterestModel>) {
    if (!boxStore.isClosed && models.isNotEmpty()) {
        boxStore.runInTx {
            interestBox.remove(models.map { model ->
                if (model.dbId == 0L) {
                    model.dbId = interestBox.query { equal(Interest_.id, model.id) }
                        .property(Interest_.dbId)
                        .findLong() ?: 0
                }
                model.toEntity()
            }.filter { it.dbId > 0 })
        }
    }
}
