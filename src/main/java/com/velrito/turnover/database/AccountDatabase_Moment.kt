/*
 * Moment rows are saved, paged and deleted here through query helpers on AccountDatabase. The
 * writers first map a model's localId to its stored dbId, so put overwrites the matching row
 * instead of adding a second one. The readers convert entities with toModel and return pages
 * newest first.
 */
package com.velrito.turnover.database

import com.velrito.turnover.model.moment.MomentModel
import com.velrito.turnover.model.moment.Moment_

fun AccountDatabase.update(model: MomentModel) {
    // Only a model without a dbId is looked up by localId; a model that already has one keeps it,
    // because existingId then stays 0.
    val existingId = if (model.dbId == 0L) {
        momentBox.query().equal(Moment_.localId, model.localId).build().property(Moment_.dbId).findLong() ?: 0L
    } else {
        0L
    }
    if (existingId != 0L) {
        model.dbId = existingId
    }
    momentBox.put(model.toEntity())
}

fun AccountDatabase.insertOrReplace(models: List<MomentModel>) {
    if (boxStore.isClosed || models.isEmpty()) return
    // One transaction covers every lookup and the single batch put; a closed store or an empty
    // list skips the work entirely.
    boxStore.runInTx {
        momentBox.put(models.map {
            if (it.dbId == 0L) {
                it.dbId = momentBox.query().equal(Moment_.localId, it.localId).build().property(Moment_.dbId).findLong() ?: 0L
            }
            it.toEntity()
        })
    }
}

/**
 * A createdTime equal to time is excluded in both directions. Results always come newest first, so
 * with moments at 101, 102 and 103, time 100, after true and count 2, the result is 103 then 102.
 */
fun AccountDatabase.getMoments(time: Long, after: Boolean, count: Int): List<MomentModel> {
    return momentBox.query().let {
        if (after) {
            it.greater(Moment_.createdTime, time)
        } else {
            it.less(Moment_.createdTime, time)
        }
        it.orderDesc(Moment_.createdTime)
    }.build().find(0, count.toLong()).map { it.toModel() }
}

fun AccountDatabase.getMoments(sender: String, time: Long, after: Boolean, count: Int): List<MomentModel> {
    return momentBox.query()
        .equal(Moment_.user, sender)
        .let {
            if (after) {
                it.greater(Moment_.createdTime, time)
            } else {
                it.less(Moment_.createdTime, time)
            }
        }
        .orderDesc(Moment_.createdTime)
        .build()
        .find(0, count.toLong())
        .map { it.toModel() }
}

fun AccountDatabase.getMomentByLocalId(localId: String): MomentModel? {
    return momentBox.query().equal(Moment_.localId, localId).build().findFirst()?.toModel()
}

fun AccountDatabase.getMomentByRemoteId(remoteId: String): MomentModel? {
    return momentBox.query().equal(Moment_.remoteId, remoteId).build().findFirst()?.toModel()
}

fun AccountDatabase.getMoments(sender: String, text: String, count: Int, index: Int): List<MomentModel> {
    // index is the offset and count the page size within the newest-first matches.
    return momentBox.query()
        .equal(Moment_.user, sender)
        .contains(Moment_.text, text)
        .orderDesc(Moment_.createdTime)
        .build()
        .find(index.toLong(), count.toLong())
        .map { it.toModel() }
}

fun AccountDatabase.deleteMoment(localId: String) {
    momentBox.query().equal(Moment_.localId, localId).build().remove()
}
