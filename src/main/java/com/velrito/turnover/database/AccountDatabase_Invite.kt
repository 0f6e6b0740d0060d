/*
 * Extension functions read and write invite records in an ObjectBox store. Reads return a
 * time-bounded page ordered newest first, and writes look up each model's stored row by id so that
 * put replaces that row.
 */
package com.velrito.turnover.database

import com.velrito.turnover.model.InviteRecord
import com.velrito.turnover.model.InviteRecordModel
import com.velrito.turnover.model.InviteRecord_

// region Invite

fun AccountDatabase.getInviteRecords(time: Long, after: Boolean, count: Int): List<InviteRecordModel> {
    // Both comparisons are strict, so a record created exactly at time is excluded.
    val query = inviteBox.query().apply {
        if (after) {
            greater(InviteRecord_.createdTime, time)
        } else {
            less(InviteRecord_.createdTime, time)
        }
        orderDesc(InviteRecord_.createdTime)
    }.build()
    val result = ArrayList<InviteRecordModel>()
    // Offset 0 and limit count return at most count records.
    query.find(0, count.toLong()).forEach { result.add(it.toModel()) }
    return result
}

fun AccountDatabase.insertOrReplace(models: List<InviteRecordModel>) {
    if (boxStore.isClosed || models.isEmpty()) return
    // With no callback, the caller is not told when the write ends or fails.
    boxStore.runInTxAsync({
        val entities = ArrayList<InviteRecord>(models.size)
        models.forEach {
            // A dbId of 0 makes put insert a new row; an id that is not yet stored keeps 0.
            if (it.dbId == 0L) {
                val query2 = inviteBox.query().apply { equal(InviteRecord_.id, it.id) }.build()
                it.dbId = query2.property(InviteRecord_.dbId).findLong() ?: 0
            }
            entities.add(it.toEntity())
        }
        inviteBox.put(entities)
    }, null)
}

fun AccountDatabase.updateInviteRecord(model: InviteRecordModel, status: Int) {
    model.status = status
    if (model.dbId == 0L) {
        val query2 = inviteBox.query().apply { equal(InviteRecord_.id, model.id) }.build()
        model.dbId = query2.property(InviteRecord_.dbId).findLong() ?: 0
    }
    // Runs on the caller's thread, unlike the async batch write.
    inviteBox.put(model.toEntity())
}

// endregion
