/*
 * Reads, upserts and deletes circle rows, matching models to rows by their string id. Each write
 * returns silently when the store is closed or the list is empty. It runs its dbId lookups and the
 * final put or remove inside one transaction, so they apply together.
 */
package com.velrito.turnover.database

import com.velrito.turnover.model.Circle
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.model.Circle_

/** Circle 表访问入口 */

fun AccountDatabase.getAllCircles(): List<CircleModel> {
    val models = ArrayList<CircleModel>()
    circleBox.query().build().find().forEach { models.add(it.toModel()) }
    return models
}

fun AccountDatabase.insertOrReplace(models: List<CircleModel>) {
    if (boxStore.isClosed) return
    if (models.isEmpty()) return
    boxStore.runInTx {
        // Duplicate ids keep only their first occurrence; for example, models with ids a, b, a put
        // two rows.
        val toPut = ArrayList<Circle>(models.distinctBy { it.id }.size)
        models.distinctBy { it.id }.forEach {
            if (it.dbId == 0L) {
                // Resolving dbId from the stored row makes put overwrite it, and the value is
                // written back into the caller's model; an unstored circle keeps 0 and is
                // inserted.
                it.dbId = circleBox.query()
                        .equal(Circle_.id, it.id).build().property(Circle_.dbId)
                        .findLong() ?: 0L
            }
            toPut.add(it.toEntity())
        }
        circleBox.put(toPut)
    }
}

/**
 * Performs the same steps as insertOrReplace.
 */
fun AccountDatabase.update(models: List<CircleModel>) {
    if (boxStore.isClosed) return
    if (models.isEmpty()) return
    boxStore.runInTx {
        val toPut = ArrayList<Circle>(models.distinctBy { it.id }.size)
        models.distinctBy { it.id }.forEach {
            if (it.dbId == 0L) {
                it.dbId = circleBox.query()
                    .equal(Circle_.id, it.id).build().property(Circle_.dbId)
                    .findLong() ?: 0L
            }
            toPut.add(it.toEntity())
        }
        circleBox.put(toPut)
    }
}

fun AccountDatabase.delete(models: List<CircleModel>) {
    if (boxStore.isClosed) return
    if (models.isEmpty()) return
    boxStore.runInTx {
        val toRemove = ArrayList<Circle>(models.size)
        models.forEach {
            if (it.dbId == 0L) {
                it.dbId = circleBox.query()
                        .equal(Circle_.id, it.id).build().property(Circle_.dbId)
                        .findLong() ?: 0L
            }
            toRemove.add(it.toEntity())
        }
        // Models with no stored row still have dbId 0 and are filtered out instead of being passed
        // to remove.
        circleBox.remove(toRemove.filter { it.dbId > 0 })
    }
}
