/*
 * Extension functions on AccountDatabase that store and query VisionModel records in visionBox.
 * Lookups use localId, remoteId, user, createdTime or text. Before each put, the write paths copy
 * in the dbId of the stored row with the same localId when the model's dbId is 0. Saving the same
 * vision again therefore replaces its row instead of adding a duplicate.
 */
package com.velrito.turnover.database

import com.velrito.turnover.model.vision.VisionModel
import com.velrito.turnover.model.vision.Vision_

fun AccountDatabase.update(model: VisionModel) {
    if (model.dbId == 0L) {
        model.dbId = visionBox.query().equal(Vision_.localId, model.localId).build().property(Vision_.dbId).findLong() ?: 0L
    }
    visionBox.put(model.toEntity())
}

fun AccountDatabase.insertOrReplace(models: List<VisionModel>) {
    if (boxStore.isClosed) {
        return
    }
    if (models.isNotEmpty()) {
        // All entities go into one batched put inside a single transaction. Each model's dbId
        // lookup runs inside that transaction, before the put.
        boxStore.runInTx {
            visionBox.put(models.map { vision ->
                if (vision.dbId == 0L) {
                    vision.dbId = visionBox.query().equal(Vision_.localId, vision.localId).build().property(Vision_.dbId).findLong() ?: 0L
                }
                vision.toEntity()
            })
        }
    }
}

/**
 * Returns at most count visions created strictly after or strictly before time, newest first. Rows
 * with createdTime equal to time are excluded. With after true, the result is the newest rows past
 * time, not the nearest ones. For example, time 100 with rows 101..200 and count 10 returns 200
 * down to 191.
 */
fun AccountDatabase.getVisions(time: Long, after: Boolean, count: Int): List<VisionModel> {
    val builder = visionBox.query()
    if (after) {
        builder.greater(Vision_.createdTime, time)
    }else {
        builder.less(Vision_.createdTime, time)
    }
    builder.orderDesc(Vision_.createdTime)
    val query = builder.build()
    val offset = 0L
    return query.find(offset, count.toLong()).map {
        it.toModel()
    }
}

/**
 * Same as the overload above, but only for rows whose user equals sender.
 */
fun AccountDatabase.getVisions(sender: String, time: Long, after: Boolean, count: Int): List<VisionModel> {
    val builder = visionBox.query().equal(Vision_.user, sender)
    if (after) {
        builder.greater(Vision_.createdTime, time)
    }else {
        builder.less(Vision_.createdTime, time)
    }
    builder.orderDesc(Vision_.createdTime)
    val query = builder.build()
    val offset = 0L
    return query.find(offset, count.toLong()).map {
        it.toModel()
    }
}

fun AccountDatabase.getVisionByLocalId(localId: String): VisionModel? {
    val builder = visionBox.query()
    builder.equal(Vision_.localId, localId)
    return builder.build().findFirst()?.toModel()
}

fun AccountDatabase.getVisionByRemoteId(remoteId: String): VisionModel? {
    val builder = visionBox.query()
    builder.equal(Vision_.remoteId, remoteId)
    return builder.build().findFirst()?.toModel()
}

/**
 * Pages through one sender's visions whose text contains text, newest first. index is the row
 * offset, so index 20 with count 10 returns the 21st to 30th matches.
 */
fun AccountDatabase.getVisions(sender: String, text: String, count: Int, index: Int): List<VisionModel> {
    val builder = visionBox.query()
    builder.equal(Vision_.user, sender)
    builder.contains(Vision_.text, text)
    builder.orderDesc(Vision_.createdTime)
    val query = builder.build()
    return query.find(index.toLong(), count.toLong()).map {
        it.toModel()
    }
}

/**
 * Removes every row with this localId, not only the first.
 */
fun AccountDatabase.deleteVision(localId: String) {
    val builder = visionBox.query()
    builder.equal(Vision_.localId, localId)
    builder.build().remove()
}
