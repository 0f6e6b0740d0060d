/*
 * Refresh entries are read in full, written in one batch transaction keyed by id, and deleted by
 * id.
 */
package com.velrito.turnover.database

import com.velrito.turnover.manager.refresh.RefreshModel
import com.velrito.turnover.manager.refresh.Refresh_

fun AccountDatabase.getAllRefresh(): List<RefreshModel> {
    val models = arrayListOf<RefreshModel>()
    refreshBox.query().build()
        .find()
        .forEach {
            models.add(it.toModel())
        }
    return models
}

fun AccountDatabase.insert(models: List<RefreshModel>) {
    if (boxStore.isClosed || models.isEmpty()) return
    boxStore.runInTx {
        refreshBox.put(models.map {
            it.apply {
                if (dbId == 0L) {
                    // Taking the stored dbId for the same id makes put replace that row; 0 stores
                    // a new one.
                    dbId = refreshBox.query().equal(Refresh_.id, it.id).build().property(
                        Refresh_.dbId
                    ).findLong() ?: 0L
                }
            }.toEntity()
        })
    }
}

fun AccountDatabase.delete(model: RefreshModel) {
    refreshBox.query().equal(Refresh_.id, model.id).build()
        .findFirst()?.let {
            refreshBox.remove(it)
        }
}
