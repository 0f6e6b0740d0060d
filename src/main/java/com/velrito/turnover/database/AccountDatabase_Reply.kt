/*
 * Replies are read all at once, batch-saved in one transaction keyed by id, and removed by id, by
 * type or all together.
 */
package com.velrito.turnover.database

import com.velrito.turnover.manager.reply.ReplyModel
import com.velrito.turnover.manager.reply.Reply_

fun AccountDatabase.getAllReplies(): List<ReplyModel> {
    val models = arrayListOf<ReplyModel>()
    replyBox.query().build()
        .find()
        .forEach {
            models.add(it.toModel())
        }
    return models
}

fun AccountDatabase.addReplies(models: List<ReplyModel>) {
    if (boxStore.isClosed || models.isEmpty()) return
    boxStore.runInTx {
        replyBox.put(models.map {
            it.apply {
                if (dbId == 0L) {
                    // An unsaved reply takes the dbId of the stored row with the same id, so
                    // saving it twice does not duplicate it.
                    dbId = replyBox.query().equal(Reply_.id, it.id).build().property(
                        Reply_.dbId
                    ).findLong() ?: 0L
                }
            }.toEntity()
        })
    }
}

fun AccountDatabase.removeReply(id: String) {
    replyBox.query().equal(Reply_.id, id).build().remove()
}

fun AccountDatabase.removeRepliesByType(type: Int) {
    // The type column is queried as a long, so the Int is widened first.
    replyBox.query().equal(Reply_.type, type.toLong()).build().remove()
}

fun AccountDatabase.removeAllReplies() {
    replyBox.query().build().remove()
}
